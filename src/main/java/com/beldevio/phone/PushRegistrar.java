/*
 * Keeps this device's FCM token registered with the push endpoint for the signed-in account. It
 * stores the user, the encrypted secret and the last known server state in private preferences.
 * Sign-in, sign-out and token rotation each bump a generation counter, fetch the token
 * asynchronously and then POST on one worker thread, where sends from an older generation are
 * dropped. Register failures that can be retried are retried with back-off. Every state change is
 * saved and then forwarded to BeldevioPlugin.pushServerChanged on the main thread. Separately,
 * declined posts a one-off decline using the stored secret.
 */
package com.beldevio.phone;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Registers and unregisters the Android FCM push token with the push
 * endpoint so incoming calls can wake the phone.
 *
 * Works without the WebView; reports the resulting server state via
 * BeldevioPlugin.pushServerChanged.
 */
final class PushRegistrar {

    /** Default of the "endpoint" setting in PREFS, which points the registrar at another server. */
    private static final String ENDPOINT  = "https://api.example/webphone-addon/push.php";
    private static final String PREFS     = "beldevio_push";

    /**
     * Back-off delays in seconds, indexed by attempt number, so a register gets at most three
     * retries after the first POST.
     */
    private static final long[] RETRY_S   = {15, 60, 300};
    private static final int    TIMEOUT_MS = 15_000;

    /**
     * A single thread runs every POST, decrypt and scheduled retry in submission order, so two
     * requests never overlap.
     */
    private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Incremented by each sign-in, sign-out or background re-register; a queued or retrying send
     * whose captured value no longer matches is abandoned. Volatile because it is written on the
     * caller's thread and read on the worker.
     */
    private static volatile int generation = 0;

    private PushRegistrar() {}

    /** Last user we registered ({@code ""} = none). */
    static String user(Context ctx) {
        return prefs(ctx).getString("user", "");
    }

    /** True when a stored secret allows registering again without JS. */
    static boolean canResume(Context ctx) {
        return !prefs(ctx).getString("secret", "").isEmpty();
    }

    /** True when the app is set up to wake the phone for incoming calls:
     *  an account (named by {@link #user}), push switched on, resumable
     *  credentials and Firebase configured. */
    static boolean wakesPhone(Context ctx) {
        // All four must hold; for example, a registered user whose last state is "rate" does not
        // count as woken by push.
        return !user(ctx).isEmpty()
                && "on".equals(serverState(ctx))
                && canResume(ctx)
                && !FirebaseApp.getApps(ctx.getApplicationContext()).isEmpty();
    }

