/*
 * Keeps the app alive as a foreground service and warns the user when it is closed. The
 * process-wide state is the running flag, the account label shown in the notification, and a
 * "wanted" flag kept in shared preferences. start() posts a foreground start request, and
 * onStartCommand then promotes the service, sets running and arms a one-shot 240-second keep-alive
 * alarm aimed at KeepAliveReceiver. stop(), closedByAndroid() and onTaskRemoved() cancel that
 * alarm and stop the service, and onDestroy clears running. The closed notice goes on its own
 * high-importance channel and is skipped when PushRegistrar.wakesPhone reports true.
 */
package com.beldevio.phone;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

public class BackgroundService extends Service {
    private static final String CHANNEL = "background";
    private static final String CHANNEL_CLOSED = "app_closed";
    /**
     * The two notification IDs differ, so the ongoing notice and the closed warning can both be
     * shown, and each can be cancelled or replaced on its own.
     */
    private static final int NOTIFICATION_ID = 4100;
    private static final int CLOSED_NOTIFICATION_ID = 4103;
    private static final String EXTRA_ACCOUNT = "account";

    private static final String PREFS = "beldevio_background";
    /**
     * A flag that was never written reads as false.
     */
    private static final String KEY_WANTED = "wanted";

    // Interval between keep-alive alarms.
    static final long KEEPALIVE_MS = 240_000L;

    /**
     * Set to true only after startForeground succeeds, and cleared on failure or in onDestroy, so
     * a fresh process always starts with false.
     */
    private static boolean running;
    /**
     * An empty string means no account; build() then shows the generic connected text.
     */
    private static String account = "";

    static boolean isRunning() {
        return running;
    }

    /**
     * apply() writes to disk in the background, but isWanted in the same process sees the new
     * value at once.
     */
    static void setWanted(Context context, boolean wanted) {
        context.getSharedPreferences(PREFS, MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_WANTED, wanted)
                .apply();
    }

    static boolean isWanted(Context context) {
        return context.getSharedPreferences(PREFS, MODE_PRIVATE)
                .getBoolean(KEY_WANTED, false);
    }

    /**
     * Returns true when the service is already running or the start request was accepted, and
     * false when the system refuses it. A null account is treated as "".
     */
    static boolean start(Context context, String account) {
        String safeAccount = account == null ? "" : account;

        // Any earlier closed warning is cleared on every start attempt, even one that later fails.
        NotificationManagerCompat.from(context).cancel(CLOSED_NOTIFICATION_ID);

        // Example: running with account "a", then start("b") sets account to "b" and reposts the
        // notification as "Signed in as b" without starting the service again.
        if (running) {
            if (!safeAccount.equals(BackgroundService.account)) {
                BackgroundService.account = safeAccount;
                try {
                    // Posting under NOTIFICATION_ID replaces the foreground notification in place.
                    // A SecurityException from denied notification permission is ignored.
                    NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, build(context));
                } catch (SecurityException ignored) {
                }
            }
            return true;
        }

        // The static field must be set before the start, because onStartCommand builds its
        // notification from it rather than from the intent extra.
        BackgroundService.account = safeAccount;

