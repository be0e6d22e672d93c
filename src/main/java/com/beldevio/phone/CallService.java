/*
 * Shows the one call notice as a phone-call foreground service. update() keeps the Spec of the
 * notice in a static field, starts the service for the first one and replaces the notice in place
 * for the next ones; a null Spec removes it and stops the service, which goes to the foreground
 * first if it has not yet, as Android requires of a service started for it. An incoming call rings
 * on the notice with Answer and Decline and a full-screen intent; an ongoing one shows its
 * direction, a chronometer once connected, and Hang up.
 */
package com.beldevio.phone;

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

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

public class CallService extends Service {
    private static final String CHANNEL = "calls";
    private static final int NOTIFICATION_ID = 4101;
    private static final String ACTION_SHOW_CALL = "com.beldevio.phone.action.SHOW_CALL";
    private static final String ACTION_ANSWER = "com.beldevio.phone.action.ANSWER";

    /** What the notice shows; null while no call notice shows. */
    private static Spec spec;
    /** What the service was last started for: its notice in the foreground if spec is null by then. */
    private static Spec started;
    /** True from startForeground until the service is asked to stop, or ends. */
    private static boolean running;

    /** One call notice: an incoming call that rings, or a call in progress. */
    static final class Spec {
        final String callId;
        final String title;
        final String subtitle;
        final boolean incoming;
        final boolean ringing;
        /** Zero while not connected. */
        final long connectedAt;

        private Spec(String callId, String title, String subtitle, boolean incoming, boolean ringing, long connectedAt) {
            this.callId = callId;
            this.title = title;
            this.subtitle = subtitle;
            this.incoming = incoming;
            this.ringing = ringing;
            this.connectedAt = connectedAt;
        }

        static Spec ongoing(String callId, String title, boolean incoming, long connectedAt) {
            return new Spec(callId, title, incoming ? "Incoming call" : "Outgoing call", incoming, false, connectedAt);
        }

        static Spec incoming(String callId, String title, String subtitle) {
            return new Spec(callId, title, subtitle, true, true, 0L);
        }
    }

    static boolean isShowing() {
        return spec != null;
    }

    /** Shows, replaces or (for null) removes the call notice. */
    static void update(Context context, Spec next) {
        spec = next;
        if (next == null) {
            NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID);
            // A service not yet in the foreground stops itself once it got there.
            if (running) context.stopService(new Intent(context, CallService.class));
            running = false;
            return;
        }
        if (running) {
            try {
                NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, build(context, next));
            } catch (SecurityException ignored) {
                // Notification permission denied.
            }
            return;
        }
        started = next;
        try {
            ContextCompat.startForegroundService(context, new Intent(context, CallService.class));
        } catch (RuntimeException ignored) {
            // The system may refuse a foreground start from here.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Spec current = spec;
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL
                : 0;
        try {
            ServiceCompat.startForeground(this, NOTIFICATION_ID, build(this, current != null ? current : started), type);
            running = current != null;
        } catch (RuntimeException e) {
            running = false;
        }
        if (!running) stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        running = false;
        super.onDestroy();
    }

    /** Opens MainActivity with the action; the request code is unique per call and use. */
    private static PendingIntent openApp(Context context, String action, String callId, int code) {
        Intent open = new Intent(context, MainActivity.class)
                .setAction(action)
                .putExtra("callId", callId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(context, code, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static Notification build(Context context, Spec spec) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            if (manager != null && manager.getNotificationChannel(CHANNEL) == null) {
                NotificationChannel channel = new NotificationChannel(CHANNEL, "Calls",
                        NotificationManager.IMPORTANCE_HIGH);
                channel.setDescription("Incoming calls and the call in progress.");
                channel.setSound(null, null);
                manager.createNotificationChannel(channel);
            }
        }
        // Codes 4n to 4n+3 of one call: tap, Answer, Decline, Hang up.
        int code = spec.callId.hashCode() * 4;
        PendingIntent show = openApp(context, ACTION_SHOW_CALL, spec.callId, code);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_call)
                .setContentTitle(spec.title)
                .setContentText(spec.subtitle)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setContentIntent(show)
                .setOngoing(true)
                .setOnlyAlertOnce(true);
        if (spec.ringing) {
            builder.setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setFullScreenIntent(show, true)
                    .addAction(0, "Decline", CallActionReceiver.intent(context,
                            CallActionReceiver.ACTION_DECLINE, spec.callId, code + 2))
                    .addAction(0, "Answer", openApp(context, ACTION_ANSWER, spec.callId, code + 1));
        } else {
            builder.setSilent(true)
                    .addAction(0, "Hang up", CallActionReceiver.intent(context,
                            CallActionReceiver.ACTION_HANGUP, spec.callId, code + 3));
            if (spec.connectedAt > 0) {
                builder.setWhen(spec.connectedAt).setShowWhen(true).setUsesChronometer(true);
            } else {
                builder.setShowWhen(false);
            }
        }
        return builder.build();
    }
}
