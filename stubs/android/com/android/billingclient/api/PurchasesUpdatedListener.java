/*
 * Stand-in for com.android.billingclient.api.PurchasesUpdatedListener (Google Play Billing Library 4.x), which no
 * package registry serves. Written from the app's calls for running under Robolectric.
 *
 * This is a plain stand-in of a billing service that is not rebuilt here: the client always
 * answers UNPAID. See BillingClient for what each call answers.
 */
package com.android.billingclient.api;

import java.util.List;

/** Told about purchases made through a billing flow (never, in this stand-in). */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
