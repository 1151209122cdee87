/*
 * Stand-in (stubs/) for Google Play Billing Library 8's BillingClientStateListener, written for
 * this app; see BillingClient.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult rezultatas);

    void onBillingServiceDisconnected();
}
