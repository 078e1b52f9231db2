/*
 * Wraps the IabHelper billing helper in a lazily created singleton. getCurrent builds it with the
 * application context and starts setup, and a successful setup triggers an asynchronous inventory
 * query. Purchases go through launchPurchaseFlow, and the activity result is routed back through
 * handlePurchaseResult. The flags mRefreshingInventory and mPurchasing stop a second query or
 * purchase flow from starting while one is open; each flag is cleared in the matching completion
 * path. Registered listeners are told when a purchase flow finishes or an asynchronous inventory
 * query succeeds.
 */
package org.ixvatec.pianopracticepartner.purchasing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.vending.billing.IabException;
import com.android.vending.billing.IabHelper;
import com.android.vending.billing.IabResult;
import com.android.vending.billing.Inventory;
import com.android.vending.billing.Purchase;

import java.util.HashSet;

import org.ixvatec.pianopracticepartner.PracticePartnerApplication;
import org.ixvatec.pianopracticepartner.model.BaseProduct;
import org.ixvatec.pianopracticepartner.preferences.Config;
import org.ixvatec.pianopracticepartner.repository.BaseProductRepository;
import org.ixvatec.pianopracticepartner.repository.PieceRepository;
import org.ixvatec.pianopracticepartner.repository.ProductRepository;

/**
 * Manages communications with Google Play regarding in-app purchasing.
 */
