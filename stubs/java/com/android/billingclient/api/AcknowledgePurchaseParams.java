/*
 * Stand-in for Google Play Billing (com.android.billingclient, the 3.x API), which is not served
 * here. See BillingClient: the store knows nothing unless a test adds to it, and buying ends unpaid.
 */
package com.android.billingclient.api;

public class AcknowledgePurchaseParams {

    private String mPurchaseToken;

    public String getPurchaseToken() {
        return mPurchaseToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private String mPurchaseToken;

        public Builder setPurchaseToken(String purchaseToken) {
            mPurchaseToken = purchaseToken;
            return this;
        }

        public AcknowledgePurchaseParams build() {
            AcknowledgePurchaseParams params = new AcknowledgePurchaseParams();
            params.mPurchaseToken = mPurchaseToken;
            return params;
        }
    }
}
