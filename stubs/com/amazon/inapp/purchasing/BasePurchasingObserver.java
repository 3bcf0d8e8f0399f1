/* Stand-in for the Amazon In-App Purchasing v1 SDK: observer base class with default handlers that only log. */
package com.amazon.inapp.purchasing;

import android.content.Context;
import android.util.Log;

public class BasePurchasingObserver {
	private static final String TAG = "Amazon-IAP stand-in";

	private final Context context;

	public BasePurchasingObserver(Context context) {
		this.context = context;
	}

	Context getContext() {
		return context;
	}

	public void onSdkAvailable(boolean isSandboxMode) {
		Log.v(TAG, "onSdkAvailable(" + isSandboxMode + ")");
	}

	public void onGetUserIdResponse(GetUserIdResponse response) {
		Log.v(TAG, "onGetUserIdResponse(" + response + ")");
	}

	public void onPurchaseResponse(PurchaseResponse response) {
		Log.v(TAG, "onPurchaseResponse(" + response + ")");
	}

	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
		Log.v(TAG, "onPurchaseUpdatesResponse(" + response + ")");
	}
}
