/*
 * Stand-in for the Play Store's purchase screen. It shows nothing: it finishes at once with the
 * store's answer, a paid purchase of the sku if one was put in by a test, else cancelled.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;

public class PurchaseScreen extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent answer = null;
		try {
			answer = InAppBillingService.buy(getIntent().getStringExtra("ITEM_ID"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (answer != null) {
			setResult(RESULT_OK, answer);
		} else {
			setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", InAppBillingService.BILLING_RESPONSE_RESULT_USER_CANCELED));
		}
		finish();
	}
}
