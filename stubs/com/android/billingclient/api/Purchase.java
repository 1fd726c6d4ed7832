/* Stand-in for Google Play Billing's Purchase: one product, its state and its token. */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class Purchase {

    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
        private PurchaseState() {}
    }

    private final String _product;
    private final int _purchaseState;
    private final String _purchaseToken;
    volatile boolean _acknowledged = false;

    public Purchase(String product, int purchaseState, String purchaseToken) {
        _product = product;
        _purchaseState = purchaseState;
        _purchaseToken = purchaseToken;
    }

    /**
     * Always exactly one product in this stub; a real Purchase can hold several.
     */
    public List<String> getProducts() { return Collections.singletonList(_product); }
    public int getPurchaseState() { return _purchaseState; }
    public String getPurchaseToken() { return _purchaseToken; }
    public boolean isAcknowledged() { return _acknowledged; }
}
