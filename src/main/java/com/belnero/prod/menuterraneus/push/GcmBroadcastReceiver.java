/*
 * Handles each pushed message in one call: derive an id, save title and message under it, build
 * the tap intent, post the notification. The save is committed before posting, so the entries for
 * that id already exist when the notification appears.
 */
package com.belnero.prod.menuterraneus.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.belnero.prod.menuterraneus.R;
import com.belnero.prod.menuterraneus.home.Home;

/**
 * Receives a pushed message (com.google.android.c2dm.intent.RECEIVE, extras "title" and "message"),
 * keeps it in the "notifications" preferences as Home reads them (Integer under "id<n>", texts under
 * "title<n>" and "message<n>") and posts notification n, which opens Home with push=true.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Milliseconds modulo 1,000,000,000 always fit in an int, e.g. 5,000,000,007 gives 7; two
		// messages in the same millisecond share keys and notification, the second replacing the
		// first.
		int id = (int) (System.currentTimeMillis() % 1000000000);
		String title = intent.getStringExtra("title");
		String message = intent.getStringExtra("message");

		SharedPreferences.Editor editor = context.getSharedPreferences("notifications", Context.MODE_PRIVATE).edit();
		editor.putInt("id" + id, id);
		editor.putString("title" + id, title);
		editor.putString("message" + id, message);
		editor.commit();

		Intent home = new Intent(context, Home.class);
		// NEW_TASK is required to start an activity from a receiver's context; CLEAR_TOP reuses a
		// Home already on the stack and drops the screens above it.
		home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		home.putExtra("push", true);
		// Request code 0 with FLAG_UPDATE_CURRENT makes all these notifications share one
		// PendingIntent, whose extras are the same push flag every time.
		PendingIntent open = PendingIntent.getActivity(context, 0, home, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder = new Notification.Builder(context);
		// Channels exist only from Android 8.0 on; creating the same channel id again does not add
		// a second channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel("push", context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
			builder.setChannelId("push");
		}
		builder.setSmallIcon(R.drawable.ic_launcher).setContentTitle(title).setContentText(message)
				.setContentIntent(open).setAutoCancel(true);
		manager.notify(id, builder.getNotification());
	}
}
