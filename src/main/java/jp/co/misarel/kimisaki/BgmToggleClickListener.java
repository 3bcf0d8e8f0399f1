/*
 * Toggles background music on click by delegating to the activity's togglePlayBgm, holding only
 * the activity reference.
 */
package jp.co.misarel.kimisaki;

import android.view.View;

class BgmToggleClickListener implements View.OnClickListener {

	final MainWebViewActivity activity;

	BgmToggleClickListener(MainWebViewActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.togglePlayBgm();
	}
}
