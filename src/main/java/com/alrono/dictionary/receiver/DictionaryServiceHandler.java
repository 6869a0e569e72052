/*
 * Implements DictionaryHandler by turning each request into an Intent aimed at the dictionary
 * package: explicit activities for the main UI and the query starter, and service intents for
 * search, query and stop. The only per-instance state is the Context. The result listener and the
 * HTML flag live in static fields of QueryResultReceiver, where the dictionary's replies are
 * decoded, so every handler shares them. Each request copies optional controls into its Intent
 * through setupControls before sending.
 */
package com.alrono.dictionary.receiver;

import static com.alrono.dictionary.receiver.DictionaryServiceConst.*;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Hashtable;

public class DictionaryServiceHandler implements DictionaryHandler {
    private Context context;

    public DictionaryServiceHandler() {
    }

    @Override
    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public Context getContext() {
        return this.context;
    }

    @Override
    public void setQueryResultListener(QueryResultListener listener) {
        QueryResultReceiver.setListener(listener);
    }

    @Override
    public QueryResultListener getQueryResultListener() {
        return QueryResultReceiver.getListener();
    }

    @Override
    public void startDictionary(Hashtable<String, String> controls) {
        if (context != null) {
            Intent i = new Intent(Intent.ACTION_VIEW);

            i.addCategory(Intent.CATEGORY_DEFAULT);

            i.setClassName(APK_PACKAGE, DICTIONARY_ACTION_NAME);

            // Android requires FLAG_ACTIVITY_NEW_TASK when startActivity is called from a
            // non-Activity Context, such as a Service or the application context.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            setupControls(i, controls);

            context.startActivity(i);
        } else {
            throw new IllegalStateException(
                    "DictionaryServiceHandler.setContext(Context) has not been called yet!");
        }
    }

    /**
     * Validates the known controls and copies them into the Intent, ignoring any other keys; a
     * null or empty table adds nothing. It runs before startActivity or startService, so a bad
     * value throws before anything is sent. For example, {GRAMMAR="no", CONTROL_DB="2"} adds
     * CONTROL=CONTROL_DISABLE_GRAMMAR and the int extra CONTROL_DB=2.
     */
    private void setupControls(Intent i, Hashtable<String, String> controls) {
        String strValue;

        if (controls != null && controls.size() != 0) {
            if (controls.containsKey(GRAMMAR)) {
                // Hashtable rejects null values, so strValue is non-null once containsKey has
                // returned true.
                strValue = controls.get(GRAMMAR);
                boolean enabled;

                if (strValue.equals(ENABLE)) {
                    enabled = true;
                } else if (strValue.equals(DISABLE)) {
                    enabled = false;
                } else {
                    throw new IllegalArgumentException("Control '" + GRAMMAR
                            + "' should be either '" + ENABLE + "' or '" + DISABLE + "'");
                }

                i.putExtra(CONTROL, enabled ? CONTROL_ENABLE_GRAMMAR
                        : CONTROL_DISABLE_GRAMMAR);
            }

            if (controls.containsKey(TEST)) {
                strValue = controls.get(TEST);
                boolean enabled;

                if (strValue.equals(ENABLE)) {
                    enabled = true;
                } else if (strValue.equals(DISABLE)) {
                    enabled = false;
                } else {
                    throw new IllegalArgumentException("Control '" + TEST
                            + "' should be either '" + ENABLE + "' or '" + DISABLE + "'");
                }

                i.putExtra(TEST, enabled ? TEST_ENABLE : TEST_DISABLE);
            }

            if (controls.containsKey(CONTROL_DB)) {
                // The value is stored as an int extra, not a string. Integer.parseInt throws
                // NumberFormatException for a non-numeric value, and that exception reaches the
                // caller.
                i.putExtra(CONTROL_DB, Integer.parseInt(controls
                        .get(CONTROL_DB)));
            }
        }
    }

    @Override
    public void startService(Hashtable<String, String> controls) {
        if (context != null) {
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);

            i.addCategory(Intent.CATEGORY_DEFAULT);

            i.setClassName(APK_PACKAGE, DICTIONARY_QUERY_STARTER);

            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            setupControls(i, controls);

            context.startActivity(i);
        } else {
            throw new IllegalStateException(
                    "DictionaryServiceHandler.setContext(Context) has not been called yet!");
        }
    }

    @Override
    public void searchDictionary(String word, Hashtable<String, String> controls) {
        if (context != null) {
            Intent i = new Intent();

            i.setAction(SERVICE_TYPE_QUERY);

            i.setPackage(APK_PACKAGE);

            // The SERVICE extra picks the operation, and the word itself goes under the
            // SERVICE_SEARCH key.
            i.putExtra(SERVICE, SERVICE_SEARCH);

            i.putExtra(SERVICE_SEARCH, word);

            setupControls(i, controls);

            context.startService(i);
        } else {
            throw new IllegalStateException(
                    "DictionaryServiceHandler.setContext(Context) has not been called yet!");
        }
    }

    @Override
    public void queryDictionary(String word, Hashtable<String, String> controls) {
        if (context != null) {
            Intent i = new Intent();

            i.setAction(SERVICE_TYPE_QUERY);

            i.setPackage(APK_PACKAGE);

            i.putExtra(SERVICE, SERVICE_QUERY);

            i.putExtra(SERVICE_QUERY, word);

            setupControls(i, controls);

            context.startService(i);
        } else {
            throw new IllegalStateException(
                    "DictionaryServiceHandler.setContext(Context) has not been called yet!");
        }
    }

    @Override
    public void displayDialog(String word, Hashtable<String, String> controls) {
        // Currently not implemented.
        Log.e("DictionaryServiceHandler",
                "displayDialog(String  Hashtable<String, String>) not yet implemented!");
    }

    @Override
    public void stopService() {
        // Unlike the other requests, a missing Context is ignored here instead of throwing, so
        // finish can be called more than once.
        if (context != null) {
            Intent i = new Intent();

            i.setAction(SERVICE_TYPE_QUERY);

            i.setPackage(APK_PACKAGE);

            i.putExtra(SERVICE, SERVICE_STOP);

            context.startService(i);
        }
    }

    @Override
    public void finish() {
        // This call must come before the Context is cleared, because stopService needs the Context
        // to send the stop request.
        stopService();

        context = null;
    }

    @Override
    public void setRemoveHtml(boolean removeHtml) {
        // The flag is static, so it changes the decoding of every later result for all handlers.
        QueryResultReceiver.removeHtml = removeHtml;
    }

    @Override
    public boolean isRemoveHtml() {
        return QueryResultReceiver.removeHtml;
    }
}
