/*
 * Stand-in for com.android.billingclient.api.ConsumeParams (Google Play Billing Library 4.x), which no
 * package registry serves. Written from the app's calls for running under Robolectric.
 *
 * This is a plain stand-in of a billing service that is not rebuilt here: the client always
 * answers UNPAID. See BillingClient for what each call answers.
 */
package com.android.billingclient.api;

/** Which purchase to consume in BillingClient.consumeAsync. */
public final class ConsumeParams {

    private final String purchaseToken;

    private ConsumeParams(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    String getPurchaseToken() {
        return purchaseToken;
    }

    public static final class Builder {
        private String purchaseToken;

        private Builder() {
        }

        public Builder setPurchaseToken(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        public ConsumeParams build() {
            return new ConsumeParams(purchaseToken);
        }
    }
}
