/*
 * Stand-in (stubs/) for Google Play Billing Library 8's ProductDetailsResponseListener, written
 * for this app; see BillingClient.
 */
package com.android.billingclient.api;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult rezultatas, QueryProductDetailsResult produktai);
}
