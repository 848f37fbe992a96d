// Stand-in for Google Play Billing (com.android.billingclient.api), a billing service that is not
// rebuilt here: see PlayStore.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult result, String purchaseToken);
}
