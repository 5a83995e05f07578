/*
 * Starts the DailyNotification service and vibrates the device on every broadcast delivered to
 * this receiver.
 */
package com.tortabex.okeygolden;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

public class MyReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {

		// An explicit intent, so only that service class is started.
		Intent service1 = new Intent(context, DailyNotification.class);
		context.startService(service1);
		
		// We want the device to vibrate for 2 seconds (2000 milliseconds)
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
      v.vibrate(2000);

	}
}
