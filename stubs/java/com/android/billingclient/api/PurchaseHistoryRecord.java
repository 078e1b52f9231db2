/*
 * Stand-in for Google Play Billing (com.android.billingclient, the 3.x API), which is not served
 * here. See BillingClient: the store knows nothing unless a test adds to it, and buying ends unpaid.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseHistoryRecord {

    private final JSONObject mJson;

    public PurchaseHistoryRecord(String jsonPurchaseInfo, String signature) {
        try {
            mJson = new JSONObject(jsonPurchaseInfo);
        } catch (JSONException e) {
            // A body that is not JSON throws IllegalArgumentException here, where the library
            // throws JSONException.
            throw new IllegalArgumentException(e);
        }
    }

    public String getSku() {
        return mJson.optString("productId");
    }
}
