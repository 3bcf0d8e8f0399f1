/*
 * Loads the help page in the activity's WebView with the default extra headers.
 * KimisakiWebViewClient detaches it while a tutorial or prologue URL loads.
 */
package jp.co.misarel.kimisaki;

import android.view.View;

import jp.co.misarel.kimisaki.libs.Util;

class HelpClickListener implements View.OnClickListener {

	final MainWebViewActivity activity;

	HelpClickListener(MainWebViewActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.mWv.loadUrl(
				MainWebViewActivity.HELP_URL,
				Util.createDefaultExtraHeaders());
	}
}
