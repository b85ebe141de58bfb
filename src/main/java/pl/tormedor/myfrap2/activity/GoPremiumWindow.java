/*
 * Full-screen dialog that offers three premium options, shows the price of the one picked in the
 * spinner and starts a Google Play purchase for it. Construction logs an analytics event and
 * connects a BillingClient. Once the connection succeeds, checkGooglePlayPurchases queries owned
 * subscriptions and then one-time products, marking the user premium and consuming the 10-day
 * product. Each of those two checks ends in checkPrices, whose asynchronous SKU-detail answers
 * write price and currency onto the shared PremiumPurchaseTypes objects and redraw the price
 * label. Spinner positions map by index onto mSelectedSubscriptionType, btnSend buys the selected
 * type from the last received details list, and btnLater stores a timestamp before closing.
 */
package pl.tormedor.myfrap2.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import pl.tormedor.myfrap2.MyApplication;
import pl.tormedor.myfrap2.R;
import pl.tormedor.myfrap2.common.AlertDialogHelper;
import pl.tormedor.myfrap2.common.PremiumPurchaseTypes;
import pl.tormedor.myfrap2.helpers.SettingsHelper;

public class GoPremiumWindow extends Dialog  {

    Activity context_;

    /**
     * Label order must match the order of mSelectedSubscriptionType, because the spinner position
     * indexes both.
     */
    String[] subscriptions = {"Premium 10 days", "Annual subscription", "Monthly subscription"};



    private final FirebaseAnalytics mFirebaseAnalytics;

    private final TextView txtMonthlyPrice;
    private final TextView tvMonthlySubline;

    private final Button btnLater;
    private final Button btnSend;

    private final TextView txtContactUs;

    private final BillingClient mBillingClient;

    /**
     * Stays DEFAULT_VALUE until the spinner reports a selection; invalidateSelectedSubs(type) has
     * no branch for it, so the label is left as it is.
     */
    PremiumPurchaseTypes subsciptionSelected = PremiumPurchaseTypes.DEFAULT_VALUE;

    /**
     * Shows at most two decimals and drops trailing zeros, so 4.50 prints as "4.5" and 4.999 as
     * "5".
     */
    static final DecimalFormat decimalRadiusFormatter = new DecimalFormat( "#.##" );

    private final static String TAG = "GoPremiumWindow";

    //all product details returned by the price queries
    private List<SkuDetails> mSkuDetailsList = new ArrayList<>();

    private final View btnClose;

    /**
     * Holds references to the shared PremiumPurchaseTypes members, so the prices written through
     * it land on those objects themselves. Index 0 is the 10-day product, 1 is annual and 2 is
     * monthly.
     */
    private PremiumPurchaseTypes[] mSelectedSubscriptionType = new PremiumPurchaseTypes[3];
    /**
     * Stays null until a non-empty SKU-detail answer arrives, and holds only the latest such
     * answer, SUBS or INAPP, whichever came last.
     */
    private List<SkuDetails> m_skuDetailsList = null;


