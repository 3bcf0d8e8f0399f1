/*
 * Passes WebView load progress, which WebChromeClient reports from 0 to 100, straight to the
 * activity's progress bar mLoadBar without scaling.
 */
package jp.co.misarel.kimisaki;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

class ProgressChromeClient extends WebChromeClient {

	final MainWebViewActivity activity;

	ProgressChromeClient(MainWebViewActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onProgressChanged(WebView view, final int progress) {

		//プログレスステータスを設定
		activity.mLoadBar.setProgress(progress);
	}
}
