/*
 * Loads the settings page in the activity's WebView with the default extra headers when the title
 * bar settings button is clicked.
 */
package jp.co.misarel.kimisaki;

import android.view.View;

import jp.co.misarel.kimisaki.libs.Util;

class AccountSettingsClickListener implements View.OnClickListener {

	final MainWebViewActivity activity;

	AccountSettingsClickListener(MainWebViewActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		//設定画面用
		activity.mWv.loadUrl(
				MainWebViewActivity.SETTING_URL,
				Util.createDefaultExtraHeaders());
	}
}
