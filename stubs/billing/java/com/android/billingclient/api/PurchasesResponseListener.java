/*
 * Stand-in (stubs/) for Google Play Billing Library 8's PurchasesResponseListener, written for
 * this app; see BillingClient.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult rezultatas, List<Purchase> pirkimai);
}
