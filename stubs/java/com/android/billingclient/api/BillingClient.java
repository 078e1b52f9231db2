/*
 * Stand-in for Google Play Billing (com.android.billingclient, the 3.x API), which is not served
 * here. See BillingClient: the store knows nothing unless a test adds to it, and buying ends unpaid.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A store that connects at once and answers on the main looper. It offers the SKU details and
 * holds the purchases that a test's own call adds; a billing flow always ends cancelled, unpaid.
 */
public class BillingClient {

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
    }

    private static final List<SkuDetails> sSkuDetails = new ArrayList<>();
    private static final List<Purchase> sPurchases = new ArrayList<>();

    private final PurchasesUpdatedListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        mListener = listener;
    }

    /** For tests: a product the store offers. */
    public static void addToStore(SkuDetails skuDetails) {
        sSkuDetails.add(skuDetails);
    }

    /** For tests: a purchase the user has made. */
    public static void addToStore(Purchase purchase) {
        sPurchases.add(purchase);
    }

    public static void clearStore() {
        sSkuDetails.clear();
        sPurchases.clear();
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener mListener;

        /**
         * This does nothing in this stub, and build never checks anything, whereas the real 3.x
         * builder throws unless enablePendingPurchases was called and a listener was set.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(mListener);
        }
    }

    public void startConnection(final BillingClientStateListener listener) {
        // Setup here always succeeds with OK and never disconnects, whereas the real client
        // reports a failure when Google Play cannot be reached.
        mHandler.post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // No purchase screen opens here: every flow ends with USER_CANCELED and a null purchase
        // list, whereas the real client shows the Play purchase dialog.
        mHandler.post(() -> mListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null));
        return result(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        for (int i = 0; i < sPurchases.size(); i++) {
            Purchase purchase = sPurchases.get(i);
            if (purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                try {
                    String json = new JSONObject(purchase.getOriginalJson()).put("acknowledged", true).toString();
                    sPurchases.set(i, new Purchase(json, purchase.getSignature()));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        mHandler.post(() -> listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK)));
    }

    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener) {
        List<PurchaseHistoryRecord> records = new ArrayList<>();
        for (Purchase purchase : sPurchases) {
            records.add(new PurchaseHistoryRecord(purchase.getOriginalJson(), purchase.getSignature()));
        }
        mHandler.post(() -> listener.onPurchaseHistoryResponse(result(BillingResponseCode.OK), records));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails skuDetails : sSkuDetails) {
            if (params.getSkusList().contains(skuDetails.getSku())) {
                found.add(skuDetails);
            }
        }
        mHandler.post(() -> listener.onSkuDetailsResponse(result(BillingResponseCode.OK), found));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK), new ArrayList<>(sPurchases));
    }

    private static BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }
}
