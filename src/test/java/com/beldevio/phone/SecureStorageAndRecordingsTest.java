/*
 * Robolectric tests that drive the plugin's encrypt, decrypt and recording calls from a Page on a
 * freshly launched phone and check the replies, the files and the intents they leave. Each test
 * starts from Phone.setUp(), so they share no state. Synchronous calls are read at once with
 * page.reply, while the recording calls are awaited through answer().
 */
package com.beldevio.phone;

import android.content.Intent;
import android.os.Environment;
import android.util.Base64;

import com.beldevio.phone.host.Page;
import com.beldevio.phone.host.Phone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SecureStorageAndRecordingsTest {
    private Page page;

    @Before
    public void setUp() {
        Phone.setUp();
        page = new Page(Phone.start(Phone.launcher()).get());
    }

    /**
     * Reads "success" from the first message filed under the callback id, which is where a refused
     * call shows its failure.
     */
    private boolean succeeded(String callbackId) throws Exception {
        return page.under(callbackId).get(0).getBoolean("success");
    }

    /**
     * Polls for up to 5000 ms, because the recording calls reply later rather than before
     * page.call returns.
     */
    private JSONObject answer(String callbackId) {
        Phone.until(() -> page.reply(callbackId) != null, 5000);
        return page.reply(callbackId);
    }

    /**
     * Sends the audio in base64 chunks of at most 1000 bytes, so 3000 bytes go as three appends
     * and 1500 bytes go as one append of 1000 and one of 500. Gives null when the finish reply's
     * path is JSON null.
     */
    private String record(String callId, int bytes) {
        byte[] audio = new byte[bytes];
        Arrays.fill(audio, (byte) 0x55);
        page.call("recordingStart", "callId", callId, "account", "alice", "number", "+49 30 123", "direction", "in");
        for (int at = 0; at < bytes; at += 1000) {
            byte[] chunk = Arrays.copyOfRange(audio, at, Math.min(bytes, at + 1000));
            page.call("recordingAppend", "callId", callId, "data", Base64.encodeToString(chunk, Base64.NO_WRAP));
        }
        JSONObject finished = answer(page.call("recordingFinish", "callId", callId));
        return finished.isNull("path") ? null : finished.optString("path");
    }

    @Test
    public void sealsAndUnsealsPasswords() throws Exception {
        String first = page.reply(page.call("encrypt", "text", "alice-pass")).getString("data");
        String again = page.reply(page.call("encrypt", "text", "alice-pass")).getString("data");
        String other = page.reply(page.call("encrypt", "text", "bob-pass")).getString("data");
        // The same text seals to different data on each call.
        assertNotEquals(first, again);
        assertEquals("alice-pass", page.reply(page.call("decrypt", "data", again)).getString("text"));
        assertEquals("bob-pass", page.reply(page.call("decrypt", "data", other)).getString("text"));

        byte[] changed = Base64.decode(first, Base64.NO_WRAP);
        // Flipping one bit of the sealed data must make decrypt fail instead of giving back
        // altered text.
        changed[changed.length - 1] ^= 1;
        assertFalse(succeeded(page.call("decrypt", "data", Base64.encodeToString(changed, Base64.NO_WRAP))));
        // Empty text is refused, and so is text of 257 characters.
        assertFalse(succeeded(page.call("encrypt", "text", "")));
        assertFalse(succeeded(page.call("encrypt", "text", "x".repeat(257))));
    }

    @Test
    public void recordsACallAndReadsPlaysAndDeletesIt() throws Exception {
        String path = record("call-0001", 3000);
        assertTrue(path, path.startsWith("content://media/external_primary/audio/media/"));

        JSONObject info = answer(page.call("recordingInfo", "paths", new JSONArray().put(path))).getJSONArray("items").getJSONObject(0);
        assertTrue(info.getBoolean("exists"));
        assertEquals(3000, info.getInt("size"));
        // The number "+49 30 123" of an incoming call appears in the name as "from" followed by
        // its digits, without the plus sign or the spaces.
        assertTrue(info.getString("name").endsWith("_from_4930123.mp3"));
        assertTrue(info.getString("display").startsWith("Music/BELDEVIO Recordings/alice/"));

        byte[] read = Base64.decode(answer(page.call("recordingRead", "path", path)).getString("data"), Base64.NO_WRAP);
        byte[] expected = new byte[3000];
        Arrays.fill(expected, (byte) 0x55);
        assertArrayEquals(expected, read);

        page.call("recordingOpen", "path", path);
        // recordingOpen starts a chooser whose wrapped intent views the file as audio/mpeg.
        Intent chooser = shadowOf(Phone.app()).getNextStartedActivity();
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("audio/mpeg", view.getType());

        assertTrue(answer(page.call("recordingDelete", "path", path)).getBoolean("deleted"));
        info = answer(page.call("recordingInfo", "paths", new JSONArray().put(path))).getJSONArray("items").getJSONObject(0);
        assertFalse(info.getBoolean("exists"));
    }

    @Test
    public void discardsShortRecordingsAndRefusesOtherPaths() throws Exception {
        // Only 1500 bytes is too short to keep, so finish gives no path, where the 3000 bytes of
        // the test above are kept.
        assertEquals(null, record("call-0002", 1500));
        // A path outside the recordings store gives no data and cannot be opened.
        assertTrue(answer(page.call("recordingRead", "path", "/etc/hosts")).isNull("data"));
        assertFalse(succeeded(page.call("recordingOpen", "path", "/etc/hosts")));

        File root = new File(Phone.app().getExternalFilesDir(Environment.DIRECTORY_MUSIC), Recordings.FOLDER);
        // A file written directly under the app's own music folder still counts as a recording,
        // while a path that climbs out of that folder with ".." is reported as missing.
        File legacy = new File(root, "alice/2026-12/old.mp3");
        legacy.getParentFile().mkdirs();
        Files.write(legacy.toPath(), new byte[] {1, 2, 3});
        JSONArray paths = new JSONArray().put(legacy.getPath()).put(root.getPath() + "/../escape.mp3");
        JSONArray items = answer(page.call("recordingInfo", "paths", paths)).getJSONArray("items");
        assertTrue(items.getJSONObject(0).getBoolean("exists"));
        assertFalse(items.getJSONObject(1).getBoolean("exists"));
    }

    @Test
    public void aSecondStartKeepsTheRecordingGoing() {
        assertTrue(Recordings.start(Phone.app(), "call-0003", "alice", "100", false, 0L));
        Recordings.append("call-0003", new byte[1500]);
        // The second start for the same call id succeeds and keeps what was appended. The two
        // appends together make 3000 bytes, so finish gives a path, where 1500 bytes alone would
        // be discarded.
        assertTrue(Recordings.start(Phone.app(), "call-0003", "alice", "100", false, 0L));
        Recordings.append("call-0003", new byte[1500]);
        assertTrue(Recordings.finish(Phone.app(), "call-0003") != null);
    }
}
