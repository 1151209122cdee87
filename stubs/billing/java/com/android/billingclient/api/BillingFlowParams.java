/*
 * Stand-in (stubs/) for Google Play Billing Library 8's BillingFlowParams, written for this app;
 * see BillingClient.
 */
package com.android.billingclient.api;

import java.util.List;

public final class BillingFlowParams {

    public static final class ProductDetailsParams {

        public static final class Builder {
            private ProductDetails produktas;

            private Builder() {}

            public Builder setProductDetails(ProductDetails produktas) {
                this.produktas = produktas;
                return this;
            }

            // Each product knows one offer, so the flow needs no token.
            public Builder setOfferToken(String pasiulymas) { return this; }

            public ProductDetailsParams build() { return new ProductDetailsParams(produktas); }
        }

        public static Builder newBuilder() { return new Builder(); }

        private final ProductDetails produktas;

        private ProductDetailsParams(ProductDetails produktas) { this.produktas = produktas; }

        ProductDetails getProductDetails() { return produktas; }
    }

    public static final class Builder {
        private List<ProductDetailsParams> produktai;

        private Builder() {}

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> produktai) {
            this.produktai = produktai;
            return this;
        }

        // The stand-in's purchases carry no account.
        public Builder setObfuscatedAccountId(String paskyra) { return this; }

        /**
         * The library rejects a missing or empty product list when building; this stub builds with
         * whatever list was set.
         */
        public BillingFlowParams build() { return new BillingFlowParams(produktai); }
    }

    public static Builder newBuilder() { return new Builder(); }

    private final List<ProductDetailsParams> produktai;

    private BillingFlowParams(List<ProductDetailsParams> produktai) { this.produktai = produktai; }

    List<ProductDetailsParams> getProductDetailsParamsList() { return produktai; }
}
