/*
 * Stand-in for the in-app billing service (a store service that can't be had here). It answers
 * unpaid: billing is not supported and no purchase request goes through.
 */
package com.alrono.dictionary.wnfree;

import android.content.Context;

public class BillingService {
    public void setContext(Context context) {
    }

    public void unbind() {
    }

    public boolean checkBillingSupported() {
        return false;
    }

    public boolean requestPurchase(String productId, String developerPayload) {
        return false;
    }

    public boolean restoreTransactions() {
        return false;
    }
}
