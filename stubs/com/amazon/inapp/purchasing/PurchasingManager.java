/* Stand-in for the Amazon In-App Purchasing v1 SDK: answers as the store does for an unpaid user; replies are posted to the main thread. */
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class PurchasingManager {
	private static BasePurchasingObserver sObserver;
	private static final Map<String, String> sPaidReceipts = new HashMap<String, String>();
	private static String sUserId;

	public static synchronized void registerObserver(final BasePurchasingObserver observer) {
		sObserver = observer;
		if (observer == null) {
			return;
		}
		post(new Runnable() {
			@Override
			public void run() {
				// The flag is always false here, so the app is always told it runs in production;
				// the SDK passes true when the app runs in sandbox mode.
				observer.onSdkAvailable(false);
			}
		});
	}

	public static synchronized String initiateGetUserIdRequest() {
		final String requestId = UUID.randomUUID().toString();
		final BasePurchasingObserver observer = sObserver;
		if (observer != null) {
			final GetUserIdResponse response = new GetUserIdResponse(
					requestId, GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, deviceUserId(observer));
			post(new Runnable() {
				@Override
				public void run() {
					observer.onGetUserIdResponse(response);
				}
			});
		}
		return requestId;
	}

	public static synchronized String initiatePurchaseRequest(String sku) {
		final String requestId = UUID.randomUUID().toString();
		final BasePurchasingObserver observer = sObserver;
		if (observer != null) {
			final PurchaseResponse response;
			// No purchase dialog is shown, unlike the SDK's. Only a receipt put in by
			// putPaidReceipt succeeds, and it is removed, so it works once. Every other sku fails
			// at once.
			String purchaseToken = sPaidReceipts.remove(sku);
			if (purchaseToken != null) {
				response = new PurchaseResponse(requestId, deviceUserId(observer),
						PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL,
						new Receipt(sku, Item.ItemType.CONSUMABLE, purchaseToken));
			} else {
				response = new PurchaseResponse(requestId, deviceUserId(observer),
						PurchaseResponse.PurchaseRequestStatus.FAILED, null);
			}
			post(new Runnable() {
				@Override
				public void run() {
					observer.onPurchaseResponse(response);
				}
			});
		}
		return requestId;
	}

	public static synchronized String initiatePurchaseUpdatesRequest(Offset offset) {
		final String requestId = UUID.randomUUID().toString();
		final BasePurchasingObserver observer = sObserver;
		if (observer != null) {
			// This reply carries no receipts, revoked skus or more flag, whereas the SDK returns
			// the user's purchases since the offset.
			final PurchaseUpdatesResponse response =
					new PurchaseUpdatesResponse(requestId, deviceUserId(observer), offset);
			post(new Runnable() {
				@Override
				public void run() {
					observer.onPurchaseUpdatesResponse(response);
				}
			});
		}
		return requestId;
	}

	/** Test hook: only a test's own call puts a paid consumable receipt for the sku (used once). */
	public static synchronized void putPaidReceipt(String sku, String purchaseToken) {
		sPaidReceipts.put(sku, purchaseToken);
	}

	/** Test hook: only a test's own call sets the device user id. */
	public static synchronized void setUserId(String userId) {
		sUserId = userId;
	}

	/** Test hook: only a test's own call forgets the observer, the receipts and the set user id. */
	public static synchronized void reset() {
		sObserver = null;
		sPaidReceipts.clear();
		sUserId = null;
	}

	private static String deviceUserId(BasePurchasingObserver observer) {
		if (sUserId != null) {
			return sUserId;
		}
		return "amzn1.account." + Settings.Secure.getString(
				observer.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
