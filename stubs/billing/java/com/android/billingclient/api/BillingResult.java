/*
 * Stand-in (stubs/) for Google Play Billing Library 8's BillingResult, written for this app;
 * see BillingClient.
 */
package com.android.billingclient.api;

public final class BillingResult {

    public static final class Builder {
        private int kodas;

        private Builder() {}

        public Builder setResponseCode(int kodas) {
            this.kodas = kodas;
            return this;
        }

        public BillingResult build() { return new BillingResult(kodas); }
    }

    public static Builder newBuilder() { return new Builder(); }

    private final int kodas;

    private BillingResult(int kodas) { this.kodas = kodas; }

    public int getResponseCode() { return kodas; }
}
