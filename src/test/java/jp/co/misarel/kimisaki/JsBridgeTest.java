/*
 * Robolectric tests that call MainWebViewActivity.executeJs with a function name and one string
 * argument, as page JavaScript reaches the app. They check the effects: music and sound effects on
 * the two MediaPlayers, the fallback download of server sounds into the cache, browser opening,
 * the eeline log, and local notifications through AlarmManager and NotificationManager. Effect
 * timing depends on the 100 ms media duration that Host sets.
 */
package jp.co.misarel.kimisaki;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import example.server.GameServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class JsBridgeTest extends AppTestBase {

	@Test
	public void musicAndSoundsPlayAndAJingleGivesTheMusicItsVolumeBack() throws Exception {
		MainWebViewActivity activity = Host.launch().get();
		// Sound starts off, as NavigationTest's comment notes, so it is turned on before the play
		// calls.
		activity.executeJs("toggleBgmEnabled", "");
		activity.executeJs("playBgm", "battle");
		// "battle" maps to R.raw.bgm002; the private mPlayingSoundId field is read by reflection.
		assertEquals(R.raw.bgm002, FieldUtils.readField(activity, "mPlayingSoundId", true));
		assertTrue(activity.mMp.isPlaying());
		activity.executeJs("stopBgm", "");
		assertFalse(activity.mMp.isPlaying());
		activity.executeJs("resumeBgm", "");
		assertTrue(activity.mMp.isPlaying());

		activity.executeJs("playSound", "level_up");
		assertTrue(activity.mMpForSE.isPlaying());
		// While an effect plays the music is lowered to 0.4, then set back to 0.5 when the effect
		// completes.
		assertEquals(0.4f, shadowOf(activity.mMp).getLeftVolume(), 0);
		// One second passes the 100 ms duration that Host gives every source, so completion fires
		// and the effect player is released to null.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(activity.mMpForSE);
		assertEquals(0.5f, shadowOf(activity.mMp).getLeftVolume(), 0);

		// An unknown sound name leaves no effect player and does not throw.
		activity.executeJs("playSound", "no_such_sound");
		assertNull(activity.mMpForSE);

		activity.executeJs("playServerSound", "story_1");
		assertTrue(activity.mMpForSE.isPlaying());
		// Server sounds stream from the app host's /sounds/stories/ path with an .mp3 suffix, for
		// example story_1 gives /sounds/stories/story_1.mp3.
		assertEquals(DataSource.toDataSource(activity, Uri.parse("http://app.example/sounds/stories/story_1.mp3")),
				shadowOf(activity.mMpForSE).getDataSource());

		activity.executeJs("browserOpen", "https://news.example/");
		assertEquals("https://news.example/", shadowOf(activity).getNextStartedActivity().getDataString());
		activity.executeJs("eelineConversion", "5");
		// The last eeline log ends with the argument 5 and the saved uuid, so the conversion is
		// reported for this device.
		assertTrue(ShadowLog.getLogsForTag("eeline").get(ShadowLog.getLogsForTag("eeline").size() - 1).msg
				.endsWith(", 5, " + Host.prefs().getString("uuid", "") + ")"));
	}

	@Test
	public void aServerSoundThatCannotBeStreamedIsDownloadedToTheCache() throws Exception {
		MainWebViewActivity activity = Host.launch().get();
		activity.executeJs("toggleBgmEnabled", "");
		// Making setDataSource throw IOException for the stream url forces the fallback: the file
		// is fetched from GameServer, written to the cache dir as story_2.mp3 and played from
		// there.
		ShadowMediaPlayer.addException(DataSource.toDataSource(activity, Uri.parse("http://app.example/sounds/stories/story_2.mp3")),
				new IOException("no stream"));
		activity.executeJs("playServerSound", "story_2");
		assertTrue(GameServer.requests().contains("GET /sounds/stories/story_2.mp3"));
		// Byte equality with the served file shows that the whole download reaches the cache.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/sounds/story.wav")),
				Files.readAllBytes(new File(activity.getCacheDir(), "story_2.mp3").toPath()));
		assertTrue(activity.mMpForSE.isPlaying());
	}

	@Test
	public void aLocalNotificationIsScheduledFiredAndCancelled() throws Exception {
		MainWebViewActivity activity = Host.launch().get();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
		String json = "{\"recovery_time\":60,\"action\":\"stamina\",\"title\":\"体力回復\",\"text\":\"体力が全回復しました\"}";
		// Bracketing the call in time allows for the clock moving while the alarm is scheduled:
		// for recovery_time 60 the trigger must lie between before + 60000 and the current time +
		// 60000 ms.
		long before = System.currentTimeMillis();
		activity.executeJs("setLocalNotification", json);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertTrue(alarm.triggerAtTime >= before + 60000 && alarm.triggerAtTime <= System.currentTimeMillis() + 60000);

		// Firing the alarm's PendingIntent by hand and idling lets the app handle it as at trigger
		// time; the notification it posts must open MainWebViewActivity.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		Notification notification = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications().get(0);
		assertEquals("体力回復", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("体力が全回復しました", notification.extras.getString(Notification.EXTRA_TEXT));
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MainWebViewActivity.class.getName(), open.getComponent().getClassName());

		// Cancelling by the same action name removes the alarm; malformed JSON schedules nothing
		// and does not throw.
		activity.executeJs("cancelLocalNotification", "stamina");
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		activity.executeJs("setLocalNotification", "{not json");
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}
}
