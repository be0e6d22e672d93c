/*
 * Runs the app inside a Capacitor bridge activity. It registers BeldevioPlugin before the bridge
 * starts and raises the WebView renderer's priority. It also attaches a listener that recreates
 * the activity when the renderer process dies, giving up after three restarts within ten minutes.
 * Call intents, whether delivered at creation or as new intents, may unlock the window over the
 * keyguard. Back presses go to the plugin first and otherwise send the task to the background.
 */
package com.beldevio.phone;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.WindowManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.PluginHandle;
import com.getcapacitor.WebViewListener;

/**
 * Hosts the webphone in the WebView of a Capacitor Bridge.
 *
 * If the WebView's renderer process dies, {@link RenderProcessRecovery}
 * recreates the activity (with a crash-loop guard).
 */
public class MainActivity extends BridgeActivity {

    // Crash-loop guard for the render-process-gone recovery.
    private static final int  MAX_RESTARTS    = 3;
    private static final long RESTART_WINDOW_MS = 10 * 60 * 1000L; // 10 min
    /**
     * Ring buffer of the last MAX_RESTARTS recreate times, in SystemClock.elapsedRealtime
     * milliseconds, where 0 marks a slot never filled; it is static so it outlives recreate(),
     * which builds a new activity instance in the same process.
     */
    private static final long[] restarts = new long[MAX_RESTARTS];
    /**
     * Next slot to overwrite, which once the buffer is full also holds the oldest of the recorded
     * restarts.
     */
    private static int restartIndex = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Register the Beldevio plugin BEFORE super.onCreate(), which
        // initialises the Bridge.
        registerPlugin(BeldevioPlugin.class);
        super.onCreate(savedInstanceState);

        // setRendererPriorityPolicy exists from API 26; passing false keeps the important priority
        // even while the WebView is not visible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && bridge != null && bridge.getWebView() != null) {
            // Keep the WebView renderer at important priority so Android is
            // less likely to kill it while the app is in the background.
            bridge.getWebView().setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);
        }
        if (bridge != null) {
            bridge.addWebViewListener(new RenderProcessRecovery());
        }

        // A call intent may need the activity shown over the lock screen.
        showOverLockScreenFor(getIntent());

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // The plugin lookup can fail when the bridge or plugin is gone, and the cast
                // relies on "Beldevio" being the BeldevioPlugin registered above.
                PluginHandle handle = bridge == null ? null : bridge.getPlugin("Beldevio");
                BeldevioPlugin plugin = handle == null
                        ? null
                        : (BeldevioPlugin) handle.getInstance();
                // When sendBackButton() returns false or there is no plugin, the task moves to the
                // background instead of finishing, so the activity and its WebView stay alive.
                if (plugin == null || !plugin.sendBackButton()) {
                    MainActivity.this.moveTaskToBack(true);
                }
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The lock-screen flags are applied before super delivers the intent to the bridge, so the
        // window can already show when the web side reacts.
        showOverLockScreenFor(intent);
        super.onNewIntent(intent);
    }

    /**
     * For a SHOW_CALL or ANSWER intent, shows the activity over the lock
     * screen and turns the screen on — but only while a call is showing or an
     * incoming push is pending.
     */
    private void showOverLockScreenFor(Intent intent) {
        String action = intent == null ? null : intent.getAction();
        boolean callIntent = "com.beldevio.phone.action.SHOW_CALL".equals(action)
                || "com.beldevio.phone.action.ANSWER".equals(action);
        if (!callIntent) return;

        // No live call and no pending incoming push: nothing to show.
        if (!CallService.isShowing() && IncomingPush.current() == null) return;

        // API 27 added setShowWhenLocked and setTurnScreenOn; older releases need the equivalent
        // window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }

    /** Recovers {@link MainActivity} when its WebView renderer process dies:
     *  recreates it, or closes the task if it already restarted
     *  {@link #MAX_RESTARTS} times within {@link #RESTART_WINDOW_MS}. */
    private final class RenderProcessRecovery extends WebViewListener {
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            long now = SystemClock.elapsedRealtime();
            // The current slot holds the restart from three recoveries ago; for example, with
            // restarts at 0, 2 and 4 minutes, a loss at 6 minutes finds 6 - 0 < 10 and closes,
            // while one at 11 minutes recreates and overwrites that slot.
            boolean loop = restarts[restartIndex] != 0
                    && now - restarts[restartIndex] < RESTART_WINDOW_MS;
            if (loop) {
                // Recovering again won't help. Tear the background service
                // down and close the task.
                BackgroundService.closedByAndroid(MainActivity.this);
                new Handler(Looper.getMainLooper()).post(() -> MainActivity.this.finishAndRemoveTask());
                // Returning true reports the lost renderer as handled; the actual finish or
                // recreate is posted to run on the main thread after this callback returns.
                return true;
            }
            restarts[restartIndex] = now;
            restartIndex = (restartIndex + 1) % MAX_RESTARTS;
            new Handler(Looper.getMainLooper()).post(() -> MainActivity.this.recreate());
            return true;
        }
    }
}
