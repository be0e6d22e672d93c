/*
 * Bridges the web layer's calls to native phone features and sends native events back to it
 * through Capacitor. Account secrets are sealed with a keystore AES-GCM key into Base64 text of IV
 * plus ciphertext, which decrypt and decryptSecret both read. Recording file work runs in submit
 * order on one shared executor, file import and export go through the system document pickers, and
 * calls, ringing, Telecom and notifications are driven on the main thread. The static field
 * current is set in load and cleared in handleOnDestroy, and the static notifier methods reach the
 * web layer only through it. Launch links and tabs wait in fields until takeLaunch reads them, and
 * an export needs stageTextFile to run before saveTextFile.
 */
package com.beldevio.phone;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.view.Window;
import android.view.WindowManager;

import androidx.activity.result.ActivityResult;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

/**
 * Native bridge of the app. Account passwords are encrypted with an AES-GCM key kept in
 * the AndroidKeyStore; JS only ever sees the IV-prefixed ciphertext.
 */
@CapacitorPlugin(name = "Beldevio")
public class BeldevioPlugin extends Plugin {
    /**
     * Alias of the one keystore key for every saved secret. If it is renamed, key() generates a
     * fresh key, and every value encrypted earlier can no longer be decrypted.
     */
    private static final String KEY_ALIAS = "beldevio-account-passwords";
    /**
     * The decrypt paths read the first 12 bytes of a packed value as the IV, so the IV that
     * encrypt writes must be exactly this long.
     */
    private static final int IV_BYTES = 12;
    /**
     * The GCM tag is 128 bits, or 16 bytes, and sits at the end of the ciphertext. A real packed
     * value is therefore at least 12 + 16 bytes, plus the text itself.
     */
    private static final int TAG_BITS = 128;
    /**
     * Action of the intents that openForAnswer builds. load reads it on a cold start and
     * handleOnNewIntent reads it on a warm start.
     */
    private static final String ACTION_ANSWER = "com.beldevio.phone.action.ANSWER";

