/*
 * Wraps InAppBillingService calls. startSetup must leave the setup flag true before any purchase,
 * query or consume; otherwise checkSetupDone throws IllegalStateException. A purchase starts an
 * activity for result and remembers the request code and listener, so the host activity has to
 * forward onActivityResult to handleActivityResult. That method consumes the listener once and
 * maps the returned intent to an IabResult. Inventory queries and consumes run the blocking
 * service calls on a new thread and post the listener call through a main-looper Handler. dispose
 * clears the setup flag and any pending purchase listener.
 */
package jp.co.brisarex.android.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * アプリ内課金の補助クラス. ストアの課金サービスとやり取りし、結果をメインスレッドでリスナに返します。
 */
public class PurchaseHelper {

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	/**
	 * These codes are produced here, not by the service: BAD_RESPONSE when purchase JSON fails to
	 * parse, USER_CANCELLED when the screen returns RESULT_CANCELED.
	 */
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_USER_CANCELLED = -1005;

	private final Context mContext;
	private final String mPublicKey;
	/**
	 * Bound to the main looper, so posted callbacks run on the UI thread whichever thread created
	 * the helper.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Only startSetup can set this true. Every operation except handleActivityResult and dispose
	 * checks it.
	 */
	private boolean mSetupDone = false;
	/**
	 * Set by launchPurchaseFlow and read by handleActivityResult. Only one purchase can be
	 * pending, and a second launch overwrites the first request code.
	 */
	private int mRequestCode;
	private PurchaseFinishedListener mPurchaseListener;

	public PurchaseHelper(Context context, String base64PublicKey) {
		// Keeps only the application context, never the passed activity.
		mContext = context.getApplicationContext();
		mPublicKey = base64PublicKey;
	}

	/** ストアの課金サービスにつなぎます。 */
	public void startSetup() {
		// The support check result becomes the setup flag directly. When billing is unsupported,
		// later operations throw.
		mSetupDone = InAppBillingService.isBillingSupported(mContext.getPackageName());
	}

	public void dispose() {
		mSetupDone = false;
		mPurchaseListener = null;
	}

	private void checkSetupDone(String operation) {
		if (!mSetupDone) {
			throw new IllegalStateException("PurchaseHelper is not set up. Can't perform operation: " + operation);
		}
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			PurchaseFinishedListener listener, String extraData) {
		checkSetupDone("launchPurchaseFlow");
		mRequestCode = requestCode;
		mPurchaseListener = listener;
		// The result arrives in the activity's onActivityResult under requestCode, not in this
		// helper.
		act.startActivityForResult(InAppBillingService.getBuyIntent(mContext, sku, extraData), requestCode);
	}

	/**
	 * 購入画面の結果を処理します。
	 *
	 * @return 自分の要求の結果ならtrue
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for other request codes are left to the caller, and so are results arriving when
		// no purchase is pending (already handled or disposed).
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		PurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before any callback, so a repeated result for the same code returns false and
		// the listener runs at most once.
		mPurchaseListener = null;

		// A missing RESPONSE_CODE extra, or no intent at all, reads as OK. Example: RESULT_OK with
		// RESPONSE_CODE 5 skips the success branch and reports 5 with "Purchase failed.".
		int response = data == null ? BILLING_RESPONSE_RESULT_OK : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		if (resultCode == Activity.RESULT_OK && data != null && response == BILLING_RESPONSE_RESULT_OK) {
			try {
				// A malformed purchase JSON lands in the catch and is reported as
				// IABHELPER_BAD_RESPONSE with no purchase.
				PurchaseInfo purchase = new PurchaseInfo(data.getStringExtra("INAPP_PURCHASE_DATA"),
						data.getStringExtra("INAPP_DATA_SIGNATURE"));
				listener.onPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
			} catch (JSONException e) {
				listener.onPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
			}
		} else if (resultCode == Activity.RESULT_CANCELED) {
			listener.onPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
		} else {
			listener.onPurchaseFinished(new IabResult(response, "Purchase failed."), null);
		}
		// True even for failures; it only means the request was this helper's.
		return true;
	}

	/**
	 * Each call starts its own thread. The data and signature lists from the service are paired by
	 * index.
	 */
	public void queryInventoryAsync(final InventoryListener listener) {
		checkSetupDone("queryInventory");
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bundle owned = InAppBillingService.getPurchases(mContext.getPackageName());
				ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				final Inventory inv = new Inventory();
				IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
				try {
					// A parse failure ends the loop, so the inventory keeps only the entries
					// before the bad one and the result becomes BAD_RESPONSE.
					for (int i = 0; i < dataList.size(); i++) {
						inv.addPurchase(new PurchaseInfo(dataList.get(i), signatureList.get(i)));
					}
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
				}
				// Copied into a final local so the posted Runnable can capture it.
				final IabResult finalResult = result;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onQueryInventoryFinished(finalResult, inv);
					}
				});
			}
		}).start();
	}

	/**
	 * Consumes by the purchase token on a background thread. The service's response code is passed
	 * through unchanged, and the listener gets back the same PurchaseInfo.
	 */
	public void consumeAsync(final PurchaseInfo purchase, final ConsumeFinishedListener listener) {
		checkSetupDone("consume");
		new Thread(new Runnable() {
			@Override
			public void run() {
				int response = InAppBillingService.consumePurchase(mContext.getPackageName(), purchase.getToken());
				final IabResult result = new IabResult(response,
						response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onConsumeFinished(purchase, result);
					}
				});
			}
		}).start();
	}
}
