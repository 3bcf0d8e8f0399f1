/*
 * Static helpers that play the device and the system around MainWebViewActivity in Robolectric
 * tests. prepare() readies each test: it empties the app's in-memory state, resets purchasing,
 * billing and GameServer, grants permissions, and fixes the device id and media durations.
 * launch() then takes the activity through its lifecycle. The other helpers drive the WebView's
 * client and the main looper as the platform would. newProcess() can also be called in the middle
 * of a test to model a restart, while SharedPreferences data persists.
 */
package jp.co.misarel.kimisaki;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.android.vending.billing.InAppBillingService;

import example.server.GameServer;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

import jp.co.misarel.kimisaki.libs.UInfoSingleton;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Does the host's part, as Android does it for the app: a fresh process, install-time
 * permissions, a device id, media that plays, and the stand-in game server running.
 */
final class Host {

	/**
	 * Written to Settings.Secure in prepare(); StartTest derives its expected uuid from these same
	 * bytes, so the app's saved uuid is predictable.
	 */
	static final String ANDROID_ID = "9774d56d682e549c";

	private Host() {
	}

	/** Readies a device and a fresh app process. */
	static void prepare() throws Exception {
		newProcess();
		PurchasingManager.reset();
		InAppBillingService.reset();
		GameServer.start();
		GameServer.reset();

		Application app = RuntimeEnvironment.getApplication();
		// Below targetSdk 23 Android grants these at install.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
		// Every data source reports a 100 ms duration and no preparation delay, so any sound
		// starts at once and completes when the looper passes 100 ms; JsBridgeTest idles one
		// second for an effect to end.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(100, 0));
	}

	/** The app's process ends and starts anew: its static state is gone, its data stays. */
	static void newProcess() throws Exception {
		// Rather than swapping the singleton, copies every instance field of a newly constructed
		// object into the current one, so it returns to its constructed state while getInstance()
		// keeps returning the same object.
		UInfoSingleton uInfo = UInfoSingleton.getInstance();
		Constructor<UInfoSingleton> constructor = UInfoSingleton.class.getDeclaredConstructor();
		constructor.setAccessible(true);
		UInfoSingleton fresh = constructor.newInstance();
		for (Field field : UInfoSingleton.class.getDeclaredFields()) {
			if (!Modifier.isStatic(field.getModifiers())) {
				FieldUtils.writeField(field, uInfo, FieldUtils.readField(field, fresh, true), true);
			}
		}
		// Static fields of the activity outlive a modelled process in the JVM; this flag is forced
		// back to true because StartTest's second launch, with another model, must get a different
		// layer type.
		FieldUtils.writeStaticField(MainWebViewActivity.class, "isNeedSetupHardwareAccelerated", true, true);
	}

	/**
	 * The preferences file where the app saves "uuid"; it survives newProcess(), which only resets
	 * in-memory state.
	 */
	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("PrefKimisaki", Context.MODE_PRIVATE);
	}

	/** Launches the app as Android does: create, start, resume. */
	static ActivityController<MainWebViewActivity> launch() {
		// setup() runs create, start, postCreate, resume and visible; the idle() then runs work
		// the activity posted to the main looper during startup.
		ActivityController<MainWebViewActivity> controller = Robolectric.buildActivity(MainWebViewActivity.class).setup();
		idle();
		return controller;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (background tasks post their results to it). */
	static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 1000 times with 10 ms sleeps, about ten seconds, and idles the looper each
		// time so results posted from background threads get delivered; the final assert fails the
		// test if the condition never held.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	static WebViewClient client(MainWebViewActivity activity) {
		return shadowOf(activity.mWv).getWebViewClient();
	}

	/** The WebView navigates to the url: it asks the client first, as a link tap does. */
	static boolean tapLink(MainWebViewActivity activity, String url) {
		// Returns what the client returns: true means the app handled the url itself, and the
		// WebView does not load it.
		return client(activity).shouldOverrideUrlLoading(activity.mWv, url);
	}

	/** The WebView starts and finishes loading the url, which joins its history. */
	static void loadPage(MainWebViewActivity activity, String url) {
		WebView wv = activity.mWv;
		client(activity).onPageStarted(wv, url, null);
		// Two loadPage calls leave a two-entry history, which the back tests need so that back
		// goes back once instead of finishing.
		shadowOf(wv).pushEntryToHistory(url);
		client(activity).onPageFinished(wv, url);
	}

	/** Runs the screen that the caller started for a result, and hands its result back. */
	static void runStartedActivityForResult(Activity caller) throws Exception {
		// Takes the next activity started for a result; if none was started this gives null and
		// the next line throws NullPointerException.
		ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
		@SuppressWarnings("unchecked")
		Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(started.intent.getComponent().getClassName());
		// Only create() runs on the started screen, so whatever result code and intent it has set
		// by then are handed back to the caller.
		Activity shown = Robolectric.buildActivity(screen, started.intent).create().get();
		shadowOf(caller).receiveResult(started.intent, shadowOf(shown).getResultCode(), shadowOf(shown).getResultIntent());
	}
}
