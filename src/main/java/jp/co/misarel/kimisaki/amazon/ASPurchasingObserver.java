/*
 * Receives Amazon in-app purchasing callbacks for one MainWebViewActivity and passes each response
 * to a background task. When the SDK becomes available it requests the user id. User id responses
 * go to AmazonUserIdTask and purchase responses to AmazonPurchaseTask, and a new task is made and
 * executed for each callback.
 */
package jp.co.misarel.kimisaki.amazon;

import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;

import jp.co.misarel.kimisaki.MainWebViewActivity;

/**
 * Amazonとの通信結果の受取りクラス
 *
 */
public class ASPurchasingObserver extends BasePurchasingObserver {
	private static final String OFFSET = "offset";
	private static final String TAG = "Amazon-IAP";
	/**
	 * Package-private so that AmazonUserIdTask can reach the activity through the observer.
	 */
	MainWebViewActivity baseActivity = null;

	public ASPurchasingObserver(MainWebViewActivity activity) {
		super(activity);
		baseActivity = activity;
	}

	@Override
	public void onSdkAvailable(boolean isSandboxMode) {
		Log.v(TAG, "onSdkAvailable recieved: Response -" + isSandboxMode);
		// ユーザIDを取得する
		PurchasingManager.initiateGetUserIdRequest();
	}

	@Override
	public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse) {
		Log.v(TAG, "onGetUserIdResponse recieved: Response -"
				+ getUserIdResponse);
		Log.v(TAG, "RequestId:" + getUserIdResponse.getRequestId());
		Log.v(TAG,
				"IdRequestStatus:" + getUserIdResponse.getUserIdRequestStatus());

		// A new task is made for every response because an AsyncTask instance can be executed only
		// once.
		new AmazonUserIdTask(this).execute(getUserIdResponse);

	}

	/**
	 * Logs the item type, SKU and subscription period of a receipt on one line.
	 */
	final void printReceipt(Receipt receipt) {
		Log.v(TAG, String.format(
				"Receipt: ItemType: %s Sku: %s SubscriptionPeriod: %s",
				receipt.getItemType(),
				receipt.getSku(),
				receipt.getSubscriptionPeriod()));
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
		Log.v(TAG, "onPurchaseResponse recieved");
		Log.v(TAG, "PurchaseRequestStatus:" + purchaseResponse.getPurchaseRequestStatus());

		new AmazonPurchaseTask(this).execute(purchaseResponse);
	}

}
