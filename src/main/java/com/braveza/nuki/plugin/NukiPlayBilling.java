/*
 * Drives the Play Billing client to sell one subscription product with two monthly base plans and
 * one consumable lesson pack, and reports results to a Sink as JSON strings. A buy request records
 * the wanted plan or pack and, when the client or product details are not ready, connects first;
 * the asynchronous detail queries then resume that purchase once the details arrive. Purchase
 * updates come back through onPurchasesUpdated, where packs are consumed and subscriptions
 * acknowledged before being reported with the plan and price captured at launch. Each successful
 * connection also consumes any leftover purchased packs.
 */
package com.braveza.nuki.plugin;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public final class NukiPlayBilling {
    public static final String PRODUCT_ID = "nuki_membership";
    public static final String BASE_PLUS = "plus-monthly";
    public static final String BASE_PRO = "pro-monthly";
    public static final String PACK_PRODUCT_ID = "nuki_lesson_pack";
    public static final String PACK_OPTION = "pack-20";

    /**
     * Receives one JSON object per result with ok, reason, product_id and base_plan_id, plus
     * purchase_token, purchase_time and optional order_id and price when a purchase succeeds.
     */
    public interface Sink { void onResult(String json); }

    private final Sink sink;

    private BillingClient client;
    private ProductDetails product;
    private ProductDetails pack;
    /**
     * Plan id waiting for product details; non-empty tells the subscription detail callback to
     * launch, and it is cleared before launching so one request starts at most one flow.
     */
    private String wantedBase = "";
    private String wantedPack = "";
    /**
     * Plan or pack option of the most recently launched flow, used to label subscription purchases
     * when the listener later reports them.
     */
    private String launchedBase = "";
    /**
     * Formatted price captured at launch and attached to whichever purchase is emitted next; empty
     * means the price key is left out.
     */
    private String launchedPrice = "";

    public NukiPlayBilling(Sink sink) {
        this.sink = sink;
    }

    public void connect(Activity activity) {
        // With no activity neither a client can be built nor a flow launched, so the caller is
        // told at once.
        if (activity == null) {
            emit(false, "unavailable", "", "");
            return;
        }

        // A ready client only needs fresh details, so no new connection is started.
        if (client != null && client.isReady()) {
            query(activity);
            return;
        }

        // Purchase results reach onPurchasesUpdated through this listener, and enabling pending
        // one-time purchases is what lets the PENDING state appear there.
        client = BillingClient.newBuilder(activity)
            .setListener(this::onPurchasesUpdated)
            .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                .enableOneTimeProducts().build())
            .build();

        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    emit(false, "disconnected", "", "");
                    return;
                }

                query(activity);
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Dropping the details makes the next buy fail its null check and go through
                // connect again.
                product = null;
                pack = null;
            }
        });
    }

    /**
     * Example: buy(a, "pack-20") before details load sets wantedPack, connects, and the pack query
     * callback later calls launchPack; buy(a, "gold") emits offer_missing with an empty plan.
     */
    public void buy(Activity activity, String basePlanId) {
        if (PACK_OPTION.equals(basePlanId)) {
            wantedPack = basePlanId;
            // Clearing the other request keeps only the latest one waiting for its query.
            wantedBase = "";
            if (client == null || !client.isReady() || pack == null) {
                connect(activity);
                return;
            }
            // Cleared before launching so a query callback still in flight does not open a second
            // flow.
            wantedPack = "";
            launchPack(activity);
            return;
        }

        if (!BASE_PRO.equals(basePlanId) && !BASE_PLUS.equals(basePlanId)) {
            emit(false, "offer_missing", PRODUCT_ID, "");
            return;
        }

        wantedBase = basePlanId;
        wantedPack = "";

        if (client == null || !client.isReady() || product == null) {
            connect(activity);
            return;
        }

        wantedBase = "";
        launch(activity, basePlanId);
    }

    /**
     * After this, client is null, so the next buy rebuilds everything through connect.
     */
    public void end() {
        product = null;
        pack = null;
        if (client != null) {
            client.endConnection();
            client = null;
        }
    }

    /**
     * The three requests run concurrently and their callbacks can finish in any order; each writes
     * only its own detail field.
     */
    private void query(Activity activity) {
        querySubs(activity);
        queryPack(activity);
        recoverPacks();
    }

    private void querySubs(Activity activity) {
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
            .setProductList(Collections.singletonList(
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(PRODUCT_ID)
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build()))
            .build();

        client.queryProductDetailsAsync(params, (result, details) -> {
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK
                || details == null || details.isEmpty()) {
                product = null;
                if (!wantedBase.isEmpty()) {
                    wantedBase = "";
                    emit(false, "product_missing", PRODUCT_ID, "");
                }
                return;
            }

            // Only one product id was requested, so the first entry is that product.
            product = details.get(0);
            if (!wantedBase.isEmpty()) {
                String base = wantedBase;
                wantedBase = "";
                launch(activity, base);
            }
        });
    }

    private void queryPack(Activity activity) {
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
            .setProductList(Collections.singletonList(
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(PACK_PRODUCT_ID)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build()))
            .build();

        client.queryProductDetailsAsync(params, (result, details) -> {
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK
                || details == null || details.isEmpty()) {
                pack = null;
                if (!wantedPack.isEmpty()) {
                    wantedPack = "";
                    emit(false, "product_missing", PACK_PRODUCT_ID, PACK_OPTION);
                }
                return;
            }

            pack = details.get(0);
            if (!wantedPack.isEmpty()) {
                wantedPack = "";
                launchPack(activity);
            }
        });
    }

    private void launchPack(Activity activity) {
        if (activity == null || pack == null) {
            emit(false, "unavailable", PACK_PRODUCT_ID, PACK_OPTION);
            return;
        }

        BillingFlowParams.ProductDetailsParams.Builder item =
            BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(pack);
        ProductDetails.OneTimePurchaseOfferDetails offer =
            pack.getOneTimePurchaseOfferDetails();
        // Offer token of the one-time offer, if the library exposes one
        String token = offer == null ? "" : offer.zzb();
        if (token != null && !token.isEmpty()) {
            item.setOfferToken(token);
        }
        // Recorded before launching so the purchase reported later carries this pack's price.
        launchedPrice = packPrice(pack);

        BillingFlowParams flow = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(Collections.singletonList(item.build()))
            .build();

        // Set before the flow starts because the listener fires later and receives only the
        // Purchase.
        launchedBase = PACK_OPTION;
        BillingResult launched = client.launchBillingFlow(activity, flow);
        if (launched.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            emit(false, "error", PACK_PRODUCT_ID, PACK_OPTION);
        }
    }

    private void launch(Activity activity, String basePlanId) {
        if (activity == null || product == null) {
            emit(false, "unavailable", PRODUCT_ID, basePlanId);
            return;
        }

        String token = offerToken(product, basePlanId);
        // An empty token means the loaded details hold no offer for this base plan.
        if (token.isEmpty()) {
            emit(false, "offer_missing", PRODUCT_ID, basePlanId);
            return;
        }
        launchedPrice = subscriptionPrice(product, basePlanId);

        BillingFlowParams flow = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(Collections.singletonList(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(product)
                    .setOfferToken(token)
                    .build()))
            .build();

        launchedBase = basePlanId;
        BillingResult launched = client.launchBillingFlow(activity, flow);
        if (launched.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            emit(false, "error", PRODUCT_ID, basePlanId);
        }
    }

    private void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        int code = result.getResponseCode();
        // Cancellation and errors are reported with the subscription id and an empty plan,
        // whichever product was launched.
        if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
            emit(false, "cancelled", PRODUCT_ID, "");
            return;
        }

        if (code != BillingClient.BillingResponseCode.OK || purchases == null) {
            emit(false, "error", PRODUCT_ID, "");
            return;
        }

        for (Purchase purchase : purchases) {
            // Each pending purchase is reported separately and the loop moves on to the rest.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                emit(false, "pending", PRODUCT_ID, "");
                continue;
            }

            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) continue;

            // Packs are consumed rather than acknowledged so they can be bought again; consume
            // does the reporting after it succeeds.
            if (isPack(purchase)) {
                consume(purchase);
                continue;
            }

            if (!purchase.isAcknowledged() && client != null) {
                AcknowledgePurchaseParams ack = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();
                // Reporting does not wait for this callback, whose result is discarded.
                client.acknowledgePurchase(ack, ackResult -> {
                });
            }

            emitPurchase(purchase, PRODUCT_ID, launchedBase);
        }
    }

    /**
     * Finds pack purchases already owned and consumes them, so each is reported as received just
     * as a fresh purchase would be, carrying the current launchedPrice.
     */
    private void recoverPacks() {
        if (client == null) return;

        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.INAPP)
            .build();

        client.queryPurchasesAsync(params, (result, purchases) -> {
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
                return;
            }

            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && isPack(purchase)) {
                    consume(purchase);
                }
            }
        });
    }

    private void consume(Purchase purchase) {
        if (client == null) {
            emit(false, "error", PACK_PRODUCT_ID, PACK_OPTION);
            return;
        }

        ConsumeParams params = ConsumeParams.newBuilder()
            .setPurchaseToken(purchase.getPurchaseToken())
            .build();

        // A purchase is reported as received only after consumption succeeds; a failed consume
        // reports an error instead.
        client.consumeAsync(params, (result, ignored) -> {
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                emitPurchase(purchase, PACK_PRODUCT_ID, PACK_OPTION);
            } else {
                emit(false, "error", PACK_PRODUCT_ID, PACK_OPTION);
            }
        });
    }

    /**
     * True when the pack id is among the purchase's products, so a purchase listing several
     * products that include the pack counts as a pack.
     */
    private static boolean isPack(Purchase purchase) {
        List<String> products = purchase.getProducts();
        return products != null && products.contains(PACK_PRODUCT_ID);
    }

    private void emitPurchase(Purchase purchase, String productId, String basePlanId) {
        // A JSON failure here falls back to a plain error result for the same product and plan.
        try {
            JSONObject out = new JSONObject();
            out.put("ok", true);
            out.put("reason", "received");
            out.put("product_id", productId);
            out.put("base_plan_id", basePlanId);
            out.put("purchase_token", purchase.getPurchaseToken());
            out.put("purchase_time", purchase.getPurchaseTime());
            String order = purchase.getOrderId();
            if (order != null && !order.isEmpty()) out.put("order_id", order);
            if (launchedPrice != null && !launchedPrice.isEmpty()) out.put("price", launchedPrice);
            sink.onResult(out.toString());
        } catch (Exception e) {
            emit(false, "error", productId, basePlanId);
        }
    }

    /**
     * Returns the token of the first offer whose base plan matches; example: offers for
     * plus-monthly then pro-monthly with basePlanId pro-monthly yields the second offer's token,
     * and no match yields "".
     */
    private static String offerToken(ProductDetails details, String basePlanId) {
        List<ProductDetails.SubscriptionOfferDetails> offers =
            details.getSubscriptionOfferDetails();
        if (offers == null) return "";

        for (ProductDetails.SubscriptionOfferDetails offer : offers) {
            if (basePlanId.equals(offer.getBasePlanId())) {
                return offer.getOfferToken() == null ? "" : offer.getOfferToken();
            }
        }
        return "";
    }

    /**
     * Returns "" when the product has no one-time offer or that offer has no formatted price.
     */
    private static String packPrice(ProductDetails details) {
        ProductDetails.OneTimePurchaseOfferDetails offer = details.getOneTimePurchaseOfferDetails();
        if (offer == null || offer.getFormattedPrice() == null) return "";
        return offer.getFormattedPrice();
    }

    /**
     * Takes the first offer for the plan that has pricing phases; offers without phases are
     * skipped, so a later offer for the same plan can still supply the price.
     */
    private static String subscriptionPrice(ProductDetails details, String basePlanId) {
        List<ProductDetails.SubscriptionOfferDetails> offers =
            details.getSubscriptionOfferDetails();
        if (offers == null) return "";

        for (ProductDetails.SubscriptionOfferDetails offer : offers) {
            if (!basePlanId.equals(offer.getBasePlanId())) continue;
            if (offer.getPricingPhases() == null) continue;
            List<ProductDetails.PricingPhase> phases =
                offer.getPricingPhases().getPricingPhaseList();
            if (phases == null || phases.isEmpty()) return "";
            // The last phase holds the recurring price
            String price = phases.get(phases.size() - 1).getFormattedPrice();
            return price == null ? "" : price;
        }
        return "";
    }

    /**
     * Everything, including an exception thrown by the sink, is swallowed so callers never see a
     * failure from reporting.
     */
    private void emit(boolean ok, String reason, String productId, String basePlanId) {
        try {
            JSONObject out = new JSONObject();
            out.put("ok", ok);
            out.put("reason", reason);
            out.put("product_id", productId);
            out.put("base_plan_id", basePlanId);
            sink.onResult(out.toString());
        } catch (Exception ignored) {
        }
    }
}
