/*
 * Shows the about dialog with the app version, a website link, a tutorial link and three donation
 * buttons sold as Google Play in-app products. The constructor builds a BillingClient and
 * connects. Once setup succeeds, checkGooglePlayPrices loads details for the three SKUs, keeps
 * them in m_skuDetailsList and writes each price on its button. A donation button calls
 * processDonation, which launches the purchase flow from those stored details, and the purchases
 * listener thanks the user according to the SKU bought.
 */
package pl.tormedor.myfrap2.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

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

import java.util.ArrayList;
import java.util.List;

import pl.tormedor.myfrap2.R;
import pl.tormedor.myfrap2.common.AlertDialogHelper;
import pl.tormedor.myfrap2.common.VersionInformation;

public class AboutWindow extends Dialog implements View.OnClickListener
{
	private static final String TAG = "AboutWindow";
	private final Button okButton;
	private final Button btnShowHowToStart;
	private final TextView txtWebsite;
	/**
	 * Owned by this dialog. The purchases listener given at build time receives the purchase
	 * updates from flows launched through this client.
	 */
	private final BillingClient mBillingClient;
	private final Button btnDonateWhiskey;
	private final Button btnDonatePizza;
	private final Button btnDonateCoffee;

	Activity context_;
	/**
	 * Stays null until a successful, non-empty price query. Until then the donation buttons do
	 * nothing.
	 */
	private List<SkuDetails> m_skuDetailsList = null;

	public AboutWindow(final Activity context)
	{
		super(context);
		context_ = context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.page_about);
				
		okButton = (Button)findViewById(R.id.OkButton);
		okButton.setOnClickListener(this);
		
		btnShowHowToStart = (Button)findViewById(R.id.btnShowHowToStart);
		btnShowHowToStart.setOnClickListener(this);
		
		final String version = VersionInformation.GetAppVersion(context);
		((TextView)findViewById(R.id.TXT_VERSION)).setText(version);
		
		txtWebsite = (TextView)findViewById(R.id.TXT_WEBSITE);
		txtWebsite.setOnClickListener(this);

