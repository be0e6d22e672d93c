/*
 * Checks how pushed incoming calls ring, get answered, declined or missed, and are logged, all
 * under Robolectric. Each test starts a local PushServer that accepts alice's credentials and
 * points the app's "beldevio_push" preferences at it. It signs alice in through the page bridge,
 * then feeds payloads to Phone.push. Results are read from four places: the notice stored under id
 * 4101, the telecom connection fetched through CallNoticeTest, the Ringer, and the page's replies,
 * events and calls table. Declines are checked through the server's recorded list, whose entries
 * take the form "account:callId". IncomingPush.adopt hands a pushed call over to the page's own
 * SIP call, and its integer result is asserted for each path.
 */
package com.beldevio.phone;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telecom.Connection;

import com.beldevio.phone.host.Page;
import com.beldevio.phone.host.Phone;
import com.beldevio.phone.host.PushServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBroadcastPendingResult;
import org.robolectric.shadows.ShadowBroadcastReceiver;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IncomingPushTest {
    /**
     * A new server is made for each test and stopped in tearDown, so no test sees tokens or
     * declines from another.
     */
    private PushServer server;
    private NotificationManager notices;

    @Before
    public void setUp() throws Exception {
        Phone.setUp();
        notices = Phone.app().getSystemService(NotificationManager.class);
        // The endpoint is read back from the server rather than built, because the server is
        // started with 0 in place of a fixed port.
        server = new PushServer("alice:alice-pass").start(0);
        // commit() writes synchronously, so the endpoint is stored before signedIn's registration
        // reads it.
        Phone.app().getSharedPreferences("beldevio_push", Context.MODE_PRIVATE).edit()
                .putString("endpoint", server.endpoint()).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Starts the app and signs alice in for pushes, with her sealed password. */
    private ActivityController<MainActivity> signedIn() {
        // Seals the password through the page's "encrypt" call and passes the result as "secret",
        // then waits up to 5 s for the registrar's server state to read "on". The wait's result is
        // not asserted, so a slow server only shows up as a later failure.
        ActivityController<MainActivity> app = Phone.start(Phone.launcher());
        Page page = new Page(app.get());
        // optString yields an empty string rather than throwing if the reply has no "data".
        String secret = page.reply(page.call("encrypt", "text", "alice-pass")).optString("data");
        page.call("pushRegister", "user", "alice", "pass", "alice-pass", "secret", secret);
        Phone.until(() -> "on".equals(PushRegistrar.serverState(Phone.app())), 5000);
        return app;
    }

    /**
     * Builds an incoming_call payload for alice. The caller is a SIP URI with ";user=phone", so a
     * contact stored as "+4930123456" only matches if the app takes the number out of the URI.
     */
    private static Map<String, String> push(String callId, String caller) {
        Map<String, String> data = new HashMap<>();
        data.put("type", "incoming_call");
        data.put("call_id", callId);
        data.put("caller", "sip:" + caller + "@pbx.example;user=phone");
        data.put("called_number", "100");
        data.put("account", "alice");
        data.put("time", "1765000000000");
        return data;
    }

    private Notification notice() {
        // Returns null once the ringing notice is cancelled, which the decline and timeout paths
        // rely on.
        return shadowOf(notices).getNotification(4101);
    }

    private static JSONArray history(Page page) {
        // Rows come back ordered by started_at, so index 0 is the earliest logged call.
        return page.reply(page.call("sqlQuery", "sql", "SELECT number, name, result, reason, seen FROM calls ORDER BY started_at"))
                .optJSONArray("rows");
    }

    @Test
    public void aPushedCallRingsAndIsAnsweredOrDeclinedFromThePage() throws Exception {
        Page page = new Page(signedIn().get());
        // Listeners are registered before any push so that no event is missed.
        String pushCall = page.listen("pushCall");
        String wake = page.listen("pushWake");
        String actions = page.listen("callAction");
        // Adds the contact Anna so that the first push resolves to a name instead of a bare
        // number.
        page.call("sqlBatch", "statements", new JSONArray().put(new JSONObject()
                .put("sql", "INSERT INTO contacts (id, name, number, created_at, updated_at) VALUES (?, ?, ?, ?, ?)")
                .put("args", new JSONArray().put("c1").put("Anna").put("+4930123456").put(1).put(1))));

        // One push must show the contact name, put the connection and Ringer into ringing, report
        // a pending call, and send exactly one pushWake event.
        Phone.push(push("push-1", "+4930123456"));
        assertEquals("Anna", notice().extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Connection.STATE_RINGING, CallNoticeTest.connection("push-1").getState());
        assertTrue(Ringer.get(Phone.app()).isRinging());
        JSONObject pending = page.reply(page.call("pushPending")).getJSONObject("call");
        assertEquals("push-1", pending.getString("callId"));
        assertEquals("Anna", pending.getString("name"));
        assertEquals(1, page.under(wake).size());
        assertEquals("ringing", page.reply(pushCall).getString("state"));

        // Answering from the page only stops the ringer and marks the push "answered". The SIP leg
        // announced by incomingShow then takes over: after 300 ms the page gets an answer action
        // for sip-1, and the pending call clears.
        page.call("pushAction", "callId", "push-1", "action", "answer");
        assertFalse(Ringer.get(Phone.app()).isRinging());
        assertEquals("answered", page.reply(page.call("pushPending")).getJSONObject("call").getString("state"));
        page.call("incomingShow", "callId", "sip-1", "number", "+4930123456");
        Phone.pass(300);
        assertEquals("answer", page.reply(actions).getString("action"));
        assertEquals("sip-1", page.reply(actions).getString("callId"));
        assertNotNull(CallNoticeTest.connection("sip-1"));
        assertTrue(page.reply(page.call("pushPending")).isNull("call"));

        Phone.push(push("push-2", "+4940999888"));
        // No contact matches this number, so the notice title falls back to the number itself.
        assertEquals("+4940999888", notice().extras.getString(Notification.EXTRA_TITLE));
        page.call("pushAction", "callId", "push-2", "action", "decline");
        // The decline reaches the server asynchronously, which is why the test polls for it.
        assertTrue(Phone.until(() -> server.declines().contains("alice:push-2"), 5000));
        assertNull(notice());
        // The first row by started_at is the declined push, with the number kept as the caller
        // sent it.
        JSONObject declined = history(page).getJSONObject(0);
        assertEquals("declined", declined.getString("result"));
        assertEquals("+4940999888", declined.getString("number"));

        Map<String, String> other = push("push-3", "+4940999888");
        // A payload of any other type must not create a pending call.
        other.put("type", "chat");
        Phone.push(other);
        assertTrue(page.reply(page.call("pushPending")).isNull("call"));
    }

    @Test
    public void theNoticeAndTelecomAnswerItWithTheAppRunningOrNot() throws Exception {
        ActivityController<MainActivity> running = signedIn();
        Phone.push(push("push-1", "+4930123456"));
        // The Answer button's saved intent is fed to the running activity as a new intent, just as
        // the system would deliver it.
        Intent answer = shadowOf(CallNoticeTest.button(notice(), "Answer")).getSavedIntent();
        running.newIntent(answer);
        Phone.settle();
        assertFalse(IncomingPush.isPending("push-1"));
        // After an answered push, adopting its SIP leg returns 2.
        assertEquals(2, IncomingPush.adopt("sip-1", "+4930123456"));

        // The app closed: the Answer button starts it.
        running.pause().stop().destroy();
        Phone.push(push("push-2", "+4930123456"));
        answer = shadowOf(CallNoticeTest.button(notice(), "Answer")).getSavedIntent();
        // Starting cold from the Answer intent must show the activity over the lock screen.
        MainActivity cold = Phone.start(answer).get();
        assertTrue(shadowOf(cold).getShowWhenLocked());
        assertEquals(2, IncomingPush.adopt("sip-2", "+4930123456"));

        // Telecom answers while the app is closed: it is opened to answer.
        Phone.start(Phone.launcher()).pause().stop().destroy();
        Phone.push(push("push-3", "+4930123456"));
        // Telecom's onAnswer with no activity open must start one, with the ANSWER action and the
        // push's callId.
        CallNoticeTest.connection("push-3").onAnswer();
        Intent opened = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals("com.beldevio.phone.action.ANSWER", opened.getAction());
        assertEquals("push-3", opened.getStringExtra("callId"));
        assertEquals(2, IncomingPush.adopt("sip-3", "+4930123456"));

        // Answered, but the page's own call never comes: at ADOPT_MS the call ends.
        Phone.push(push("push-4", "+4930123456"));
        BeldevioConnection unadopted = CallNoticeTest.connection("push-4");
        unadopted.onAnswer();
        // Advancing the clock by ADOPT_MS with no adopt call lets the timeout fire.
        Phone.pass(IncomingPush.ADOPT_MS);
        assertNull(notice());
        assertEquals(Connection.STATE_DISCONNECTED, unadopted.getState());
    }

    @Test
    public void theDeclineButtonAndTelecomsRejectTellThePushServer() throws Exception {
        Page page = new Page(signedIn().get());
        Phone.push(push("push-1", "+4930123456"));
        // One decline comes from the notice's Decline button and the other from Telecom's reject.
        // The list comparison checks both their form and their order.
        CallNoticeTest.button(notice(), "Decline").send();
        Phone.push(push("push-2", "+4930123456"));
        BeldevioConnection ringing = CallNoticeTest.connection("push-2");
        ringing.onReject();
        assertTrue(Phone.until(() -> server.declines().size() == 2, 5000));
        assertEquals(List.of("alice:push-1", "alice:push-2"), server.declines());
        assertEquals(Connection.STATE_DISCONNECTED, ringing.getState());
        assertEquals(2, history(page).length());
        // With both pushes for this number declined, adopting a SIP leg whose number is given as a
        // SIP URI returns 3.
        assertEquals(3, IncomingPush.adopt("sip-2", "sip:+4930123456@pbx.example"));

        // Hang up on a push that still rings declines it too, the broadcast kept alive until then.
        ShadowBroadcastReceiver receiver = shadowOf(shadowOf(Phone.app()).getRegisteredReceivers().stream()
                .filter(w -> w.broadcastReceiver instanceof CallActionReceiver).findFirst().get().broadcastReceiver);
        BroadcastReceiver.PendingResult declined = receiver.getOriginalPendingResult();
        Phone.push(push("push-3", "+4930123456"));
        // A hang-up on a push that is still ringing is handled as a decline, so the server's count
        // rises to 3.
        CallActionReceiver.intent(Phone.app(), CallActionReceiver.ACTION_HANGUP, "push-3", 0).send();
        assertTrue(Phone.until(() -> server.declines().size() == 3, 5000));
        // A different PendingResult proves that the hang-up went through this receiver. Its future
        // completing shows the async broadcast was finished once the decline was sent.
        assertNotSame(declined, receiver.getOriginalPendingResult());
        ShadowBroadcastPendingResult kept = Shadow.extract(receiver.getOriginalPendingResult());
        assertTrue(Phone.until(() -> kept.getFuture().isDone(), 5000));
    }

    @Test
    public void anUnansweredPushIsLoggedAsAnUnseenMissedCall() throws Exception {
        Page page = new Page(signedIn().get());
        String changed = page.listen("historyChanged");
        // Two pushes in a row: the second one replaces the first while the first is still ringing.
        Phone.push(push("push-1", "+4930123456"));
        // A newer push while it rings: push-1 is missed, push-2 rings with a notice of its own.
        Phone.push(push("push-2", "+4940999888"));
        assertTrue(Phone.until(() -> page.under(changed).size() == 1, 5000));
        // The missed push-1 gets its own notice under id 4202, and its connection is gone.
        assertEquals("Missed call", shadowOf(notices).getNotification(4202).extras.getString(Notification.EXTRA_TITLE));
        assertNull(CallNoticeTest.connection("push-1"));
        assertEquals("+4940999888", notice().extras.getString(Notification.EXTRA_TITLE));
        // The new ringing notice carries a full-screen intent, an Answer button that opens the
        // ANSWER activity, and a Decline button aimed at CallActionReceiver. CallService is
        // running.
        assertTrue(notice().fullScreenIntent != null);
        assertEquals("com.beldevio.phone.action.ANSWER",
                shadowOf(CallNoticeTest.button(notice(), "Answer")).getSavedIntent().getAction());
        assertEquals(CallActionReceiver.ACTION_DECLINE,
                shadowOf(CallNoticeTest.button(notice(), "Decline")).getSavedIntent().getAction());
        assertNotNull(Phone.service(CallService.class));

        // Once RING_MS passes with no answer, push-2 is logged as well, which makes a second
        // historyChanged event.
        Phone.pass(IncomingPush.RING_MS);
        assertTrue(Phone.until(() -> page.under(changed).size() == 2, 5000));
        JSONObject missed = history(page).getJSONObject(1);
        assertEquals("missed", missed.getString("result"));
        // A seen value of 0 keeps the missed call marked as unseen.
        assertEquals(0, missed.getInt("seen"));
        // Timing out tears down everything that ringing started: the notice, the service display,
        // the ringer and the connection.
        assertNull(notice());
        assertFalse(CallService.isShowing());
        assertFalse(Ringer.get(Phone.app()).isRinging());
        assertNull(CallNoticeTest.connection("push-2"));
    }

    @Test
    public void doNotDisturbLogsAPushedCallQuietly() throws Exception {
        Page page = new Page(signedIn().get());
        // With do-not-disturb on, the push must neither ring nor show a notice nor be pending.
        page.call("pushSettings", "dnd", true);
        Phone.push(push("push-1", "+4930123456"));
        assertFalse(Ringer.get(Phone.app()).isRinging());
        assertNull(notice());
        assertTrue(page.reply(page.call("pushPending")).isNull("call"));
        // The row is written asynchronously. The wait is not asserted, so a missing row fails on
        // the next line instead.
        Phone.until(() -> history(page).length() == 1, 5000);
        assertEquals("dnd", history(page).getJSONObject(0).getString("reason"));
    }

    @Test
    public void adoptHandsOverOnlyTheMatchingPushOnce() throws Exception {
        signedIn();
        // With nothing pushed, adopt returns 0.
        assertEquals(0, IncomingPush.adopt("sip-1", "+4930123456"));
        Phone.push(push("push-1", "+4930123456"));
        // A different number leaves the push pending and returns 0.
        assertEquals(0, IncomingPush.adopt("sip-1", "+4940999888"));
        assertTrue(IncomingPush.isPending("push-1"));
        // A match returns 1 and moves the still-ringing connection under the SIP id. A second
        // adopt returns 0, so the handover happens only once.
        assertEquals(1, IncomingPush.adopt("sip-1", "+4930123456"));
        assertFalse(IncomingPush.isPending("push-1"));
        assertEquals(Connection.STATE_RINGING, CallNoticeTest.connection("sip-1").getState());
        assertEquals(0, IncomingPush.adopt("sip-1", "+4930123456"));
    }
}