    /** Last push/server state we learned ({@code ""} = unknown, {@code "pending"} = a
     *  registration is in flight, else {@code on}/{@code off}/
     *  {@code rate}/{@code auth}/{@code error}). */
    static String serverState(Context ctx) {
        return prefs(ctx).getString("server", "");
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** A fresh sign-in: register and remember the user so a later token
     *  rotation can be re-registered without JS. */
    static void signedIn(Context ctx, String user, String passEnc, String secret) {
        final Context c = ctx.getApplicationContext();
        // Bumping the generation first cancels any earlier register or unregister still queued or
        // waiting to retry.
        final int gen = ++generation;
        // Record the credentials before fetching the token.
        prefs(c).edit()
                .putString("user", user)
                .putString("secret", secret != null ? secret : "")
                .apply();
        setState(c, "pending");
        // The state stays "pending" until the token arrives and the first POST's outcome is stored
        // by send.
        withToken(c, token -> send(c, gen, "register", user, passEnc, token, 0));
    }

    /** A sign-out: unregister and forget the user so a later token rotation
     *  does not re-register it. */
    static void signedOut(Context ctx, String user, String passEnc) {
        final Context c = ctx.getApplicationContext();
        final int gen = ++generation;
        final String recorded = user(c);
        // A missing user falls back to the recorded one; with recorded "u1" and user null, "u1" is
        // unregistered and its record cleared.
        final String unregUser = (user == null || user.isEmpty()) ? recorded : user;
        // Only forget the record if it is the account we are leaving.
        if (unregUser.equalsIgnoreCase(recorded)) {
            prefs(c).edit().remove("user").remove("secret").remove("server").apply();
        }
        // Without a password no request is sent, but the record has already been cleared and the
        // generation bump has cancelled pending registers.
        if (unregUser.isEmpty() || passEnc == null || passEnc.isEmpty()) return;
        // Unregister results are never stored and never retried, because send only handles the
        // register outcome.
        withToken(c, token -> send(c, gen, "unregister", unregUser, passEnc, token, 0));
    }

    /** FCM issued/rotated a token: a running app handles it itself; otherwise
     *  re-register with the stored credentials. */
    static void tokenChanged(Context ctx) {
        final Context c = ctx.getApplicationContext();
        final String user = user(c);
        if (user.isEmpty()) return; // no registered account → nothing to re-register
        // While the app runs, the plugin is notified and this method posts nothing itself.
        if (BeldevioPlugin.isAppRunning()) {
            BeldevioPlugin.pushTokenChanged();
            return;
        }
        final String secret = prefs(c).getString("secret", "");
        if (secret.isEmpty()) return;
        final int gen = ++generation;
        // The token callback runs on the main thread, so decryption is moved to the worker; if
        // decryption yields null, nothing is sent and the stored state is left as it was.
        withToken(c, token -> worker.execute(() -> {
            // Decrypt on the worker thread, off the main thread.
            String decrypted = BeldevioPlugin.decryptSecret(secret);
            if (decrypted != null) {
                send(c, gen, "register", user, decrypted, token, 0);
            }
        }));
    }

    /**
     * Declines a ringing call without opening the app, using the stored
     * credentials ({@code action=decline}), with one retry after 1.5 s when
     * the first attempt is retriable.
     * {@code onDone} runs on the main thread once done, or immediately when
     * there is nothing to send.
     */
    static void declined(Context ctx, String user, String callId, Runnable onDone) {
        final Context c = ctx.getApplicationContext();
        final String secret = prefs(c).getString("secret", "");
        // With nothing to send, onDone runs synchronously on the caller's thread rather than being
        // posted.
        if (secret.isEmpty() || user == null || user.isEmpty() || callId == null || callId.isEmpty()) {
            if (onDone != null) onDone.run();
            return;
        }
        worker.execute(() -> {
            try {
                String pass = BeldevioPlugin.decryptSecret(secret);
                // Returning here still reaches the finally block, so onDone is posted even when
                // decryption fails.
                if (pass == null) return;
                String extras = "call_id=" + enc(callId);
                Result r = post(c, "decline", user, pass, extras);
                // Only one retry is made and its result is ignored; declines never touch the
                // stored state or the generation.
                if (r.retry) {
                    Thread.sleep(1500);
                    post(c, "decline", user, pass, extras);
                }
            } catch (Exception ignored) {
                // best effort
            } finally {
                if (onDone != null) mainHandler.post(onDone);
            }
        });
    }

    private interface TokenUse { void use(String token); }

    /** Get the current FCM token (asynchronously) and use it. */
    private static void withToken(Context ctx, TokenUse use) {
        // Without a configured Firebase app, the state becomes "error" and no request is made.
        if (FirebaseApp.getApps(ctx).isEmpty()) { setState(ctx, "error"); return; }
        try {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                // A failed task, or a null or empty token, is reported as "error" and the caller's
                // action never runs.
                if (!task.isSuccessful() || task.getResult() == null || task.getResult().isEmpty()) {
                    setState(ctx, "error"); return;
                }
                use.use(task.getResult());
            });
        } catch (RuntimeException e) { setState(ctx, "error"); }
    }

    private static void send(Context ctx, int gen, String action, String user, String passEnc,
                             String token, int attempt) {
        worker.execute(() -> {
            // Checked again after the POST, so a request superseded while in flight does not
            // overwrite the newer state.
            if (gen != generation) return;
            Result r = post(ctx, action, user, passEnc, "token=" + enc(token) + "&platform=android");
            if (gen != generation) return; // superseded during the POST
            if ("register".equals(action)) {
                // For example, attempt 0 fails with a 503, so the state is set to "error" and the
                // send retries after 15 s, then 60 s, then 300 s; if attempt 3 also fails, 3 < 3
                // is false and r.state ("error") is stored.
                if (r.retry && attempt < RETRY_S.length) {
                    // Report the failure, then retry after a back-off.
                    setState(ctx, "error");
                    worker.schedule(() -> send(ctx, gen, action, user, passEnc, token, attempt + 1),
                            RETRY_S[attempt], TimeUnit.SECONDS);
                    return;
                }
                // Only register outcomes change the stored state.
                setState(ctx, r.state);
            }
        });
    }

    /** One POST to the push endpoint; maps the state from JSON + status. */
    private static Result post(Context ctx, String action, String user, String passEnc, String extras) {
        HttpURLConnection conn = null;
        try {
            // The extras string is appended as it stands, so callers must already have URL-encoded
            // it, as send and declined do through enc.
            StringBuilder body = new StringBuilder()
                    .append("user=").append(enc(user))
                    .append("&pass=").append(enc(passEnc))
                    .append("&action=").append(enc(action))
                    .append("&").append(extras)
                    .append("&app_version=").append(enc(appVersion(ctx)));
            byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);

            conn = (HttpURLConnection) new URL(prefs(ctx).getString("endpoint", ENDPOINT)).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setUseCaches(false);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("User-Agent", "Example Phone/" + appVersion(ctx) + " (Android)");
            // The length is the UTF-8 byte count, not the character count, which fixed-length
            // streaming requires.
            conn.setFixedLengthStreamingMode(data.length);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(data);
            }

            int code = conn.getResponseCode();
            // Responses with status 400 or above carry their body on the error stream; readJson
            // returns null if that stream is absent or not JSON.
            JSONObject json = readJson(code >= 400 ? conn.getErrorStream() : conn.getInputStream());
            String err = json == null ? "" : json.optString("error", "");

            // Order matters: rate limiting and auth are checked before the 5xx rule, so a 503
            // carrying "auth" maps to a non-retriable "auth".
            if (code == 429 || "too many tries".equals(err)) return new Result("rate", false);
            if (code == 403 || "auth".equals(err))           return new Result("auth", false);
            if (code >= 500)                                  return new Result("error", true);
            // Only an "ok": true body gives "on"; other outcomes, such as a 404 with no known
            // error, become non-retriable "error".
            if (json != null && json.optBoolean("ok", false)) return new Result("on", false);
            if ("off".equals(err))                            return new Result("off", false);
            return new Result("error", false);
        } catch (Exception e) {
            // Any exception, such as an I/O failure or a timeout after TIMEOUT_MS, counts as
            // transient and can be retried.
            return new Result("error", true); // network / timeout — transient, retriable
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /** Read and parse a (bounded) JSON body; null on any problem. Closes the stream. */
    private static JSONObject readJson(InputStream is) {
        if (is == null) return null;
        try (InputStream in = is; ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[2048];
            int n;
            while ((n = in.read(chunk)) != -1 && bos.size() < 8192) bos.write(chunk, 0, n);
            return new JSONObject(bos.toString("UTF-8"));
        } catch (Exception e) {
            return null;
        }
    }

    /** URL-encode a form value (UTF-8). Never null. */
    private static String enc(String s) {
        // Null becomes an empty value, so every form field is always present in the body.
        try { return URLEncoder.encode(s == null ? "" : s, "UTF-8"); }
        catch (UnsupportedEncodingException e) { return ""; }
    }

    private static String appVersion(Context ctx) {
        try {
            // versionName can be null, and an empty string is then sent in both the form field and
            // the User-Agent.
            String v = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
            return v == null ? "" : v;
        } catch (Exception e) {
            return "";
        }
    }

    private static void setState(Context ctx, String state) {
        // apply() writes the preference asynchronously, and the plugin is always notified on the
        // main thread whatever thread called this.
        prefs(ctx).edit().putString("server", state).apply();
        mainHandler.post(() -> BeldevioPlugin.pushServerChanged(state));
    }

    /** Outcome of one POST: the server state and whether to retry. */
    private static final class Result {
        /**
         * One of the values listed at serverState, apart from "" and "pending".
         */
        final String state;
        final boolean retry;
        Result(String state, boolean retry) { this.state = state; this.retry = retry; }
    }
}
