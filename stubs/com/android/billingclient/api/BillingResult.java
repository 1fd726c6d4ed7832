/* Stand-in for Google Play Billing's BillingResult: a response code and a message. */
package com.android.billingclient.api;

public final class BillingResult {
    private final int _responseCode;
    private final String _debugMessage;

    public BillingResult(int responseCode, String debugMessage) {
        _responseCode = responseCode;
        _debugMessage = debugMessage;
    }

    public int getResponseCode() { return _responseCode; }

    @Override
    public String toString() {
        return "Billing response " + _responseCode + ": " + _debugMessage;
    }
}
