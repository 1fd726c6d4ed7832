/*
 * Stand-in for Google Play Billing's BillingClient, which no registry here serves: there is no
 * store, so it answers unpaid. It holds no purchase and no product unless a test puts one into
 * HELD_PURCHASES or HELD_PRODUCTS. Every answer reaches its listener on the main thread.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BillingClient {

    public static final class BillingResponseCode {
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int OK = 0;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_ALREADY_OWNED = 7;
        private BillingResponseCode() {}
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
        private ProductType() {}
    }

    /** The purchases the store holds, by product type. */
    public static final Map<String, List<Purchase>> HELD_PURCHASES = new HashMap<>();
    /** The products the store offers. */
    public static final List<ProductDetails> HELD_PRODUCTS = new ArrayList<>();

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private Builder() {}
        /**
         * The listener is dropped, so no purchase update ever reaches it, unlike the library,
         * which reports a billing flow's outcome there.
         */
        public Builder setListener(PurchasesUpdatedListener listener) { return this; }
        public Builder enablePendingPurchases() { return this; }
        public BillingClient build() { return new StandIn(); }
    }

    public abstract void startConnection(BillingClientStateListener listener);
    public abstract void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener);
    public abstract void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener);
    public abstract void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener);
    public abstract BillingResult launchBillingFlow(Activity activity, BillingFlowParams params);

    private static final class StandIn extends BillingClient {
        private static final BillingResult OK = new BillingResult(BillingResponseCode.OK, "");
        private final Handler _main = new Handler(Looper.getMainLooper());

        @Override
        public void startConnection(BillingClientStateListener listener) {
            // Reports setup as finished with OK without connecting anywhere, unlike the library,
            // which connects to the Play store service first.
            _main.post(() -> listener.onBillingSetupFinished(OK));
        }

        @Override
        public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
            List<Purchase> held = HELD_PURCHASES.get(params.getProductType());
            List<Purchase> purchases = held == null ? new ArrayList<>() : new ArrayList<>(held);
            _main.post(() -> listener.onQueryPurchasesResponse(OK, purchases));
        }

        @Override
        public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
            List<ProductDetails> found = new ArrayList<>();
            for (QueryProductDetailsParams.Product product : params.getProductList()) {
                for (ProductDetails details : HELD_PRODUCTS) {
                    if (details.getProductId().equals(product.getProductId())) found.add(details);
                }
            }
            _main.post(() -> listener.onProductDetailsResponse(OK, found));
        }

        @Override
        public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
            for (List<Purchase> purchases : HELD_PURCHASES.values()) {
                for (Purchase purchase : purchases) {
                    if (purchase.getPurchaseToken().equals(params.getPurchaseToken())) purchase._acknowledged = true;
                }
            }
            _main.post(() -> listener.onAcknowledgePurchaseResponse(OK));
        }

        @Override
        public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
            // Always answers BILLING_UNAVAILABLE and shows nothing, unlike the library, which
            // opens the store's purchase screen.
            return new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE, "no store here, nothing was bought");
        }
    }
}
