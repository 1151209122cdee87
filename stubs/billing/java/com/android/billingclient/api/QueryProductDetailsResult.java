/*
 * Stand-in (stubs/) for Google Play Billing Library 8's QueryProductDetailsResult, written for
 * this app; see BillingClient.
 */
package com.android.billingclient.api;

import java.util.List;

public final class QueryProductDetailsResult {
    private final List<ProductDetails> produktai;

    QueryProductDetailsResult(List<ProductDetails> produktai) { this.produktai = produktai; }

    public List<ProductDetails> getProductDetailsList() { return produktai; }
}
