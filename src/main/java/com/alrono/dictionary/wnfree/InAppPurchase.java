/*
 * Wraps a billing service and a local purchase database for one activity, with a private
 * preference flag that stops the transaction restore once it is marked done. restoreDatabase sets
 * checking and, when online with the flag unset, requests a restore. setPurchaseCheck stores the
 * flag and clears checking, while cancelCheck only clears checking. hasBought answers from the
 * local database alone.
 */
package com.alrono.dictionary.wnfree;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.alrono.util.NetUtil;

public class InAppPurchase {
    private Activity activity;
    private BillingService mBillingService;
    private PurchaseDatabase mPurchaseDatabase;
    private boolean checking;
	private static final String PURCHASE_CHECK = "purchase_check";

    public static final int DIALOG_CANNOT_CONNECT_ID = 1;
    public static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
    
    public InAppPurchase(Activity activity) {
    	this.activity = activity;
    	
    	mBillingService = new BillingService();
    	mBillingService.setContext(activity);
        mPurchaseDatabase = new PurchaseDatabase(activity);
    }

    /**
     * Releases both resources; this class has no other place that frees them.
     */
    protected void close() {
        mPurchaseDatabase.close();
        mBillingService.unbind();
    }
    
    public void restoreDatabase() {
        if (NetUtil.isConnected(activity)) {
        	// checking is set even when the flag shows the restore already ran and no request is
        	// made.
        	checking = true;

            SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
            boolean initialized = prefs.getBoolean(PURCHASE_CHECK, false);
            if (!initialized) {
                mBillingService.restoreTransactions();
            }
        }
    }
    
    public void purchase(String mSku, String mPayloadContents) {
        // When the service reports failure, the dialog is shown by id, so the activity must be
        // able to create DIALOG_BILLING_NOT_SUPPORTED_ID.
        if (!mBillingService.requestPurchase(mSku, mPayloadContents)) {
            activity.showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
        }
    }
    
    public boolean checkBillingSupported() {
        return mBillingService.checkBillingSupported();
    }

	public void setPurchaseCheck() {
        SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(PURCHASE_CHECK, true);
        edit.commit();
        checking = false;
	}
    
    public boolean hasBought(String sku) {
        return mPurchaseDatabase.contains(sku);
    }

    public boolean isChecking() {
    	return checking;
    }

    public void cancelCheck() {
    	checking = false;
    }
}
