/*
 * Owns a single BillingClient for the app. init creates the instance, passes previously recorded
 * purchase ids to BaseProductRepository and connects; once setup finishes it asks for the purchase
 * history and for details of every SKU built from the parsed pieces and products. Each purchase
 * list, from a new purchase or from the owned-items query after a history response, is filtered by
 * RSA signature. The list is then recorded under HistoricPurchases, downloaded and acknowledged
 * where not yet acknowledged, handed to BaseProductRepository and passed on to registered
 * listeners. SKU details are cached so purchase can build a billing flow, and each billing result
 * updates the connected flag.
 */
package org.ixvatec.pianopracticepartner.purchasing;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.ixvatec.pianopracticepartner.PracticePartnerApplication;
import org.ixvatec.pianopracticepartner.model.BaseProduct;
import org.ixvatec.pianopracticepartner.model.Piece;
import org.ixvatec.pianopracticepartner.model.Product;
import org.ixvatec.pianopracticepartner.preferences.Config;
import org.ixvatec.pianopracticepartner.repository.BaseProductRepository;
import org.ixvatec.pianopracticepartner.repository.JSONParser;

/**
 * The class manages communications with Google Play regarding in-app purchasing.
 */

public class PurchaseManager implements PurchasesUpdatedListener, BillingClientStateListener, SkuDetailsResponseListener, PurchaseHistoryResponseListener,
      AcknowledgePurchaseResponseListener {

	public static final String	TAG					= "PurchaseManager";

	/**
	 * Set once by init; getInstance throws until then.
	 */
	private static PurchaseManager instance;

	private Context				context;
	private BillingClient		billingClient;
	private BaseProductRepository baseProductRepository;

	/**
	 * Most recent result from any callback; its response code decides connected.
	 */
	private BillingResult		latestBillingResult;

	/**
	 * Null until the first purchase list arrives; each history response replaces it, and
	 * onPurchasesUpdated appends to it.
	 */
	private List<Purchase>		purchases			= null;
	private List<PurchaseHistoryRecord> purchaseHistory = null;
	private List<SkuDetails>	skuDetailsList		= null;

	private boolean				connected			= false;
	/**
	 * Stops purchase from opening a second billing flow; cleared in onPurchasesUpdated.
	 */
	private boolean				purchasing			= false;

	private List<SkuDetailsUpdateListener> skuListeners = new ArrayList<>();
	private List<PurchaseUpdateListener> purchaseListeners = new ArrayList<>();

	/**
	 * This is for client code to get the current instance (which is already set up, and hopefully
	 * sufficiently connected at this point.
	 *
	 * @return the current instance. Will not be null.
	 * @throws IllegalStateException when called before init()
	 */
	public static PurchaseManager getInstance() {
		if (instance == null) {
			throw new IllegalStateException("PurchaseManager has not been initialized");
		}
		return instance;
	}

	/**
	 * Initialize the PurchaseManager. Must only be called once.
	 */
	public static void init(Context context) {
		// A second call throws, so the application must call init once before any getInstance.
		synchronized (PurchaseManager.class) {
			if (instance != null) {
				throw new IllegalStateException("PurchaseManager is already initialized");
			}
		}
		// The instance is assigned before doInit runs, so getInstance returns it while the
		// connection is still being set up.
		instance = new PurchaseManager();
		instance.doInit(context);
	}

	/**
	 * Do the actual initialisation here.
	 */
	private void doInit(Context context) {
		this.context = context;
		this.baseProductRepository = BaseProductRepository.getCurrent();
		// Runs before connecting, so the repository learns of earlier purchases even when Play
		// cannot be reached.
		rememberPastPurchases();
		// The billing library requires enablePendingPurchases before build; this object receives
		// both purchase updates and connection callbacks.
		billingClient = BillingClient.newBuilder(context).enablePendingPurchases().setListener(this).build();
		billingClient.startConnection(this);
	}

	private void rememberPastPurchases() {
		// Same preferences file and key that acknowledgePurchases writes.
		SharedPreferences preferences = PracticePartnerApplication.sContext.getSharedPreferences("PianoPracticePartnerPreferences", Context.MODE_PRIVATE);
		Set<String> historicIds = preferences.getStringSet("HistoricPurchases", null);
		if (historicIds != null) {
			baseProductRepository.handleHistoricPurchases(historicIds);
		}
	}

	/*
	 * Simple getters and checkers
	 */

	public boolean isConnected() {
		return connected;
	}

	/**
	 * @param activity      -
	 * @param baseProduct   the baseProduct to try to purchase
	 */
	public void purchase(Activity activity, BaseProduct baseProduct) {
		if (purchasing) {
			// Already doing a purchase
			return;
		}
		// Details exist only after onSkuDetailsResponse; before that, or for an id Play did not
		// return, the purchase is refused and purchasing stays false.
		SkuDetails sd = getSkuDetails(baseProduct);
		if (sd == null) {
			Log.e(TAG, "Cannot purchase product with no corresponding SKU details: " + baseProduct.getIapId() + " (" + baseProduct.getName() + ")");
			return;
		}
		purchasing = true;
		// Launch the billing flow
		BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(sd).build();
		// The outcome arrives in onPurchasesUpdated, which clears purchasing.
		billingClient.launchBillingFlow(activity, params);
	}

	public SkuDetails getSkuDetails(BaseProduct baseProduct) {
		// Check against known skuDetails
		if (skuDetailsList != null) {
			for (SkuDetails sd : skuDetailsList) {
				// getSkus queries both the package-prefixed and the bare form of each id, so
				// whichever form Play returns must equal the product's IAP id exactly to match
				// here.
				if (sd.getSku().equals(baseProduct.getIapId())) {
					return sd;
				}
			}
		}
		return null;
	}

	/*
	 * Interface implementations
	 */

	/**
	 * Implementation onPurchasesUpdated interface method
	 */
	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
		// Cleared for every result, including cancellations and errors, so a new purchase can
		// start.
		purchasing = false;
		updateBillingResult(billingResult);
		// On cancellation or error the list may be null, leaving cached purchases and listeners
		// untouched.
		if (purchases != null) {
			purchases = verifiedPurchases(purchases);
			if (this.purchases == null) {
				this.purchases = new ArrayList<>();
			}
			// New verified purchases are appended, so the repository receives the whole
			// accumulated list while listeners receive only the new ones.
			this.purchases.addAll(purchases);
			purchasing = false;
			baseProductRepository.handlePurchases(this.purchases);
			acknowledgePurchases(purchases);
			for (PurchaseUpdateListener listener : purchaseListeners) {
				listener.handlePurchases(purchases);
			}
		}
	}

	private List<Purchase> verifiedPurchases(List<Purchase> purchases) {
		if (purchases == null) {
			return null;
		}
		// Purchases failing verification are dropped; if none pass, the result is an empty list,
		// not null.
		List<Purchase> verified = new ArrayList<>();
		for (Purchase purchase : purchases) {
			if (isSignatureValid(purchase)) {
				verified.add(purchase);
			} else {
				Log.w(TAG, "Ignoring purchase with invalid signature: " + purchase.getSku());
			}
		}
		return verified;
	}

	private boolean isSignatureValid(Purchase purchase) {
		String signature = purchase.getSignature();
		String json = purchase.getOriginalJson();
		// A missing signature or missing data counts as invalid instead of throwing.
		if (signature == null || signature.isEmpty() || json == null) {
			return false;
		}
		try {
			// The license key must be a Base64, X.509-encoded RSA public key; a malformed key or a
			// bad Base64 signature throws, is logged, and the purchase is treated as invalid.
			byte[] keyBytes = Base64.decode(Config.getLicenseKey(), Base64.DEFAULT);
			PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(publicKey);
			verifier.update(json.getBytes("UTF-8"));
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (GeneralSecurityException | IllegalArgumentException | UnsupportedEncodingException e) {
			Log.e(TAG, "Unable to verify purchase signature", e);
			return false;
		}
	}

	private void acknowledgePurchases(List<Purchase> purchases) {
		// Acknowledge purchases if done
		SharedPreferences preferences = PracticePartnerApplication.sContext.getSharedPreferences("PianoPracticePartnerPreferences", Context.MODE_PRIVATE);
		// Copy, as the set returned by the preferences must not be modified
		Set<String> historicIds = new HashSet<String>(preferences.getStringSet("HistoricPurchases", new HashSet<String>()));
		SharedPreferences.Editor editor = preferences.edit();
		for (Purchase purchase : purchases) {
			// Pending purchases are skipped entirely: they are not recorded, downloaded or
			// acknowledged until a later list reports them as purchased.
			if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
				BaseProduct bProduct = baseProductRepository.getProduct(purchase.getSku());
				if (bProduct != null) {
					if (!historicIds.contains(bProduct.getIapId())) {
						historicIds.add(bProduct.getIapId());
					}
					// Also download
					if (!purchase.isAcknowledged()) {
						// Downloads happen only for unacknowledged purchases, so a purchase seen
						// again after acknowledgement is not downloaded again. For a Product,
						// every piece of it and of its subproducts is downloaded before the
						// product itself.
						if (bProduct instanceof Product) {
							Product product = (Product) bProduct;
							for (Piece p : product.getAllPiecesForSubProductsToo()) {
								// Download every piece of the product
								DownloadManager.getCurrent().download(p);
							}
						}
						if (bProduct != null) {
							DownloadManager.getCurrent().download(bProduct);
							acknowledgePurchase(purchase);
						} else {
							Log.w(TAG, "Odd - there shouldn't be a purchase without a product (SKU " + purchase.getSku());
						}
					}
				} else {
					Log.w(TAG, "Got a purchased " + purchase.getSku() + " but no corresponding product");
				}
			}
		}
		// One synchronous write after the loop; ids are only added to the stored set, never
		// removed.
		editor.putStringSet("HistoricPurchases", historicIds).commit();
	}

	private void acknowledgePurchase(Purchase purchase) {
		// Checked again so that any purchase can be passed in; the response goes to
		// onAcknowledgePurchaseResponse.
		if (!purchase.isAcknowledged()) {
			AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
			billingClient.acknowledgePurchase(params, this);
		}
	}

	@Override
	public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
		updateBillingResult(billingResult);
	}

	@Override
	public void onBillingSetupFinished(BillingResult billingResult) {
		// Both queries run whatever the setup result code is.
		updateBillingResult(billingResult);
		queryPurchaseHistory();
		querySkuDetails();
	}

	public void queryPurchaseHistory() {
		billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, this);
	}

	private ArrayList<String> getSkus() {
		// Each piece and product id is queried in two forms; for example, piece id p1 in package
		// pkg gives pkg.p1 and p1.
		String prefix = context.getPackageName() + ".";
		ArrayList<String> skus = new ArrayList<String>();
		JSONParser parser = JSONParser.getCurrent();
		for (Piece p : parser.getPieces()) {
			skus.add(prefix + p.getPieceId());
			skus.add(p.getPieceId());
		}
		for (Product p : parser.getProducts()) {
			skus.add(prefix + p.getProductId());
			skus.add(p.getProductId());
		}
		return skus;
	}

	public void querySkuDetails() {

		SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
		params.setType(BillingClient.SkuType.INAPP).setSkusList(getSkus());

		SkuDetailsParams queryParams = params.build();

		billingClient.querySkuDetailsAsync(queryParams, this);
	}

	@Override
	public void onBillingServiceDisconnected() {
		// Only the flag changes and nothing reconnects here; a later callback's result code can
		// set it true again.
		connected = false;
	}

	@Override
	public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistory) {
		updateBillingResult(billingResult);
		// The history records are only stored. Owned purchases are read from the client's cache
		// with queryPurchases, then verified and processed.
		if (purchaseHistory != null) {
			this.purchaseHistory = purchaseHistory;
			Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
			List<Purchase> purchases = verifiedPurchases(result.getPurchasesList());
			// Replaces the cached list, whereas onPurchasesUpdated appends to it.
			this.purchases = purchases;
			acknowledgePurchases(purchases);
			baseProductRepository.handlePurchases(purchases);
			for (PurchaseUpdateListener listener : purchaseListeners) {
				listener.handlePurchases(purchases);
			}
		}
	}

	@Override
	public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
		updateBillingResult(billingResult);
		// A null list keeps any previously cached details.
		if (skuDetailsList != null) {
			this.skuDetailsList = skuDetailsList;
			baseProductRepository.handleSkuDetails(skuDetailsList);
			for (SkuDetailsUpdateListener skuListener : skuListeners) {
				skuListener.handleSkuDetails(skuDetailsList);
			}
		}
	}

	private void updateBillingResult(BillingResult billingResult) {
		latestBillingResult = billingResult;
		int responseCode = latestBillingResult.getResponseCode();
		// Only timeout, unavailable and disconnected count as not connected; other codes, such as
		// a user cancel, leave connected true.
		connected = !(responseCode == BillingClient.BillingResponseCode.SERVICE_TIMEOUT || responseCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE || responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED);
	}

	/**
	 * Null until purchase data has arrived; the list held internally is returned directly.
	 */
	public List<Purchase> getPurchases() {
		return this.purchases;
	}

	public BillingResult getLatestBillingResult() {
		return this.latestBillingResult;
	}

	public List<PurchaseHistoryRecord> getPurchaseHistory() {
		return purchaseHistory;
	}

	public List<SkuDetails> getSkuDetailsList() {
		return skuDetailsList;
	}

	public void addSkuDetailsUpdateListener(SkuDetailsUpdateListener listener) {
		// Listeners are kept in registration order without duplicates and are called on every
		// non-null SKU details response.
		if (!skuListeners.contains(listener)) {
			skuListeners.add(listener);
		}
	}

	public boolean removeSkuDetailsUpdateListener(SkuDetailsUpdateListener listener) {
		return skuListeners.remove(listener);
	}

	public void addPurchaseUpdateListener(PurchaseUpdateListener listener) {
		// Listeners are kept in registration order without duplicates and receive each verified
		// purchase batch.
		if (!purchaseListeners.contains(listener)) {
			purchaseListeners.add(listener);
		}
	}

	public boolean removePurchaseUpdateListener(PurchaseUpdateListener listener) {
		return purchaseListeners.remove(listener);
	}
}
