/*
 * Checks how PushRegistrar signs accounts in and out of a local PushServer. It covers the state
 * each server answer maps to, retries while the server is down, and a rotated messaging token. The
 * server knows alice and bob, and carol with "off" added. Every state change reaches the page as a
 * pushServer event, and states() collects those events in order so that whole sequences such as
 * pending then on can be asserted. Registered tokens are compared with the current Firebase
 * messaging token.
 */
package com.beldevio.phone;

import android.content.Context;

import com.beldevio.phone.host.Page;
import com.beldevio.phone.host.Phone;
import com.beldevio.phone.host.PushServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {
    private PushServer server;

    @Before
    public void setUp() throws Exception {
        Phone.setUp();
        server = new PushServer("alice:alice-pass,bob:bob-pass,carol:carol-pass:off").start(0);
        point(server.endpoint());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void point(String endpoint) {
        // commit() writes synchronously, so the endpoint is stored before the next registration
        // reads it.
        Phone.app().getSharedPreferences("beldevio_push", Context.MODE_PRIVATE).edit()
                .putString("endpoint", endpoint).commit();
    }

    private static String token() {
        // getResult() reads the completed Task at once, without waiting.
        return com.google.firebase.messaging.FirebaseMessaging.getInstance().getToken().getResult();
    }

    private static List<String> states(Page page, String listener) {
        List<String> states = new ArrayList<>();
        // A missing "data" or "state" gives an empty string rather than an exception.
        for (JSONObject event : page.under(listener)) states.add(event.optJSONObject("data").optString("state"));
        return states;
    }

    @Test
    public void registersUnregistersAndReportsItsState() throws Exception {
        Page page = new Page(Phone.start(Phone.launcher()).get());
        String listener = page.listen("pushServer");
        // Before any sign-in, the status is "ready".
        assertEquals("ready", page.reply(page.call("pushStatus")).getString("state"));

        page.call("pushRegister", "user", "alice", "pass", "alice-pass");
        assertTrue(Phone.until(() -> states(page, listener).contains("on"), 5000));
        // The whole sequence is compared, so an extra state such as an error or retry would fail
        // the test.
        assertEquals(List.of("pending", "on"), states(page, listener));
        assertTrue(server.tokens("alice").contains(token()));
        assertEquals("on", page.reply(page.call("pushStatus")).getString("server"));

        page.call("pushUnregister", "user", "alice", "pass", "alice-pass");
        assertTrue(Phone.until(() -> server.tokens("alice").isEmpty(), 5000));

        // An empty password and a 257-character one both fail at once, in the first result.
        String empty = page.call("pushRegister", "user", "bob", "pass", "");
        String tooLong = page.call("pushRegister", "user", "bob", "pass", "x".repeat(257));
        assertFalse(page.under(empty).get(0).getBoolean("success"));
        assertFalse(page.under(tooLong).get(0).getBoolean("success"));
    }

    @Test
    public void mapsTheServersAnswersToStates() {
        Page page = new Page(Phone.start(Phone.launcher()).get());
        String listener = page.listen("pushServer");
        // A wrong password is final: "auth" with no "error" and retry before it.
        page.call("pushRegister", "user", "alice", "pass", "wrong");
        assertTrue(Phone.until(() -> states(page, listener).contains("auth"), 5000));
        assertEquals(List.of("pending", "auth"), states(page, listener));

        page.call("pushRegister", "user", "carol", "pass", "carol-pass");
        // carol's account is marked off on the server, which maps to state "off".
        assertTrue(Phone.until(() -> states(page, listener).contains("off"), 5000));

        // Five wrong passwords for bob, then the right one: the server's limit answer shows up as
        // "rate".
        for (int i = 0; i < 5; i++) page.call("pushRegister", "user", "bob", "pass", "wrong");
        page.call("pushRegister", "user", "bob", "pass", "bob-pass");
        assertTrue(Phone.until(() -> states(page, listener).contains("rate"), 5000));
    }

    @Test
    public void retriesAServerThatIsDownUnlessANewerSignInCameFirst() throws Exception {
        // The port is cut out of the endpoint so that the restarted server answers at the address
        // still stored in preferences.
        int port = Integer.parseInt(server.endpoint().replaceAll(".*:(\\d+)/.*", "$1"));
        server.stop();
        Page page = new Page(Phone.start(Phone.launcher()).get());
        String listener = page.listen("pushServer");
        page.call("pushRegister", "user", "alice", "pass", "alice-pass");
        assertTrue(Phone.until(() -> states(page, listener).contains("error"), 5000));

        // The retry 15 s later finds the server up again.
        server = new PushServer("alice:alice-pass,bob:bob-pass").start(port);
        // The wait of 20 s covers the 15 s retry, and the message shows every state seen so far if
        // the wait fails.
        assertTrue(states(page, listener).toString(), Phone.until(() -> states(page, listener).contains("on"), 20000));
        assertTrue(server.tokens("alice").contains(token()));

        // A retry that a newer sign-in overtook is dropped.
        server.stop();
        page.call("pushRegister", "user", "bob", "pass", "bob-pass");
        // bob's sign-in fails while the server is down, shown by an "error" after the earlier
        // "on".
        assertTrue(Phone.until(() -> states(page, listener).lastIndexOf("error") > states(page, listener).indexOf("on"), 5000));
        server = new PushServer("alice:alice-pass,bob:bob-pass").start(port);
        page.call("pushRegister", "user", "alice", "pass", "alice-pass");
        assertTrue(Phone.until(() -> server.tokens("alice").contains(token()), 5000));
        // Waiting 17 s outlasts bob's pending retry, which should be dropped because alice signed
        // in later.
        Phone.until(() -> false, 17000);
        assertTrue(server.tokens("bob").isEmpty());
    }

    @Test
    public void aSignOutForgetsOnlyItsOwnAccount() {
        Context app = Phone.app();
        // Signs in directly through the registrar, passing "sealed" as the secret, without any
        // page.
        PushRegistrar.signedIn(app, "alice", "alice-pass", "sealed");
        Phone.until(() -> "on".equals(PushRegistrar.serverState(app)), 5000);
        // A sign-out for another user leaves alice in place. Her own sign-out clears the user to
        // an empty string and removes her token.
        PushRegistrar.signedOut(app, "bob", "bob-pass");
        assertEquals("alice", PushRegistrar.user(app));
        PushRegistrar.signedOut(app, "alice", "alice-pass");
        assertEquals("", PushRegistrar.user(app));
        assertTrue(Phone.until(() -> server.tokens("alice").isEmpty(), 5000));
    }

    @Test
    public void aNewTokenIsRegisteredAgainOrHandedToTheRunningPage() throws Exception {
        ActivityController<MainActivity> app = Phone.start(Phone.launcher());
        Page page = new Page(app.get());
        String secret = page.reply(page.call("encrypt", "text", "alice-pass")).getString("data");
        page.call("pushRegister", "user", "alice", "pass", "alice-pass", "secret", secret);
        assertTrue(Phone.until(() -> !server.tokens("alice").isEmpty(), 5000));

        String tokenListener = page.listen("pushToken");
        // While the page is running, a new token is handed to it as exactly one pushToken event.
        Phone.rotateToken();
        assertEquals(1, page.under(tokenListener).size());

        // With no activity left, the registrar registers the new token with the server itself.
        app.pause().stop().destroy();
        String token = Phone.rotateToken();
        assertTrue(Phone.until(() -> server.tokens("alice").contains(token), 5000));
    }
}
