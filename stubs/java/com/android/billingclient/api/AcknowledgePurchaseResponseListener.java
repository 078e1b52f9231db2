/*
 * Stand-in for Google Play Billing (com.android.billingclient, the 3.x API), which is not served
 * here. See BillingClient: the store knows nothing unless a test adds to it, and buying ends unpaid.
 */
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