    public GoPremiumWindow(Activity context) {
        super(context);

        this.context_ = context;

        mSelectedSubscriptionType[0] = PremiumPurchaseTypes.ONETIME_10D;
        mSelectedSubscriptionType[1] = PremiumPurchaseTypes.ANNUAL;
        mSelectedSubscriptionType[2] = PremiumPurchaseTypes.MONTHLY;

        // One event is logged for every construction of the window, whether or not anything is
        // bought.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context_);

        mFirebaseAnalytics.logEvent("gopremium_window_open", new Bundle());

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.go_premium_layout);

        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        Spinner s = (Spinner) findViewById(R.id.spinnerSubscriptionOptions);
        s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner position picks the type by index, for example position 1 gives
                // ANNUAL.
                subsciptionSelected = mSelectedSubscriptionType[position];
                invalidateSelectedSubs(subsciptionSelected);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context_, android.R.layout.simple_spinner_item, subscriptions);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        s.setAdapter(adapter);

        this.btnClose = findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GoPremiumWindow.this.dismiss();
            }
        });


        this.txtMonthlyPrice = (TextView) findViewById(R.id.txtMonthlyPrice);
        this.tvMonthlySubline = (TextView) findViewById(R.id.tvMonthlySubline);

        this.btnLater = (Button) findViewById(R.id.btnLater);
        btnLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stores the current time in milliseconds; commit writes synchronously, so the
                // value is saved before the dialog closes.
                SharedPreferences sp = context_.getSharedPreferences("user_local_preferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor e = sp.edit();
                e.putLong("lastInterestedPremiumTimestamp", System.currentTimeMillis());
                e.commit();

                GoPremiumWindow.this.dismiss();
            }
        });


        this.btnSend = (Button) findViewById(R.id.btnSend);

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes whichever type the spinner last reported, or DEFAULT_VALUE if it has not
                // reported one yet.
                processSubscribe(context_, subsciptionSelected);
            }
        });


        txtContactUs= (TextView)findViewById(R.id.txtContactUs);
        txtContactUs.setPaintFlags(txtContactUs.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        txtContactUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A mailto URI with the address from a string resource lets the device's mail app
                // open.
                Intent emailIntent = new Intent(Intent.ACTION_VIEW);
                emailIntent.setData(Uri.parse("mailto:" + getContext().getString(R.string.premium_email)));
                getContext().startActivity(emailIntent);
            }
        });

        // The billing library's builder needs enablePendingPurchases before build; the purchase
        // listener only logs the response code and changes no state.
        mBillingClient = BillingClient.newBuilder(context_)
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                        Log.v("EEEEE", Integer.toString(billingResult.getResponseCode()));
                    }
                }) .enablePendingPurchases() .build();

        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // On any other result nothing is queried, so prices are never fetched and the
                // price label stays blank.
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    checkGooglePlayPurchases();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });

        // Runs before billing answers: it shows the welcome text if premium is already known, and
        // blanks the price because no details have arrived yet.
        invalidatePremiumSubscription();
        invalidateSelectedSubs();
    }

    /**
     * Copies the price in micros and the currency from each fetched detail onto the matching type
     * by SKU, then redraws the current selection.
     */
    private void invalidateSelectedSubs(){
        if(mSkuDetailsList.isEmpty()) {
            this.txtMonthlyPrice.setText("");
        } else {
            for (SkuDetails sk : mSkuDetailsList) {
                String sku = sk.getSku();

                Log.i(TAG, "Adding sku: " + sk);

                if(sku.equals(PremiumPurchaseTypes.ONETIME_10D.getSkuValue())) {
                    // Prices are in micros; for example 4990000 means 4.99 in the given currency.
                    mSelectedSubscriptionType[0].price = sk.getPriceAmountMicros();
                    mSelectedSubscriptionType[0].currency = sk.getPriceCurrencyCode();
                } else if (sku.equals(PremiumPurchaseTypes.ANNUAL.getSkuValue())) {
                    mSelectedSubscriptionType[1].price = sk.getPriceAmountMicros();
                    mSelectedSubscriptionType[1].currency = sk.getPriceCurrencyCode();
                } else if (sku.equals(PremiumPurchaseTypes.MONTHLY.getSkuValue())) {
                    mSelectedSubscriptionType[2].price = sk.getPriceAmountMicros();
                    mSelectedSubscriptionType[2].currency = sk.getPriceCurrencyCode();
                }
            }

            invalidateSelectedSubs(subsciptionSelected);
        }
    }

    /**
     * The parameter shadows the field of the same name, so the type passed in is the one drawn.
     */
    private void invalidateSelectedSubs(PremiumPurchaseTypes subsciptionSelected) {
        if(subsciptionSelected == PremiumPurchaseTypes.ANNUAL){
            // The annual price is shown per month: 59990000 micros becomes 59.99, divided by 12
            // gives 4.9991..., printed as "5" followed by the currency code.
            double price = subsciptionSelected.price.longValue() / 1000000.0 / 12;
            this.txtMonthlyPrice.setText(decimalRadiusFormatter.format(price) + " " + subsciptionSelected.currency);
            this.tvMonthlySubline.setText(R.string.monthly_with_year_subscription);

        } else if(subsciptionSelected == PremiumPurchaseTypes.MONTHLY) {

            double price = subsciptionSelected.price.longValue() / 1000000.0;
            this.txtMonthlyPrice.setText(decimalRadiusFormatter.format(price) + " " + subsciptionSelected.currency);
            this.tvMonthlySubline.setText(R.string.monthly);

        } else if(subsciptionSelected == PremiumPurchaseTypes.ONETIME_10D) {

            // The 10-day product shows its full one-off price, not a monthly figure.
            double price = subsciptionSelected.price.longValue() / 1000000.0;
            this.txtMonthlyPrice.setText(decimalRadiusFormatter.format(price) + " " + subsciptionSelected.currency);
            this.tvMonthlySubline.setText(R.string.days10);
        }
    }

    private void invalidatePremiumSubscription(){
        if(MyApplication.isPremiumSubscriptionPurchased()) {
            this.txtContactUs.setText(R.string.welcome_premium_user);
        }
    }

    /**
     * Does nothing until some SKU details have arrived. Otherwise it takes the first detail whose
     * SKU matches the chosen type, launches the billing flow on the activity, and shows an error
     * message if the launch result is not OK.
     */
    private void processSubscribe(Context context, PremiumPurchaseTypes subscriptionType){
        if(m_skuDetailsList == null){
            return;
        }

        SkuDetails selectedSku = null;

        for(SkuDetails sk : m_skuDetailsList) {
            if(sk.getSku().equals(subscriptionType.getSkuValue())){
                selectedSku = sk;
                break;
            }
        }

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(selectedSku)
                .build();
        BillingResult responseCode = mBillingClient.launchBillingFlow(context_, billingFlowParams);
        if(responseCode.getResponseCode() != BillingClient.BillingResponseCode.OK){
            AlertDialogHelper.showInformationMessage(context_, context_.getString(R.string.text_error), context_.getString(R.string.cannot_start_purchase_dialog_message));
        }
    }

    /**
     * queryPurchases returns synchronously here. Because each processing call ends in checkPrices,
     * the two calls send four SKU-detail requests in total.
     */
    private void checkGooglePlayPurchases(){
        //check subscriptions first
        Purchase.PurchasesResult purchasesResult =  mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
        checkGooglePlayPurchasesProcess(purchasesResult);

        //then one time products
        purchasesResult =  mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
        checkGooglePlayPurchasesProcess(purchasesResult);
    }

    private void checkGooglePlayPurchasesProcess(Purchase.PurchasesResult purchasesResult){
        // On a failed query the user sees an error, but prices are still checked below.
        if (purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            List<Purchase> purchasesList = purchasesResult.getPurchasesList();

            for(Purchase purchase : purchasesList){
                // Purchases that are not in the PURCHASED state, such as pending ones, are
                // skipped.
                if(purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
                    continue;

                // Starts empty and takes only the first SKU of the purchase.
                String purchaseSku = "";

                if(!purchase.getSkus().isEmpty())
                    purchaseSku  = purchase.getSkus().get(0);

                if(purchaseSku.equals(PremiumPurchaseTypes.ANNUAL.getSkuValue()) || purchaseSku.equals(PremiumPurchaseTypes.MONTHLY.getSkuValue())) {
                    premiumUserSet();
                }

                if(purchaseSku.equals(PremiumPurchaseTypes.ONETIME_10D.getSkuValue())){
                    // The 10-day product is recorded and grants premium, then it is consumed so
                    // that it can be bought again; the consumed flag is set on any consume
                    // response, without checking its result.
                    SettingsHelper.setPremium10Dpurchased(context_);

                    premiumUserSet();

                    ConsumeParams consumeParams =
                            ConsumeParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();

                    mBillingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                        @Override
                        public void onConsumeResponse(BillingResult billingResult, String outToken) {
                            SettingsHelper.setPremium10Dconsumed(context_);
                        }
                    });
                }
            }
        } else {
            Log.w(TAG, "Unsuccessful query. Error code: " + purchasesResult.getResponseCode());
            AlertDialogHelper.showInformationMessage(context_, context_.getString(R.string.text_error), context_.getString(R.string.cannot_validiate_premium_subscription));
        }

        // Runs after every purchase query, successful or not, so prices load even when validation
        // fails.
        checkPrices();
    }

    /**
     * Sets the app-wide premium flag, updates the contact label and shows a toast; it runs once
     * per matching purchase, so several toasts can appear.
     */
    private void premiumUserSet(){
        MyApplication.setPremiumSubscriptionPurchased(true);
        invalidatePremiumSubscription();
        Toast.makeText(context_, R.string.welcome_in_premium, Toast.LENGTH_LONG).show();
    }

    /**
     * Sends the full SKU list under both product types, because the list covers both the
     * subscriptions and the one-time product.
     */
    private void checkPrices()
    {
        List<String> skuList = PremiumPurchaseTypes.createSkuList();

        // query subscriptions
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);

        checkPrices(params);

        // query one-time purchases
        params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

        checkPrices(params);
    }

    private void checkPrices (SkuDetailsParams.Builder params)
    {
        // The answer arrives asynchronously, so the labels update whenever each response comes
        // back, in no fixed order.
        mBillingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult,
                                                     List<SkuDetails> skuDetailsList) {

                        // Process the result.
                        if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {

                            // Null or empty answers are ignored, so the previous list stays in
                            // place.
                            if (skuDetailsList != null  && skuDetailsList.size() > 0)
                            {
                                // Each non-empty answer replaces this list, while mSkuDetailsList
                                // below keeps every answer.
                                m_skuDetailsList = skuDetailsList;

                                // Appends under a lock on the list and never clears it, so
                                // repeated answers add duplicates; these only rewrite the same
                                // price fields again.
                                synchronized (mSkuDetailsList) {
                                    mSkuDetailsList.addAll(skuDetailsList);
                                }

                                invalidateSelectedSubs();
                            }
                        } else {
                            Log.w(TAG, "Unsuccessful checkPrices. Error code: " + billingResult.getResponseCode());
                        }
                    }
                });
    }

}
