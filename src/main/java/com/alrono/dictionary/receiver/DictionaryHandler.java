/*
 * Declares the contract a client app uses to drive an external dictionary app: set a Context
 * first, optionally register a QueryResultListener, then launch the dictionary UI, open its query
 * starter, or send search and query requests whose results come back later through the listener.
 * Every request method takes an optional table of string controls that the implementation
 * validates and copies into the outgoing Intent. The Context is the only required state, and
 * finish releases it, so setContext must be called again before further use. The HTML flag and the
 * listener affect how incoming results are decoded and delivered, not how requests are sent.
 */
package com.alrono.dictionary.receiver;

import android.content.Context;

import java.util.Hashtable;

/**
 * A dictionary handler is the key component to on third-party applications.
 * 
 * A third-party application usually does following things:
 * <pre>
 * <code>DictionaryHandler handler = new DictionaryServiceHandler();
 * handler.setContext(myApplicationContext or Service);
 * handler.setQueryResultListener(new QueryResultListener() {
 *  &#064;Override
 *  public void resultReceived(Explanation exp) {
 *    // Do something with Explanation.
 *  }
 * });
 * // Launch dictionary application
 * // Or query a word
 * // Or display explanation in an dialog.
 * 
 * // Before application exits, call handler.finish();</code>
 * </pre>
 * 
 */
public interface DictionaryHandler {
    /**
     * The Context is used to start activities and services. In DictionaryServiceHandler,
     * startDictionary, startService, searchDictionary and queryDictionary throw
     * IllegalStateException while it is null, and stopService does nothing.
     */
    public void setContext(Context context);

    public Context getContext();

    /**
     * In DictionaryServiceHandler the listener is stored statically in QueryResultReceiver, so all
     * handler instances share one listener and setting it replaces any earlier one. Results that
     * arrive while it is null are dropped.
     */
    public void setQueryResultListener(QueryResultListener listener);

    public QueryResultListener getQueryResultListener();

    /**
     * Startup main dictionary UI application.
     * 
     * @param controls
     *            Used to control dictionary's behavior, by putting
     *            control value into an Intent along with control key, and
     *            receiver will detect control to take appropriate
     *            measure.
     *            <p>
     *            Currently supported controls:
     *            <pre>
     *      {@link DictionaryServiceConst#GRAMMAR}:    {@link DictionaryServiceConst#ENABLE}/{@link DictionaryServiceConst#DISABLE}
     *      {@link DictionaryServiceConst#TEST}:       {@link DictionaryServiceConst#ENABLE}/{@link DictionaryServiceConst#DISABLE}
     *      {@link DictionaryServiceConst#CONTROL_DB}: an integer value
     *      </pre>
     *            </p>
     */
    public void startDictionary(Hashtable<String, String> controls);

    /**
     * Starts the dictionary's query starter activity.
     * 
     * @param controls
     *            Used to control dictionary's behavior, by putting
     *            control value into an Intent along with control key, and
     *            receiver will detect control to take appropriate
     *            measure.
     *            <p>
     *            Currently supported controls:
     *            <pre>
     *      {@link DictionaryServiceConst#GRAMMAR}:    {@link DictionaryServiceConst#ENABLE}/{@link DictionaryServiceConst#DISABLE}
     *      {@link DictionaryServiceConst#TEST}:       {@link DictionaryServiceConst#ENABLE}/{@link DictionaryServiceConst#DISABLE}
     *      {@link DictionaryServiceConst#CONTROL_DB}: an integer value
     *      </pre>
     *            </p>
     */
    public void startService(Hashtable<String, String> controls);

    /**
     * Query dictionary for a word. Result is returned to caller via
     * listener.
     * <p>
     * The method involves much less user interaction than
     * {@code startDictionary} method. It simply query the word without
     * the need for UI.
     * </p>
     * 
     * @param word
     *            The word to query.
     * @param controls
     *            Used to control dictionary's behavior, by putting
     *            control value into an Intent along with control key, and
     *            receiver will detect control to take appropriate
     *            measure.
     *            <p>
     *            Currently supported controls:
     *            <pre>
     *      {@link DictionaryServiceConst#GRAMMAR}:    {@link DictionaryServiceConst#ENABLE}/{@link DictionaryServiceConst#DISABLE}
     *      {@link DictionaryServiceConst#TEST}:       {@link DictionaryServiceConst#ENABLE}/{@link DictionaryServiceConst#DISABLE}
     *      {@link DictionaryServiceConst#CONTROL_DB}: an integer value
     *      </pre>
     *            </p>
     */
    public void queryDictionary(String word, Hashtable<String, String> controls);

    /**
     * Works like queryDictionary, but sends the word as a search request, with the SERVICE extra
     * set to SERVICE_SEARCH. It goes to the same service action and accepts the same controls.
     */
    public void searchDictionary(String word, Hashtable<String, String> controls);

    /**
     * Query dictionary and display result within a dialog or popup
     * window. It's also possible to supply a QueryResultListener.
     * 
     * @param word
     *            The word to query.
     * @param controls
     *            Used to control dictionary's behavior, by putting
     *            control value into an Intent along with control key, and
     *            receiver will detect control to take appropriate
     *            measure.
     *            <p>
     *            Currently supported controls:
     *            <pre>
     *      {@link DictionaryServiceConst#GRAMMAR}:    {@link DictionaryServiceConst#ENABLE}/{@link DictionaryServiceConst#DISABLE}
     *      {@link DictionaryServiceConst#TEST}:       {@link DictionaryServiceConst#ENABLE}/{@link DictionaryServiceConst#DISABLE}
     *      {@link DictionaryServiceConst#CONTROL_DB}: an integer value
     *      </pre>
     *            </p>
     */
    public void displayDialog(String word, Hashtable<String, String> controls);

    /**
     * Asks the dictionary service to stop.
     * <p>
     * Does nothing if no context has been set.
     * </p>
     */
    public void stopService();

    /**
     * Stops the service and releases the context. Call this method when
     * the application is shutting down.
     * <p>
     * After this method is called, a context must be set again before
     * other methods of {@link DictionaryHandler} can be used.
     * </p>
     */
    public void finish();

    /**
     * When true, results are decoded with <b>, </b>, <i> and </i> removed from every text field
     * except the phonetic string. The flag is static in QueryResultReceiver, so it applies to all
     * handlers and is read when each result arrives.
     */
    public void setRemoveHtml(boolean removeHtml);

    public boolean isRemoveHtml();

    /**
     * These are the string forms "0", "1" and "2" of DictionaryServiceConst.EN_CH, CH_EN and
     * CH_CH. Given as a CONTROL_DB value, "1" is parsed by DictionaryServiceHandler back into the
     * int 1.
     */
    public static final String EN_CH = Integer.toString(0);

    public static final String CH_EN = Integer.toString(1);

    public static final String CH_CH = Integer.toString(2);

}
