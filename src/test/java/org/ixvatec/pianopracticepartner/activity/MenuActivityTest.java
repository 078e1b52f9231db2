package org.ixvatec.pianopracticepartner.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;

import org.ixvatec.pianopracticepartner.AppHarness;
import org.ixvatec.pianopracticepartner.R;
import org.ixvatec.pianopracticepartner.purchasing.PurchaseManager;
import org.ixvatec.pianopracticepartner.repository.BaseProductRepository;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks the menu opened from the player: its rows, a purchase that ends unpaid, the list once a
 * product is owned, and where the fixed rows lead.
 */
public class MenuActivityTest extends AppHarness {

    /**
     * Store product IDs are this prefix followed by a short key from the prices table.
     */
    private static final String PREFIX = "org.ixvatec.pianopracticepartner.";

    /**
     * Collects the toString of each adapter item, so assertions compare whole rows as text.
     */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(list.getAdapter().getItem(i).toString());
        }
        return rows;
    }

    @Test
    public void menuOffersTheProductsForSaleAndBuyingEndsUnpaid() throws Exception {
        String[][] prices = {{"2021grade1", "£4.99"}, {"2021grade2", "£5.99"}, {"2021allgrades", "£9.99"}, {"2019grade2duets", "£2.99"}};
        for (String[] price : prices) {
            BillingClient.addToStore(new SkuDetails("{\"productId\":\"" + PREFIX + price[0] + "\",\"price\":\"" + price[1] + "\"}"));
        }
        ActivityController<PlayerActivity> player = startPlayer();
        player.get().findViewById(R.id.menuButton).performClick();
        Intent opened = shadowOf(player.get()).getNextStartedActivity();
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, opened).setup().get();
        ListView list = menu.getListView();
        // After the fixed rows Help and Your pieces, each priced row joins the product name and
        // the store price with an en dash.
        assertEquals("[Help, Your pieces, Grade 1 pieces – £4.99, Grade 2 pieces – £5.99, Grades 1 and 2 – £9.99, "
                + "Grade 2 duets – £2.99]", rows(list).toString());

        // Row 3 is Grade 2 pieces; the purchase flow must end with USER_CANCELED and leave the
        // product unpurchased.
        shadowOf(list).performItemClick(3);
        idle(100);
        assertEquals(BillingClient.BillingResponseCode.USER_CANCELED,
                PurchaseManager.getInstance().getLatestBillingResult().getResponseCode());
        assertFalse(BaseProductRepository.getCurrent().getProduct(PREFIX + "2021grade2").isPurchased());

        BaseProductRepository.getCurrent().getProduct(PREFIX + "2021grade1").setPurchased(true);
        PurchaseManager.getInstance().querySkuDetails();
        idle(100);
        // Once Grade 1 is owned and the SKU details are queried again, both its own row and the
        // Grades 1 and 2 row drop out, leaving four rows.
        assertEquals("[Help, Your pieces, Grade 2 pieces – £5.99, Grade 2 duets – £2.99]", rows(list).toString());

        shadowOf(list).performItemClick(1);
        assertEquals(YourPiecesActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        shadowOf(list).performItemClick(0);
        assertTrue(menu.isFinishing());
        // Dismissing the first-run help first means the assertion below shows that the Help row's
        // intent, once delivered to the player, opened the help again.
        player.get().findViewById(R.id.helpBeginButton).performClick();
        player.pause().stop().newIntent(shadowOf(menu).getNextStartedActivity()).restart().start().resume();
        assertEquals(View.VISIBLE, player.get().findViewById(R.id.help).getVisibility());
    }
}
