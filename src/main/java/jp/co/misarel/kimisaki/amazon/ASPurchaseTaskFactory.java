/*
 * Provides the Amazon in-app purchasing version of PurchaseTaskFactory. It hooks the activity's
 * lifecycle into the Amazon SDK and builds the three server tasks of this package. Only the
 * onStart and onResume hooks do any work; the other hooks and generatePublicKey are empty. Each
 * create method returns a new task that has not been started, so the caller must call execute.
 */
package jp.co.misarel.kimisaki.amazon;

import android.os.AsyncTask;

import com.amazon.inapp.purchasing.PurchasingManager;

import jp.co.misarel.kimisaki.MainWebViewActivity;
import jp.co.misarel.kimisaki.PurchaseTaskFactory;

public class ASPurchaseTaskFactory implements PurchaseTaskFactory {

	@Override
	public void activityOnCreate(MainWebViewActivity activity) {
		// 処理なし

	}

	@Override
	public void activityOnStart(MainWebViewActivity activity) {
		// Amazon
		ASPurchasingObserver observer = new ASPurchasingObserver(activity);
		// A new observer is made and registered on every onStart, bound to the activity passed in.
		PurchasingManager.registerObserver(observer);

	}

	@Override
	public void activityOnResume(MainWebViewActivity activity) {
		// Each resume asks the SDK again for the user id, which leads to
		// ASPurchasingObserver.onGetUserIdResponse.
		PurchasingManager.initiateGetUserIdRequest();

	}

	@Override
	public void activityOnDestroy(MainWebViewActivity activity) {
		// 処理なし

	}

	@Override
	public void activityTutorialFinish(MainWebViewActivity activity) {
		// 処理なし

	}

	@Override
	public AsyncTask<Void, Void, String> createAddCoinTask(
			MainWebViewActivity activity, String purchaseState,
			String productId, String purchaseTime, String orderId,
			String historyId, String signedData, String signature) {
		// Arguments are passed through in the same order the ASAddCoinTask constructor declares
		// them, with purchase state before product id.
		return new ASAddCoinTask(activity, purchaseState, productId, purchaseTime, orderId, historyId, signedData, signature);
	}

	@Override
	public AsyncTask<Void, Void, String> createCancelCoinTask(
			MainWebViewActivity activity, String cancelHistoryId) {
		return new ASCancelCoinTask(activity, cancelHistoryId);
	}

	@Override
	public AsyncTask<Void, Void, String> createConfirmConnectionTask(
			MainWebViewActivity activity, String productId,
			String purchaseTime, String orderId, String oldHistoryId,
			String signedData, String signature) {
		return new ASConnectionConfirmTask(activity, productId, purchaseTime, orderId, oldHistoryId, signedData, signature);
	}

	@Override
	public void generatePublicKey(MainWebViewActivity activity) {
		// 処理なし

	}
}
