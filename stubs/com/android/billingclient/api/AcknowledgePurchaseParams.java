/* Stand-in for Google Play Billing's AcknowledgePurchaseParams: the token of the purchase to acknowledge. */
package com.android.billingclient.api;

/**
 * Carries the builder's purchase token; build accepts a null token, unlike Play Billing, which
 * throws.
 */
public final class AcknowledgePurchaseParams {
    private final String _purchaseToken;

    private AcknowledgePurchaseParams(String purchaseToken) { _purchaseToken = purchaseToken; }

    public String getPurchaseToken() { return _purchaseToken; }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private String _purchaseToken;
        private Builder() {}
        public Builder setPurchaseToken(String purchaseToken) { _purchaseToken = purchaseToken; return this; }
        public AcknowledgePurchaseParams build() { return new AcknowledgePurchaseParams(_purchaseToken); }
    }
}
