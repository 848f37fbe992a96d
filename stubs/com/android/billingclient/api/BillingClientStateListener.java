// Stand-in for Google Play Billing (com.android.billingclient.api), a billing service that is not
// rebuilt here: see PlayStore.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult result);

    void onBillingServiceDisconnected();
}
