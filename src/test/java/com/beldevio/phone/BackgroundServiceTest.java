/*
 * Checks with Robolectric that the background service runs in the foreground with a notice naming
 * the signed-in account, and keeps exactly one keep-alive alarm armed. The test shows that alarm
 * re-arming each time it fires while the service runs. It also checks that stopping the service, a
 * stray alarm or removing the task leaves no alarm behind. setUp collects the shadow alarm manager
 * and the notification manager that every test reads.
 */
package com.beldevio.phone;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.beldevio.phone.host.Page;
import com.beldevio.phone.host.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceTest {
    private ShadowAlarmManager alarms;
    private NotificationManager notices;

    @Before
    public void setUp() {
        Phone.setUp();
        // The shadow lists scheduled alarms and their trigger times without waiting for them to
        // fire.
        alarms = shadowOf(Phone.app().getSystemService(AlarmManager.class));
        notices = Phone.app().getSystemService(NotificationManager.class);
    }

    /**
     * The notice's content text, which for the background notice is its "Signed in as" line.
     */
    private static String text(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void staysReachableWithAKeepAliveAlarmUntilStopped() throws Exception {
        Page page = new Page(Phone.start(Phone.launcher()).get());
        String keepAlive = page.listen("keepAlive");
        // Taken before the start, so the first alarm must fall exactly KEEPALIVE_MS after it.
        long now = SystemClock.elapsedRealtime();
        assertTrue(page.reply(page.call("backgroundStart", "account", "alice")).getBoolean("started"));
        BackgroundService service = Phone.service(BackgroundService.class);
        assertNotNull(service);
        assertEquals("Signed in as alice", text(shadowOf(service).getLastForegroundNotification()));
        assertEquals(now + BackgroundService.KEEPALIVE_MS, alarms.peekNextScheduledAlarm().triggerAtTime);

        // A second start for another account rewrites notice 4100 in place. Because
        // KeepAliveReceiver.pendingIntent is equal on every call, the new alarm replaces the old
        // one, so one alarm stays scheduled.
        page.call("backgroundStart", "account", "bob");
        assertEquals("Signed in as bob", text(shadowOf(notices).getNotification(4100)));
        assertEquals(1, alarms.getScheduledAlarms().size());

        // Once the alarm fires, the page gets one keepAlive event and, the service still running,
        // the next alarm falls at now + 2 * KEEPALIVE_MS.
        Phone.pass(BackgroundService.KEEPALIVE_MS);
        assertEquals(1, page.under(keepAlive).size());
        assertEquals(now + 2 * BackgroundService.KEEPALIVE_MS, alarms.peekNextScheduledAlarm().triggerAtTime);
        assertTrue(page.reply(page.call("backgroundStatus")).getBoolean("running"));

        // Stopping ends the service and cancels the alarm, so a status check then reports it not
        // running.
        page.call("backgroundStop");
        assertNull(Phone.service(BackgroundService.class));
        assertNull(alarms.peekNextScheduledAlarm());
        assertFalse(page.reply(page.call("backgroundStatus")).getBoolean("running"));
    }

    @Test
    public void anAlarmAfterTheServiceStoppedArmsNoOther() {
        // With no service running, KeepAliveReceiver still tells any listener but arms no further
        // alarm.
        Phone.app().sendBroadcast(new Intent(Phone.app(), KeepAliveReceiver.class));
        Phone.settle();
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void removingTheTaskWarnsUnlessPushCanWakeThePhone() {
        Context app = Phone.app();
        BackgroundService.start(app, "alice");
        Phone.settle();
        Phone.service(BackgroundService.class).onTaskRemoved(null);
        Phone.settle();
        // Without push registration values saved, removing the task shows warning notice 4103 and
        // stops the service and its alarm.
        assertNotNull(shadowOf(notices).getNotification(4103));
        assertNull(Phone.service(BackgroundService.class));
        assertNull(alarms.peekNextScheduledAlarm());

        notices.cancelAll();
        // With user, secret and server saved under the beldevio_push preferences, removing the
        // task shows no warning; commit writes them before the start reads them.
        app.getSharedPreferences("beldevio_push", Context.MODE_PRIVATE).edit()
                .putString("user", "alice").putString("secret", "sealed").putString("server", "on").commit();
        BackgroundService.start(app, "alice");
        Phone.settle();
        Phone.service(BackgroundService.class).onTaskRemoved(null);
        assertNull(shadowOf(notices).getNotification(4103));
    }
}
