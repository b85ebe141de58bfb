/*
 * Stand-in for com.android.billingclient.api.BillingFlowParams (Google Play Billing Library 4.x), which no
 * package registry serves. Written from the app's calls for running under Robolectric.
 *
 * This is a plain stand-in of a billing service that is not rebuilt here: the client always
 * answers UNPAID. See BillingClient for what each call answers.
 */
package com.android.billingclient.api;

/** What to buy in BillingClient.launchBillingFlow. */
public final class BillingFlowParams {

    private final SkuDetails skuDetails;

    private BillingFlowParams(SkuDetails skuDetails) {
        this.skuDetails = skuDetails;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private SkuDetails skuDetails;

        private Builder() {
        }

        public Builder setSkuDetails(SkuDetails skuDetails) {
            this.skuDetails = skuDetails;
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams(skuDetails);
        }
    }
}
