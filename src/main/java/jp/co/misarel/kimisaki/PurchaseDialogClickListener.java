/*
 * Positive button of the unconsumed purchase dialog: it walks every purchase in the inventory
 * captured when the dialog was built and hands each one to the activity.
 */
package jp.co.misarel.kimisaki;

import android.content.DialogInterface;

import jp.co.brisarex.android.billing.Inventory;
import jp.co.brisarex.android.billing.PurchaseInfo;

class PurchaseDialogClickListener implements DialogInterface.OnClickListener {

	final PurchaseQueryListener listener;

	private final Inventory purchaseResult;

	PurchaseDialogClickListener(PurchaseQueryListener listener, Inventory purchaseResult) {
		super();
		this.listener = listener;
		this.purchaseResult = purchaseResult;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Each purchase is written to the database before its consume request is issued with
		// mConsumeFinishedListener. An empty inventory does nothing.
		for (PurchaseInfo purchase : this.purchaseResult.getAllPurchases()) {
			listener.activity.addPurchaseToDatabase(purchase);
			listener.activity.mIabHelper.consumeAsync(purchase, listener.activity.mConsumeFinishedListener);
		}
	}
}
