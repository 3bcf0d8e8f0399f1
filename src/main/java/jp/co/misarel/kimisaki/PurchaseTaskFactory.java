/*
 * Store-specific purchase logic behind one interface. It has lifecycle hooks that take
 * MainWebViewActivity and factories for the add-coin, cancel and connection-confirm tasks.
 * generatePublicKey prepares the store's billing helper.
 */
package jp.co.misarel.kimisaki;

import android.os.AsyncTask;

/**
 * ストアごとの課金処理を作るファクトリ.
 */
public interface PurchaseTaskFactory {

	void activityOnCreate(MainWebViewActivity activity);

	void activityOnStart(MainWebViewActivity activity);

	void activityOnResume(MainWebViewActivity activity);

	void activityOnDestroy(MainWebViewActivity activity);

	void activityTutorialFinish(MainWebViewActivity activity);

	AsyncTask<Void, Void, String> createAddCoinTask(MainWebViewActivity activity, String purchaseState,
			String productId, String purchaseTime, String orderId,
			String historyId, String signedData, String signature);

	AsyncTask<Void, Void, String> createCancelCoinTask(MainWebViewActivity activity, String cancelHistoryId);

	AsyncTask<Void, Void, String> createConfirmConnectionTask(MainWebViewActivity activity, String productId,
			String purchaseTime, String orderId, String oldHistoryId,
			String signedData, String signature);

	void generatePublicKey(MainWebViewActivity activity);
}
