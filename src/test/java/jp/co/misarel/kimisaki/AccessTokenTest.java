/*
 * Covers the access token life cycle. The token is fetched from the server and kept in memory, in
 * preferences and in the external file. It is reused after a new process and restored from the
 * file after preferences are wiped. The resetAccessToken script call clears all three.
 */
package jp.co.misarel.kimisaki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import example.server.GameServer;

import jp.co.misarel.kimisaki.libs.UInfoSingleton;

import org.junit.Test;

public class AccessTokenTest extends AppTestBase {

	/** Starts the app, taps a link and waits for the token to be synced. */
	private static MainWebViewActivity navigate() throws Exception {
		MainWebViewActivity activity = Host.launch().get();
		Host.tapLink(activity, "http://app.example/mypage");
		// Waits until the token is in memory, so the assertions that follow see the synced state.
		Host.await(() -> UInfoSingleton.getInstance().getAccessToken() != null);
		return activity;
	}

	private static long tokenFetches() {
		// Counts POST /access_token requests in the server log for the whole test.
		return GameServer.requests().stream().filter(r -> r.startsWith("POST /access_token")).count();
	}

	@Test
	public void theTokenIsFetchedOnceThenReadFromPreferencesAndTheExternalFile() throws Exception {
		navigate();
		String token = UInfoSingleton.getInstance().getAccessToken();
		assertEquals(50, token.length());
		// The first run already makes two fetches. The count must still be 2 at the end, proving
		// later runs fetch nothing.
		assertEquals(2, tokenFetches());
		assertEquals(token, Host.prefs().getString("access_token", ""));
		assertEquals(token, SaveAccessTokenToExternal.readAccessToken());

		Host.newProcess();
		MainWebViewActivity activity = navigate();
		assertEquals(token, UInfoSingleton.getInstance().getAccessToken());
		Host.tapLink(activity, "http://app.example/gacha");
		// The stored token is sent on page loads as the X-Access-Token header.
		assertEquals(token, shadowOf(activity.mWv).getLastAdditionalHttpHeaders().get("X-Access-Token"));

		// Reinstalled: the preferences are gone, the external file is not.
		Host.prefs().edit().clear().commit();
		// Preferences were wiped before this new process, so the token can only come back from the
		// external file.
		Host.newProcess();
		navigate();
		assertEquals(token, UInfoSingleton.getInstance().getAccessToken());
		assertEquals(token, Host.prefs().getString("access_token", ""));
		assertEquals(2, tokenFetches());
	}

	@Test
	public void resetAccessTokenClearsAllThree() throws Exception {
		MainWebViewActivity activity = navigate();
		activity.executeJs("resetAccessToken", "");
		assertNull(UInfoSingleton.getInstance().getAccessToken());
		assertFalse(Host.prefs().contains("access_token"));
		assertNull(SaveAccessTokenToExternal.readAccessToken());
	}
}
