/*
 * Stand-in (stubs/) for Google Play Billing Library 8's PurchasesUpdatedListener, written for
 * this app; see BillingClient. The list is null when the flow did not end in a purchase.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult rezultatas, List<Purchase> pirkimai);
}
