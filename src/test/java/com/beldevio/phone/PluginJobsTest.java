/*
 * Exercises plugin calls that do their work through the host activity: links and settings screens,
 * SQL batches and queries, importing and exporting text files with the system document picker,
 * launch links and tabs, notifications, push readiness checks and appearance. Each test starts
 * MainActivity and wraps it in a Page, which issues bridge calls and reads their replies and
 * events. Robolectric records activities started for a result, so a test can answer a picker with
 * receiveResult. restartProcess saves state, destroys the activity and rebuilds it from that
 * bundle, which lets the tests deliver a picker result to an activity that did not ask for it.
 */
package com.beldevio.phone;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.view.WindowCompat;

import com.beldevio.phone.host.Page;
import com.beldevio.phone.host.Phone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PluginJobsTest {
    /**
     * start and restartProcess both replace these fields, so any helper must read them after the
     * replacement.
     */
    private ActivityController<MainActivity> app;
    private Page page;

    @Before
    public void setUp() {
        Phone.setUp();
    }

    private void start(Intent intent) {
        app = Phone.start(intent);
        page = new Page(app.get());
    }

    private boolean succeeded(String callbackId) throws Exception {
        // Reads the first raw result under the callback. getBoolean throws if that result carries
        // no "success".
        return page.under(callbackId).get(0).getBoolean("success");
    }

    private JSONObject answer(String callbackId) {
        // Waits up to 5 s for either a reply or any raw result, such as an error. The reply it
        // returns can therefore be null when the call failed.
        Phone.until(() -> page.reply(callbackId) != null || !page.under(callbackId).isEmpty(), 5000);
        return page.reply(callbackId);
    }

    private static Uri file(String name, byte[] content) throws Exception {
        // Writes the bytes into the cache directory and returns a file Uri that a picker result
        // can carry.
        File file = new File(Phone.app().getCacheDir(), name);
        Files.write(file.toPath(), content);
        return Uri.fromFile(file);
    }

    private ShadowActivity.IntentForResult started() {
        // Returns null if nothing was started for a result since the last call.
        return shadowOf(app.get()).getNextStartedActivityForResult();
    }

    /** The activity is recreated after its process died, with the state it saved. */
    private void restartProcess() {
        // The destroyed activity's Page is discarded, and a new one wraps the rebuilt activity
        // after settle lets it load.
        Bundle saved = new Bundle();
        app.saveInstanceState(saved).pause().stop().destroy();
        app = Robolectric.buildActivity(MainActivity.class, Phone.launcher()).setup(saved);
        Phone.settle();
        page = new Page(app.get());
    }

    @Test
    public void opensSafeLinksAndTheAppSettings() throws Exception {
        start(Phone.launcher());
        // Only https and mailto links open. Plain http and javascript: URLs fail, and the null on
        // the next check shows they started nothing.
        page.call("openUrl", "url", "https://beldevio.example/help");
        assertEquals("https://beldevio.example/help", shadowOf(Phone.app()).getNextStartedActivity().getDataString());
        page.call("openUrl", "url", "mailto:help@beldevio.example");
        assertEquals(Intent.ACTION_VIEW, shadowOf(Phone.app()).getNextStartedActivity().getAction());
        assertFalse(succeeded(page.call("openUrl", "url", "http://beldevio.example")));
        assertFalse(succeeded(page.call("openUrl", "url", "javascript:alert(1)")));
        assertNull(shadowOf(Phone.app()).getNextStartedActivity());

        page.call("openAppSettings");
        Intent settings = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings screen is aimed at this app through a "package:" data URI.
        assertEquals("package:com.beldevio.phone", settings.getDataString());
    }

    @Test
    public void keepsContactsAndCallsTyped() throws Exception {
        start(Phone.launcher());
        String insertCall = "INSERT INTO calls (id, account, direction, number, name, started_at, ended_at, duration, result)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
        String insertContact = "INSERT INTO contacts (id, name, number, created_at, updated_at) VALUES (?, ?, ?, ?, ?)";
        JSONArray batch = new JSONArray()
                .put(new JSONObject().put("sql", insertContact).put("args", new JSONArray().put("k1").put("Anna").put("+4930123").put(1).put(1)))
                .put(new JSONObject().put("sql", insertContact).put("args", new JSONArray().put("k2").put("Ben").put("+4940456").put(1).put(1)))
                .put(new JSONObject().put("sql", insertCall).put("args", new JSONArray().put("c1").put("alice").put("in").put("+4930123").put(JSONObject.NULL).put(1000).put(2000).put(2.5).put("answered")))
                .put(new JSONObject().put("sql", insertCall).put("args", new JSONArray().put("c2").put("alice").put("in").put("+4940456").put("Ben").put(3000).put(4000).put(7).put("answered")));
        // The four inserts change one row each, which gives the reported total of 4.
        assertEquals(4, page.reply(page.call("sqlBatch", "statements", batch)).getInt("changes"));

        // The ? is bound to 1000, so both calls match, ordered by id.
        JSONArray rows = page.reply(page.call("sqlQuery", "sql", "SELECT id, name, started_at, duration FROM calls WHERE started_at >= ? ORDER BY id",
                "args", new JSONArray().put(1000))).getJSONArray("rows");
        assertEquals(2, rows.length());
        // A null bound into a column comes back as JSON null, not as text.
        assertTrue(rows.getJSONObject(0).isNull("name"));
        // Values keep their type: 2.5 stays a double, while 7 and 3000 come back as integers
        // rather than as 7.0 or 3000.0.
        assertEquals(2.5, rows.getJSONObject(0).getDouble("duration"), 0);
        assertEquals(7, rows.getJSONObject(1).get("duration"));
        assertEquals(3000, rows.getJSONObject(1).get("started_at"));

        // A valid insert followed by one into a missing table: the batch fails, and the contact
        // count stays at 2, so Cleo's insert was undone as well.
        JSONArray bad = new JSONArray()
                .put(new JSONObject().put("sql", insertContact).put("args", new JSONArray().put("k3").put("Cleo").put("+4950789").put(1).put(1)))
                .put(new JSONObject().put("sql", "INSERT INTO nowhere VALUES (?)").put("args", new JSONArray().put(1)));
        assertFalse(succeeded(page.call("sqlBatch", "statements", bad)));
        assertEquals(2, page.reply(page.call("sqlQuery", "sql", "SELECT count(*) AS n FROM contacts")).getJSONArray("rows").getJSONObject(0).getInt("n"));
        // An empty SQL string is refused.
        assertFalse(succeeded(page.call("sqlQuery", "sql", "")));
    }

    @Test
    public void importsATextFileAlsoAfterTheProcessDied() throws Exception {
        start(Phone.launcher());
        String picked = page.call("pickTextFile");
        ShadowActivity.IntentForResult picker = started();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        shadowOf(app.get()).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(file("calls.csv", "name,number\nAnna,+4930123\n".getBytes(StandardCharsets.UTF_8))));
        // The picked file's text is returned unchanged, newlines included.
        assertEquals("name,number\nAnna,+4930123\n", answer(picked).getString("text"));

        String cancelled = page.call("pickTextFile");
        shadowOf(app.get()).receiveResult(started().intent, Activity.RESULT_CANCELED, null);
        // Cancelling the picker is answered with cancelled=true rather than with an error.
        assertTrue(answer(cancelled).getBoolean("cancelled"));

        String large = page.call("pickTextFile");
        shadowOf(app.get()).receiveResult(started().intent, Activity.RESULT_OK,
                new Intent().setData(file("large.csv", new byte[5 * 1024 * 1024 + 1])));
        answer(large);
        assertEquals("too-large", page.under(large).get(0).getJSONObject("error").getString("message"));

        page.call("pickTextFile");
        int requestCode = started().requestCode;
        // The request code is read before the restart so that the rebuilt activity can be handed
        // the result of a picker it did not open.
        restartProcess();
        shadowOf(app.get()).callOnActivityResult(requestCode, Activity.RESULT_OK, new Intent().setData(file("calls.csv", "x".getBytes())));
        Phone.settle();
        // The call that asked for the file died with the old page, so the text arrives as a
        // fileRestored event with kind "import".
        JSONObject restored = page.reply(page.listen("fileRestored"));
        assertEquals("import", restored.getString("kind"));
        assertEquals("x", restored.getString("text"));
    }

    @Test
    public void exportsAStagedTextFileAlsoAfterTheProcessDied() throws Exception {
        start(Phone.launcher());
        // Saving with nothing staged fails, and so does a name containing a slash.
        assertFalse(succeeded(page.call("saveTextFile", "name", "calls.csv")));
        page.call("stageTextFile", "text", "name,number\n");
        assertFalse(succeeded(page.call("saveTextFile", "name", "a/b.csv")));
        String saved = page.call("saveTextFile", "name", "calls (1).csv", "mime", "text/csv");
        ShadowActivity.IntentForResult dialog = started();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, dialog.intent.getAction());
        // The requested file name is offered unchanged as the document's title.
        assertEquals("calls (1).csv", dialog.intent.getStringExtra(Intent.EXTRA_TITLE));
        // The chosen file already holds longer text. The check after saving shows it was replaced
        // in full rather than overwritten from the start.
        Uri chosen = file("chosen.csv", "an older, longer text".getBytes(StandardCharsets.UTF_8));
        shadowOf(app.get()).receiveResult(dialog.intent, Activity.RESULT_OK, new Intent().setData(chosen));
        assertTrue(answer(saved).getBoolean("saved"));
        assertEquals("name,number\n", new String(Files.readAllBytes(new File(chosen.getPath()).toPath()), StandardCharsets.UTF_8));
        // The staged cache file is deleted once the export is written.
        assertFalse(new File(Phone.app().getCacheDir(), "pending-export.txt").exists());

        page.call("stageTextFile", "text", "a,b\n");
        // The count passed here is returned unchanged in the restored event after the process
        // restart.
        page.call("saveTextFile", "name", "calls.csv", "count", 12);
        int requestCode = started().requestCode;
        restartProcess();
        shadowOf(app.get()).callOnActivityResult(requestCode, Activity.RESULT_OK, new Intent().setData(chosen));
        Phone.settle();
        // After the restart, the export is completed from the staged file and reported through
        // fileRestored with kind "export".
        JSONObject restored = page.reply(page.listen("fileRestored"));
        assertEquals("export", restored.getString("kind"));
        assertTrue(restored.getBoolean("saved"));
        assertEquals(12, restored.getInt("count"));
    }

    @Test
    public void handsOnCallLinksAndTabsAndSwitchesTheLinkHandler() throws Exception {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:+4930123")).setClass(Phone.app(), MainActivity.class));
        JSONObject launch = page.reply(page.call("takeLaunch"));
        assertEquals("tel:+4930123", launch.getString("url"));
        // The launch link is handed out once; a second takeLaunch returns null.
        assertTrue(page.reply(page.call("takeLaunch")).isNull("url"));

        // Of these intents, only the sip dial link and the tab extra should reach the page. The
        // https link and the 260-digit tel link should be dropped.
        app.newIntent(new Intent(Intent.ACTION_DIAL, Uri.parse("sip:anna@pbx.example")));
        app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://beldevio.example")));
        app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + "1".repeat(260))));
        app.newIntent(new Intent().putExtra("com.beldevio.phone.extra.TAB", "history"));
        Phone.settle();
        String links = page.listen("dialLink");
        String tabs = page.listen("navigate");
        // Only the allowed link reached the page (after the launch link, which Capacitor's
        // BridgeActivity also hands on as a new intent).
        assertEquals("sip:anna@pbx.example", page.reply(links).getString("url"));
        for (JSONObject link : page.under(links)) {
            // Every dialLink must be tel or sip with 1 to 30 characters after the colon, which the
            // 260-digit number cannot pass.
            assertTrue(link.getJSONObject("data").getString("url").matches("(tel|sip):.{1,30}"));
        }
        assertEquals("history", page.reply(tabs).getString("tab"));

        ComponentName phoneLinks = new ComponentName(Phone.app(), "com.beldevio.phone.PhoneLinks");
        PackageManager packages = Phone.app().getPackageManager();
        // The PhoneLinks component is switched through the package manager, so the system's link
        // handling follows the setting.
        page.call("setPhoneLinks", "enabled", false);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, packages.getComponentEnabledSetting(phoneLinks));
        page.call("setPhoneLinks", "enabled", true);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, packages.getComponentEnabledSetting(phoneLinks));
    }

    @Test
    public void aNoticeTapOpensItsTab() throws Exception {
        start(Phone.launcher());
        NotificationManager notices = Phone.app().getSystemService(NotificationManager.class);
        page.call("showNotification", "kind", "sms", "title", "Anna", "body", "Hello");
        page.call("showNotification", "kind", "sms", "title", "Ben", "body", "Hi");
        page.call("showNotification", "kind", "missed", "title", "Cleo");
        // The two sms notices share id 4201, so Ben's replaces Anna's, and with the missed notice
        // that leaves two in all.
        assertEquals(2, shadowOf(notices).size());
        Notification sms = shadowOf(notices).getNotification(4201);
        assertEquals("Ben", sms.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("sms", sms.getChannelId());
        assertEquals("missed_calls", shadowOf(notices).getNotification(4202).getChannelId());
        // An unknown kind and an empty title are both refused.
        assertFalse(succeeded(page.call("showNotification", "kind", "chat", "title", "Anna")));
        assertFalse(succeeded(page.call("showNotification", "kind", "sms", "title", "")));

        Intent tap = shadowOf(sms.contentIntent).getSavedIntent();
        app.pause().stop().destroy();
        // Tapping the sms notice cold-starts the app, and the tab is picked up by takeLaunch.
        start(tap);
        assertEquals("sms", page.reply(page.call("takeLaunch")).getString("tab"));
        // On the running app, the missed-call notice's tap arrives as a navigate event to
        // "history".
        app.newIntent(shadowOf(shadowOf(notices).getNotification(4202).contentIntent).getSavedIntent());
        Phone.settle();
        assertEquals("history", page.reply(page.listen("navigate")).getString("tab"));
    }

    @Test
    public void checksThePhoneForPushedCallsAndOpensTheFixes() throws Exception {
        start(Phone.launcher());
        JSONObject checks = page.reply(page.call("pushChecks"));
        // Only the presence of the three checks is asserted, because their values depend on the
        // device. Robolectric reports its own manufacturer name.
        assertTrue(checks.has("notifications") && checks.has("fullScreen") && checks.has("unrestricted"));
        assertEquals("robolectric", checks.getString("manufacturer"));

        // The first notifications request asks for the runtime permission. The second opens the
        // app's notification settings instead.
        page.call("pushFix", "what", "notifications");
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(app.get()).getLastRequestedPermission().requestedPermissions[0]);
        page.call("pushFix", "what", "notifications");
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(Phone.app()).getNextStartedActivity().getAction());
        // Full-screen and battery requests each open their own settings screen.
        page.call("pushFix", "what", "fullScreen");
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, shadowOf(Phone.app()).getNextStartedActivity().getAction());
        page.call("pushFix", "what", "battery");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(Phone.app()).getNextStartedActivity().getAction());
    }

    @Test
    public void paintsTheAppearanceAndGoesToTheBackground() {
        start(Phone.launcher());
        MainActivity activity = app.get();
        page.call("setAppearance", "dark", true);
        // Dark mode paints the window background and clears the light status bar icons. Light mode
        // sets the WebView's own background and turns the light icons back on.
        assertEquals(0xFF0B1322, ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());
        assertFalse(WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView()).isAppearanceLightStatusBars());
        page.call("setAppearance", "dark", false);
        assertEquals(0xFFF4F6F9, ((ShadowWebView) Shadow.extract(activity.getBridge().getWebView())).getBackgroundColor());
        assertTrue(WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView()).isAppearanceLightStatusBars());

        // Moving to the background only sends the task back; the activity is kept.
        page.call("moveToBackground");
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }
}
