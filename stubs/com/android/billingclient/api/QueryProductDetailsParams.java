/* Stand-in for Google Play Billing's QueryProductDetailsParams: the products to look up. */
package com.android.billingclient.api;

import java.util.List;

public final class QueryProductDetailsParams {
    private final List<Product> _productList;

    private QueryProductDetailsParams(List<Product> productList) { _productList = productList; }

    public List<Product> getProductList() { return _productList; }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private List<Product> _productList;
        private Builder() {}
        public Builder setProductList(List<Product> productList) { _productList = productList; return this; }
        public QueryProductDetailsParams build() { return new QueryProductDetailsParams(_productList); }
    }

    public static final class Product {
        private final String _productId;

        private Product(String productId) { _productId = productId; }

        public String getProductId() { return _productId; }

        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            private String _productId;
            private Builder() {}
            public Builder setProductId(String productId) { _productId = productId; return this; }
            /**
             * The type is dropped in this stub; Play Billing keeps it, and its build() rejects a
             * missing id or type.
             */
            public Builder setProductType(String productType) { return this; }
            public Product build() { return new Product(_productId); }
        }
    }
}