        try {
            // A service started this way must call startForeground soon after, which
            // onStartCommand does.
            ContextCompat.startForegroundService(
                    context,
                    new Intent(context, BackgroundService.class).putExtra(EXTRA_ACCOUNT, BackgroundService.account)
            );
            return true;
        } catch (RuntimeException ignored) {
            // The system may refuse to start a foreground service from here.
            return false;
        }
    }

    static void stop(Context context) {
        cancelAlarm(context);
        context.stopService(new Intent(context, BackgroundService.class));
    }

    // Warns the user if the service was still running, then stops it and its alarm.
    static void closedByAndroid(Context context) {
        if (running) {
            showClosedNotice(context);
        }
        stop(context);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With no intent the service stops at once, without posting a notification or arming the
        // alarm.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // Android 14 and later need a declared foreground service type; earlier versions get 0.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                ? ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
                : 0;

        try {
            ServiceCompat.startForeground(this, NOTIFICATION_ID, build(this), type);
            running = true;
            scheduleAlarm(this);
        } catch (RuntimeException e) {
            // If promotion throws, running stays false and no alarm is armed.
            running = false;
            stopSelf();
        }

        // The system will not recreate the service after killing it; only another start() brings
        // it back.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Swiping the app away: warn the user and release the alarm.
        showClosedNotice(this);
        stop(this);

        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Clearing running here makes the next start() take the full start path instead of only
        // updating the text.
        running = false;
        cancelAlarm(this);

        super.onDestroy();
    }

    // Inexact alarm that also fires while the device is idle.
    static void scheduleAlarm(Context context) {
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        if (alarms == null) return;

        // Elapsed realtime keeps counting in deep sleep, which matches ELAPSED_REALTIME_WAKEUP.
        // For example, at 1,000,000 ms the alarm fires at 1,240,000 ms.
        long at = SystemClock.elapsedRealtime() + KEEPALIVE_MS;

        // This is a one-shot alarm. Scheduling again with an equal PendingIntent replaces the
        // pending one, so it repeats only if scheduleAlarm is called again.
        alarms.setAndAllowWhileIdle(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                at,
                KeepAliveReceiver.pendingIntent(context)
        );
    }

    private static void cancelAlarm(Context context) {
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        if (alarms == null) return;

        // Cancel matches by an equal PendingIntent, so KeepAliveReceiver.pendingIntent must return
        // an equivalent one on every call.
        alarms.cancel(KeepAliveReceiver.pendingIntent(context));
    }

    /**
     * The request code keeps the two notifications' PendingIntents apart: 5 for the ongoing notice
     * and 6 for the closed warning. FLAG_UPDATE_CURRENT refreshes an existing one.
     */
    private static PendingIntent openApp(Context context, int code) {
        Intent open = new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        return PendingIntent.getActivity(
                context,
                code,
                open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    private static Notification build(Context context) {
        // The channel is created only when it is missing, so the user's later changes to it are
        // kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            if (manager != null && manager.getNotificationChannel(CHANNEL) == null) {
                NotificationChannel channel = new NotificationChannel(
                        CHANNEL,
                        "Ready for calls",
                        NotificationManager.IMPORTANCE_MIN
                );
                channel.setDescription("Shown while BELDEVIO Phone stays connected in the background to receive calls.");
                channel.setShowBadge(false);
                manager.createNotificationChannel(channel);
            }
        }

        // Minimum priority, silent and ongoing, so it stays unobtrusive.
        // FOREGROUND_SERVICE_IMMEDIATE asks the system to show it without a display delay.
        return new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_call)
                .setContentTitle("Ready for calls")
                .setContentText(account.isEmpty() ? "BELDEVIO Phone is connected" : "Signed in as " + account)
                .setContentIntent(openApp(context, 5))
                .setOngoing(true)
                .setSilent(true)
                .setShowWhen(false)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                .build();
    }

    // Loud, visible notice that the app was closed and will no longer receive calls. Shown on
    // the high-priority channel so it alerts; the user reopens to resume being reachable.
    static void showClosedNotice(Context context) {
        // Only warn when push cannot wake the phone for a call.
        if (PushRegistrar.wakesPhone(context)) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            if (manager != null && manager.getNotificationChannel(CHANNEL_CLOSED) == null) {
                NotificationChannel channel = new NotificationChannel(
                        CHANNEL_CLOSED,
                        "Closed: not receiving calls",
                        NotificationManager.IMPORTANCE_HIGH
                );
                channel.setDescription("Shown when BELDEVIO Phone was closed and can no longer receive calls.");
                manager.createNotificationChannel(channel);
            }
        }

        // Auto-cancel removes the warning when tapped, and start() also cancels it by ID.
        Notification notification = new NotificationCompat.Builder(context, CHANNEL_CLOSED)
                .setSmallIcon(R.drawable.ic_stat_missed)
                .setContentTitle("BELDEVIO Phone is closed")
                .setContentText("You will not receive calls. Tap to open it again.")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(openApp(context, 6))
                .setAutoCancel(true)
                .build();

        try {
            NotificationManagerCompat.from(context).notify(CLOSED_NOTIFICATION_ID, notification);
        } catch (SecurityException ignored) {
            // Notification permission denied.
        }
    }
}
