/* Stand-in for Google Play Billing's QueryPurchasesParams: the product type to query. */
package com.android.billingclient.api;

public final class QueryPurchasesParams {
    private final String _productType;

    private QueryPurchasesParams(String productType) { _productType = productType; }

    public String getProductType() { return _productType; }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private String _productType;
        private Builder() {}
        public Builder setProductType(String productType) { _productType = productType; return this; }
        /**
         * A null type passes here; Play Billing's build() throws without one.
         */
        public QueryPurchasesParams build() { return new QueryPurchasesParams(_productType); }
    }
}