    /**
     * Gets the key lazily. It loads the AndroidKeyStore, returns the entry under KEY_ALIAS if one
     * exists, and otherwise generates a 256-bit AES key limited to GCM with no padding. The
     * generator stores that key under the alias, so later calls find it. The key material stays
     * inside the keystore, and only the SecretKey handle is passed to Cipher.
     */
    private static SecretKey key() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        // An AndroidKeyStore instance has to be loaded with a null parameter before containsAlias
        // or getEntry can be used.
        ks.load(null);
        if (ks.containsAlias(KEY_ALIAS)) {
            return ((KeyStore.SecretKeyEntry) ks.getEntry(KEY_ALIAS, null)).getSecretKey();
        }
        // Naming the "AndroidKeyStore" provider makes the generated key live in the keystore
        // instead of in process memory.
        KeyGenerator gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        gen.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return gen.generateKey();
    }

    /**
     * Seals a 1–256 character value and resolves { data } with the Base64 result. An empty,
     * missing or longer value is rejected before the keystore is touched.
     */
    @PluginMethod
    public void encrypt(PluginCall call) {
        String text = call.getString("text");
        // The limit counts UTF-16 characters, not bytes. It matches the 256-character limit on the
        // password in pushRegister.
        if (text == null || text.isEmpty() || text.length() > 256) {
            call.reject("Invalid value");
            return;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed in, so the cipher makes a fresh random one on each init. Encrypting
            // the same text twice therefore gives two different outputs.
            cipher.init(Cipher.ENCRYPT_MODE, key());
            byte[] iv = cipher.getIV();
            byte[] cipherText = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            // Packed layout is IV followed by ciphertext and tag. For a 10-byte UTF-8 text that is
            // 12 + 10 + 16 = 38 bytes, which NO_WRAP Base64 turns into 52 characters with no line
            // breaks.
            ByteBuffer out = ByteBuffer.allocate(iv.length + cipherText.length).put(iv).put(cipherText);
            JSObject result = new JSObject();
            result.put("data", Base64.encodeToString(out.array(), Base64.NO_WRAP));
            call.resolve(result);
        } catch (Exception e) {
            // Every failure, whether from getting the key, initialising the cipher or encrypting,
            // is reported with this one message.
            call.reject("Secure storage is not available on this phone");
        }
    }

    /**
     * Reverses encrypt and resolves { text }. Bad Base64, a value that is too short, a wrong key
     * and a failed tag check all reject with one generic message.
     */
    @PluginMethod
    public void decrypt(PluginCall call) {
        String data = call.getString("data");
        if (data == null || data.isEmpty()) {
            call.reject("Invalid value");
            return;
        }
        try {
            byte[] packed = Base64.decode(data, Base64.NO_WRAP);
            // A value of 12 bytes or fewer has no ciphertext after the IV. Values between 13 and
            // 27 bytes get past this check, but the tag check in doFinal then fails.
            if (packed.length <= IV_BYTES) throw new IllegalArgumentException("short");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The GCMParameterSpec takes the IV straight from the first 12 bytes of the packed
            // array, so no copy is made.
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, packed, 0, IV_BYTES));
            // doFinal checks the tag before it returns any plaintext. If the bytes were altered,
            // or were sealed under a different key, it throws, and the catch below rejects the
            // call.
            byte[] plain = cipher.doFinal(packed, IV_BYTES, packed.length - IV_BYTES);
            JSObject result = new JSObject();
            result.put("text", new String(plain, StandardCharsets.UTF_8));
            call.resolve(result);
        } catch (Exception e) {
            call.reject("Could not read the saved password");
        }
    }

    /** Opens only https and mailto links in an outside app. */
    @PluginMethod
    public void openUrl(PluginCall call) {
        String url = call.getString("url", "");
        if (!url.startsWith("https://") && !url.startsWith("mailto:")) {
            call.reject("Not allowed");
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NEW_TASK opens the outside app in its own task, which also lets the start work from
            // a context that is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            call.resolve();
        } catch (ActivityNotFoundException e) {
            call.reject("No app can open this link");
        }
    }

    /**
     * Opens this app's system details page, where permissions and battery settings live. It
     * rejects only if no activity handles the intent.
     */
    @PluginMethod
    public void openAppSettings(PluginCall call) {
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", getContext().getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getContext().startActivity(intent);
            call.resolve();
        } catch (ActivityNotFoundException e) {
            call.reject("Settings could not be opened");
        }
    }

    /**
     * 50 MiB cap for recordingRead. The bytes cross the bridge as Base64, which is about a third
     * larger, so the cap gives a string of about 67 MiB.
     */
    private static final int MAX_RECORDING_READ = 50 * 1024 * 1024;

    /**
     * A single fixed file name in the cache dir. Each stageTextFile overwrites the last staged
     * export, and saveTextFileResult deletes it when it finishes.
     */
    private static final String STAGED_EXPORT = "pending-export.txt";
    /**
     * 5 MiB, or 5,242,880. This bounds the bytes read by readText and the characters accepted by
     * stageTextFile.
     */
    private static final int MAX_TEXT_FILE_BYTES = 5 * 1024 * 1024;

    /** Capacitor hands a call restored after the process was killed the callback id "-1". */
    private static boolean restored(PluginCall call) {
        // Both activity callbacks use this test to choose between answering the call and sending a
        // retained fileRestored event.
        return "-1".equals(call.getCallbackId());
    }

    /**
     * Runs when the plugin is created. It publishes this instance through current, sends CallAudio
     * route and call-action changes to JS as events, starts the cleanup of the old model, wires
     * the keep-alive hook, registers with Telecom, and takes the link, answer and tab from the
     * launching intent.
     */
    @Override
    public void load() {
        // Set first, so the static notifiers and isAppRunning see this instance before any of the
        // work below runs.
        current = this;
        CallAudio.get(getContext()).setListener(new CallAudio.Listener() {
            @Override
            public void onRoutes(java.util.List<String> routes, String current) {
                JSObject data = new JSObject();
                data.put("available", new JSArray(routes));
                // Sending JSONObject.NULL makes JS receive an explicit null for current instead of
                // a missing key.
                data.put("current", current == null ? JSONObject.NULL : current);
                notifyListeners("audioRoutes", data);
            }

            @Override
            public void onCallAction(String callId, String action) {
                JSObject data = new JSObject();
                data.put("callId", callId);
                data.put("action", action);
                notifyListeners("callAction", data);
            }
        });
        removeOldSpeechModel(getContext());
        // A static hook on the receiver. handleOnDestroy clears it, so keep-alive broadcasts after
        // teardown reach no plugin.
        KeepAliveReceiver.listener = () -> notifyListeners("keepAlive", new JSObject());
        TelecomCalls.register(getContext());
        // A cold launch carries its link, answer action and tab on the Activity's own intent.
        Intent launch = getActivity() == null ? null : getActivity().getIntent();
        // Kept in a field for takeLaunch to collect, not sent as an event. Only VIEW or DIAL
        // intents with an allowed scheme produce a value.
        launchUrl = dialUrlOf(launch);
        if (launch != null && ACTION_ANSWER.equals(launch.getAction())) {
            // On a cold start from an answer notification, the push call is marked as answered
            // before the web layer loads.
            IncomingPush.markAnswered(getContext(), launch.getStringExtra("callId"));
        }
        // Only "sms" or "history" survive tabOf. Any other value becomes null.
        launchTab = tabOf(launch);
    }

    /**
     * Passes the SQL text and its args array (empty by default) to BeldevioDb and resolves { rows
     * }. Every exception is turned into the same "Database error" rejection.
     */
    @PluginMethod
    public void sqlQuery(PluginCall call) {
        String sql = call.getString("sql");
        // Only a missing or empty string is rejected here. Everything else about the SQL is left
        // to BeldevioDb.
        if (sql == null || sql.isEmpty()) { call.reject("Invalid query"); return; }
        try {
            JSObject result = new JSObject();
            result.put("rows", BeldevioDb.get(getContext()).query(sql, call.getArray("args", new JSArray())));
            call.resolve(result);
        } catch (Exception e) { call.reject("Database error"); }
    }

    /**
     * Runs a JSArray of statements through BeldevioDb.batch and resolves { changes }. A missing
     * array is rejected, and so is any failure.
     */
    @PluginMethod
    public void sqlBatch(PluginCall call) {
        JSArray statements = call.getArray("statements");
        if (statements == null) { call.reject("Invalid statements"); return; }
        try {
            JSObject result = new JSObject();
            result.put("changes", BeldevioDb.get(getContext()).batch(statements));
            call.resolve(result);
        } catch (Exception e) { call.reject("Database error"); }
    }

    /**
     * Opens a recording for a call and resolves { ok } with the boolean from Recordings.start.
     * Account and number are clipped to 64 characters, direction "in" means inbound and any other
     * value means outbound, and startedAt defaults to now.
     */
    @PluginMethod
    public void recordingStart(PluginCall call) {
        String callId = call.getString("callId", "");
        String account = clip(call.getString("account", ""), 64);
        String number = clip(call.getString("number", ""), 64);
        boolean inbound = "in".equals(call.getString("direction", ""));
        long startedAt = call.getLong("startedAt", System.currentTimeMillis());
        // The callId must be 8–64 word characters or hyphens. For example "abc-1234" (8
        // characters) passes and "abc123" (6) is rejected. The account must still be non-empty
        // after clipping.
        if (callId == null || !callId.matches("[\\w-]{8,64}") || account.isEmpty()) {
            call.reject("Invalid recording");
            return;
        }
        Context context = getContext();
        // Queued on the single recording thread, so this start always runs before any appends that
        // JS sends after it for the same call.
        recordingIo.execute(() -> {
            JSObject result = new JSObject();
            result.put("ok", Recordings.start(context, callId, account, number, inbound, startedAt));
            call.resolve(result);
        });
    }

    @PluginMethod
    public void recordingAppend(PluginCall call) {
        // Never rejects. Missing data, data over 2,000,000 Base64 characters (about 1.5 MB of
        // audio) and undecodable chunks all resolve with nothing written.
        String callId = call.getString("callId", "");
        String data = call.getString("data", "");
        if (callId != null && data != null && !data.isEmpty() && data.length() <= 2_000_000) {
            // Appends run in the order they were submitted, after the start that came before them,
            // because recordingIo has only one thread.
            recordingIo.execute(() -> {
                // Base64.decode throws IllegalArgumentException on malformed input. That chunk is
                // skipped, and the call still resolves.
                try { Recordings.append(callId, Base64.decode(data, Base64.NO_WRAP)); }
                catch (IllegalArgumentException ignored) {}
                call.resolve();
            });
        } else call.resolve();
    }

    /** Recording file I/O runs off the bridge thread, one task at a time. */
    private static final java.util.concurrent.ExecutorService recordingIo =
            java.util.concurrent.Executors.newSingleThreadExecutor();

    /**
     * Closes the recording and resolves { path } with the opaque string from Recordings.finish, or
     * null. Because it is queued after all earlier appends, they are written before the file is
     * finished.
     */
    @PluginMethod
    public void recordingFinish(PluginCall call) {
        String callId = call.getString("callId", "");
        Context context = getContext();
        recordingIo.execute(() -> {
            String opaque = callId == null ? null : Recordings.finish(context, callId);
            JSObject result = new JSObject();
            result.put("path", opaque == null ? JSONObject.NULL : opaque);
            call.resolve(result);
        });
    }

    /** Looks up the metadata of up to 500 recordings in one call. */
    @PluginMethod
    public void recordingInfo(PluginCall call) {
        // A missing paths argument becomes an empty array. Entries that are not strings become ""
        // through optString, and only the first 500 entries are looked up.
        JSArray paths = call.getArray("paths", new JSArray());
        Context context = getContext();
        recordingIo.execute(() -> {
            JSArray items = new JSArray();
            // Entries after index 499 are ignored silently, so the result can be shorter than the
            // input.
            for (int i = 0; i < paths.length() && i < 500; i++) {
                items.put(Recordings.info(context, paths.optString(i, "")));
            }
            JSObject result = new JSObject();
            result.put("items", items);
            call.resolve(result);
        });
    }

    /**
     * Resolves { data } with the file as NO_WRAP Base64. A null from Recordings.read, or an
     * IOException, gives data null, and the call is never rejected.
     */
    @PluginMethod
    public void recordingRead(PluginCall call) {
        String path = call.getString("path", "");
        Context context = getContext();
        recordingIo.execute(() -> {
            JSObject result = new JSObject();
            try {
                byte[] bytes = Recordings.read(context, path, MAX_RECORDING_READ);
                result.put("data", bytes == null ? JSONObject.NULL : Base64.encodeToString(bytes, Base64.NO_WRAP));
            } catch (IOException e) {
                // Unreadable or too large: reported as no data rather than a rejection.
                result.put("data", JSONObject.NULL);
            }
            call.resolve(result);
        });
    }

    /**
     * Resolves { deleted } with the boolean from Recordings.delete. It runs on the recording
     * thread, so it waits for any queued writes to that file.
     */
    @PluginMethod
    public void recordingDelete(PluginCall call) {
        String path = call.getString("path", "");
        Context context = getContext();
        recordingIo.execute(() -> {
            JSObject result = new JSObject();
            result.put("deleted", Recordings.delete(context, path));
            call.resolve(result);
        });
    }

    /** Plays a recording through an outside app. */
    @PluginMethod
    public void recordingOpen(PluginCall call) {
        // A null intent from viewIntent means the path did not resolve to a recording. The chooser
        // then asks which app should play it each time.
        Intent intent = Recordings.viewIntent(getContext(), call.getString("path", ""));
        if (intent == null) {
            call.reject("Not found");
            return;
        }
        try {
            getContext().startActivity(Intent.createChooser(intent, "Open recording")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            call.resolve();
        } catch (ActivityNotFoundException e) {
            call.reject("No app can play this recording");
        }
    }

    /** Removes leftover on-device speech model files, off the main thread. */
    private static void removeOldSpeechModel(Context context) {
        // Only the "models" folder under the app's files dir is removed. The recursive delete runs
        // on its own thread so that load does not wait for it.
        java.io.File legacy = new java.io.File(context.getFilesDir(), "models");
        if (!legacy.exists()) return;
        new Thread(() -> deleteTree(legacy), "BELDEVIO cleanup").start();
    }

    /**
     * Deletes depth-first, children before their parent, because a directory cannot be deleted
     * while it still has entries. listFiles returns null for a plain file, which ends the
     * recursion there. Failed deletes are ignored.
     */
    private static void deleteTree(java.io.File file) {
        java.io.File[] children = file.listFiles();
        if (children != null) for (java.io.File child : children) deleteTree(child);
        file.delete();
    }

    @PluginMethod
    public void pickTextFile(PluginCall call) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
                        "text/*", "text/csv", "text/comma-separated-values",
                        "application/csv", "application/vnd.ms-excel"
                });
        try {
            // The string must match the name of the @ActivityCallback method. Capacitor calls that
            // method by name, including after the process has been restarted.
            startActivityForResult(call, intent, "pickTextFileResult");
        } catch (ActivityNotFoundException e) {
            call.reject("No file picker on this phone");
        }
    }

    @ActivityCallback
    private void pickTextFileResult(PluginCall call, ActivityResult result) {
        // A null call means Capacitor has no saved call to report the result to, so there is
        // nothing to do.
        if (call == null) return;
        // A restored call has no caller waiting; its result goes out as an `import`-kind
        // fileRestored event instead, and a cancel is dropped.
        boolean restored = restored(call);
        // The uri is null when the user cancelled or the picker returned no data. Both cases are
        // handled as a cancel.
        Uri uri = result.getResultCode() == Activity.RESULT_OK && result.getData() != null
                ? result.getData().getData() : null;
        if (uri == null) {
            if (!restored) {
                JSObject data = new JSObject();
                data.put("cancelled", true);
                call.resolve(data);
            }
            return;
        }
        // Reading the file can take time, so it runs on the bridge's background thread and not on
        // the main thread that delivered the result.
        bridge.execute(() -> {
            String text = null;
            String error = null;
            try {
                text = readText(uri);
            } catch (IOException e) {
                // readText uses the message "too-large" to report an oversize file. Every other
                // IOException, such as a missing stream, is reported as unreadable.
                error = "too-large".equals(e.getMessage()) ? "too-large" : "unreadable";
            } catch (Exception e) {
                error = "unreadable";
            }
            if (restored) {
                JSObject data = new JSObject();
                data.put("kind", "import");
                if (error == null) {
                    data.put("text", text);
                } else {
                    data.put("error", error);
                }
                // With the retain flag, Capacitor keeps the event until a listener is added, so
                // the restarted web layer still receives the file.
                notifyListeners("fileRestored", data, true);
            } else if (error != null) {
                call.reject(error);
            } else {
                JSObject data = new JSObject();
                data.put("text", text);
                call.resolve(data);
            }
        });
    }

    /**
     * Reads in 16 KiB chunks and throws "too-large" once the total is over MAX_TEXT_FILE_BYTES.
     * The check runs after each write, so at most one chunk past the limit is buffered. Bytes are
     * decoded as UTF-8, and invalid sequences are replaced, not rejected.
     */
    private String readText(Uri uri) throws Exception {
        try (InputStream input = getContext().getContentResolver().openInputStream(uri)) {
            // openInputStream can return null for some providers. This is turned into an
            // IOException so the caller reports it as unreadable.
            if (input == null) throw new IOException("no stream");
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[16 * 1024];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
                if (output.size() > MAX_TEXT_FILE_BYTES) {
                    throw new IOException("too-large");
                }
            }
            return output.toString("UTF-8");
        }
    }

    @PluginMethod
    public void stageTextFile(PluginCall call) {
        String text = call.getString("text");
        // The limit compares the string's character count with MAX_TEXT_FILE_BYTES. A missing text
        // is rejected, but an empty text is staged as an empty file.
        if (text == null || text.length() > MAX_TEXT_FILE_BYTES) {
            call.reject("Invalid file");
            return;
        }
        // stageTextFile has to succeed before saveTextFile is called, because saveTextFile refuses
        // to start unless this file exists.
        java.io.File staged = new java.io.File(getContext().getCacheDir(), STAGED_EXPORT);
        // FileOutputStream truncates the file, so a new export replaces the old one completely and
        // never leaves an earlier tail behind.
        try (OutputStream output = new java.io.FileOutputStream(staged)) {
            output.write(text.getBytes(StandardCharsets.UTF_8));
            call.resolve();
        } catch (java.io.IOException e) {
            call.reject("unwritable");
        }
    }

    @PluginMethod
    public void saveTextFile(PluginCall call) {
        // Starts the system save dialog for the staged file. The name must be 1–100 letters,
        // digits, spaces, dots, underscores, parentheses or hyphens, so "calls (1).csv" passes and
        // "a/b.csv" is rejected.
        String name = call.getString("name", "");
        String mime = call.getString("mime", "");
        if (name == null || !name.matches("[A-Za-z0-9 ._()-]{1,100}")
                || !new java.io.File(getContext().getCacheDir(), STAGED_EXPORT).exists()) {
            call.reject("Invalid file");
            return;
        }
        // Any mime other than exactly "text/csv" or "text/plain" is replaced with "text/plain".
        String safeMime = "text/csv".equals(mime) || "text/plain".equals(mime)
                ? mime : "text/plain";
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(safeMime)
                .putExtra(Intent.EXTRA_TITLE, name);
        try {
            startActivityForResult(call, intent, "saveTextFileResult");
        } catch (ActivityNotFoundException e) {
            call.reject("No file picker on this phone");
        }
    }

    @ActivityCallback
    private void saveTextFileResult(PluginCall call, ActivityResult result) {
        // A null call has nowhere to send the result. The staged file is left as it is until the
        // next stage or save.
        if (call == null) return;
        // Restored as in pickTextFile: the result goes out as an `export`-kind event.
        boolean restored = restored(call);
        Uri uri = result.getResultCode() == Activity.RESULT_OK && result.getData() != null
                ? result.getData().getData() : null;
        // Resolved again here, not passed in, because after a process restart this callback is the
        // only code that runs.
        java.io.File staged = new java.io.File(getContext().getCacheDir(), STAGED_EXPORT);
        if (uri == null) {
            // The staged file is dropped on cancel too.
            staged.delete();
            if (!restored) {
                JSObject data = new JSObject();
                data.put("saved", false);
                call.resolve(data);
            }
            return;
        }
        // Read on the calling thread before the background task starts. It is used only in the
        // restored event, so the restarted web layer can tell how many items were exported.
        Integer countArg = call.getInt("count", 0);
        bridge.execute(() -> {
            boolean saved = false;
            // Opening in mode "wt" truncates the chosen document, so writing over a longer
            // existing file leaves none of its old bytes behind.
            try (java.io.FileInputStream input = new java.io.FileInputStream(staged);
                 OutputStream output = getContext().getContentResolver().openOutputStream(uri, "wt")) {
                if (output == null) throw new IOException("no stream");
                byte[] buffer = new byte[16 * 1024];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                }
                saved = true;
            } catch (Exception e) {
                // A failure while closing the streams also counts as not saved.
                saved = false;
            }
            // Deleted whether the copy worked or not. To try again, stageTextFile has to run again
            // first.
            staged.delete();
            if (restored) {
                JSObject data = new JSObject();
                data.put("kind", "export");
                data.put("saved", saved);
                data.put("count", countArg == null ? 0 : countArg);
                // Sent with the retain flag, like the import case, so the result is not lost while
                // the web layer starts up.
                notifyListeners("fileRestored", data, true);
            } else if (saved) {
                JSObject data = new JSObject();
                data.put("saved", true);
                call.resolve(data);
            } else {
                call.reject("unwritable");
            }
        });
    }

    /** Call-link schemes accepted from VIEW and DIAL intents. */
    private static final String[] LINK_SCHEMES = {"tel", "sip", "sips", "callto", "beldevio"};

    /** The intent's call link if it uses a known scheme and is at most 256 characters. */
    private static String dialUrlOf(Intent intent) {
        // Accepts only VIEW or DIAL intents. The scheme is compared without regard to case, so
        // "TEL:123" is accepted. An "https" link, or a link over 256 characters, gives null.
        if (intent == null) return null;
        String action = intent.getAction();
        if (!Intent.ACTION_VIEW.equals(action) && !Intent.ACTION_DIAL.equals(action)) return null;
        Uri data = intent.getData();
        String scheme = data == null ? null : data.getScheme();
        if (scheme == null) return null;
        for (String allowed : LINK_SCHEMES) {
            if (allowed.equalsIgnoreCase(scheme)) {
                String url = data.toString();
                // The full URI string is returned, with its original case, for the web layer to
                // parse.
                return url.length() > 256 ? null : url;
            }
        }
        return null;
    }

    /** The tab extra, limited to "sms" and "history"; null otherwise. */
    private static String tabOf(Intent intent) {
        // The same check serves the launch intent in load and the new intents in
        // handleOnNewIntent. A missing intent or extra gives null.
        String tab = intent == null ? null : intent.getStringExtra(EXTRA_TAB);
        return "sms".equals(tab) || "history".equals(tab) ? tab : null;
    }

    /**
     * The extra key that postNotification puts on its tap intent and that tabOf reads back.
     */
    private static final String EXTRA_TAB = "com.beldevio.phone.extra.TAB";

    /** Link and tab from the launching intent, held until takeLaunch reads them. */
    private String launchUrl;
    /**
     * Both fields are set only by load and are cleared by the first takeLaunch. Intents that
     * arrive later are sent as events and never stored here.
     */
    private String launchTab;

    @Override
    protected void handleOnNewIntent(Intent intent) {
        // Capacitor's own handling runs first, and then the answer action, the link and the tab
        // are each checked on their own, so one intent can give more than one result.
        super.handleOnNewIntent(intent);
        if (ACTION_ANSWER.equals(intent.getAction())) {
            // A pending push call is answered through IncomingPush; any other call is
            // handed to the JS call handling as an answer action.
            String pushCallId = intent.getStringExtra("callId");
            // The callId goes to IncomingPush only while that push call is still pending.
            // Otherwise it goes to CallAudio as an "answer" request, which load's listener sends
            // to JS as a callAction event.
            if (IncomingPush.isPending(pushCallId)) {
                IncomingPush.markAnswered(getContext(), pushCallId);
            } else if (pushCallId != null) {
                CallAudio.get(getContext()).requestAction(pushCallId, "answer");
            }
        }
        String url = dialUrlOf(intent);
        if (url != null) {
            JSObject data = new JSObject();
            data.put("url", url);
            // Retained until consumed, so a link that arrives before the web layer listens is
            // still delivered.
            notifyListeners("dialLink", data, true);
        }
        String tab = tabOf(intent);
        if (tab != null) {
            JSObject data = new JSObject();
            data.put("tab", tab);
            // Also retained, so a tap on a notification opens the right tab even if JS subscribes
            // later.
            notifyListeners("navigate", data, true);
        }
    }

    /** Returns the launch link and tab once, then clears them. */
    @PluginMethod
    public void takeLaunch(PluginCall call) {
        // Hands over and clears the launch state. A second call resolves with url and tab both
        // null.
        JSObject result = new JSObject();
        result.put("url", launchUrl == null ? JSONObject.NULL : launchUrl);
        result.put("tab", launchTab == null ? JSONObject.NULL : launchTab);
        launchUrl = null;
        launchTab = null;
        call.resolve(result);
    }

    /** Enables or disables the PhoneLinks component that receives call links. */
    @PluginMethod
    public void setPhoneLinks(PluginCall call) {
        // Defaults to enabling. The current state counts as enabled when it is ENABLED or DEFAULT,
        // so enabling a component whose state was never changed writes nothing.
        boolean enable = Boolean.TRUE.equals(call.getBoolean("enabled", true));
        android.content.ComponentName component = new android.content.ComponentName(
                getContext().getPackageName(), "com.beldevio.phone.PhoneLinks");
        int newState = enable
                ? android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                : android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        android.content.pm.PackageManager pm = getContext().getPackageManager();
        try {
            int current = pm.getComponentEnabledSetting(component);
            boolean currentlyEnabled = current == android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                    || current == android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
            if (currentlyEnabled != enable) {
                // DONT_KILL_APP keeps the running process alive when the component state changes.
                pm.setComponentEnabledSetting(component, newState,
                        android.content.pm.PackageManager.DONT_KILL_APP);
            }
            call.resolve();
        } catch (RuntimeException e) {
            call.reject("Could not change phone links");
        }
    }

    // ===== notifications ==================================================================
    @PluginMethod
    public void showNotification(PluginCall call) {
        // Posts a notice from JS. The kind must be "sms" or "missed" and the title must be
        // non-empty. A missing body becomes "".
        String kind = call.getString("kind", "");
        String title = call.getString("title", "");
        String body = call.getString("body", "");
        boolean sms = "sms".equals(kind);
        if ((!sms && !"missed".equals(kind)) || title == null || title.isEmpty()) {
            call.reject("Invalid notification");
            return;
        }
        postNotification(getContext(), sms, title, body != null ? body : "");
        call.resolve();
    }

    /**
     * Lets native code without a plugin instance post a missed-call notice with a fixed title.
     */
    static void showMissedNotice(Context context, String body) {
        postNotification(context, false, "Missed call", body);
    }

    /** Posts an SMS or missed-call notice on its channel, creating the channel if needed. */
    private static void postNotification(Context context, boolean sms, String title, String body) {
        // Returns quietly when the user has turned off the app's notifications, so no channel is
        // created and nothing is posted.
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return;
        String channelId = sms ? "sms" : "missed_calls";
        // Channels exist from API 26 on. Each channel is created only once, so its name,
        // description and importance are fixed the first time a notice of that kind is posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            android.app.NotificationManager manager =
                    context.getSystemService(android.app.NotificationManager.class);
            if (manager != null && manager.getNotificationChannel(channelId) == null) {
                android.app.NotificationChannel channel = new android.app.NotificationChannel(
                        channelId, sms ? "New SMS" : "Missed calls",
                        android.app.NotificationManager.IMPORTANCE_DEFAULT);
                channel.setDescription(sms
                        ? "A new SMS arrived in your BELDEVIO inbox."
                        : "A call to BELDEVIO Phone was not answered.");
                manager.createNotificationChannel(channel);
            }
        }
        // A tap opens the app on the matching tab.
        PendingIntent tap = PendingIntent.getActivity(context, sms ? 11 : 12,
                new Intent(context, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra(EXTRA_TAB, sms ? "sms" : "history"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Titles are cut to 120 characters. The fixed ids 4201 and 4202 mean each new SMS or
        // missed-call notice replaces the last one of its kind. The request codes 11 and 12 keep
        // the two tap intents apart, so FLAG_UPDATE_CURRENT on one never rewrites the other's tab
        // extra.
        NotificationCompat.Builder notification = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(sms ? R.drawable.ic_stat_sms : R.drawable.ic_stat_missed)
                .setContentTitle(title.length() > 120 ? title.substring(0, 120) : title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setCategory(sms ? NotificationCompat.CATEGORY_MESSAGE
                        : NotificationCompat.CATEGORY_MISSED_CALL)
                .setContentIntent(tap)
                .setAutoCancel(true);
        try {
            NotificationManagerCompat.from(context).notify(sms ? 4201 : 4202, notification.build());
        } catch (SecurityException ignored) {
            // The permission can be revoked after the check above; the notice is dropped.
        }
    }

    /**
     * True from load until the live instance is destroyed. It is used by native code such as
     * openForAnswer to decide whether the app has to be started.
     */
    static boolean isAppRunning() {
        return current != null;
    }

    /** Tells a running app that a call push arrived. */
    static void wakeForCall() {
        // Copying current into a local keeps the null check and the call on the same instance,
        // even if handleOnDestroy clears the field in between.
        BeldevioPlugin p = current;
        if (p != null) p.notifyListeners("pushWake", new JSObject());
    }

    /** Tells a running app that the push token changed. */
    static void pushTokenChanged() {
        BeldevioPlugin p = current;
        if (p != null) p.notifyListeners("pushToken", new JSObject());
    }

    /** Tells a running app the push server's registration state. */
    static void pushServerChanged(String state) {
        // Does nothing when no plugin is loaded. Otherwise the state string goes out as the
        // pushServer event.
        BeldevioPlugin p = current;
        if (p == null) return;
        JSObject data = new JSObject();
        data.put("state", state);
        p.notifyListeners("pushServer", data);
    }

    /** Forwards a change of a pushed call to a running app. */
    static void pushCallChanged(JSObject data) {
        BeldevioPlugin p = current;
        // The data object from the caller is passed on to JS unchanged.
        if (p != null) p.notifyListeners("pushCall", data);
    }

    /** Tells a running app to re-read the history. */
    static void historyChanged() {
        BeldevioPlugin p = current;
        if (p != null) p.notifyListeners("historyChanged", new JSObject());
    }

    /** Starts the app to answer a call, unless it is already running. */
    static void openForAnswer(Context context, String callId) {
        // Returns when the app is already running, because it then learns about the answer through
        // the plugin. SINGLE_TOP sends the intent to an existing top MainActivity through
        // handleOnNewIntent instead of creating a new one. A failed start is ignored.
        if (current != null) return;
        Intent intent = new Intent(context, MainActivity.class).setAction(ACTION_ANSWER)
                .putExtra("callId", callId)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (RuntimeException ignored) {
        }
    }

    /** Decrypts a value produced by encrypt; null if it cannot be read. */
    static String decryptSecret(String data) {
        // Native counterpart of decrypt, reading the same IV-plus-ciphertext format. Every
        // failure, including a failed tag check or a value of 12 bytes or fewer, returns null
        // instead of throwing.
        try {
            byte[] packed = Base64.decode(data, Base64.NO_WRAP);
            if (packed.length <= IV_BYTES) return null;
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, packed, 0, IV_BYTES));
            return new String(cipher.doFinal(packed, IV_BYTES, packed.length - IV_BYTES), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /** The plugin instance of the running WebView, or null. */
    private static BeldevioPlugin current;

    /**
     * Resolves { server, state }. Without an initialised FirebaseApp, state is "not-configured"
     * and FirebaseMessaging is never touched. Otherwise the state is "ready" or "unavailable",
     * depending on whether a token comes back.
     */
    @PluginMethod
    public void pushStatus(PluginCall call) {
        JSObject result = new JSObject();
        result.put("server", PushRegistrar.serverState(getContext()));
        if (FirebaseApp.getApps(getContext()).isEmpty()) {
            result.put("state", "not-configured");
            call.resolve(result);
            return;
        }
        try {
            // The call resolves later, inside the completion listener, once the token task has
            // finished.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                result.put("state", task.isSuccessful() && task.getResult() != null ? "ready" : "unavailable");
                call.resolve(result);
            });
        } catch (RuntimeException e) {
            result.put("state", "unavailable");
            call.resolve(result);
        }
    }

    /** Registers this phone for call pushes of an account. */
    @PluginMethod
    public void pushRegister(PluginCall call) {
        // The user is clipped to 64 characters and must be non-empty, the password must be 1–256
        // characters, and the secret, which is optional, may have up to 1024. An empty secret is
        // passed on as null.
        String user = clip(call.getString("user", ""), 64);
        String pass = call.getString("pass", "");
        String secret = call.getString("secret", "");
        if (user.isEmpty() || pass == null || pass.isEmpty() || pass.length() > 256
                || (secret != null && secret.length() > 1024)) {
            call.reject("Invalid account");
            return;
        }
        PushRegistrar.signedIn(getContext(), user, pass, secret == null || secret.isEmpty() ? null : secret);
        // The notification permission prompt needs the Activity, so it is posted to the main
        // thread. The call resolves without waiting for it.
        getBridge().executeOnMainThread(this::askForNotifications);
        call.resolve();
    }

    @PluginMethod
    public void pushUnregister(PluginCall call) {
        // Never rejects. A password longer than 256 characters is replaced with "" before
        // PushRegistrar.signedOut is called.
        String user = clip(call.getString("user", ""), 64);
        String pass = call.getString("pass", "");
        if (pass != null && pass.length() > 256) pass = "";
        PushRegistrar.signedOut(getContext(), user, pass);
        call.resolve();
    }

    /** Paints the system bars, window and WebView background for the light or dark theme. */
    @PluginMethod
    public void setAppearance(PluginCall call) {
        // A missing dark flag means the light theme. The work is done on the main thread because
        // it changes the window and the WebView.
        boolean dark = Boolean.TRUE.equals(call.getBoolean("dark", false));
        getBridge().executeOnMainThread(() -> {
            Activity activity = getActivity();
            if (activity != null) {
                Window window = activity.getWindow();
                // #0B1322 (dark) / #F4F6F9 (light).
                int bars = dark ? 0xFF0B1322 : 0xFFF4F6F9;
                androidx.core.view.WindowInsetsControllerCompat controls =
                        androidx.core.view.WindowCompat.getInsetsController(window, window.getDecorView());
                // A light appearance means dark bar icons, so the dark theme turns it off to keep
                // the icons readable on the dark bars.
                controls.setAppearanceLightStatusBars(!dark);
                controls.setAppearanceLightNavigationBars(!dark);
                // Painting the decor view and the WebView with the bar colour avoids a different
                // colour showing behind the page or the edge-to-edge bars.
                window.getDecorView().setBackgroundColor(bars);
                if (getBridge().getWebView() != null) {
                    getBridge().getWebView().setBackgroundColor(bars);
                }
                // API 35 and later ignore the bar colour setters.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                    window.setStatusBarColor(bars);
                    window.setNavigationBarColor(bars);
                }
            }
            call.resolve();
        });
    }

    /** Stores the do-not-disturb setting for pushed calls. */
    @PluginMethod
    public void pushSettings(PluginCall call) {
        // A missing dnd flag is stored as false, which turns do-not-disturb off.
        IncomingPush.setDoNotDisturb(getContext(),
                Boolean.TRUE.equals(call.getBoolean("dnd", false)));
        call.resolve();
    }

    /** Returns the pending pushed call, if any. */
    @PluginMethod
    public void pushPending(PluginCall call) {
        // IncomingPush is read on the main thread, the same thread where pushAction and
        // incomingShow change it.
        getBridge().executeOnMainThread(() -> {
            JSObject result = new JSObject();
            Object pushed = IncomingPush.current();
            result.put("call", pushed == null ? JSONObject.NULL : pushed);
            call.resolve(result);
        });
    }

    /** Answers or declines a pushed call. */
    @PluginMethod
    public void pushAction(PluginCall call) {
        // Actions other than "answer" or "decline" resolve and change nothing.
        String callId = call.getString("callId", "");
        String action = call.getString("action", "");
        getBridge().executeOnMainThread(() -> {
            if ("answer".equals(action)) IncomingPush.markAnswered(getContext(), callId);
            else if ("decline".equals(action)) IncomingPush.decline(getContext(), callId);
            call.resolve();
        });
    }

    /** Reports the phone settings that decide whether call pushes can ring. */
    @PluginMethod
    public void pushChecks(PluginCall call) {
        // Resolves { notifications, fullScreen, unrestricted, manufacturer }. Before API 34
        // full-screen intents are always treated as allowed, and a missing NotificationManager is
        // also treated as allowed.
        JSObject result = new JSObject();
        result.put("notifications", NotificationManagerCompat.from(getContext()).areNotificationsEnabled());
        boolean fullScreen = Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE;
        if (!fullScreen) { // API 34+: full-screen intents are a grantable special access
            android.app.NotificationManager manager =
                    getContext().getSystemService(android.app.NotificationManager.class);
            fullScreen = manager == null || manager.canUseFullScreenIntent();
        }
        result.put("fullScreen", fullScreen);
        android.os.PowerManager power =
                (android.os.PowerManager) getContext().getSystemService(android.content.Context.POWER_SERVICE);
        result.put("unrestricted", power != null
                && power.isIgnoringBatteryOptimizations(getContext().getPackageName()));
        // Lower-casing with Locale.ROOT gives the same result whatever the device language is. A
        // missing manufacturer becomes "".
        String brand = Build.MANUFACTURER == null
                ? "" : Build.MANUFACTURER.toLowerCase(java.util.Locale.ROOT);
        result.put("manufacturer", brand);
        call.resolve(result);
    }

    /** Asks for the notification permission once, otherwise opens the matching settings page. */
    @PluginMethod
    public void pushFix(PluginCall call) {
        // For "notifications" on API 33 and later, the first request shows the permission prompt,
        // if an Activity is available. Because askedNotifications is then stored, later requests
        // open the app's notification settings. "fullScreen" on API 34 and later opens the
        // full-screen access page, and anything else opens the app details page.
        String what = call.getString("what", "");
        getBridge().executeOnMainThread(() -> {
            Context context = getContext();
            android.content.SharedPreferences preferences =
                    context.getSharedPreferences("beldevio_push", Context.MODE_PRIVATE);
            Intent intent;
            if ("notifications".equals(what) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && !preferences.getBoolean("askedNotifications", false) && getActivity() != null) {
                askForNotifications();
                call.resolve();
                return;
            }
            String packageName = context.getPackageName();
            // Reached when the permission prompt has already been shown once, or when the phone is
            // below API 33, where notifications have no runtime permission.
            if ("notifications".equals(what) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, packageName);
            } else if ("fullScreen".equals(what) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                intent = new Intent(android.provider.Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                        Uri.fromParts("package", packageName, null));
            } else {
                intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", packageName, null));
            }
            // The settings screen is started from the plugin context, so it needs its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
                call.resolve();
            } catch (ActivityNotFoundException e) {
                call.reject("Settings could not be opened");
            }
        });
    }

    /**
     * Does nothing below API 33, without an Activity, or when the permission is already granted.
     * The flag is stored before the prompt is shown, so it stays set even if the user dismisses
     * the dialog.
     */
    private void askForNotifications() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || getActivity() == null
                || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.POST_NOTIFICATIONS)
                        == PackageManager.PERMISSION_GRANTED) return;
        // Remembered so pushFix opens the settings page instead of asking again.
        getContext().getSharedPreferences("beldevio_push", Context.MODE_PRIVATE)
                .edit().putBoolean("askedNotifications", true).apply();
        ActivityCompat.requestPermissions(getActivity(),
                new String[]{Manifest.permission.POST_NOTIFICATIONS}, 4102);
    }

    // ===== hardware back ====================================================================
    // Hands the back button to the web layer when it listens for it; false lets the
    // caller fall back to the default handling.
    boolean sendBackButton() {
        // The event is sent only when JS has subscribed to backButton. Without a subscriber the
        // press is left to the default handling.
        if (!hasListeners("backButton")) return false;
        notifyListeners("backButton", new JSObject());
        return true;
    }

    /**
     * moveTaskToBack(true) sends the whole task to the background without finishing it, so the app
     * keeps running.
     */
    @PluginMethod
    public void moveToBackground(PluginCall call) {
        getBridge().executeOnMainThread(() -> {
            if (getActivity() != null) getActivity().moveTaskToBack(true);
            call.resolve();
        });
    }

    @Override
    protected void handleOnDestroy() {
        // An older instance destroyed after a newer one has loaded must not tear down the newer
        // one's audio, listeners or state.
        if (current != this) return; // only the live instance may release
        current = null;
        CallAudio audio = CallAudio.get(getContext());
        // Audio is stopped and the listener removed, so CallAudio keeps no reference to this
        // plugin after it is destroyed.
        audio.stop();
        audio.setListener(null);
        Ringer.get(getContext()).stop();
        CallService.update(getContext(), null);
        TelecomCalls.endAll();
        KeepAliveReceiver.listener = null;
        // Close any recording still open.
        Context finisher = getContext();
        // Queued behind any pending recording I/O, so every append already submitted is written
        // before the files are closed.
        recordingIo.execute(() -> Recordings.finishAll(finisher));
        // A configuration change keeps the background service running.
        if (getActivity() != null && getActivity().isChangingConfigurations()) return;
        // Reached only when the Activity is really finishing, not when it is being recreated.
        BackgroundService.stop(getContext());
    }

    @PluginMethod
    public void callStart(PluginCall call) {
        String callId = call.getString("callId", "");
        String rawTitle = call.getString("title", "");
        // The title is cut to 80 characters, and the number to 64. The callId must be 1–64
        // characters.
        String title = rawTitle == null ? "" : rawTitle.length() > 80 ? rawTitle.substring(0, 80) : rawTitle;
        boolean incoming = Boolean.TRUE.equals(call.getBoolean("incoming", false));
        String number = clip(call.getString("number", ""), 64);
        if (callId == null || callId.isEmpty() || callId.length() > 64) {
            call.reject("Invalid call");
            return;
        }
        getBridge().executeOnMainThread(() -> {
            // CallAudio gets the Activity along with the call. Then the screen is shown over the
            // lock screen and the notification permission is requested.
            CallAudio.get(getContext()).start(getActivity(), callId, title, incoming);
            // Only outgoing calls are placed through Telecom here.
            if (!incoming) TelecomCalls.placeOutgoing(getContext(), callId, number);
            setOverLockScreen(true);
            askForNotifications();
            call.resolve();
        });
    }

    @PluginMethod
    public void telecomStatus(PluginCall call) {
        // The Telecom status is read on the main thread, the same thread as the other TelecomCalls
        // calls.
        getBridge().executeOnMainThread(() -> {
            JSObject result = new JSObject();
            result.put("status", TelecomCalls.status(getContext()));
            call.resolve(result);
        });
    }

    @PluginMethod
    public void callAnswering(PluginCall call) {
        String callId = call.getString("callId", "");
        getBridge().executeOnMainThread(() -> {
            // Marks the call active in Telecom once the user answers it in the web layer.
            TelecomCalls.active(callId);
            call.resolve();
        });
    }

    @PluginMethod
    public void callHeld(PluginCall call) {
        String callId = call.getString("callId", "");
        // A missing held flag means the call is taken off hold.
        boolean isOnHold = Boolean.TRUE.equals(call.getBoolean("held", false));
        getBridge().executeOnMainThread(() -> {
            TelecomCalls.held(callId, isOnHold);
            call.resolve();
        });
    }

    @PluginMethod
    public void backgroundStart(PluginCall call) {
        // The account is clipped to 64 characters and passed to the service as a registration
        // hint.
        String registerHint = clip(call.getString("account", ""), 64);
        getBridge().executeOnMainThread(() -> {
            // The wish is stored before starting, so it is kept even when start returns false.
            BackgroundService.setWanted(getContext(), true);
            // `started` reports whether the service could actually be started.
            JSObject result = new JSObject();
            result.put("started", BackgroundService.start(getContext(), registerHint));
            call.resolve(result);
        });
    }

    @PluginMethod
    public void backgroundStop(PluginCall call) {
        getBridge().executeOnMainThread(() -> {
            // The wish is cleared first, then the service is stopped.
            BackgroundService.setWanted(getContext(), false);
            BackgroundService.stop(getContext());
            call.resolve();
        });
    }

    /** Reports the battery optimization exemption, whether the background service runs,
     *  and the phone's manufacturer. */
    @PluginMethod
    public void backgroundStatus(PluginCall call) {
        // Resolves { unrestricted, running, manufacturer }. The unrestricted and manufacturer
        // values are worked out the same way as in pushChecks.
        android.os.PowerManager power =
                (android.os.PowerManager) getContext().getSystemService(android.content.Context.POWER_SERVICE);
        JSObject result = new JSObject();
        boolean ignoring = power != null && power.isIgnoringBatteryOptimizations(
                getContext().getPackageName());
        result.put("unrestricted", ignoring);
        result.put("running", BackgroundService.isRunning());
        String brand = android.os.Build.MANUFACTURER == null
                ? "" : android.os.Build.MANUFACTURER.toLowerCase(java.util.Locale.ROOT);
        result.put("manufacturer", brand);
        call.resolve(result);
    }

    /**
     * Shows an incoming call, which needs a 1–64 character callId and a non-empty number. With
     * name "Desk" and number "100", the title is "Desk" and the subtitle "100". With no name and
     * calledNumber "200", they are "100" and "To your number 200". With neither, the subtitle is
     * "Incoming call".
     */
    @PluginMethod
    public void incomingShow(PluginCall call) {
        String callId = call.getString("callId", "");
        String number = clip(call.getString("number", ""), 64);
        String caller = clip(call.getString("name", ""), 80);
        // The dialed number, shown when the caller has no name.
        String calledNumber = clip(call.getString("calledNumber", ""), 64);
        if (callId == null || callId.isEmpty() || callId.length() > 64 || number.isEmpty()) {
            call.reject("Invalid call");
            return;
        }
        String title = caller.isEmpty() ? number : caller;
        String subtitle = !caller.isEmpty() ? number
                : !calledNumber.isEmpty() ? "To your number " + calledNumber : "Incoming call";

        getBridge().executeOnMainThread(() -> {
            // Links this call to a matching push call in IncomingPush. The returned code says
            // whether that push was already acted on.
            int adopted = IncomingPush.adopt(callId, number);
            // A push call already answered or declined is replayed to JS as a call action.
            if (adopted == IncomingPush.ANSWERED || adopted == IncomingPush.DECLINED) {
                JSObject data = new JSObject();
                data.put("callId", callId);
                data.put("action", adopted == IncomingPush.ANSWERED ? "answer" : "decline");
                // Posted to the main looper 300 ms later, so it fires after this call has already
                // resolved.
                new Handler(Looper.getMainLooper()).postDelayed(() -> notifyListeners("callAction", data), 300L);
            }
            // An already answered call skips the ringing notice and the Telecom incoming call, and
            // only brings the app over the lock screen.
            if (adopted == IncomingPush.ANSWERED) {
                setOverLockScreen(true);
                call.resolve();
                return;
            }
            // Shows the incoming-call service notice, registers the call with Telecom (with a null
            // name when the caller has none), and lets the Activity show over the lock screen.
            CallService.update(getContext(), CallService.Spec.incoming(callId, title, subtitle));
            TelecomCalls.addIncoming(getContext(), callId, number,
                    caller.isEmpty() ? null : caller);
            setOverLockScreen(true);
            call.resolve();
        });
    }

    @PluginMethod
    public void incomingDone(PluginCall call) {
        String incomingId = call.getString("callId", "");
        getBridge().executeOnMainThread(() -> {
            // Telecom ends the call only if it is still ringing, so a call that was answered keeps
            // going.
            TelecomCalls.endIfRinging(incomingId);
            // The call UI stays while another call is still in progress.
            if (!CallAudio.get(getContext()).inCall()) {
                CallService.update(getContext(), null);
                setOverLockScreen(false);
            }
            call.resolve();
        });
    }

    @PluginMethod
    public void ring(PluginCall call) {
        // A missing flag stops the ringer.
        boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
        getBridge().executeOnMainThread(() -> {
            if (on) Ringer.get(getContext()).start(); else Ringer.get(getContext()).stop();
            call.resolve();
        });
    }

    /**
     * Returns "" for null and otherwise keeps at most max UTF-16 characters. For example, a
     * 70-character number clipped to 64 keeps its first 64 characters.
     */
    private static String clip(String value, int max) {
        if (value == null) return "";
        return value.length() > max ? value.substring(0, max) : value;
    }

    /**
     * Lets the Activity appear over the lock screen and wake the screen while a call is ringing or
     * in progress. API 27 and later use the Activity setters, and older versions use window flags.
     * Without an Activity it does nothing.
     */
    private void setOverLockScreen(boolean over) {
        Activity activity = getActivity();
        if (activity == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            activity.setShowWhenLocked(over);
            activity.setTurnScreenOn(over);
        } else {
            if (over) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            } else {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            }
        }
    }

    @PluginMethod
    public void callConnected(PluginCall call) {
        String callId = call.getString("callId", "");
        getBridge().executeOnMainThread(() -> {
            // CallAudio is told the call is connected, and Telecom marks the same call active.
            CallAudio.get(getContext()).connected(callId);
            TelecomCalls.active(callId);
            call.resolve();
        });
    }

    @PluginMethod
    public void callRefreshRoute(PluginCall call) {
        getBridge().executeOnMainThread(() -> {
            // Re-reads the audio routes. Changes reach JS through the audioRoutes event sent by
            // the listener set in load.
            CallAudio.get(getContext()).refresh();
            call.resolve();
        });
    }

    @PluginMethod
    public void callSetRoute(PluginCall call) {
        String route = call.getString("route", "");
        getBridge().executeOnMainThread(() -> {
            // The route string is passed to CallAudio as given. The new state arrives as an
            // audioRoutes event.
            CallAudio.get(getContext()).setRoute(route);
            call.resolve();
        });
    }

    @PluginMethod
    public void callStop(PluginCall call) {
        getBridge().executeOnMainThread(() -> {
            // Stops audio, the ringer and every Telecom call, and stops showing over the lock
            // screen. The CallService notice and the background service are left running.
            CallAudio.get(getContext()).stop();
            Ringer.get(getContext()).stop();
            TelecomCalls.endAll();
            setOverLockScreen(false);
            call.resolve();
        });
    }
}
