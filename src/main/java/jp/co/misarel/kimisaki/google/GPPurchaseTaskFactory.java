/*
 * Google Play side of the purchase factory. Only destroy and key generation do work.
 * generatePublicKey builds a PurchaseHelper from the public_key string resource, runs its setup
 * and stores it on the activity. activityOnDestroy disposes that helper and clears the field, so
 * each helper lives for one activity instance.
 */
package jp.co.misarel.kimisaki.google;

import android.os.AsyncTask;

import jp.co.brisarex.android.billing.PurchaseHelper;
import jp.co.misarel.kimisaki.MainWebViewActivity;
import jp.co.misarel.kimisaki.PurchaseTaskFactory;
import jp.co.misarel.kimisaki.R;

/**
 * Google Play implementation of PurchaseTaskFactory. Each create method returns a new task that
 * has not been started, so the caller must call execute.
 */
public class GPPurchaseTaskFactory implements PurchaseTaskFactory {

	@Override
	public void activityOnCreate(MainWebViewActivity activity) {
		// 処理なし

	}

	@Override
	public void activityOnStart(MainWebViewActivity activity) {
		// 処理なし

	}

	@Override
	public void activityOnResume(MainWebViewActivity activity) {
		// 処理なし

	}

	@Override
	public void activityOnDestroy(MainWebViewActivity activity) {
		// 課金ヘルパーを破棄
		if (activity.getIabHelper() != null) {
			// Disposed before clearing, so any pending purchase listener is dropped with the
			// helper.
			activity.getIabHelper().dispose();
			activity.setIabHelper(null);
		}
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
		// Arguments pass through in the same order; nothing is sent until the caller starts the
		// task.
		return new GPAddCoinTask(activity, purchaseState, productId, purchaseTime, orderId, historyId, signedData, signature);
	}

	@Override
	public AsyncTask<Void, Void, String> createCancelCoinTask(
			MainWebViewActivity activity, String cancelHistoryId) {
		return new GPCancelCoinTask(activity, cancelHistoryId);
	}

	@Override
	public AsyncTask<Void, Void, String> createConfirmConnectionTask(
			MainWebViewActivity activity, String productId,
			String purchaseTime, String orderId, String oldHistoryId,
			String signedData, String signature) {
		return new GPConnectionConfirmTask(activity, productId, purchaseTime, orderId, oldHistoryId, signedData, signature);
	}

	@Override
	public void generatePublicKey(MainWebViewActivity activity) {
		// 公開鍵で課金ヘルパーを作り、アクティビティに渡す
		PurchaseHelper helper = new PurchaseHelper(activity, activity.getString(R.string.public_key));
		// Setup runs before the activity gets the helper. If billing is unsupported, the helper is
		// still stored and its purchase calls throw IllegalStateException.
		helper.startSetup();
		activity.setIabHelper(helper);
	}
}
