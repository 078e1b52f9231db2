/*
 * Stand-in for Google Play Billing (com.android.billingclient, the 3.x API), which is not served
 * here. See BillingClient: the store knows nothing unless a test adds to it, and buying ends unpaid.
 */
package com.android.billingclient.api;

public final class BillingResult {

    private int mResponseCode;

    public int getResponseCode() {
        return mResponseCode;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private int mResponseCode;

        public Builder setResponseCode(int responseCode) {
            mResponseCode = responseCode;
            return this;
        }

        public BillingResult build() {
            BillingResult result = new BillingResult();
            result.mResponseCode = mResponseCode;
            return result;
        }
    }
}
