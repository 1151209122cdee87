/*
 * Stand-in (stubs/) for Google Play Billing Library 8's QueryPurchasesParams, written for this
 * app; see BillingClient.
 */
package com.android.billingclient.api;

public final class QueryPurchasesParams {

    public static final class Builder {
        private String tipas;

        private Builder() {}

        public Builder setProductType(String tipas) {
            this.tipas = tipas;
            return this;
        }

        public QueryPurchasesParams build() { return new QueryPurchasesParams(tipas); }
    }

    public static Builder newBuilder() { return new Builder(); }

    private final String tipas;

    private QueryPurchasesParams(String tipas) { this.tipas = tipas; }
}
