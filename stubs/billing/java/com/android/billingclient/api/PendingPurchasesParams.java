/*
 * Stand-in (stubs/) for Google Play Billing Library 8's PendingPurchasesParams, written for this
 * app; see BillingClient. The stand-in delivers pending purchases only when a test asks for one.
 */
package com.android.billingclient.api;

public final class PendingPurchasesParams {

    public static final class Builder {
        private Builder() {}

        public Builder enableOneTimeProducts() { return this; }

        public PendingPurchasesParams build() { return new PendingPurchasesParams(); }
    }

    public static Builder newBuilder() { return new Builder(); }

    private PendingPurchasesParams() {}
}
