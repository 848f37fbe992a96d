// Stand-in for Google Play Billing (com.android.billingclient.api), a billing service that is not
// rebuilt here: see PlayStore.
package com.android.billingclient.api;

public final class BillingResult {

    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
