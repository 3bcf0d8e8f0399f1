/*
 * Builds a notification from the TITLE and TEXT extras of the received intent. Tapping it opens
 * MainWebViewActivity and dismisses the notification.
 */
package jp.co.misarel.kimisaki;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * setLocalNotificationで設定したアラームを受けて、通知を出します。通知を押すとアプリを開きます。
 */
public class LocalPushNotificationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent launch = new Intent(context, MainWebViewActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, launch, 0);

		Notification notification = new Notification.Builder(context)
				.setSmallIcon(android.R.drawable.stat_notify_chat)
				.setContentTitle(intent.getStringExtra("TITLE"))
				.setContentText(intent.getStringExtra("TEXT"))
				.setContentIntent(contentIntent)
				.setAutoCancel(true)
				.build();

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Fixed id 0: a later alarm replaces a notification still showing rather than adding a
		// second one.
		nm.notify(0, notification);
	}
}
