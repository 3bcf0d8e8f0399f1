/*
 * Negative button of the unconsumed purchase dialog built by PurchaseQueryListener. It only hides
 * the loading overlay, reaching the activity through that listener, and leaves the purchases
 * unconsumed.
 */
package jp.co.misarel.kimisaki;

import android.content.DialogInterface;
import android.view.View;

class PurchaseCancelClickListener implements DialogInterface.OnClickListener {

	final PurchaseQueryListener listener;

	PurchaseCancelClickListener(PurchaseQueryListener listener) {
		super();
		this.listener = listener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		listener.activity.mLoadingView.setVisibility(View.GONE);
	}
}