		mBillingClient = BillingClient.newBuilder(context)
				.setListener(new PurchasesUpdatedListener() {
					@Override
					public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
						// For each reported purchase only the first SKU is checked. A purchase
						// with no SKUs compares as "" and shows no message.
						if(purchases != null) {
							for(Purchase purchase : purchases) {
								String sku = "";
								if(purchase.getSkus().isEmpty() == false){
									sku = purchase.getSkus().get(0);
								}

								if(sku.equals("donate_whiskey")){
									AlertDialogHelper.showInformationMessage(context_,
											context_.getString(R.string.thanks_for_donation),
											context_.getString(R.string.thanks_for_donation_whiskey)
									);
								}

								if(sku.equals("donate_pizza")){
									AlertDialogHelper.showInformationMessage(context_,
											context_.getString(R.string.thanks_for_donation),
											context_.getString(R.string.thanks_for_donation_pizza)
									);
								}

								if(sku.equals("donate_coffee")){
									AlertDialogHelper.showInformationMessage(context_,
											context_.getString(R.string.thanks_for_donation),
											context_.getString(R.string.thanks_for_donation_coffee)
									);
								}
							}


						}
					}
				})
				.enablePendingPurchases()
				.build();

		// Prices are queried only after a successful setup. A disconnect is ignored, so the
		// buttons then keep their layout labels.
		mBillingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
					checkGooglePlayPrices();
				}
			}
			@Override
			public void onBillingServiceDisconnected() {
			}
		});

		btnDonateWhiskey = (Button)findViewById(R.id.btnDonateWhiskey);
		btnDonatePizza = (Button)findViewById(R.id.btnDonatePizza);
		btnDonateCoffee = (Button)findViewById(R.id.btnDonateCoffee);

		btnDonateWhiskey.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Each button passes the same SKU whose price checkGooglePlayPrices wrote on it.
				processDonation("donate_whiskey");
			}
		});

		btnDonatePizza.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				processDonation("donate_pizza");
			}
		});

		btnDonateCoffee.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				processDonation("donate_coffee");
			}
		});
	}

	@Override
	public void onClick(View view)
	{
		// One handler serves the OK button, the website text and the tutorial button, told apart
		// by view identity.
		if(view == okButton)
		{
			dismiss();
		}
		if(view == txtWebsite)
		{
			// The home_website string resource is opened by whatever app handles ACTION_VIEW for
			// that URI.
			String url = context_.getString(R.string.home_website);
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			context_.startActivity(i);
		}
		if(view == btnShowHowToStart)
		{
			//show tutorial
			Intent intent = new Intent(context_, HowToStartActivity.class);
			context_.startActivity(intent);

			dismiss();
		}
	}

	private void checkGooglePlayPrices(){
		final List skuList = new ArrayList<String>();
		skuList.add("donate_coffee");
		skuList.add("donate_pizza");
		skuList.add("donate_whiskey");

		SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
		params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
		mBillingClient.querySkuDetailsAsync(params.build(),
				new SkuDetailsResponseListener() {
					@Override
					public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
						if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK){
							// The log always names the first SKU in the list, because one query
							// covers all three.
							Log.w(TAG, "Unsuccessful query for type: " + skuList.get(0)
									+ ". Error code: " + billingResult.getResponseCode());
							return;
						}

						// An empty answer leaves m_skuDetailsList as it was.
						if (skuDetailsList == null || skuDetailsList.size() <= 0) {
							return;
						}

						m_skuDetailsList = skuDetailsList;

						for (SkuDetails skuDetails : skuDetailsList) {
							String sku = skuDetails.getSku();
							String price = skuDetails.getPrice();

							Log.i(TAG, "Adding sku: " + skuDetails);

							// Each price string returned by Play replaces the label of the
							// matching button.
							if(sku.equals("donate_coffee")){
								btnDonateCoffee.setText(price);
							} else if(sku.equals("donate_pizza")){
								btnDonatePizza.setText(price);
							} else if(sku.equals("donate_whiskey")){
								btnDonateWhiskey.setText(price);
							}
						}
					}
				});
	}

	private void processDonation(String donationSku) {
		// Clicks made before prices have loaded are ignored.
		if(m_skuDetailsList == null){
			return;
		}

		SkuDetails skuDetailsToOrder = null;

		// Picks the stored details for the requested SKU, and the first match wins.
		for (SkuDetails skuDetails : m_skuDetailsList)
		{
			if(skuDetails.getSku().equals(donationSku)){
				skuDetailsToOrder = skuDetails;
				break;
			};
		}

		BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetailsToOrder).build();

		final BillingResult result = mBillingClient.launchBillingFlow(context_, flowParams);
		// ITEM_ALREADY_OWNED means this SKU is still owned. The owned in-app purchases are
		// queried, each one whose first SKU matches is consumed, and the flow is launched again
		// from the consume callback, so the same donation can be made repeatedly.
		if(result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED){
			//re-consume item
			List<Purchase> purchaseList;
			Purchase.PurchasesResult queryAlreadyPurchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
			// Consumption is attempted only when the owned purchases could be listed.
			if(queryAlreadyPurchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
				purchaseList = queryAlreadyPurchasesResult.getPurchasesList();

				for (Purchase purchase : purchaseList) {
					String sku = !purchase.getSkus().isEmpty() ? purchase.getSkus().get(0) : "";
					if(sku.equals(donationSku)){
						ConsumeParams consumeParams =
								ConsumeParams.newBuilder()
										.setPurchaseToken(purchase.getPurchaseToken())
										.build();

						mBillingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
							@Override
							public void onConsumeResponse(BillingResult billingResult, String outToken) {
								//re-launch flow after re-consuming item
								mBillingClient.launchBillingFlow(context_, flowParams);
								return;
							}
						});
					}
				}
			}
		}else if(result.getResponseCode() != BillingClient.BillingResponseCode.OK){
			//purchase dialog could not be started
			AlertDialogHelper.showInformationMessage(context_,
					context_.getString(R.string.text_error),
					context_.getString(R.string.cannot_start_purchase_dialog_message)
			);
		}
	}
}
