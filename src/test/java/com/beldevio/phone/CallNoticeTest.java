/*
 * Checks with Robolectric how calls that the page starts or shows, or that CallService.update sets
 * directly, appear as notice 4101 and as Telecom connections. It also checks how the notice's
 * buttons, Telecom's own controls and plugged audio devices reach the page or end the call.
 * Connections are read from TelecomCalls' private map by reflection, and the notice is read
 * through the shadow notification manager. notice(), button() and actions() turn these into values
 * the assertions compare.
 */
package com.beldevio.phone;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.telecom.CallAudioState;
import android.telecom.Connection;
import android.telecom.DisconnectCause;

import com.beldevio.phone.host.Page;
import com.beldevio.phone.host.Phone;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CallNoticeTest {
    private NotificationManager notices;

    @Before
    public void setUp() {
        Phone.setUp();
        notices = Phone.app().getSystemService(NotificationManager.class);
    }

    /** The Telecom connection of a call, as TelecomCalls holds it. */
    static BeldevioConnection connection(String callId) throws Exception {
        // The private static map is keyed by callId; the unchecked cast gives null for an id it
        // does not hold.
        Field field = TelecomCalls.class.getDeclaredField("connections");
        field.setAccessible(true);
        return ((Map<String, BeldevioConnection>) field.get(null)).get(callId);
    }

    /** The call notice, or null. */
    Notification notice() {
        // 4101 is CallService's NOTIFICATION_ID, so this is the one call notice; it is null once
        // update(null) has cancelled it.
        return shadowOf(notices).getNotification(4101);
    }

    /** The notice's button with this title. */
    static PendingIntent button(Notification notice, String title) {
        // Action titles are CharSequence, hence contentEquals; null when no button has that title,
        // as for "Answer" on an ongoing notice.
        for (Notification.Action action : notice.actions) {
            if (title.contentEquals(action.title)) return action.actionIntent;
        }
        return null;
    }

    static List<String> actions(Page page, String listener) {
        List<String> actions = new java.util.ArrayList<>();
        // Collects the "action" field of each event's data under this listener, in the order the
        // events arrived.
        for (JSONObject event : page.under(listener)) actions.add(event.optJSONObject("data").optString("action"));
        return actions;
    }

    @Test
    public void anOutgoingCallGoesThroughTelecomWithItsNotice() throws Exception {
        Page page = new Page(Phone.start(Phone.launcher()).get());
        // An outgoing call becomes Spec.ongoing with connectedAt 0, so its notice has the one Hang
        // up action and no chronometer.
        page.call("callStart", "callId", "out-1", "title", "Desk", "number", "100");
        assertEquals(Connection.STATE_DIALING, connection("out-1").getState());
        assertTrue(page.reply(page.call("telecomStatus")).getString("status").startsWith("registered=true ownAccount=true"));
        Notification notice = notice();
        assertEquals("Desk", notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(1, notice.actions.length);
        assertTrue(button(notice, "Hang up") != null);

        // Once connected, the notice is rebuilt with connectedAt above zero, which sets when and
        // turns on the chronometer.
        page.call("callConnected", "callId", "out-1");
        assertTrue(notice().extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
        assertTrue(notice().when > 0);
        assertEquals(Connection.STATE_ACTIVE, connection("out-1").getState());

        // Kept before callStop so its state can still be read after the call ends.
        BeldevioConnection dialed = connection("out-1");
        page.call("callStop");
        assertEquals(Connection.STATE_DISCONNECTED, dialed.getState());
        // A null Spec cancels the notice and, the service being in the foreground, stops it.
        assertNull(notice());
        assertFalse(CallService.isShowing());
        assertNull(Phone.service(CallService.class));
    }

    @Test
    public void anIncomingCallShownByThePageRingsUntilDone() throws Exception {
        Page page = new Page(Phone.start(Phone.launcher()).get());
        // An empty callId is refused and the reply reports no success.
        assertFalse(page.under(page.call("incomingShow", "callId", "", "number", "200")).get(0).getBoolean("success"));

        // With a name given, the title is the name and the subtitle is the number. Ringing adds
        // the full-screen intent, and the Answer button opens MainActivity with ACTION_ANSWER and
        // the callId extra.
        page.call("incomingShow", "callId", "in-1", "number", "200", "name", "Desk");
        Notification ringing = notice();
        assertEquals("Desk", ringing.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("200", ringing.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(ringing.fullScreenIntent != null);
        assertEquals("com.beldevio.phone.action.ANSWER",
                shadowOf(button(ringing, "Answer")).getSavedIntent().getAction());
        assertEquals("in-1", shadowOf(button(ringing, "Answer")).getSavedIntent().getStringExtra("callId"));
        assertEquals(Connection.STATE_RINGING, connection("in-1").getState());

        page.call("callAnswering", "callId", "in-1");
        assertEquals(Connection.STATE_ACTIVE, connection("in-1").getState());
        page.call("callHeld", "callId", "in-1", "held", true);
        assertEquals(Connection.STATE_HOLDING, connection("in-1").getState());
        page.call("callHeld", "callId", "in-1", "held", false);
        assertEquals(Connection.STATE_ACTIVE, connection("in-1").getState());
        // Done with an answered call: it goes on.
        page.call("incomingDone", "callId", "in-1");
        assertEquals(Connection.STATE_ACTIVE, connection("in-1").getState());

        // A call done while it still rings ends as MISSED and removes the notice.
        page.call("incomingShow", "callId", "in-2", "number", "300");
        BeldevioConnection second = connection("in-2");
        page.call("incomingDone", "callId", "in-2");
        assertEquals(Connection.STATE_DISCONNECTED, second.getState());
        assertEquals(DisconnectCause.MISSED, second.getDisconnectCause().getCode());
        assertNull(notice());
    }

    @Test
    public void theNoticeButtonsReachThePageOrEndTheCall() throws Exception {
        Page page = new Page(Phone.start(Phone.launcher()).get());
        String listener = page.listen("callAction");
        page.call("incomingShow", "callId", "in-1", "number", "200");
        // The Decline and Hang up buttons go through CallActionReceiver; with a page listening,
        // each arrives as a callAction event in order.
        button(notice(), "Decline").send();
        Phone.settle();
        page.call("callStart", "callId", "out-1", "title", "Desk", "number", "100");
        button(notice(), "Hang up").send();
        Phone.settle();
        assertEquals(List.of("decline", "hangup"), actions(page, listener));
        // The page decides what follows, so the buttons alone leave the notice up.
        assertTrue(notice() != null);
    }

    @Test
    public void withoutAPageTheButtonsClearTheNotice() throws Exception {
        // With no page, the buttons clear the notice themselves, and nothing shows afterwards.
        CallService.update(Phone.app(), CallService.Spec.incoming("in-1", "Desk", "200"));
        Phone.settle();
        button(notice(), "Decline").send();
        Phone.settle();
        assertNull(notice());

        CallService.update(Phone.app(), CallService.Spec.ongoing("out-1", "Desk", false, 0L));
        Phone.settle();
        button(notice(), "Hang up").send();
        Phone.settle();
        assertNull(notice());
        assertFalse(CallService.isShowing());
    }

    @Test
    public void theNoticeIsReplacedInPlaceAndANullSpecStopsIt() {
        // The second update finds the service running and notifies in place. The assertions check
        // that the service instance is the same and only one notice exists. Spec.ongoing with
        // incoming true gives the text "Incoming call", and when equals connectedAt, 1000.
        CallService.update(Phone.app(), CallService.Spec.incoming("in-1", "Desk", "200"));
        Phone.settle();
        CallService service = Phone.service(CallService.class);
        assertTrue(CallService.isShowing());
        CallService.update(Phone.app(), CallService.Spec.ongoing("in-1", "Desk", true, 1000L));
        Phone.settle();
        assertTrue(service == Phone.service(CallService.class));
        assertEquals(1, shadowOf(notices).size());
        assertEquals("Incoming call", notice().extras.getString(Notification.EXTRA_TEXT));
        assertEquals(1000L, notice().when);
        CallService.update(Phone.app(), null);
        Phone.settle();
        assertFalse(CallService.isShowing());
        assertNull(Phone.service(CallService.class));
    }

    @Test
    public void audioFollowsTheChosenRouteAndPluggedDevices() {
        Page page = new Page(Phone.start(Phone.launcher()).get());
        String routes = page.listen("audioRoutes");
        page.call("callStart", "callId", "out-1", "title", "Desk", "number", "100");
        assertTrue(TelecomCalls.isTracked("out-1"));
        page.call("callRefreshRoute");
        JSONObject last = page.reply(routes);
        // With no external device, the available routes are earpiece and speaker, and the earpiece
        // comes first.
        assertEquals("[\"earpiece\",\"speaker\"]", last.optJSONArray("available").toString());
        assertEquals("earpiece", last.optString("current"));

        page.call("callSetRoute", "route", "speaker");
        assertEquals("speaker", page.reply(routes).optString("current"));
        int before = page.under(routes).size();
        // Bluetooth is not available, so asking for it sends no audioRoutes event and the count
        // stays unchanged.
        page.call("callSetRoute", "route", "bluetooth");
        assertEquals(before, page.under(routes).size());

        AudioManager audio = Phone.app().getSystemService(AudioManager.class);
        AudioDeviceInfo headset = Phone.device(AudioDeviceInfo.TYPE_WIRED_HEADSET);
        shadowOf(audio).addAvailableCommunicationDevice(headset, true);
        shadowOf(audio).addOutputDevice(headset, true);
        // Once the headset is plugged in and 1500 ms pass, it becomes the current route.
        Phone.pass(1500);
        assertEquals("headset", page.reply(routes).optString("current"));
        shadowOf(audio).removeAvailableCommunicationDevice(headset, true);
        shadowOf(audio).removeOutputDevice(headset, true);
        Phone.pass(1500);
        // The headset cleared the choice of speaker: back to the first by priority.
        assertEquals("earpiece", page.reply(routes).optString("current"));
    }

    @Test
    public void telecomsOwnControlsReachThePageOrEndTheCall() throws Exception {
        Page page = new Page(Phone.start(Phone.launcher()).get());
        String listener = page.listen("callAction");
        String routes = page.listen("audioRoutes");
        page.call("incomingShow", "callId", "in-1", "number", "200");
        // The page starts its own call under the same id as the shown incoming one, so both refer
        // to one connection.
        page.call("callStart", "callId", "in-1", "title", "200", "incoming", true);
        BeldevioConnection connection = connection("in-1");
        // Each Telecom callback reaches the page as a callAction, in the order answer, hold,
        // unhold, hangup, decline.
        connection.onAnswer();
        connection.onHold();
        connection.onUnhold();
        connection.onDisconnect();
        connection.onReject();
        Phone.settle();
        assertEquals(List.of("answer", "hold", "unhold", "hangup", "decline"), actions(page, listener));

        // A car asks Telecom for the speaker: Telecom switches and tells the connection.
        connection.setAudioRoute(CallAudioState.ROUTE_SPEAKER);
        Phone.settle();
        assertEquals("speaker", page.reply(routes).optString("current"));

        // With the CallAudio listener cleared, onReject ends the connection itself, with cause
        // REJECTED.
        CallAudio.get(Phone.app()).setListener(null);
        connection.onReject();
        assertEquals(Connection.STATE_DISCONNECTED, connection.getState());
        assertEquals(DisconnectCause.REJECTED, connection.getDisconnectCause().getCode());
    }
}
