/*
 * Stand-in for the in-app billing helper (com.android.vending.billing), which is not served here.
 * See IabHelper: the store knows no purchases, and a purchase flow ends cancelled, unpaid.
 */
package com.android.vending.billing;

public class IabResult {

    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        // The message is kept as given, where the helper's class adds the response description.
        mMessage = message;
    }

    public int getResponse() {
        return mResponse;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
