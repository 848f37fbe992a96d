// Stand-in for the device's Play Store billing service behind Google Play Billing
// (com.android.billingclient.api), a billing service that is not rebuilt here. One store per
// Application. Its catalogue is empty until a test adds products; every billing flow ends unpaid
// (USER_CANCELED) unless a test's own call to payNextFlow makes the next one end PURCHASED or
// PENDING, with a fresh token, time and order id; a pending one can be completed later. Owned
// purchases can be acknowledged, and consumed once, and are listed until consumed.
package com.android.billingclient.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

public final class PlayStore {

    private static final Map<Context, PlayStore> STORES = new WeakHashMap<>();

    private final Map<String, ProductDetails> catalogue = new LinkedHashMap<>();
    private final List<Purchase> owned = new ArrayList<>();
    private int nextFlowState = Purchase.PurchaseState.UNSPECIFIED_STATE;
    private int orders = 0;

    private PlayStore() {
    }

    public static PlayStore of(Context context) {
        synchronized (STORES) {
            return STORES.computeIfAbsent(context.getApplicationContext(), c -> new PlayStore());
        }
    }

    /** Adds an offer on a base plan to a subscription, with the formatted price of each phase. */
    public synchronized void addSubscriptionOffer(
            String productId, String basePlanId, String offerToken, String... phasePrices) {
        List<ProductDetails.PricingPhase> phases = new ArrayList<>();
        for (String price : phasePrices) phases.add(new ProductDetails.PricingPhase(price));
        catalogue.computeIfAbsent(productId,
                id -> new ProductDetails(id, BillingClient.ProductType.SUBS, null))
            .offers.add(new ProductDetails.SubscriptionOfferDetails(
                basePlanId, offerToken, new ProductDetails.PricingPhases(phases)));
    }

    public synchronized void addOneTimeProduct(String productId, String formattedPrice, String offerToken) {
        catalogue.put(productId, new ProductDetails(productId, BillingClient.ProductType.INAPP,
            new ProductDetails.OneTimePurchaseOfferDetails(formattedPrice, offerToken)));
    }

    /** Makes the next billing flow end paid, as PURCHASED or PENDING. */
    public synchronized void payNextFlow(int purchaseState) {
        nextFlowState = purchaseState;
    }

    /** Completes the purchases still pending, as a payment made later outside the app does. */
    public synchronized void completePendingPurchases() {
        for (Purchase p : owned) {
            if (p.purchaseState == Purchase.PurchaseState.PENDING) p.purchaseState = Purchase.PurchaseState.PURCHASED;
        }
    }

    synchronized List<ProductDetails> details(List<QueryProductDetailsParams.Product> products) {
        List<ProductDetails> out = new ArrayList<>();
        for (QueryProductDetailsParams.Product p : products) {
            ProductDetails d = catalogue.get(p.productId);
            if (d != null && d.productType.equals(p.productType)) out.add(d);
        }
        return out;
    }

    /** OK when every item names a product of the catalogue and, where one is needed, its offer. */
    synchronized int check(BillingFlowParams flow) {
        for (BillingFlowParams.ProductDetailsParams item : flow.items) {
            ProductDetails d = catalogue.get(item.productDetails.productId);
            if (d == null) return BillingClient.BillingResponseCode.ITEM_UNAVAILABLE;
            boolean offerOk = d.oneTime != null
                ? item.offerToken == null || item.offerToken.equals(d.oneTime.zzb())
                : d.offers.stream().anyMatch(o -> o.getOfferToken().equals(item.offerToken));
            if (!offerOk) return BillingClient.BillingResponseCode.DEVELOPER_ERROR;
        }
        return BillingClient.BillingResponseCode.OK;
    }

    /** Ends a flow: the purchases it made, or null when it ended unpaid. */
    synchronized List<Purchase> endFlow(BillingFlowParams flow) {
        int state = nextFlowState;
        nextFlowState = Purchase.PurchaseState.UNSPECIFIED_STATE;
        if (state == Purchase.PurchaseState.UNSPECIFIED_STATE) return null;
        List<Purchase> made = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (BillingFlowParams.ProductDetailsParams item : flow.items) {
            int n = ++orders;
            String orderId = String.format("GPA.%04d-%04d-%04d-%05d", n, now % 10000, (now / 10000) % 10000, n);
            String token = UUID.nameUUIDFromBytes(
                (item.productDetails.productId + "|" + orderId + "|" + now).getBytes()).toString();
            Purchase p = new Purchase(item.productDetails.productType, item.productDetails.productId,
                token, orderId, now, state);
            owned.add(p);
            made.add(p);
        }
        return made;
    }

    synchronized int acknowledge(String token) {
        Purchase p = find(token);
        if (p == null || p.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            return BillingClient.BillingResponseCode.ITEM_NOT_OWNED;
        }
        p.acknowledged = true;
        return BillingClient.BillingResponseCode.OK;
    }

    synchronized int consume(String token) {
        Purchase p = find(token);
        if (p == null || p.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            return BillingClient.BillingResponseCode.ITEM_NOT_OWNED;
        }
        owned.remove(p);
        return BillingClient.BillingResponseCode.OK;
    }

    synchronized List<Purchase> owned(String productType) {
        List<Purchase> out = new ArrayList<>();
        for (Purchase p : owned) if (p.productType.equals(productType)) out.add(p);
        return out;
    }

    private Purchase find(String token) {
        for (Purchase p : owned) if (p.getPurchaseToken().equals(token)) return p;
        return null;
    }
}
