package org.ixvatec.pianopracticepartner.purchasing;

import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * Told by PurchaseManager of the verified purchases the store has reported.
 */
public interface PurchaseUpdateListener {
	void handlePurchases(List<Purchase> purchases);
}
