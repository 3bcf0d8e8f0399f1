/*
 * Handles an inventory query result. When unconsumed purchases exist, it asks the user whether to
 * process them, using PurchaseDialogClickListener and PurchaseCancelClickListener; otherwise it
 * falls back to the activity's local purchase flush.
 */
package jp.co.misarel.kimisaki;

import android.app.AlertDialog;

import jp.co.brisarex.android.billing.IabResult;
import jp.co.brisarex.android.billing.Inventory;
import jp.co.brisarex.android.billing.InventoryListener;

import org.apache.commons.lang3.StringUtils;

/** 在庫照合のリスナ. */
class PurchaseQueryListener implements InventoryListener {
	final MainWebViewActivity activity;

	PurchaseQueryListener(MainWebViewActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inv) {

		// isSuccess is checked before inv is read, so a failed query never touches the inventory.
		// A null helper, a failure or an empty inventory all reach the else branch, where
		// flushLocalPurchaseTask always runs and mHistoryId is tested only when it returns false.
		if (activity.mIabHelper != null && result.isSuccess() && !inv.getAllPurchases().isEmpty()) {
			// 未消費のアイテムがある
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(activity.getString(R.string.purchase_desc_1))
			.setPositiveButton(activity.getString(R.string.purchase_purchase), new PurchaseDialogClickListener(this,inv))
			.setNegativeButton(activity.getString(R.string.cancel), new PurchaseCancelClickListener(this))
			.show();
		} else if (!activity.flushLocalPurchaseTask() && StringUtils.isNotBlank(activity.mHistoryId)) {

			activity.mHistoryId = "";
			PurchaseTaskFactoryImpl.getInstance()
			.createConfirmConnectionTask(activity, activity.mHistoryId,
					"", "", "", "", "").execute();
		}
	}
}
