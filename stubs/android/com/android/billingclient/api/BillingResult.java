/*
 * Stand-in for com.android.billingclient.api.BillingResult (Google Play Billing Library 4.x), which no
 * package registry serves. Written from the app's calls for running under Robolectric.
 *
 * This is a plain stand-in of a billing service that is not rebuilt here: the client always
 * answers UNPAID. See BillingClient for what each call answers.
 */
package com.android.billingclient.api;

/** Outcome of a billing call: a BillingClient.BillingResponseCode plus a debug message. */
public final class BillingResult {

    private final int responseCode;
    private final String debugMessage;

    BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    @Override
    public String toString() {
        return "BillingResult{responseCode=" + responseCode + ", debugMessage=" + debugMessage + "}";
    }
}
