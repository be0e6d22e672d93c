/*
 * Builds decline and hang-up broadcasts tagged with a call ID and routes each one when it arrives.
 * If the call is still a pending push, it goes to IncomingPush. Otherwise the action is forwarded
 * through CallAudio.requestAction, and when no listener takes it, the receiver clears the call
 * notification itself.
 */
package com.beldevio.phone;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Handles the action buttons on the call notification (Decline / Hang up) so the user can
// act on a call without opening the app.
public class CallActionReceiver extends BroadcastReceiver {
    static final String ACTION_DECLINE = "com.beldevio.phone.action.DECLINE";
    static final String ACTION_HANGUP = "com.beldevio.phone.action.HANGUP";

    /**
     * The code must differ per call and action. Otherwise FLAG_UPDATE_CURRENT reuses the existing
     * PendingIntent and overwrites its callId.
     */
    static PendingIntent intent(Context context, String action, String callId, int code) {
        Intent intent = new Intent(context, CallActionReceiver.class)
                .setAction(action)
                .putExtra("callId", callId);
        return PendingIntent.getBroadcast(
                context,
                code,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The callId may be null. requestAction then returns false, so the fallback cleanup runs.
        String callId = intent.getStringExtra("callId");

        if (ACTION_DECLINE.equals(intent.getAction())) {
            if (IncomingPush.isPending(callId)) {
                // Declining runs asynchronously; keep the broadcast alive until it finishes.
                final PendingResult pending = goAsync();
                IncomingPush.decline(context, callId, pending::finish);
                return;
            }
            // Ringing is stopped before the action is forwarded, so it ends even when no listener
            // exists.
            Ringer.get(context).stop();
            if (!CallAudio.get(context).requestAction(callId, "decline")) {
                CallService.update(context, null);
            }
        } else if (ACTION_HANGUP.equals(intent.getAction())) {
            if (IncomingPush.isPending(callId)) {
                // Hang up an unanswered push; as with Decline, the broadcast lives until it is done.
                final PendingResult pending = goAsync();
                IncomingPush.decline(context, callId, pending::finish);
                return;
            }
            // With no listener to take the hang-up, the receiver ends the audio and clears the
            // notification directly.
            if (!CallAudio.get(context).requestAction(callId, "hangup")) {
                CallAudio.get(context).stop();
                CallService.update(context, null);
            }
        }
    }
}
