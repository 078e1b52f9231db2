/*
 * Keeps the product list. The shared instance is built on the first getCurrent call from the
 * products JSONParser parses, and getAll hands back that same list object.
 */
package org.ixvatec.pianopracticepartner.repository;

import java.util.List;

import org.ixvatec.pianopracticepartner.model.Product;

/**
 * Holds the parsed products.
 */
public class ProductRepository {

    private static ProductRepository sCurrent;

    private List<Product> mProducts;

    public ProductRepository(List<Product> products) {
        mProducts = products;
    }

    public static ProductRepository getCurrent() {
        if (sCurrent == null) {
            sCurrent = new ProductRepository(JSONParser.getCurrent().getProducts());
        }
        return sCurrent;
    }

    public List<Product> getAll() {
        return mProducts;
    }
}
