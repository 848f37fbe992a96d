// Stand-in for Google Play Billing's client (com.android.billingclient.api.BillingClient), a
// billing service that is not rebuilt here. It talks to the stand-in store of its Application
// (PlayStore); every answer comes later, on the main looper, as the real service's do.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.List;

public final class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private ProductType() {
        }
    }

    private final PlayStore store;
    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean ready = false;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.store = PlayStore.of(context);
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * The params are ignored, and build() does not require this call, unlike the real builder,
         * which refuses to build without pending purchases enabled.
         */
        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public BillingClient build() {
            if (listener == null) throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            return new BillingClient(context, listener);
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener l) {
        // Ready is set at once, and this stub never calls onBillingServiceDisconnected, while the
        // real client reports a lost service connection through it.
        ready = true;
        main.post(() -> l.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void endConnection() {
        ready = false;
    }

    private int connected() {
        return ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener l) {
        main.post(() -> {
            int code = connected();
            l.onProductDetailsResponse(new BillingResult(code), code == BillingResponseCode.OK
                ? store.details(params.products) : Collections.emptyList());
        });
    }

    /** Answers at once whether the flow could start; how it ended reaches the purchases listener. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // The activity is ignored and no purchase screen appears; the flow's outcome comes from
        // PlayStore instead.
        int code = ready ? store.check(params) : BillingResponseCode.SERVICE_DISCONNECTED;
        if (code == BillingResponseCode.OK) {
            main.post(() -> {
                List<Purchase> made = store.endFlow(params);
                listener.onPurchasesUpdated(new BillingResult(
                    made == null ? BillingResponseCode.USER_CANCELED : BillingResponseCode.OK), made);
            });
        }
        return new BillingResult(code);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener l) {
        main.post(() -> l.onAcknowledgePurchaseResponse(new BillingResult(
            ready ? store.acknowledge(params.purchaseToken) : BillingResponseCode.SERVICE_DISCONNECTED)));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener l) {
        main.post(() -> l.onConsumeResponse(new BillingResult(
            ready ? store.consume(params.purchaseToken) : BillingResponseCode.SERVICE_DISCONNECTED),
            params.purchaseToken));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener l) {
        main.post(() -> {
            int code = connected();
            l.onQueryPurchasesResponse(new BillingResult(code), code == BillingResponseCode.OK
                ? store.owned(params.productType) : Collections.emptyList());
        });
    }
}
