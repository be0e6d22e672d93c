/*
 * Holds the call that a push announced while the page may not run: the pushed call. onPush shows
 * it (the ringing call notice, a ringing Telecom call and the ringer), wakes and tells a running
 * page, and ends it as missed after RING_MS. Answering marks it answered, declining ends it, tells
 * the push server and logs it; either way the outcome is kept for ADOPT_MS, until the page's own
 * call for the same number arrives and adopt() hands it the Telecom call and the outcome. An
 * answered call that nothing adopts by then ends: its Telecom call and, unless a call is in
 * progress, its notice. With do-not-disturb on, a pushed call is only logged. Everything runs on
 * the main thread.
 */
package com.beldevio.phone;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telecom.DisconnectCause;

import com.getcapacitor.JSObject;

import java.util.Map;

final class IncomingPush {
    /** The data keys of an incoming_call push, as the push server sends them. */
    static final String KEY_TYPE = "type";
    static final String KEY_CALL_ID = "call_id";
    static final String KEY_CALLER = "caller";
    static final String KEY_CALLER_NAME = "caller_name";
    static final String KEY_CALLED_NUMBER = "called_number";
    static final String KEY_ACCOUNT = "account";
    /** Epoch milliseconds of the call's start. */
    static final String KEY_TIME = "time";
    /** Added by BeldevioMessagingService from the contacts store. */
    static final String KEY_CONTACT_NAME = "contact_name";

    /** How long a pushed call rings before it counts as missed. */
    static final long RING_MS = 45_000L;
    /** How long an answered or declined pushed call waits for the page's own call. */
    static final long ADOPT_MS = 60_000L;

    private static final String PREFS = "beldevio_push";
    private static final String KEY_DND = "dnd";

    /** The states of the pushed call, as adopt() returns them. */
    static final int RINGING = 1;
    static final int ANSWERED = 2;
    static final int DECLINED = 3;

    /** The pushed call. */
    private static final class Call {
        final String callId;
        final String number;
        final String name;
        final String calledNumber;
        final String account;
        final long startedAt;
        int state = RINGING;

        Call(String callId, String number, String name, String calledNumber, String account, long startedAt) {
            this.callId = callId;
            this.number = number;
            this.name = name;
            this.calledNumber = calledNumber;
            this.account = account;
            this.startedAt = startedAt;
        }

        /** The caller as the notice shows it: the name, else the number. */
        String title() {
            return name.isEmpty() ? number : name;
        }
    }

    private static Call call;
    private static Context app;
    private static final Handler main = new Handler(Looper.getMainLooper());
    /** Ends a call still ringing as missed, ends an answered one and drops a declined one. */
    private static final Runnable expire = () -> {
        Call expired = call;
        if (expired == null) return;
        call = null;
        if (expired.state == RINGING) missed(app, expired);
        if (expired.state != ANSWERED) return;
        if (!CallAudio.get(app).inCall()) CallService.update(app, null);
        TelecomCalls.endById(expired.callId, DisconnectCause.ERROR);
    };

    private IncomingPush() {}

    /** The caller of a push, "" when it names none. */
    static String callerOf(Map<String, String> data) {
        String caller = data.get(KEY_CALLER);
        return caller == null ? "" : caller;
    }

    /** The number of a caller such as "sip:+49 30 123@host;user=phone": "+4930123". */
    static String cleanNumber(String caller) {
        String number = caller == null ? "" : caller.trim().replaceFirst("^(?i)(sips?|tel|callto):", "");
        int end = number.length();
        for (char stop : new char[] {'@', ';'}) {
            int at = number.indexOf(stop);
            if (at >= 0 && at < end) end = at;
        }
        number = number.substring(0, end).replaceAll("[^0-9A-Za-z+*#]", "");
        return number.length() > 64 ? number.substring(0, 64) : number;
    }

