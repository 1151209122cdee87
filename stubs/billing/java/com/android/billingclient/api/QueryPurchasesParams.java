/*
 * Stand-in (stubs/) for Google Play Billing Library 8's QueryPurchasesParams, written for this
 * app; see BillingClient.
 */
package com.android.billingclient.api;

public final class QueryPurchasesParams {

    public static final class Builder {
        private Builder() {}

        // Every product the stand-in knows is a subscription.
        public Builder setProductType(String tipas) { return this; }

        public QueryPurchasesParams build() { return new QueryPurchasesParams(); }
    }

    public static Builder newBuilder() { return new Builder(); }

    private QueryPurchasesParams() {}
}
