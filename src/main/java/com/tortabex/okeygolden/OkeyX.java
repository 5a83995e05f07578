/*
 * Hosts the native game. onCreate publishes the activity as a static instance, sets up the
 * Facebook and billing sides, schedules a repeating daily broadcast to MyReceiver and registers a
 * receiver that toasts pushed messages. Later lifecycle callbacks are forwarded to FbApi and iap.
 */
package com.tortabex.okeygolden;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.Toast;

/**
 * The game's activity. The game itself is native; this class loads it and starts the Java side
 * that it calls: FbApi, iap, the daily notification alarm and the push message display.
 */
public class OkeyX extends Activity {
	static {
		System.loadLibrary("okeygolden");
	}

	/**
	 * Null until the first onCreate; after that it holds the most recently created activity.
	 */
	private static OkeyX m_instance = null;
	public static String Fbid;

	private final BroadcastReceiver m_messageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String message = intent.getStringExtra(CommonUtilities.EXTRA_MESSAGE);
			Toast.makeText(context, message, Toast.LENGTH_LONG).show();
		}
	};

	public static OkeyX getInstance() {
		return m_instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_instance = this;
		FbApi.getInstance().initialize(this);
		iap.initialize();

		// The first alarm fires one day after launch, then once a day. Each launch builds an equal
		// PendingIntent, so AlarmManager replaces the existing alarm rather than stacking a new
		// one.
		PendingIntent daily = PendingIntent.getBroadcast(this, 0, new Intent(this, MyReceiver.class), 0);
		AlarmManager alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		alarms.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY,
				AlarmManager.INTERVAL_DAY, daily);

		registerReceiver(m_messageReceiver, new IntentFilter(CommonUtilities.DISPLAY_MESSAGE_ACTION));
	}

	@Override
	protected void onResume() {
		super.onResume();
		FbApi.getInstance().onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// iap gets the first look at each result. FbApi's login callback sees it only when iap
		// does not claim the request.
		if (!iap.onActivityResult(requestCode, resultCode, data)) {
			FbApi.getInstance().authorizeCallback(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		iap.onDestroy();
		unregisterReceiver(m_messageReceiver);
		super.onDestroy();
	}
}
