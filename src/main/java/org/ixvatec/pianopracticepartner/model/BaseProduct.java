package org.ixvatec.pianopracticepartner.model;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.List;

/**
 * What pieces and products share: their in-app purchase id, catalogue texts, links to the
 * products they sit in or exclude, and what the store has told about them.
 */
public abstract class BaseProduct {

    private String mIapId;
    private String mName;
    private String mSyllabus;
    private List<String> mInProductIds = new ArrayList<>();
    private List<String> mExclusiveIds = new ArrayList<>();
    /**
     * Objects added through addExclusive; getExclusiveIds holds only their ids.
     */
    private List<BaseProduct> mExclusive = new ArrayList<>();
    private String mPrice;
    private String mPurchaseToken;
    private boolean mPurchased;
    private boolean mOwnedByUser;

    public String getIapId() {
        return mIapId;
    }

    public void setIapId(String iapId) {
        mIapId = iapId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getSyllabus() {
        return mSyllabus;
    }

    public void setSyllabus(String syllabus) {
        mSyllabus = syllabus;
    }

    /**
     * Returns the live list, so callers that change it change this item.
     */
    public List<String> getInProductIds() {
        return mInProductIds;
    }

    public void setInProductIds(List<String> inProductIds) {
        mInProductIds = inProductIds;
    }

    public List<String> getExclusiveIds() {
        return mExclusiveIds;
    }

    public void setExclusiveIds(List<String> exclusiveIds) {
        mExclusiveIds = exclusiveIds;
    }

    public List<BaseProduct> getExclusive() {
        return mExclusive;
    }

    public void addExclusive(BaseProduct exclusive) {
        mExclusive.add(exclusive);
    }

    /**
     * The price as the store formats it, or null until the store has sent the SKU details.
     */
    public String getPrice() {
        return mPrice;
    }

    public void applySkuDetails(SkuDetails skuDetails) {
        // Each update overwrites the price, so the latest SKU details win.
        mPrice = skuDetails.getPrice();
    }

    /**
     * Keeps the purchase token, which the download server asks for. Only a completed purchase
     * marks the item purchased; a pending one does not.
     */
    public void applyPurchase(Purchase purchase) {
        mPurchaseToken = purchase.getPurchaseToken();
        // A pending purchase never clears mPurchased; only setPurchased can.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            mPurchased = true;
        }
    }

    public void applyIab(Purchase purchase) {
        applyPurchase(purchase);
    }

    public String getPurchaseToken() {
        return mPurchaseToken;
    }

    public boolean isPurchased() {
        return mPurchased;
    }

    public void setPurchased(boolean purchased) {
        mPurchased = purchased;
    }

    public boolean getOwnedByUser() {
        // A completed purchase counts even after setOwnedByUser(false).
        return mOwnedByUser || mPurchased;
    }

    public void setOwnedByUser(boolean ownedByUser) {
        mOwnedByUser = ownedByUser;
    }

    public abstract boolean hasMissingPieces();
}
