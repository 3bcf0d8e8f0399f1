/* Stand-in for the Metaps SDK: logs each call and returns. */
package net.metaps.sdk;

import android.app.Activity;
import android.util.Log;
import android.webkit.WebView;

public class JSController {
	private static final String TAG = "JSController";

	public static void start(Activity activity, WebView webView, String appId, int mode) {
		Log.d(TAG, "start(" + activity + ", " + webView + ", " + appId + ", " + mode + ")");
	}
}
