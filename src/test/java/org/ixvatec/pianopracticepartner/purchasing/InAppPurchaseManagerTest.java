/*
 * Checks that InAppPurchaseManager turns away an inventory query made before its setup has
 * finished, logging it once under its own tag, while later queries log nothing. It also checks
 * that a purchase flow started on an activity is closed only by an activity result that carries
 * PURCHASE_REQUEST_CODE, and that this result notifies the registered listener exactly once.
 */
package org.ixvatec.pianopracticepartner.purchasing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.ixvatec.pianopracticepartner.AppHarness;
import org.ixvatec.pianopracticepartner.repository.BaseProductRepository;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.atomic.AtomicInteger;

public class InAppPurchaseManagerTest extends AppHarness {

    @Test
    public void setsUpQueriesAndEndsAPurchaseFlowThroughItsActivityResult() {
        InAppPurchaseManager manager = InAppPurchaseManager.getCurrent();
        manager.queryInventory();
        idle(100);
        manager.queryInventory();
        // Both the synchronous and the asynchronous query come after setup, so neither may add a
        // log entry.
        manager.queryInventoryAsync();
        idle(100);
        // only the query made before the setup finished was refused
        assertEquals(1, ShadowLog.getLogsForTag("InAppPurchaseManager").size());

        AtomicInteger finished = new AtomicInteger();
        manager.addOnInAppPurchaseFinishedListener(finished::incrementAndGet);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager.purchaseProduct(activity, BaseProductRepository.getCurrent().getProduct("org.ixvatec.pianopracticepartner.2021grade2"));
        // A foreign request code is expected to be declined with false and not to fire the
        // listener. This is why the counter ends at 1 and not 2 after the next call.
        assertFalse(manager.handlePurchaseResult(1, Activity.RESULT_CANCELED, null));
        assertTrue(manager.handlePurchaseResult(InAppPurchaseManager.PURCHASE_REQUEST_CODE, Activity.RESULT_CANCELED, null));
        assertEquals(1, finished.get());
    }
}
