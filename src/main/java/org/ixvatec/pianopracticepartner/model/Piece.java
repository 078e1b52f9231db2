package org.ixvatec.pianopracticepartner.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One exam piece. Its audio comes as a performance track and, for some pieces, a quantized
 * track, each split into part files.
 */
public class Piece extends BaseProduct {

    private String mPieceId;
    private String mSubTitle;
    private String mComposer;
    private String mArranger;
    private String mList;
    private String mNumber;
    private String mListNumber;
    private String mGrade;
    private String mPieceNotes;
    private String mPerformancePieceName;
    private String mQuantizedPieceName;
    /**
     * Decides whether a third count part exists, which sets how many paths and volumes there are.
     */
    private boolean mCount;
    /**
     * Catalogue position, used to sort owned pieces that were not played recently.
     */
    private int mOrder;
    /**
     * False until updateOnDevice has found every part file of the piece's tracks.
     */
    private boolean mOnDevice;
    private List<Product> mProducts = new ArrayList<>();

    public String getPieceId() {
        return mPieceId;
    }

    public void setPieceId(String pieceId) {
        mPieceId = pieceId;
    }

    public void setSubTitle(String subTitle) {
        mSubTitle = subTitle;
    }

    public void setComposer(String composer) {
        mComposer = composer;
    }

    public void setArranger(String arranger) {
        mArranger = arranger;
    }

    public String getList() {
        return mList;
    }

    public void setList(String list) {
        mList = list;
    }

    public void setNumber(String number) {
        mNumber = number;
    }

    public void setListNumber(String listNumber) {
        mListNumber = listNumber;
    }

    public String getGrade() {
        return mGrade;
    }

    public void setGrade(String grade) {
        mGrade = grade;
    }

    public void setPieceNotes(String pieceNotes) {
        mPieceNotes = pieceNotes;
    }

    public String getPerformancePieceName() {
        return mPerformancePieceName;
    }

    public void setPerformancePieceName(String performancePieceName) {
        mPerformancePieceName = performancePieceName;
    }

    public String getQuantizedPieceName() {
        return mQuantizedPieceName;
    }

    public void setQuantizedPieceName(String quantizedPieceName) {
        mQuantizedPieceName = quantizedPieceName;
    }

    /**
     * True when the piece has a count-in part.
     */
    public boolean getCount() {
        return mCount;
    }

    public void setCount(boolean count) {
        mCount = count;
    }

    public int getOrder() {
        return mOrder;
    }

    public void setOrder(int order) {
        mOrder = order;
    }

    public void setOnDevice(boolean onDevice) {
        mOnDevice = onDevice;
    }

    public void addProduct(Product product) {
        mProducts.add(product);
    }

    /**
     * A piece that is not sold on its own, having no IAP id, is free to play.
     */
    public boolean isDemo() {
        // A missing IAP id and an empty one both make a demo.
        return getIapId() == null || getIapId().isEmpty();
    }

    /**
     * Without a quantized name, only the performance track is looked for on the device.
     */
    public boolean hasQuantized() {
        return mQuantizedPieceName != null && !mQuantizedPieceName.isEmpty();
    }

    /**
     * Besides its own purchase, a piece is owned when it is a demo piece or a product holding it
     * is owned.
     */
    @Override
    public boolean getOwnedByUser() {
        if (super.getOwnedByUser() || isDemo()) {
            return true;
        }
        // Only products added through addProduct count here; a product that holds the piece only
        // through a sub-product does not.
        for (Product product : mProducts) {
            if (product.getOwnedByUser()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean hasMissingPieces() {
        // Stays true until updateOnDevice has run, because mOnDevice starts false.
        return !mOnDevice;
    }
}
