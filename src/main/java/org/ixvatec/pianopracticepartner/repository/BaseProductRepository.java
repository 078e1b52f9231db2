/*
 * Gathers the catalogue's products and pieces into one set of BaseProduct objects and pushes
 * billing results onto them. The constructor takes the shared ProductRepository and
 * PieceRepository instances, and every query rebuilds a fresh HashSet from both through getAll, so
 * each result reflects their current contents but costs a full merge on every call. Billing data
 * arrives as lists keyed by SKU; the handle methods turn each list into a map and look up every
 * product by its IAP id, so a SKU and an IAP id must be the identical string to match. The
 * ownership queries then filter that same merged set.
 */
package org.ixvatec.pianopracticepartner.repository;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.ixvatec.pianopracticepartner.model.BaseProduct;

public class BaseProductRepository {

    private static final String TAG = BaseProductRepository.class.getSimpleName();

    /**
     * Shared instance, created on the first getCurrent call and returned on every later one.
     */
    private static BaseProductRepository sCurrent;
    private ProductRepository mProductRepository;
    private PieceRepository mPieceRepository;

    /**
     * Both repositories are fetched here, so creating this object also creates them if needed; for
     * pieces that means parsing the bundled JSON through JSONParser.
     */
    public BaseProductRepository() {
        mProductRepository = ProductRepository.getCurrent();
        mPieceRepository = PieceRepository.getCurrent();
    }

    public static BaseProductRepository getCurrent() {
        if (sCurrent == null) {
            sCurrent = new BaseProductRepository();
        }
        return sCurrent;
    }

    /**
     * Merging into a HashSet keeps only one of any elements that are equal by BaseProduct's
     * equals. A new set is built on each call, so a caller may add to or remove from it without
     * touching either repository's list, although the elements themselves are shared.
     */
    public HashSet<BaseProduct> getAll() {

        HashSet<BaseProduct> baseProducts = new HashSet<>();
        baseProducts.addAll(mProductRepository.getAll());
        baseProducts.addAll(mPieceRepository.getAll());

        return baseProducts;
    }

    /**
     * Keyed by IAP id. When two products share an id, the one iterated later overwrites the
     * earlier, and HashSet iteration order is unspecified, so which one survives is not fixed. A
     * product with a null id is stored under the null key.
     */
    public HashMap<String, BaseProduct> getAllMapped() {

        HashMap<String, BaseProduct> baseProducts = new HashMap<>();
        for (BaseProduct baseProduct : getAll()) {
            baseProducts.put(baseProduct.getIapId(), baseProduct);
        }

        return baseProducts;
    }

    public List<String> getAllIapIds() {

        List<String> iapIds = new ArrayList<>();
        for (BaseProduct baseProduct : getAll()) {
            // Null and empty ids are skipped; a piece parsed without a syllabus never has an IAP
            // id assigned by the parser, so it is left out here.
            if (baseProduct.getIapId() != null && !"".equals(baseProduct.getIapId())) {
                iapIds.add(baseProduct.getIapId());
            }
        }

        return iapIds;
    }

    /**
     * Details are matched by SKU against each product's IAP id. A product with no matching entry
     * is left untouched, so a partial list only updates the products it names.
     */
    public void handleSkuDetails(List<SkuDetails> skuDetails) {

        HashMap<String, SkuDetails> skuDetailsHash = mapSkuDetails(skuDetails);

        for (BaseProduct baseProduct : getAll()) {
            SkuDetails skuDetail = skuDetailsHash.get(baseProduct.getIapId());
            if (skuDetail != null) {
                baseProduct.applySkuDetails(skuDetail);
            }
        }
    }

    /**
     * If the list holds two purchases with the same SKU, only the later one is applied, because
     * the map keeps the last value put for a key.
     */
    public void handlePurchases(List<Purchase> purchases) {

        HashMap<String, Purchase> purchaseHash = mapPurchases(purchases);

        for (BaseProduct baseProduct : getAll()) {
            Purchase purchase = purchaseHash.get(baseProduct.getIapId());
            if (purchase != null) {
                baseProduct.applyPurchase(purchase);
            }
        }
    }

    /**
     * Only ever sets purchased to true; a product whose id is absent from the set keeps its
     * current flag, so this call cannot clear ownership.
     */
    public void handleHistoricPurchases(Set<String> purchases) {
        for (BaseProduct baseProduct : getAll()) {
            if (purchases.contains(baseProduct.getIapId())) {
                baseProduct.setPurchased(true);
            }
        }
    }

    /**
     * Later entries with the same SKU overwrite earlier ones in the map.
     */
    private HashMap<String, SkuDetails> mapSkuDetails(List<SkuDetails> skuDetails) {

        HashMap<String, SkuDetails> skuDetailsMap = new HashMap<>();
        for (SkuDetails skuDetail :
                skuDetails) {
            skuDetailsMap.put(skuDetail.getSku(), skuDetail);
        }

        return skuDetailsMap;
    }

    private HashMap<String, PurchaseHistoryRecord> mapPurchaseHistory(List<PurchaseHistoryRecord> purchases) {

        HashMap<String, PurchaseHistoryRecord> purchasesMap = new HashMap<>();
        for (PurchaseHistoryRecord purchase :
                purchases) {
            purchasesMap.put(purchase.getSku(), purchase);
        }

        return purchasesMap;
    }

    private HashMap<String, Purchase> mapPurchases(List<Purchase> purchases) {

        HashMap<String, Purchase> purchasesMap = new HashMap<>();
        for (Purchase purchase :
                purchases) {
            purchasesMap.put(purchase.getSku(), purchase);
        }

        return purchasesMap;
    }

    /**
     * Linear scan of a freshly merged set that returns the first match in hash order, or null. A
     * null iapId never matches, because the stored id is checked for null first and
     * String.equals(null) is false.
     */
    public BaseProduct getProduct(String iapId) {
        for (BaseProduct product: getAll()) {
            if (product.getIapId() != null && product.getIapId().equals(iapId)) {
                return product;
            }
        }

        return null;
    }

    /**
     * Applies the purchase through applyIab to every product whose IAP id equals its SKU; a null
     * purchase is ignored.
     */
    public void applyPurchase(Purchase purchase) {
        if (purchase == null) {
            return;
        }

        for (BaseProduct product: getAll()) {
            if (product.getIapId() != null && product.getIapId().equals(purchase.getSku())) {
                product.applyIab(purchase);
            }
        }
    }

    /**
     * Starts from the owned products and also requires isPurchased and missing pieces, so an item
     * must pass both ownership checks to be listed.
     */
    public List<BaseProduct> getOwnedWithMissingFiles() {

        List<BaseProduct> baseProductsWithMissingFiles = new ArrayList<>();
        for (BaseProduct baseProduct : getOwned()) {
            if (baseProduct.hasMissingPieces() && baseProduct.isPurchased()) {
                baseProductsWithMissingFiles.add(baseProduct);
            }
        }

        return baseProductsWithMissingFiles;
    }

    public List<BaseProduct> getOwned() {

        List<BaseProduct> ownedProducts = new ArrayList<>();
        for (BaseProduct product : getAll()) {
            if (product.getOwnedByUser()) {
                ownedProducts.add(product);
            }
        }

        return ownedProducts;
    }

    /**
     * A product is unavailable when any owned item appears in its exclusive collection. With
     * nothing owned the loop body never runs and the result is true.
     */
    public boolean availableForPurchase(BaseProduct product) {

        for (BaseProduct owned : getOwned()) {
            if (product.getExclusive().contains(owned)) {
                return false;
            }
        }

        return true;
    }
}
