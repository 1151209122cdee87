/*
 * Stand-in (stubs/) for Google Play Billing Library 8's QueryProductDetailsParams, written for
 * this app; see BillingClient.
 */
package com.android.billingclient.api;

import java.util.List;

/**
 * Holds the product list, and each product's id and type, for reads from within the package.
 */
public final class QueryProductDetailsParams {

    public static final class Product {

        public static final class Builder {
            private String id;
            private String tipas;

            private Builder() {}

            public Builder setProductId(String id) {
                this.id = id;
                return this;
            }

            public Builder setProductType(String tipas) {
                this.tipas = tipas;
                return this;
            }

            public Product build() { return new Product(id, tipas); }
        }

        public static Builder newBuilder() { return new Builder(); }

        private final String id;
        private final String tipas;

        private Product(String id, String tipas) {
            this.id = id;
            this.tipas = tipas;
        }

        String getProductId() { return id; }

        String getProductType() { return tipas; }
    }

    public static final class Builder {
        private List<Product> produktai;

        private Builder() {}

        public Builder setProductList(List<Product> produktai) {
            this.produktai = produktai;
            return this;
        }

        /**
         * Unlike the library, which rejects it, this stub accepts a null or empty list.
         */
        public QueryProductDetailsParams build() { return new QueryProductDetailsParams(produktai); }
    }

    public static Builder newBuilder() { return new Builder(); }

    private final List<Product> produktai;

    private QueryProductDetailsParams(List<Product> produktai) { this.produktai = produktai; }

    List<Product> getProductList() { return produktai; }
}
