/*
 * Robolectric tests that run the OkeyX activity through a full setup and then check three of its
 * jobs. On start, the activity must register itself as the instance and leave static fields set in
 * FbApi and iap. When the alarm scheduled during setup fires, the DailyNotification service must
 * start and a notification must open the game. A message passed to CommonUtilities.displayMessage
 * must show a toast and send a broadcast limited to the app's package.
 */
package com.tortabex.okeygolden;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The start, the daily notification and the push message display. */
@RunWith(RobolectricTestRunner.class)
public class OkeyXTest {
    /**
     * Reads a private static field by reflection. getDeclaredField looks only at the given class
     * and not its superclasses, and get(null) works only for a static field.
     */
    static Object staticField(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    @Test
    public void startBringsUpTheGameWithFacebookAndBilling() throws Exception {
        OkeyX activity = Robolectric.buildActivity(OkeyX.class).setup().get();
        // Runs the work that setup posted to the main looper, so the assertions see its results.
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(activity, OkeyX.getInstance());
        assertNotNull(staticField(FbApi.class, "m_handler"));
        assertNotNull(staticField(iap.class, "helper"));
    }

    @Test
    public void dailyAlarmPostsANotificationThatOpensTheGame() throws Exception {
        Robolectric.buildActivity(OkeyX.class).setup();
        Application app = RuntimeEnvironment.getApplication();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

        // Uses the first alarm scheduled during setup and sends its PendingIntent by hand; if none
        // was scheduled, this throws a NullPointerException and the test fails.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        // The service intent that firing the alarm started, which is later reused to build the
        // service.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DailyNotification.class.getName(), started.getComponent().getClassName());
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // The alarm path must also have vibrated for exactly 2000 ms.
        assertEquals(2000, shadowOf(vibrator).getMilliseconds());

        // Starts the service with the captured intent, using flags 0 and start id 1, so it
        // receives the same extras as on a device.
        Robolectric.buildService(DailyNotification.class, started).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Takes the first notification posted, so other notifications posted earlier would make
        // this check the wrong one.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(app.getString(com.tortabex.okeygoldennative.R.string.app_name),
                notification.extras.getString(Notification.EXTRA_TITLE));
        // The intent wrapped in the notification's PendingIntent; its component is what a tap
        // would open.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(OkeyX.class.getName(), opens.getComponent().getClassName());
    }

    @Test
    public void pushMessageIsShown() {
        Robolectric.buildActivity(OkeyX.class).setup();

        CommonUtilities.displayMessage(RuntimeEnvironment.getApplication(), "Masa hazır");
        // Lets anything that displayMessage posted to the main looper run before the toast is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Masa hazır", ShadowToast.getTextOfLatestToast());
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Only the newest broadcast is checked, and it must name the app's own package.
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), sent.get(sent.size() - 1).getPackage());
    }
}
