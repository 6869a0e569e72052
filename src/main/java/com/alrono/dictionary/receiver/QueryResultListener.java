/*
 * Callback that QueryResultReceiver calls with each decoded dictionary result.
 */
package com.alrono.dictionary.receiver;

/**
 * Notification from Query service.
 * 
 */
public interface QueryResultListener {
    public void resultReceived(Explanation exp);
}
