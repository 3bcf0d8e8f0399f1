/*
 * Tests of the header buttons, the tutorial lock, the back key and WebView page events in
 * MainWebViewActivity. Buttons are found by id and clicked. Host.loadPage puts pages into history,
 * which lets back call goBack. The sound test restarts with Host.newProcess to show that the sound
 * setting is stored, not just held in memory.
 */
package jp.co.misarel.kimisaki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

public class NavigationTest extends AppTestBase {

	private static ImageView button(MainWebViewActivity activity, int id) {
		// The header buttons are ImageViews; the cast gives access to getImageAlpha for the
		// tutorial test.
		return (ImageView) activity.findViewById(id);
	}

	@Test
	public void headerButtonsNavigateAndTheSoundSettingSurvivesARestart() throws Exception {
		MainWebViewActivity activity = Host.launch().get();
		ShadowWebView wv = shadowOf(activity.mWv);
		Host.loadPage(activity, "http://app.example");
		Host.loadPage(activity, "http://app.example/mypage");

		button(activity, R.id.header_btn_back).performClick();
		assertEquals(1, wv.getGoBackInvocations());
		button(activity, R.id.header_btn_reload).performClick();
		assertEquals(1, wv.getReloadInvocations());
		// Help and settings load fixed paths on the app host; help carries the auth headers like
		// other app-host pages.
		button(activity, R.id.header_btn_help).performClick();
		assertEquals("http://app.example/help", wv.getLastLoadedUrl());
		assertTrue(wv.getLastAdditionalHttpHeaders().containsKey("X-Auth-Info"));
		button(activity, R.id.header_btn_setting).performClick();
		assertEquals("http://app.example/user_settings/account", wv.getLastLoadedUrl());

		// Sound is off at first; turning it on swaps the images and starts the page's music.
		assertEquals(View.VISIBLE, button(activity, R.id.header_soundoff_on).getVisibility());
		button(activity, R.id.header_soundoff_on).performClick();
		assertEquals(View.VISIBLE, button(activity, R.id.header_soundon_off).getVisibility());
		assertEquals(View.GONE, button(activity, R.id.header_soundoff_on).getVisibility());
		assertTrue(activity.mMp.isPlaying());

		// After a new process the sound-on image shows at once, so the setting was saved, and
		// loading the top page starts its music again.
		Host.newProcess();
		activity = Host.launch().get();
		assertEquals(View.VISIBLE, button(activity, R.id.header_soundon_off).getVisibility());
		Host.loadPage(activity, "http://app.example");
		assertTrue(activity.mMp.isPlaying());
		// Turning sound off stops the music as well as swapping the images back.
		button(activity, R.id.header_soundon_off).performClick();
		assertEquals(View.VISIBLE, button(activity, R.id.header_soundoff_on).getVisibility());
		assertFalse(activity.mMp.isPlaying());
	}

	@Test
	public void tutorialPagesDimAndDisableBackHelpAndSettingsUntilLeft() throws Exception {
		MainWebViewActivity activity = Host.launch().get();
		int[] ids = {R.id.header_btn_back, R.id.header_btn_help, R.id.header_btn_setting};

		// A tutorial url with status=start takes the click listeners off back, help and settings
		// and dims them to alpha 126 out of 255; reload stays usable.
		Host.tapLink(activity, "http://app.example/tutorial?status=start");
		for (int id : ids) {
			assertFalse(button(activity, id).hasOnClickListeners());
			assertEquals(126, button(activity, id).getImageAlpha());
		}
		assertTrue(button(activity, R.id.header_btn_reload).hasOnClickListeners());

		Host.tapLink(activity, "http://app.example/tutorial?status=finish");
		// status=finish logs an eeline event whose message carries the value 1.
		assertTrue(ShadowLog.getLogsForTag("eeline").get(ShadowLog.getLogsForTag("eeline").size() - 1).msg.contains(", 1, "));

		// Leaving the tutorial for another app-host page restores the listeners and full alpha
		// 255.
		Host.tapLink(activity, "http://app.example/mypage");
		for (int id : ids) {
			assertTrue(button(activity, id).hasOnClickListeners());
			assertEquals(255, button(activity, id).getImageAlpha());
		}
	}

	@Test
	public void theBackKeyGoesBackOrFinishes() throws Exception {
		MainWebViewActivity activity = Host.launch().get();
		Host.loadPage(activity, "http://app.example");
		Host.loadPage(activity, "http://app.example/mypage");
		// With two history entries, back goes back once and the activity stays.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, shadowOf(activity.mWv).getGoBackInvocations());
		assertFalse(activity.isFinishing());

		// After that step only one entry is left, so the second key press finishes the activity
		// instead.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pageEventsShowLoadingPlayThePagesMusicAndReportErrors() throws Exception {
		MainWebViewActivity activity = Host.launch().get();
		WebViewClient client = Host.client(activity);

		// Calling the client directly: start shows both the overlay and the load bar, and finish
		// hides them and picks the page's music, here R.raw.bgm3 for a quest page.
		client.onPageStarted(activity.mWv, "http://app.example/quests/show?id=3", null);
		assertEquals(View.VISIBLE, activity.mLoadingView.getVisibility());
		assertEquals(View.VISIBLE, activity.mLoadBar.getVisibility());
		client.onPageFinished(activity.mWv, "http://app.example/quests/show?id=3");
		assertEquals(View.GONE, activity.mLoadingView.getVisibility());
		assertEquals(View.GONE, activity.mLoadBar.getVisibility());
		assertEquals(R.raw.bgm3, FieldUtils.readField(activity, "mPlayingSoundId", true));

		Host.loadPage(activity, "http://app.example");
		Host.loadPage(activity, "http://app.example/gacha");
		// A host-lookup error shows the no-network message and goes back once from the failed
		// page, which is why two pages are loaded first.
		client.onReceivedError(activity.mWv, WebViewClient.ERROR_HOST_LOOKUP, "no network", "http://app.example/gacha");
		assertEquals(activity.getString(R.string.err_no_net), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(1, shadowOf(activity.mWv).getGoBackInvocations());
	}
}
