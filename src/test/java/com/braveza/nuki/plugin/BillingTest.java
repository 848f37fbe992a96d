/*
 * Tests purchases made through billing_buy, reading each outcome as the JSON string carried by the
 * latest play_purchase signal. stock fills the Play store's catalogue before the host starts.
 * payNextFlow decides how the next purchase flow ends; without it, a flow ends cancelled. owned
 * opens a second BillingClient on the same application to see what the store holds, which shows
 * whether the plug-in acknowledged or consumed a purchase.
 */
package com.braveza.nuki.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PlayStore;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryPurchasesParams;
import com.braveza.nuki.host.NukiHost;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Play Billing through the store's stand-in, which answers unpaid unless a test pays. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    private static PlayStore store() {
        return PlayStore.of(Device.app());
    }

    private static void stock() {
        // The first plus-monthly offer lists two prices, "Free" and "$4.99". The purchase test
        // expects price "$4.99", so the plug-in reports the later one.
        store().addSubscriptionOffer("nuki_membership", "plus-monthly", "offer-plus", "Free", "$4.99");
        store().addSubscriptionOffer("nuki_membership", "plus-monthly", "offer-plus-2", "$3.99");
        store().addSubscriptionOffer("nuki_membership", "pro-monthly", "offer-pro", "$9.99");
        store().addOneTimeProduct("nuki_lesson_pack", "$1.99", "offer-pack");
    }

    private static JSONObject buy(NukiHost host, String plan) throws Exception {
        host.call("billing_buy", plan);
        List<Object[]> all = host.signals("play_purchase");
        // Only the last play_purchase is read, so each buy's own outcome is returned even though
        // earlier ones stay in the list. This needs the signal to arrive within the call's looper
        // idle.
        return new JSONObject((String) all.get(all.size() - 1)[0]);
    }

    /** What the store lists as owned, read through a client of the test's own. */
    private static List<Purchase> owned(NukiHost host, String type) {
        // A no-op purchases listener is enough, because this client only queries.
        BillingClient client = BillingClient.newBuilder(Device.app()).setListener((r, p) -> { }).build();
        client.startConnection(new BillingClientStateListener() {
            @Override public void onBillingSetupFinished(BillingResult result) {
            }

            @Override public void onBillingServiceDisconnected() {
            }
        });
        List<Purchase> out = new ArrayList<>();
        // out is read only after host.idle, which lets the query's answer arrive.
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(type).build(),
            (r, purchases) -> out.addAll(purchases));
        host.idle();
        return out;
    }

    @Test public void unknownPlansAndAnEmptyCatalogueAreRefused() throws Exception {
        NukiHost host = NukiHost.start();
        // The three refusals show the order of checks. An unknown plan has no offer, a known plan
        // with an empty catalogue has no product, and the pack's product id is still reported when
        // it is missing.
        assertEquals("offer_missing", buy(host, "gold").getString("reason"));
        assertEquals("product_missing", buy(host, "plus-monthly").getString("reason"));
        JSONObject pack = buy(host, "pack-20");
        assertEquals("product_missing", pack.getString("reason"));
        assertEquals("nuki_lesson_pack", pack.getString("product_id"));
    }

    @Test public void subscriptionEndsUnpaidThenIsReceivedAndAcknowledged() throws Exception {
        stock();
        NukiHost host = NukiHost.start();
        assertEquals("cancelled", buy(host, "plus-monthly").getString("reason"));

        store().payNextFlow(Purchase.PurchaseState.PURCHASED);
        JSONObject got = buy(host, "plus-monthly");
        assertEquals("received", got.getString("reason"));
        assertTrue(got.getBoolean("ok"));
        assertEquals("plus-monthly", got.getString("base_plan_id"));
        assertEquals("$4.99", got.getString("price"));
        assertTrue(got.getString("order_id").startsWith("GPA."));
        assertTrue(got.getLong("purchase_time") > 0);
        // Reading the store afterwards shows that the plug-in acknowledged the subscription, not
        // only reported it.
        List<Purchase> subs = owned(host, BillingClient.ProductType.SUBS);
        assertEquals(got.getString("purchase_token"), subs.get(0).getPurchaseToken());
        assertTrue(subs.get(0).isAcknowledged());
    }

    @Test public void paidPackIsConsumedAndAPendingOneIsRecoveredOnceComplete() throws Exception {
        stock();
        NukiHost host = NukiHost.start();
        store().payNextFlow(Purchase.PurchaseState.PURCHASED);
        JSONObject pack = buy(host, "pack-20");
        assertEquals("received", pack.getString("reason"));
        assertEquals("nuki_lesson_pack", pack.getString("product_id"));
        assertEquals("$1.99", pack.getString("price"));
        // An empty in-app list after a received pack means the plug-in consumed it.
        assertTrue(owned(host, BillingClient.ProductType.INAPP).isEmpty());

        store().payNextFlow(Purchase.PurchaseState.PENDING);
        assertEquals("pending", buy(host, "pack-20").getString("reason"));
        // A pending pack is owned but not yet consumed.
        assertFalse(owned(host, BillingClient.ProductType.INAPP).isEmpty());
        store().completePendingPurchases();
        // Reconnecting leads to the completed purchase being reported. await polls until the third
        // play_purchase arrives (one cancelled-free buy, one pending, one recovered), within 1 s.
        host.call("billing_connect");
        assertEquals("received", new JSONObject((String) host.await("play_purchase", 3, 1000)[0]).getString("reason"));
        assertTrue(owned(host, BillingClient.ProductType.INAPP).isEmpty());
    }
}
