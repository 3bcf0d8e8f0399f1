/*
 * Tests of how the WebView client routes tapped links. shouldOverrideUrlLoading is called through
 * Host.tapLink, and each test inspects the intent the activity started, the dialog it showed or
 * the url it loaded. tapAndGetStarted also checks that the loading view is hidden for links
 * handled outside the WebView. install registers a launcher activity so that the package manager
 * reports an app as present.
 */
package jp.co.misarel.kimisaki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

public class LinkRoutingTest extends AppTestBase {

	private static Intent tapAndGetStarted(MainWebViewActivity activity, String url) {
		// true means the app consumed the link, so no page loads and the loading overlay must
		// already be gone.
		assertTrue(Host.tapLink(activity, url));
		assertEquals(View.GONE, activity.mLoadingView.getVisibility());
		return shadowOf(activity).getNextStartedActivity();
	}

	private static void install(String packageName) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		info.activityInfo.name = packageName + ".MainActivity";
		// Adds a MAIN/LAUNCHER entry for the package; the line.naver.jp test shows the app treats
		// a package found this way as installed.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info);
	}

	@Test
	public void mailtoOpensAMailerWithTheJapaneseSubjectAndBody() throws Exception {
		MainWebViewActivity activity = Host.launch().get();
		// Subject and body arrive as percent-encoded UTF-8; the body holds a literal backslash
		// followed by n (%5C then n), which the app turns into the platform line separator.
		Intent mail = tapAndGetStarted(activity, "mailto:support@app.example?subject=%E3%81%8A%E5%95%8F%E3%81%84%E5%90%88%E3%82%8F%E3%81%9B&body=%E6%9C%AC%E6%96%87%5Cn2");
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:support@app.example", mail.getDataString());
		assertEquals("お問い合わせ", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("本文" + System.getProperty("line.separator") + "2", mail.getStringExtra(Intent.EXTRA_TEXT));
		// A bare % that is no valid escape is kept as is instead of failing the decode.
		assertEquals("100%", tapAndGetStarted(activity, "mailto:support@app.example?subject=100%&body=x").getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void twitterPlayAndLineLinksOpenOutside() throws Exception {
		MainWebViewActivity activity = Host.launch().get();
		Intent twitter = tapAndGetStarted(activity, "https://twitter.com/intent/tweet?text=hi");
		assertEquals(Intent.ACTION_VIEW, twitter.getAction());
		assertEquals("https://twitter.com/intent/tweet?text=hi", twitter.getDataString());
		// Play store links are opened unchanged with ACTION_VIEW, like the tweet link.
		assertEquals("https://play.google.com/store/apps/details?id=x", tapAndGetStarted(activity, "https://play.google.com/store/apps/details?id=x").getDataString());

		assertEquals("https://play.google.com/store/apps/details?id=jp.naver.line.android",
				tapAndGetStarted(activity, "http://line.naver.jp/R/msg/text/?hi").getDataString());
		install("jp.naver.line.android");
		assertEquals("line://R/msg/text/?hi", tapAndGetStarted(activity, "http://line.naver.jp/R/msg/text/?hi").getDataString());
	}

	@Test
	public void theOfferwallAndTheBonusForAnAppThatIsNotInstalled() throws Exception {
		MainWebViewActivity activity = Host.launch().get();
		Host.tapLink(activity, "http://app.example/rewards/gree_start");
		// The offerwall call is only logged here; the log shows that it gets the application
		// context, 0 and the saved uuid.
		assertEquals("showOfferwall(" + activity.getApplicationContext() + ", 0, " + Host.prefs().getString("uuid", "") + ")",
				ShadowLog.getLogsForTag("GreeAdsReward").get(0).msg);

		ShadowWebView wv = shadowOf(activity.mWv);
		String top = wv.getLastLoadedUrl();
		// For a package that is not installed the app shows an alert and loads nothing, so the
		// last loaded url stays the top page.
		Host.tapLink(activity, "http://app.example/installed_apps/receive_bonus?app=com.example.other");
		assertEquals("\u5bfe\u8c61\u30a2\u30d7\u30ea\u304c\u30a4\u30f3\u30b9\u30c8\u30fc\u30eb\u3055\u308c\u3066\u3044\u307e\u305b\u3093",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(top, wv.getLastLoadedUrl());
		assertEquals(View.GONE, activity.mLoadingView.getVisibility());
	}

	@Test
	public void appHostPagesCarryTheDefaultHeadersOtherHostsNone() throws Exception {
		MainWebViewActivity activity = Host.launch().get();
		ShadowWebView wv = shadowOf(activity.mWv);
		// App-host links are loaded with the auth headers and show the loading overlay; other
		// hosts get a plain loadUrl, so the extra headers are null.
		Host.tapLink(activity, "http://app.example/gacha");
		assertEquals("http://app.example/gacha", wv.getLastLoadedUrl());
		assertTrue(wv.getLastAdditionalHttpHeaders().containsKey("X-Auth-Info"));
		assertEquals(View.VISIBLE, activity.mLoadingView.getVisibility());

		Host.tapLink(activity, "http://news.example/");
		assertEquals("http://news.example/", wv.getLastLoadedUrl());
		assertNull(wv.getLastAdditionalHttpHeaders());
	}
}
