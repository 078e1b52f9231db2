/*
 * Stand-in for Google Play Billing (com.android.billingclient, the 3.x API), which is not served
 * here. See BillingClient: the store knows nothing unless a test adds to it, and buying ends unpaid.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * A purchase as the store reports it: its JSON, as signed, and the signature.
 */
public class Purchase {

    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    private final String mOriginalJson;
    private final String mSignature;
    private final JSONObject mJson;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        mJson = new JSONObject(jsonPurchaseInfo);
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    public String getSku() {
        return mJson.optString("productId");
    }

    public String getPurchaseToken() {
        return mJson.optString("purchaseToken");
    }

    /**
     * The JSON's purchaseState is 0 for a completed purchase and 4 for a pending one.
     */
    public int getPurchaseState() {
        switch (mJson.optInt("purchaseState", -1)) {
            case 0:
                return PurchaseState.PURCHASED;
            case 4:
                return PurchaseState.PENDING;
            default:
                return PurchaseState.UNSPECIFIED_STATE;
        }
    }

    public boolean isAcknowledged() {
        return mJson.optBoolean("acknowledged", false);
    }

    public static class PurchasesResult {
        private final List<Purchase> mPurchases;

        /**
         * The billing result is dropped here. Play Billing keeps it and reports its response code.
         */
        public PurchasesResult(BillingResult billingResult, List<Purchase> purchases) {
            mPurchases = purchases;
        }

        public List<Purchase> getPurchasesList() {
            return mPurchases;
        }
    }
}