    static void setDoNotDisturb(Context context, boolean on) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_DND, on).apply();
    }

    /** Shows an incoming_call push as the pushed call; any other push is left alone. */
    static void onPush(Context context, Map<String, String> data) {
        if (!"incoming_call".equals(data.get(KEY_TYPE))) return;
        String callId = data.get(KEY_CALL_ID);
        if (callId == null || callId.isEmpty() || (call != null && callId.equals(call.callId))) return;
        app = context.getApplicationContext();
        String contact = data.get(KEY_CONTACT_NAME);
        String name = contact != null && !contact.isEmpty() ? contact : valueOf(data, KEY_CALLER_NAME);
        String account = valueOf(data, KEY_ACCOUNT);
        long startedAt;
        try {
            startedAt = Long.parseLong(valueOf(data, KEY_TIME));
        } catch (NumberFormatException e) {
            startedAt = System.currentTimeMillis();
        }
        Call next = new Call(callId, cleanNumber(callerOf(data)), name, valueOf(data, KEY_CALLED_NUMBER),
                account.isEmpty() ? PushRegistrar.user(app) : account, startedAt);

        if (app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_DND, false)) {
            log(app, next, "missed", "dnd");
            return;
        }
        // A newer push takes the place of one still ringing, which is missed.
        main.removeCallbacks(expire);
        expire.run();
        call = next;
        String subtitle = !name.isEmpty() ? next.number
                : !next.calledNumber.isEmpty() ? "To your number " + next.calledNumber : "Incoming call";
        CallService.update(app, CallService.Spec.incoming(callId, next.title(), subtitle));
        TelecomCalls.register(app);
        TelecomCalls.addIncoming(app, callId, next.number, name.isEmpty() ? null : name);
        Ringer.get(app).start();
        main.postDelayed(expire, RING_MS);
        BeldevioPlugin.wakeForCall();
        changed(next);
    }

    /** The pushed call while it rings or is answered, as the page reads it; else null. */
    static JSObject current() {
        return call == null || call.state == DECLINED ? null : toJson(call);
    }

    /** Whether this is the pushed call and it still rings. */
    static boolean isPending(String callId) {
        return call != null && call.state == RINGING && call.callId.equals(callId);
    }

    static void markAnswered(Context context, String callId) {
        if (!isPending(callId)) return;
        Call answered = call;
        answered.state = ANSWERED;
        Ringer.get(context).stop();
        CallService.update(context, CallService.Spec.ongoing(callId, answered.title(), true, 0L));
        main.removeCallbacks(expire);
        main.postDelayed(expire, ADOPT_MS);
        changed(answered);
    }

    static void decline(Context context, String callId) {
        decline(context, callId, null);
    }

    /** Declines the pushed call while it rings; onDone runs once the push server was told. */
    static void decline(Context context, String callId, Runnable onDone) {
        if (!isPending(callId)) {
            if (onDone != null) onDone.run();
            return;
        }
        Call declined = call;
        declined.state = DECLINED;
        Ringer.get(context).stop();
        if (!CallAudio.get(context).inCall()) CallService.update(context, null);
        TelecomCalls.endById(callId, DisconnectCause.REJECTED);
        PushRegistrar.declined(context, PushRegistrar.user(context), callId, onDone);
        log(context, declined, "declined", null);
        main.removeCallbacks(expire);
        main.postDelayed(expire, ADOPT_MS);
        changed(declined);
    }

    /**
     * Hands the pushed call of this number to the page's call callId: ANSWERED, DECLINED or
     * RINGING by its state, 0 when there is none. Its Telecom call moves to callId.
     */
    static int adopt(String callId, String number) {
        Call adopted = call;
        if (adopted == null || adopted.number.isEmpty() || !adopted.number.equals(cleanNumber(number))) return 0;
        call = null;
        main.removeCallbacks(expire);
        TelecomCalls.rename(adopted.callId, callId);
        return adopted.state;
    }

    private static void missed(Context context, Call missed) {
        Ringer.get(context).stop();
        if (!CallAudio.get(context).inCall()) CallService.update(context, null);
        TelecomCalls.endIfRinging(missed.callId);
        log(context, missed, "missed", null);
        BeldevioPlugin.showMissedNotice(context, missed.name.isEmpty() ? missed.number : missed.name + " " + missed.number);
        JSObject data = toJson(missed);
        data.put("state", "missed");
        BeldevioPlugin.pushCallChanged(data);
    }

    private static void log(Context context, Call logged, String result, String reason) {
        BeldevioDb.addIncomingCall(context, logged.account, logged.number, logged.name, logged.calledNumber,
                logged.startedAt, result, reason, BeldevioPlugin::historyChanged);
    }

    private static void changed(Call changed) {
        BeldevioPlugin.pushCallChanged(toJson(changed));
    }

    private static JSObject toJson(Call call) {
        JSObject json = new JSObject();
        json.put("callId", call.callId);
        json.put("number", call.number);
        json.put("name", call.name);
        json.put("calledNumber", call.calledNumber);
        json.put("account", call.account);
        json.put("time", call.startedAt);
        json.put("state", call.state == RINGING ? "ringing" : call.state == ANSWERED ? "answered" : "declined");
        return json;
    }

    private static String valueOf(Map<String, String> data, String key) {
        String value = data.get(key);
        return value == null ? "" : value;
    }
}
