/*
 * Reloads the page currently shown in the activity's WebView when the attached view is clicked.
 */
package jp.co.misarel.kimisaki;

import android.view.View;

class ReloadClickListener implements View.OnClickListener {

	final MainWebViewActivity activity;

	ReloadClickListener(MainWebViewActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.mWv.reload();
	}
}
