/*
 * Tests of app start-up and of the small libraries it uses. The first test follows the activity's
 * whole life: the uuid derived from ANDROID_ID and saved to preferences, the headers sent with the
 * top page, the WebView settings, release on destroy, a relaunch in the same process and one in a
 * new process. Other tests cover the hardware-acceleration choice, taken from the server's answer
 * or, with GameServer stopped, from device lists. They also cover Util.httpPost's error code,
 * CryptUtils and UrlTextDecoder.
 */
package jp.co.misarel.kimisaki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.WindowManager;

import example.server.GameServer;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

import jp.co.brisarex.android.libs.CryptUtils;
import jp.co.brisarex.android.libs.UrlTextDecoder;
import jp.co.misarel.kimisaki.libs.Util;

import org.apache.http.NameValuePair;
import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebSettings;

public class StartTest extends AppTestBase {

	@Test
	public void startLoadsTopPageWithAuthHeadersAndReusesTheSavedUuid() throws Exception {
		ActivityController<MainWebViewActivity> controller = Host.launch();
		MainWebViewActivity activity = controller.get();

		String uuid = Host.prefs().getString("uuid", "");
		// A name-based (type 3) uuid of the ANDROID_ID's UTF-8 bytes, so the same device id always
		// yields the same uuid.
		assertEquals(UUID.nameUUIDFromBytes(Host.ANDROID_ID.getBytes("UTF-8")).toString(), uuid);
		assertEquals("http://app.example", shadowOf(activity.mWv).getLastLoadedUrl());
		Map<String, String> headers = shadowOf(activity.mWv).getLastAdditionalHttpHeaders();
		// X-Auth-Info joins, with commas, the SHA-1 hex of a fixed prefix plus the uuid, the app
		// version and a third value; X-Unique-Id is the hex SHA-256 of the uuid.
		assertEquals(CryptUtils.sha1Hex("placeholder-salt" + uuid) + ",1.0,placeholder-random-hash", headers.get("X-Auth-Info"));
		assertEquals(CryptUtils.toHex(MessageDigest.getInstance("SHA-256").digest(uuid.getBytes("UTF-8"))), headers.get("X-Unique-Id"));
		assertEquals("1.0", headers.get("X-App-Version"));
		assertTrue(activity.mWv.getSettings().getUserAgentString().endsWith(" Kimisaki/1.0"));
		assertTrue(activity.mWv.getSettings().getJavaScriptEnabled());
		assertNotNull(shadowOf(activity.mWv).getJavascriptInterface("jsInterface"));
		assertFalse(ShadowLog.getLogsForTag("JSController").isEmpty());
		assertFalse(ShadowLog.getLogsForTag("eeline").isEmpty());

		// Closed: the billing helper is disposed of and the music released.
		Host.loadPage(activity, "http://app.example");
		// Destroy must set both the billing helper and mMp to null, so a destroyed activity holds
		// neither.
		controller.pause().stop().destroy();
		assertNull(activity.getIabHelper());
		assertNull(activity.mMp);

		// The same process opens the app again: the uuid is known, and GREE gets the install action.
		Host.launch();
		assertTrue(ShadowLog.getLogsForTag("GreeAdsReward").get(0).msg.contains("install"));

		// A new process reads the saved uuid back.
		Host.newProcess();
		activity = Host.launch().get();
		assertEquals(uuid, Host.prefs().getString("uuid", ""));
		// The headers equal those of the first launch, so the uuid read back gives the same
		// derived values.
		assertEquals(headers, shadowOf(activity.mWv).getLastAdditionalHttpHeaders());
	}

	@Test
	public void hardwareAccelerationFollowsTheServersAnswerForTheModel() throws Exception {
		ShadowBuild.setModel("Nexus 7");
		MainWebViewActivity activity = Host.launch().get();
		// The model goes into the query with its space encoded as +, together with a version
		// parameter.
		assertTrue(GameServer.requests().contains("GET /api/devices/hardware_acceleration?model=Nexus+7&version=15"));
		// For Nexus 7 the server's answer turns on window hardware acceleration and the WebView
		// keeps no layer type; after a new process, SO-04E puts the WebView on a software layer.
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED) != 0);
		assertEquals(View.LAYER_TYPE_NONE, activity.mWv.getLayerType());

		// newProcess is needed so the decision is made again for the new model.
		Host.newProcess();
		ShadowBuild.setModel("SO-04E");
		activity = Host.launch().get();
		assertEquals(View.LAYER_TYPE_SOFTWARE, activity.mWv.getLayerType());
	}

	@Test
	public void withoutAnAnswerHardwareAccelerationFollowsTheDeviceListsByUserAgent() throws Exception {
		// With the server down there is no answer, so the choice falls back to matching the
		// WebView user agent, set here to name SO-04E; finally restarts the server for later
		// tests.
		GameServer.stop();
		try {
			ShadowWebSettings.setDefaultUserAgent("Mozilla/5.0 (Linux; Android 4.2; SO-04E Build/10.1)");
			MainWebViewActivity activity = Host.launch().get();
			assertEquals(View.LAYER_TYPE_SOFTWARE, activity.mWv.getLayerType());
		} finally {
			GameServer.start();
		}
	}

	@Test
	public void httpPostAnswersErr001WhenTheServerIsDown() throws Exception {
		GameServer.stop();
		try {
			DefaultHttpClient client = new DefaultHttpClient();
			// A connection failure yields the string ERR001 instead of an exception.
			assertEquals("ERR001", Util.httpPost(new ArrayList<NameValuePair>(), client.getParams(), client, "http://app.example/api/purchase/add_coin"));
		} finally {
			GameServer.start();
		}
	}

	@Test
	public void cryptUtilsHashesAndRoundTripsDesAndHex() throws Exception {
		// The standard SHA-1 test vector for "abc", as lowercase hex.
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", CryptUtils.sha1Hex("abc"));
		// DES with an 8-character key round-trips non-ASCII text, and its output is hex that
		// survives fromHex then toHex unchanged.
		String encrypted = CryptUtils.encryptDes("きみさき coin 120", "12345678");
		assertEquals("きみさき coin 120", CryptUtils.decryptDes(encrypted, "12345678"));
		assertEquals(encrypted, CryptUtils.toHex(CryptUtils.fromHex(encrypted)));
	}

	@Test(expected = IllegalArgumentException.class)
	public void sha1HexRefusesAnEmptyString() throws Exception {
		CryptUtils.sha1Hex("");
	}

	@Test
	public void urlTextDecoderFindsTheJapaneseEncoding() throws Exception {
		// A UTF-8 form and a second byte encoding of the same text both decode to it, so the
		// decoder works out the encoding itself.
		assertEquals("お問い合わせ", UrlTextDecoder.decodeUrlText("%E3%81%8A%E5%95%8F%E3%81%84%E5%90%88%E3%82%8F%E3%81%9B"));
		assertEquals("お問い合わせ", UrlTextDecoder.decodeUrlText("%A4%AA%CC%E4%A4%A4%B9%E7%A4%EF%A4%BB"));
	}
}
