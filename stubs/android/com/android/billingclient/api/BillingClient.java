/*
 * Stand-in for com.android.billingclient.api.BillingClient (Google Play Billing Library 4.x), which no
 * package registry serves. Written from the app's calls for running under Robolectric.
 *
 * This is a plain stand-in of a billing service that is not rebuilt here: the client always
 * answers UNPAID.
 *
 * Answers of this stand-in (callbacks are posted to the main looper, like the real client's):
 *   startConnection      -> onBillingSetupFinished(OK)
 *   queryPurchases       -> OK with an empty purchase list (returned directly)
 *   querySkuDetailsAsync -> onSkuDetailsResponse(OK, empty list)
 *   launchBillingFlow    -> ITEM_UNAVAILABLE (nothing can be bought; the purchases listener is
 *                           never called)
 *   consumeAsync         -> onConsumeResponse(ITEM_NOT_OWNED, token)
 * There is no way to make it report a purchase.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;

public final class BillingClient {

    /** Response codes. */
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    /** Product types. */
    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private SkuType() {
        }
    }

    private final Context context;
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.purchasesUpdatedListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /** Connects at once: the listener is told OK. */
    public void startConnection(final BillingClientStateListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK,
                        "Connected (billing stand-in)"));
            }
        });
    }

    /** OK with no purchases, for either SKU type. */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(
                new BillingResult(BillingResponseCode.OK, "No purchases (billing stand-in)"),
                new ArrayList<Purchase>());
    }

    /** OK with an empty SKU details list: nothing is on sale. */
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(
                        new BillingResult(BillingResponseCode.OK, "No products (billing stand-in)"),
                        Collections.<SkuDetails>emptyList());
            }
        });
    }

    /** No purchase flow can start: answers ITEM_UNAVAILABLE. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        return new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE,
                "Nothing can be bought (billing stand-in)");
    }

    /** Nothing is owned, so nothing can be consumed: answers ITEM_NOT_OWNED. */
    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(
                        new BillingResult(BillingResponseCode.ITEM_NOT_OWNED,
                                "Item not owned (billing stand-in)"),
                        params.getPurchaseToken());
            }
        });
    }

    /** Builder: a listener and enablePendingPurchases() are required, as with the real client. */
    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;
        private boolean pendingPurchasesEnabled;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            this.pendingPurchasesEnabled = true;
            return this;
        }

        public BillingClient build() {
            if (context == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            if (!pendingPurchasesEnabled) {
                throw new IllegalArgumentException("Support for pending purchases must be enabled.");
            }
            return new BillingClient(context, listener);
        }
    }
}
