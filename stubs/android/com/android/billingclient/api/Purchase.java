/*
 * Stand-in for com.android.billingclient.api.Purchase (Google Play Billing Library 4.x), which no
 * package registry serves. Written from the app's calls for running under Robolectric.
 *
 * This is a plain stand-in of a billing service that is not rebuilt here: the client always
 * answers UNPAID. See BillingClient for what each call answers.
 * This stand-in never creates a Purchase: purchase lists are always empty.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class Purchase {

    /** Purchase states. */
    public static final class PurchaseState {
        public static final int PURCHASED = 1;

        private PurchaseState() {
        }
    }

    private final ArrayList<String> skus;
    private final String purchaseToken;
    private final int purchaseState;
    private final long purchaseTime;
    private final boolean autoRenewing;

    private Purchase(ArrayList<String> skus, String purchaseToken, int purchaseState,
                     long purchaseTime, boolean autoRenewing) {
        this.skus = skus;
        this.purchaseToken = purchaseToken;
        this.purchaseState = purchaseState;
        this.purchaseTime = purchaseTime;
        this.autoRenewing = autoRenewing;
    }

    public ArrayList<String> getSkus() {
        return new ArrayList<String>(skus);
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }

    /** Answer of BillingClient.queryPurchases: a result code and the purchases found. */
    public static final class PurchasesResult {
        private final BillingResult billingResult;
        private final List<Purchase> purchasesList;

        PurchasesResult(BillingResult billingResult, List<Purchase> purchasesList) {
            this.billingResult = billingResult;
            this.purchasesList = purchasesList;
        }

        public int getResponseCode() {
            return billingResult.getResponseCode();
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