public class InAppPurchaseManager implements IabHelper.OnIabSetupFinishedListener, IabHelper.QueryInventoryFinishedListener,
		IabHelper.OnIabPurchaseFinishedListener {

	private static final String TAG = "InAppPurchaseManager";
	/**
	 * Request code passed to launchPurchaseFlow; the caller's onActivityResult must forward
	 * results with this code to handlePurchaseResult so the helper can match them to the open
	 * flow.
	 */
	public static final int PURCHASE_REQUEST_CODE = 246;
	private HashSet<OnInAppPurchaseFinishedListener> mOnInAppPurchaseFinishedListeners;
	private HashSet<OnInventoryQueryFinishedListener> mOnInventoryQueryFinishedListeners;
	private IabHelper mIabHelper;
	private Context mContext;
	/**
	 * True while an inventory query is running; set by both query methods and cleared in
	 * onQueryInventoryFinished or in the synchronous query's finally block.
	 */
	private boolean mRefreshingInventory = false;
	private boolean mPurchasing = false;
	/**
	 * Cleared when a query fails with response 6 and set again by the next successful query.
	 */
	private boolean mAbleToConnect = true;
	private Inventory mInventory;
	private PieceRepository mPieceRepository;
	private ProductRepository mProductRepository;
	private BaseProductRepository mBaseProductRepository;
	private DownloadManager mDownloadManager;
	private static InAppPurchaseManager mInstance;

	/**
	 * Implement in order to get notified whenever a query for the inventory has
	 * finished
	 */
	public interface OnInventoryQueryFinishedListener {
		public void onInventoryQueryFinished();
	}

	/**
	 * Implement in order to get notified whenever the in-app purchasing process
	 * has finished
	 */
	public interface OnInAppPurchaseFinishedListener {
		/**
		 * Called when in-app purchasing has finished
		 */
		public void onInAppPurchaseFinished();
	}

	public InAppPurchaseManager(Context context) {
		mContext = context;
		mOnInAppPurchaseFinishedListeners = new HashSet<InAppPurchaseManager.OnInAppPurchaseFinishedListener>();
		mOnInventoryQueryFinishedListeners = new HashSet<InAppPurchaseManager.OnInventoryQueryFinishedListener>();
		mBaseProductRepository = BaseProductRepository.getCurrent();
		mDownloadManager = DownloadManager.getCurrent();
	}
	
	/**
	 * Creates the instance and starts its setup on the first call; later calls return the same
	 * object whether or not setup has finished.
	 */
	public static InAppPurchaseManager getCurrent() {
		if (mInstance == null) {
			mInstance = new InAppPurchaseManager(PracticePartnerApplication.sContext);
			mInstance.startSetup();
		}
		return mInstance;
	}

	/**
	 * Starts setting up in-app billing with Google Play
	 */
	public void startSetup() {
		// set up the in app billing
		mIabHelper = new IabHelper(mContext, Config.getLicenseKey());
		// Setup runs asynchronously and onIabSetupFinished receives the outcome.
		mIabHelper.startSetup(this);
	}

	@Override
	public void onIabSetupFinished(IabResult result) {
		// On failure nothing retries, so the inventory query only starts after a successful setup.
		if (!result.isSuccess()) {
			Log.e(TAG, "Problem setting up IAB: " + result.getMessage());
			return;
		}
		queryInventoryAsync();
	}

	/**
	 * Asynchronously queries the current in-app purchasing inventory
	 */
	public void queryInventoryAsync() {
		if (!mRefreshingInventory) {
			try {
				// The true argument asks for item details as well as ownership. The flag is set
				// only after the call returns, so a throw because setup is unfinished leaves it
				// false and a later call can try again.
				mIabHelper.queryInventoryAsync(true, mBaseProductRepository.getAllIapIds(),
						this);
				mRefreshingInventory = true;
			} catch (IllegalStateException ex) {
				Log.e(TAG, "In app billing not set up", ex);
			}
		}
	}

	public void queryInventory() {
		try {
			if (!mRefreshingInventory) {
				try {
					// Set before the blocking call and reset in finally, so a throw still lets a
					// later query run.
					mRefreshingInventory = true;
					applyInventory(mIabHelper.queryInventory(true, mBaseProductRepository.getAllIapIds()));
				} catch (IllegalStateException ex) {
					Log.e(TAG, "In app billing not set up", ex);
				} finally {
					mRefreshingInventory = false;
				}
			}
		} catch (IabException ex) {
			// IabException from the helper reaches this outer catch after the finally has already
			// reset the flag.
			Log.e(TAG, "Problem querying inventory", ex);
		}
	}

	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
		// Cleared first so that a failed query still allows a new one.
		mRefreshingInventory = false;
		if (result.isFailure()) {
			// Response 6 marks the billing service as unreachable
			if (result.getResponse() == 6) {
				mAbleToConnect = false;
			}
			Log.e(TAG, "Problem querying IAB - " + result.getMessage());
			return;
		}
		mAbleToConnect = true;
		// Listeners are notified only on success; failures only log.
		applyInventory(inventory);
		onInventoryQueryFinished();
	}

	private void applyInventory(Inventory inventory) {
		mInventory = inventory;
	}

	public void purchaseProduct(Activity activity, BaseProduct p) {
		// A call made while a flow is open is ignored rather than queued.
		if (!mPurchasing) {
			mPurchasing = true;
			mIabHelper.launchPurchaseFlow(activity,
					p.getIapId(), PURCHASE_REQUEST_CODE, this);
		}
	}

	@Override
	public void onIabPurchaseFinished(IabResult result, Purchase info) {
		// Listeners hear about every finished flow, successful or not, and get no result details.
		mPurchasing = false;
		onInAppPurchaseFinished();
		
	}

	/**
	 * Returns true when the helper recognises the activity result as belonging to its purchase
	 * flow, and false if billing was never set up.
	 */
	public boolean handlePurchaseResult(int requestCode, int resultCode, Intent intent) {
		boolean handled = false;
		try {
			handled = mIabHelper.handleActivityResult(requestCode, resultCode, intent);
		} catch (IllegalStateException ex) {
			Log.e(TAG, "In app billing not set up", ex);			
		}
		return handled;
	}

	private void onInAppPurchaseFinished() {
		for (OnInAppPurchaseFinishedListener listener : mOnInAppPurchaseFinishedListeners) {
			listener.onInAppPurchaseFinished();
		}
	}

	private void onInventoryQueryFinished() {
		for (OnInventoryQueryFinishedListener listener : mOnInventoryQueryFinishedListeners) {
			listener.onInventoryQueryFinished();
		}
	}

	public void addOnInAppPurchaseFinishedListener(OnInAppPurchaseFinishedListener listener) {
		mOnInAppPurchaseFinishedListeners.add(listener);
	}

	public void removeOnInAppPurchaseFinishedListener(OnInAppPurchaseFinishedListener listener) {
		if (mOnInAppPurchaseFinishedListeners.contains(listener)) {
			mOnInAppPurchaseFinishedListeners.remove(listener);
		}
	}
}
