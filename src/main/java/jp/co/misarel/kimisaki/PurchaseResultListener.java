/*
 * Receives the outcome of a purchase flow and does nothing once the billing helper is null.
 * Otherwise it either cancels the pending coin request or records and consumes the purchase.
 */
package jp.co.misarel.kimisaki;

import jp.co.brisarex.android.billing.IabResult;
import jp.co.brisarex.android.billing.PurchaseFinishedListener;
import jp.co.brisarex.android.billing.PurchaseHelper;
import jp.co.brisarex.android.billing.PurchaseInfo;

class PurchaseResultListener implements PurchaseFinishedListener {
	final MainWebViewActivity activity;

	PurchaseResultListener(MainWebViewActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onPurchaseFinished(IabResult result, PurchaseInfo purchase) {
		if (activity.mIabHelper == null) return;
		if (result.isFailure()) {
			// Only a user cancel sends the cancel coin task for the current mHistoryId, and other
			// failures are ignored here. A success is written to the database before consumeAsync
			// is called.
			if(result.getResponse() == PurchaseHelper.IABHELPER_USER_CANCELLED) {
				PurchaseTaskFactoryImpl.getInstance()
				.createCancelCoinTask(activity, activity.mHistoryId).execute();
			}
		} else {
			activity.addPurchaseToDatabase(purchase);
			activity.mIabHelper.consumeAsync(purchase, activity.mConsumeFinishedListener);
		}
	}
}
