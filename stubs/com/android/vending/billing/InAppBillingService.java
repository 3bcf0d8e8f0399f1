/*
 * Stand-in for the Play Store's in-app billing service. It answers as the store does for an
 * unpaid user: it owns no purchases and its purchase screen comes back cancelled. Only a test's
 * own call (putPaidPurchase) gives it a paid purchase, which it then owns until it is consumed.
 */
package com.android.vending.billing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingService {

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	/** Paid, not yet consumed purchases: purchase token -> {purchase data, signature}. */
	private static final Map<String, String[]> sOwned = new LinkedHashMap<String, String[]>();

	/** Test hook: only a test's own call puts a paid purchase (the store's JSON and its signature). */
	public static synchronized void putPaidPurchase(String purchaseData, String signature) throws JSONException {
		sOwned.put(new JSONObject(purchaseData).getString("purchaseToken"), new String[] { purchaseData, signature });
	}

	/** Test hook: forgets every purchase. */
	public static synchronized void reset() {
		sOwned.clear();
	}

	public static boolean isBillingSupported(String packageName) {
		// This is always true for any package, whereas the store's service answers with a response
		// code that may say billing is unavailable.
		return true;
	}

	/** The intent of the store's purchase screen for the sku. */
	public static Intent getBuyIntent(Context context, String sku, String developerPayload) {
		return new Intent(context, PurchaseScreen.class)
				.putExtra("ITEM_ID", sku)
				.putExtra("DEVELOPER_PAYLOAD", developerPayload);
	}

	/** What the purchase screen answers: the owned purchase of the sku, else cancelled. */
	static synchronized Intent buy(String sku) throws JSONException {
		for (String[] purchase : sOwned.values()) {
			if (sku.equals(new JSONObject(purchase[0]).getString("productId"))) {
				return new Intent().putExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK)
						.putExtra("INAPP_PURCHASE_DATA", purchase[0])
						.putExtra("INAPP_DATA_SIGNATURE", purchase[1]);
			}
		}
		return null;
	}

	public static synchronized Bundle getPurchases(String packageName) {
		ArrayList<String> dataList = new ArrayList<String>();
		ArrayList<String> signatureList = new ArrayList<String>();
		for (String[] purchase : sOwned.values()) {
			dataList.add(purchase[0]);
			signatureList.add(purchase[1]);
		}
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		// This bundle has no INAPP_PURCHASE_ITEM_LIST of skus and no continuation token, both of
		// which the store's getPurchases bundle carries.
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", dataList);
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatureList);
		return bundle;
	}

	public static synchronized int consumePurchase(String packageName, String purchaseToken) {
		return sOwned.remove(purchaseToken) != null ? BILLING_RESPONSE_RESULT_OK : BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
	}
}
