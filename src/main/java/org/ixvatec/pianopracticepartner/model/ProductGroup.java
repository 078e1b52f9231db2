package org.ixvatec.pianopracticepartner.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A heading of the catalogue under which products are offered, such as a grade.
 */
public class ProductGroup {

    private String mGroupId;
    private String mName;
    /**
     * Kept in the order addProduct is called.
     */
    private List<Product> mProducts = new ArrayList<>();

    public String getGroupId() {
        return mGroupId;
    }

    public void setGroupId(String groupId) {
        mGroupId = groupId;
    }

    public void setName(String name) {
        mName = name;
    }

    public void addProduct(Product product) {
        mProducts.add(product);
    }
}
