package org.ixvatec.pianopracticepartner.purchasing;

import com.android.billingclient.api.SkuDetails;

import java.util.List;

/**
 * Told by PurchaseManager when the store has sent the SKU details.
 */
public interface SkuDetailsUpdateListener {
	void handleSkuDetails(List<SkuDetails> skuDetails);
}
