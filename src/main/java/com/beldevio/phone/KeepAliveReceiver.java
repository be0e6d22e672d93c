/*
 * Receives the one-shot keep-alive alarm that BackgroundService arms. Each firing tells a running
 * page through listener, and while the background service runs it arms the next alarm, so the
 * alarm repeats every BackgroundService.KEEPALIVE_MS until the service stops.
 */
package com.beldevio.phone;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class KeepAliveReceiver extends BroadcastReceiver {
    /** Set by BeldevioPlugin.load to send the page its keepAlive event, and cleared on destroy. */
    static volatile Runnable listener;

    /** The alarm's broadcast; equal on every call, so scheduling replaces it and cancel finds it. */
    static PendingIntent pendingIntent(Context context) {
        return PendingIntent.getBroadcast(context, 0, new Intent(context, KeepAliveReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Runnable listener = KeepAliveReceiver.listener;
        if (listener != null) listener.run();
        if (BackgroundService.isRunning()) BackgroundService.scheduleAlarm(context);
    }
}
