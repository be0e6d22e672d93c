/*
 * The app's start on the phone that Robolectric plays: brings up the push server stand-in and
 * points PushRegistrar's endpoint setting at it, runs MainActivity from the launcher intent with
 * the real Capacitor bridge and BeldevioPlugin, and plays the page: each line of the calls file is
 * a message as native-bridge.js posts it ({"callbackId","pluginId","methodName","options"}), or
 * {"wait": ms} to let the phone's clock run on. It prints each line ("> ") and what the bridge
 * sent back to the page ("< "), then closes the app and ends.
 * Usage: mvn -B -q test-compile exec:exec@start -Dcalls=FILE [-Daccounts=user:pass[:off],...]
 */
package com.beldevio.phone.host;

import android.content.Context;

import com.beldevio.phone.MainActivity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        if (args.length < 1 || args[0].isEmpty()) {
            System.err.println("usage: Start CALLS_FILE");
            System.exit(2);
        }
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.setProperty("beldevio.calls", args[0]);
        Result result = new JUnitCore().run(Request.method(Start.class, "run"));
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Phone.setUp();
        PushServer server = new PushServer(System.getProperty("beldevio.accounts")).start(0);
        Phone.app().getSharedPreferences("beldevio_push", Context.MODE_PRIVATE).edit()
                .putString("endpoint", server.endpoint()).commit();
        ActivityController<MainActivity> controller = Phone.start(Phone.launcher());
        Page page = new Page(controller.get());
        page.fresh();
        System.out.println("started: plugin Beldevio " + (controller.get().getBridge().getPlugin("Beldevio") != null ? "registered" : "missing"));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("beldevio.calls")), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            JSONObject message = new JSONObject(line);
            if (message.has("wait")) Phone.pass(message.getLong("wait"));
            else page.post(message);
            Phone.settle();
            for (JSONObject sent : page.fresh()) System.out.println("< " + sent);
        }
        controller.pause().stop().destroy();
        server.stop();
        System.out.println("closed");
    }
}
