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
            private String pasiulymas;

            private Builder() {}

            public Builder setProductDetails(ProductDetails produktas) {
                this.produktas = produktas;
                return this;
            }

            public Builder setOfferToken(String pasiulymas) {
                this.pasiulymas = pasiulymas;
                return this;
            }

            public ProductDetailsParams build() { return new ProductDetailsParams(produktas, pasiulymas); }
        }

        public static Builder newBuilder() { return new Builder(); }

        private final ProductDetails produktas;
        private final String pasiulymas;

        private ProductDetailsParams(ProductDetails produktas, String pasiulymas) {
            this.produktas = produktas;
            this.pasiulymas = pasiulymas;
        }

        ProductDetails getProductDetails() { return produktas; }
    }

    public static final class Builder {
        private List<ProductDetailsParams> produktai;
        private String paskyra;

        private Builder() {}

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> produktai) {
            this.produktai = produktai;
            return this;
        }

        public Builder setObfuscatedAccountId(String paskyra) {
            this.paskyra = paskyra;
            return this;
        }

        public BillingFlowParams build() { return new BillingFlowParams(produktai, paskyra); }
    }

    public static Builder newBuilder() { return new Builder(); }

    private final List<ProductDetailsParams> produktai;
    private final String paskyra;

    private BillingFlowParams(List<ProductDetailsParams> produktai, String paskyra) {
        this.produktai = produktai;
        this.paskyra = paskyra;
    }

    List<ProductDetailsParams> getProductDetailsParamsList() { return produktai; }
}
