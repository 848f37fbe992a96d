// Stand-in for Google Play Billing (com.android.billingclient.api), a billing service that is not
// rebuilt here: see PlayStore.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult result, List<Purchase> purchases);
}
