/*
 * Stand-in for com.android.billingclient.api.ConsumeResponseListener (Google Play Billing Library 4.x), which no
 * package registry serves. Written from the app's calls for running under Robolectric.
 *
 * This is a plain stand-in of a billing service that is not rebuilt here: the client always
 * answers UNPAID. See BillingClient for what each call answers.
 */
package com.android.billingclient.api;

/** Answer of BillingClient.consumeAsync. */
public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
