/*
 * Dialog button handler that hides the activity's loading overlay by setting it to GONE, so the
 * page is usable again after the dialog closes.
 */
package jp.co.misarel.kimisaki;

import android.content.DialogInterface;
import android.view.View;

class LoadingHideClickListener implements DialogInterface.OnClickListener {

	final MainWebViewActivity activity;

	LoadingHideClickListener(MainWebViewActivity activity) {
		super();
		this.activity = activity;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		this.activity.mLoadingView.setVisibility(View.GONE);
	}
}
