/*
 * Tests PurchaseManager against the billing stub's in-memory store and the app's shared
 * preferences. At start-up it must connect and find everything empty. Product ids saved under
 * HistoricPurchases must come back as purchased once the manager is built again. A purchase whose
 * signature fails verification still shows in the history, but it is not accepted, not marked
 * purchased and not saved.
 */
package org.ixvatec.pianopracticepartner.purchasing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.ixvatec.pianopracticepartner.AppHarness;
import org.ixvatec.pianopracticepartner.PracticePartnerApplication;
import org.ixvatec.pianopracticepartner.model.BaseProduct;
import org.ixvatec.pianopracticepartner.repository.BaseProductRepository;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.HashSet;

public class PurchaseManagerTest extends AppHarness {

    private static final String GRADE1 = "org.ixvatec.pianopracticepartner.2021grade1";

    private static BaseProduct grade1() {
        return BaseProductRepository.getCurrent().getProduct(GRADE1);
    }

    @Test
    public void theAppStartsPurchasingWhichConnectsAndQueriesTheStore() {
        idle(100);
        PurchaseManager manager = PurchaseManager.getInstance();
        assertTrue(manager.isConnected());
        assertTrue(manager.getPurchaseHistory().isEmpty());
        assertTrue(manager.getPurchases().isEmpty());
        assertTrue(manager.getSkuDetailsList().isEmpty());
    }

    @Test
    public void purchasesStoredEarlierAreRestoredAtStart() {
        RuntimeEnvironment.getApplication().getSharedPreferences("PianoPracticePartnerPreferences", Context.MODE_PRIVATE)
                .edit().putStringSet("HistoricPurchases", new HashSet<>(Collections.singleton(GRADE1))).commit();
        // Clearing the static instance lets init run again on a new manager, which must read the
        // set that was just committed.
        ReflectionHelpers.setStaticField(PurchaseManager.class, "instance", null);
        PurchaseManager.init(PracticePartnerApplication.sContext);
        assertTrue(grade1().isPurchased());
    }

    @Test
    public void aPurchaseWhoseSignatureDoesNotVerifyIsIgnored() throws Exception {
        // purchaseState 0 maps to PURCHASED in the stub Purchase, so the made-up signature is the
        // only thing left that can cause a rejection.
        Purchase purchase = new Purchase("{\"productId\":\"" + GRADE1 + "\",\"purchaseState\":0,\"purchaseToken\":\"token\"}", "c2lnbmF0dXJl");
        BillingClient.addToStore(purchase);
        PurchaseManager manager = PurchaseManager.getInstance();
        manager.queryPurchaseHistory();
        idle(100);
        // The stub's history query copies every stored purchase without checking it, so the
        // unverified purchase still counts here.
        assertEquals(1, manager.getPurchaseHistory().size());
        manager.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                Collections.singletonList(purchase));
        assertTrue(manager.getPurchases().isEmpty());
        assertFalse(grade1().isPurchased());
        // getStringSet is given a null default, so the test also requires that the
        // HistoricPurchases set already exists, yet without GRADE1.
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("PianoPracticePartnerPreferences", Context.MODE_PRIVATE)
                .getStringSet("HistoricPurchases", null).contains(GRADE1));
    }
}
