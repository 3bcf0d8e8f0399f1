/*
 * Forwards title bar back button clicks to the activity's goBack and keeps no state of its own.
 */
package jp.co.misarel.kimisaki;

import android.view.View;

class BackClickListener implements View.OnClickListener {

	final MainWebViewActivity activity;

	BackClickListener(MainWebViewActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.goBack();
	}
}
