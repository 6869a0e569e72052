/*
 * The dictionary app starts this Android service to deliver a query result. Each start decodes the
 * intent's extras into an Explanation and passes it to the listener registered through
 * DictionaryServiceHandler. The listener and the HTML flag are static, so they can be set before
 * any service instance exists.
 */
package com.alrono.dictionary.receiver;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

/**
 * Receiver of query result from Dictionary service.
 */
public class QueryResultReceiver extends Service {
    static QueryResultReceiver instance;
    private static QueryResultListener listener;
    static boolean removeHtml;

    public static final String LOGTAG = "AstroDict.Receiver";

    public static void setListener(QueryResultListener resultListener) {
        listener = resultListener;
    }
    
    public static QueryResultListener getListener() {
        return listener;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    static boolean serviceRunning;

    @Override
    public void onStart(Intent i, int startId) {
        super.onStart(i, startId);

        Log.d(LOGTAG, ">>> NotifySearchService.onStart()");

        // Build the explanation from the query result only when a listener is set.
        if (listener != null && i != null && i.getExtras() != null) {
            Bundle b = i.getExtras();
            Explanation exp = new Explanation();

            super.onStart(i, startId);

            exp.buildExplanation(b.getString(DictionaryServiceConst.QUERY_RESULT_ENCODING), b
                    .getByteArray(DictionaryServiceConst.QUERY_RESULT), removeHtml, 
                    b.getInt(DictionaryServiceConst.QUERY_RESULT_COMPRESSION, 0));
            
            exp.exactMatch = b.getBoolean(DictionaryServiceConst.QUERY_RESULT_EXACT_MATCH, false);

            listener.resultReceived(exp);
        }
        // Stops the service after every delivery, whether or not a listener was set.
        // stopSelf(startId) only stops the service once this is the most recent start request.
        stopSelf(startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d(LOGTAG, ">>> DictService.onDestroy");
    }
}
