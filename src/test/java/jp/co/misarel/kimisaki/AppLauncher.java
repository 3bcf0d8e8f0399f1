/*
 * A manual entry point rather than an assertion test. It prepares Host, launches the activity, and
 * prints the last loaded URL with its extra headers, the user agent, and the visibility of each
 * header button.
 */
package jp.co.misarel.kimisaki;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app under Robolectric, its host here, and prints what it shows.
 * Run with: mvn test -Dtest=AppLauncher
 */
@RunWith(KimisakiTestRunner.class)
public class AppLauncher {

	@Test
	public void start() throws Exception {
		Host.prepare();
		MainWebViewActivity activity = Host.launch().get();

		ShadowWebView wv = shadowOf(activity.mWv);
		System.out.println("Loaded: " + wv.getLastLoadedUrl());
		// Reads the headers of the most recent loadUrl call from the WebView shadow.
		for (Map.Entry<String, String> header : wv.getLastAdditionalHttpHeaders().entrySet()) {
			System.out.println("  " + header.getKey() + ": " + header.getValue());
		}
		System.out.println("User agent: " + activity.mWv.getSettings().getUserAgentString());
		System.out.println("Header buttons:");
		// Each id must be an ImageView in the layout, or the cast below fails.
		int[] ids = {R.id.header_btn_back, R.id.header_btn_reload, R.id.header_soundon_off,
				R.id.header_soundoff_on, R.id.header_btn_help, R.id.header_btn_setting};
		for (int id : ids) {
			ImageView button = (ImageView) activity.findViewById(id);
			System.out.println("  " + button.getContentDescription() + ": "
					+ (button.getVisibility() == View.VISIBLE ? "visible" : "hidden"));
		}
	}
}
