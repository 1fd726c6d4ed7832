/* Stand-in for Google Play Billing's ProductDetails: a one-time product and its price. */
package com.android.billingclient.api;

public final class ProductDetails {

    public static final class OneTimePurchaseOfferDetails {
        private final String _formattedPrice;
        private OneTimePurchaseOfferDetails(String formattedPrice) { _formattedPrice = formattedPrice; }
        public String getFormattedPrice() { return _formattedPrice; }
    }

    private final String _productId;
    private final OneTimePurchaseOfferDetails _oneTime;

    public ProductDetails(String productId, String formattedPrice) {
        _productId = productId;
        _oneTime = new OneTimePurchaseOfferDetails(formattedPrice);
    }

    public String getProductId() { return _productId; }
    /**
     * Never null here; Play Billing returns null for a product without a one-time offer.
     */
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() { return _oneTime; }
}
