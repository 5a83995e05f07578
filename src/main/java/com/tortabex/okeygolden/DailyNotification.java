/*
 * Runs as a short-lived started service: each start posts one auto-cancelling notification whose
 * tap opens the OkeyX activity, then stops itself.
 */
package com.tortabex.okeygolden;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.tortabex.okeygoldennative.R;

/**
 * Started by MyReceiver when the daily alarm fires: posts one notification that opens OkeyX, then
 * stops.
 */
public class DailyNotification extends Service {
	/**
	 * A fixed id means a notification posted on a later day replaces the one still showing instead
	 * of adding a second.
	 */
	private static final int NOTIFICATION_ID = 1;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, OkeyX.class), 0);
		Notification notification = new Notification.Builder(this)
				.setSmallIcon(getApplicationInfo().icon)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(getString(com.tortabex.okeygolden.R.string.daily_message))
				.setContentIntent(open)
				.setAutoCancel(true)
				.build();
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(NOTIFICATION_ID, notification);
		// Stopping by startId ends the service only if no newer start has arrived meanwhile, so
		// overlapping starts are not cut short.
		stopSelf(startId);
		return START_NOT_STICKY;
	}
}
