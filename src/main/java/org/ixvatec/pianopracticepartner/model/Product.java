/*
 * Links a product to its groups, parents, sub-products, required products and own pieces.
 * Collecting its pieces goes down through the sub-products, and whether anything is missing from
 * the device is judged over that whole collection.
 */
package org.ixvatec.pianopracticepartner.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A set of pieces sold together. Products can hold other products.
 */
public class Product extends BaseProduct {

    private String mProductId;
    /**
     * The setters replace the id lists whole, while the object lists below only grow through the
     * add methods.
     */
    private List<String> mInGroupIds = new ArrayList<>();
    private List<String> mRequiresIds = new ArrayList<>();
    private List<ProductGroup> mProductGroups = new ArrayList<>();
    private List<Product> mParentProducts = new ArrayList<>();
    private List<Product> mSubProducts = new ArrayList<>();
    private List<Product> mRequires = new ArrayList<>();
    private List<Piece> mPieces = new ArrayList<>();

    public String getProductId() {
        return mProductId;
    }

    public void setProductId(String productId) {
        mProductId = productId;
    }

    public List<String> getInGroupIds() {
        return mInGroupIds;
    }

    public void setInGroupIds(List<String> inGroupIds) {
        mInGroupIds = inGroupIds;
    }

    public List<String> getRequiresIds() {
        return mRequiresIds;
    }

    public void setRequiresIds(List<String> requiresIds) {
        mRequiresIds = requiresIds;
    }

    public void addProductGroup(ProductGroup productGroup) {
        mProductGroups.add(productGroup);
    }

    public void addParentProduct(Product product) {
        mParentProducts.add(product);
    }

    public void addSubProduct(Product product) {
        mSubProducts.add(product);
    }

    public void addRequires(Product product) {
        mRequires.add(product);
    }

    public void addPiece(Piece piece) {
        mPieces.add(piece);
    }

    /**
     * The product's own pieces followed by those of its sub-products, each piece once.
     */
    public List<Piece> getAllPiecesForSubProductsToo() {
        // Copies the own pieces first, so changing the returned list leaves mPieces as it is. For
        // example, own pieces a and b plus a sub-product holding b and c give a, b, c.
        List<Piece> pieces = new ArrayList<>(mPieces);
        for (Product subProduct : mSubProducts) {
            // Recurses to any depth, which needs the sub-product links to form no cycle. contains
            // compares by equals.
            for (Piece piece : subProduct.getAllPiecesForSubProductsToo()) {
                if (!pieces.contains(piece)) {
                    pieces.add(piece);
                }
            }
        }
        return pieces;
    }

    @Override
    public boolean hasMissingPieces() {
        // Returns true as soon as one piece is not on the device. A product with no pieces reports
        // nothing missing.
        for (Piece piece : getAllPiecesForSubProductsToo()) {
            if (piece.hasMissingPieces()) {
                return true;
            }
        }
        return false;
    }
}
