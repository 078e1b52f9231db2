/*
 * Shows a list whose first two rows open the help and the owned pieces, and whose other rows are
 * the products still for sale. Tapping a product row buys it through PurchaseManager. The activity
 * listens to PurchaseManager for SKU details and purchase updates while it exists. Each update
 * rebuilds the list, so prices appear once the store sends them and bought products drop out.
 */
package org.ixvatec.pianopracticepartner.activity;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.List;

import org.ixvatec.pianopracticepartner.R;
import org.ixvatec.pianopracticepartner.model.Product;
import org.ixvatec.pianopracticepartner.purchasing.PurchaseManager;
import org.ixvatec.pianopracticepartner.purchasing.PurchaseUpdateListener;
import org.ixvatec.pianopracticepartner.purchasing.SkuDetailsUpdateListener;
import org.ixvatec.pianopracticepartner.repository.BaseProductRepository;
import org.ixvatec.pianopracticepartner.repository.ProductRepository;

/**
 * The menu: help, your pieces, and the products for sale with their prices. Tapping a product
 * buys it through the store.
 */
public class MenuActivity extends ListActivity implements SkuDetailsUpdateListener, PurchaseUpdateListener {

    /**
     * Row positions. Product rows start at FIRST_PRODUCT_ITEM, so row p shows mProducts.get(p -
     * 2).
     */
    private static final int ITEM_HELP = 0;
    private static final int ITEM_YOUR_PIECES = 1;
    private static final int FIRST_PRODUCT_ITEM = 2;

    /**
     * refresh fills this list and the adapter rows in one pass, so they stay in step.
     */
    private List<Product> mProducts = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and removed in onDestroy, so the manager stops calling back once the
        // activity is gone.
        PurchaseManager.getInstance().addSkuDetailsUpdateListener(this);
        PurchaseManager.getInstance().addPurchaseUpdateListener(this);
        refresh();
    }

    @Override
    protected void onDestroy() {
        PurchaseManager.getInstance().removeSkuDetailsUpdateListener(this);
        PurchaseManager.getInstance().removePurchaseUpdateListener(this);
        super.onDestroy();
    }

    private void refresh() {
        mProducts.clear();
        List<String> items = new ArrayList<>();
        items.add(getString(R.string.help));
        items.add(getString(R.string.your_pieces));
        for (Product product : ProductRepository.getCurrent().getAll()) {
            // Only products the user doesn't own and the repository offers are listed. For
            // example, with products X (owned), Y (priced) and Z (no price yet), the rows are
            // Help, Your pieces, Y with its price, and Z. Tapping row 3 then buys
            // mProducts.get(1), which is Z.
            if (!product.getOwnedByUser() && BaseProductRepository.getCurrent().availableForPurchase(product)) {
                mProducts.add(product);
                // The price stays null until the SKU details arrive, so the bare name shows until
                // then.
                items.add(product.getPrice() == null ? product.getName()
                        : getString(R.string.product_with_price, product.getName(), product.getPrice()));
            }
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, items));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        if (position == ITEM_HELP) {
            Intent intent = new Intent(this, PlayerActivity.class);
            intent.putExtra(PlayerActivity.EXTRA_SHOW_HELP, true);
            // CLEAR_TOP with SINGLE_TOP brings back the player already below instead of stacking a
            // new one, and that player gets the request in onNewIntent.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
        } else if (position == ITEM_YOUR_PIECES) {
            startActivity(new Intent(this, YourPiecesActivity.class));
        } else {
            PurchaseManager.getInstance().purchase(this, mProducts.get(position - FIRST_PRODUCT_ITEM));
        }
    }

    @Override
    public void handleSkuDetails(List<SkuDetails> skuDetails) {
        refresh();
    }

    @Override
    public void handlePurchases(List<Purchase> purchases) {
        refresh();
    }
}
