/*
 * Holds one process-wide call state and keeps the audio output matched to it. start() records the
 * call, watches for device changes and posts the call notification through CallService. apply()
 * picks a target route (the chosen one if it is still available, else headset, then Bluetooth,
 * earpiece, speaker) and sets it through Telecom, setCommunicationDevice on API 31+, or the legacy
 * speaker and SCO calls. It then records the route, updates the proximity lock and publishes
 * routes to the listener. All delayed work runs on a main-looper Handler, and stop() clears
 * everything and resets routing.
 */
package com.beldevio.phone;

import android.app.Activity;
import android.content.Context;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

// Tracks the active call's audio route, volume key stream and proximity wake lock.
final class CallAudio {
    /**
     * onRoutes gets the ordered available routes and the current one. onCallAction gets actions
     * passed in through requestAction.
     */
    interface Listener {
        void onRoutes(List<String> routes, String current);

        void onCallAction(String callId, String action);
    }

    static final String EARPIECE = "earpiece";
    static final String SPEAKER = "speaker";
    static final String HEADSET = "headset";
    static final String BLUETOOTH = "bluetooth";

    private static CallAudio instance;

    /**
     * A lazy, synchronized singleton bound to the application context.
     */
    static synchronized CallAudio get(Context context) {
        if (instance == null) instance = new CallAudio(context.getApplicationContext());
        return instance;
    }

    private final Context app;
    private final AudioManager audio;
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Held weakly so this long-lived singleton never keeps a finished activity alive.
     */
    private WeakReference<Activity> activity = new WeakReference<>(null);
    private String callId;
    private String title = "";
    private boolean incoming;
    /**
     * The route picked by the user or reported by Telecom. Null means apply() falls back to
     * priority order.
     */
    private String chosen;
    // Route last applied; current() falls back to it.
    private String applied;
    /**
     * Zero means not connected yet. It is passed to the call notification.
     */
    private long connectedAt;
    private boolean watchingDevices;
    private Listener listener;
    private PowerManager.WakeLock proximity;

    private final AudioDeviceCallback deviceCallback = new AudioDeviceCallback() {
        @Override
        public void onAudioDevicesAdded(AudioDeviceInfo[] devices) {
            // A newly attached headset or Bluetooth device overrides the manual route choice.
            for (AudioDeviceInfo device : devices) {
                String route = routeOf(device.getType());

                // Clearing the choice lets the next apply() switch to the new device by priority.
                if (HEADSET.equals(route) || BLUETOOTH.equals(route)) chosen = null;
            }

            // Re-applies after 400 ms and again at 1200 ms instead of at once.
            applySoon();
        }

        @Override
        public void onAudioDevicesRemoved(AudioDeviceInfo[] devices) {
            applySoon();
        }
    };

    /**
     * Resets only if no new call has started in the meantime. start() also cancels pending runs.
     */
    private final Runnable clearAfterCall = () -> {
        if (callId == null) resetRoute();
    };

    private final Runnable applyTask = this::apply;

    private CallAudio(Context app) {
        this.app = app;
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    }

    void setListener(Listener listener) {
        this.listener = listener;
    }

    boolean inCall() {
        return callId != null;
    }

    /**
     * callId must not be null. Restarting the same call keeps its chosen route and connection
     * time.
     */
    void start(Activity activity, String callId, String title, boolean incoming) {
        main.removeCallbacks(clearAfterCall);

        boolean sameCall = callId.equals(this.callId);

        this.callId = callId;
        this.title = title;
        this.incoming = incoming;
        if (!sameCall) {
            // A new call must not inherit the route of the previous one.
            chosen = null;
            applied = null;
            connectedAt = 0L;
        }

        if (activity != null) {
            this.activity = new WeakReference<>(activity);

            // Hardware volume keys control the voice call stream.
            activity.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        }

        // Registered once, with the main handler, so device callbacks run on the same thread as
        // the posted tasks.
        if (!watchingDevices) {
            audio.registerAudioDeviceCallback(deviceCallback, main);
            watchingDevices = true;
        }

        CallService.update(app, CallService.Spec.ongoing(callId, title, incoming, connectedAt));
        refresh();
    }

    void connected(String callId) {
        // Ignores connections reported for any call other than the current one.
        if (this.callId == null || !this.callId.equals(callId)) return;

        connectedAt = System.currentTimeMillis();
        CallService.update(app, CallService.Spec.ongoing(this.callId, title, incoming, connectedAt));
    }

    void stop() {
        main.removeCallbacks(applyTask);

        boolean hadCall = callId != null;

        callId = null;
        chosen = null;
        applied = null;
        connectedAt = 0L;

        if (watchingDevices) {
            audio.unregisterAudioDeviceCallback(deviceCallback);
            watchingDevices = false;
        }
        releaseProximity();

        // The route reset and volume-stream restore happen only if a call was active. The
        // notification is cleared in every case.
        if (hadCall) {
            resetRoute();

            // Repeat the reset in case the route gets restored shortly after the call ends.
            main.postDelayed(clearAfterCall, 800);
            main.postDelayed(clearAfterCall, 2500);

            // Return the volume keys to their default stream.
            Activity activity = this.activity.get();
            if (activity != null) {
                activity.setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
            }
        }

        CallService.update(app, null);
    }

    /**
     * Telecom's route is recorded as both chosen and applied without calling apply(), so no
     * request goes back to Telecom.
     */
    void telecomRouteChanged(String callId, String route) {
        if (this.callId == null || !this.callId.equals(callId) || route == null) return;

        chosen = route;
        applied = route;
        updateProximity();
        publish();
    }

    /**
     * Returns true once the action is handed to the listener. False tells the caller to clean up
     * itself.
     */
    boolean requestAction(String callId, String action) {
        Listener listener = this.listener;

        if (listener == null || callId == null) return false;

        listener.onCallAction(callId, action);

        return true;
    }

    /**
     * Routes not in available() are ignored. Pending reapplies are dropped and the route is
     * applied at once.
     */
    void setRoute(String route) {
        if (callId == null || !available().contains(route)) return;

        chosen = route;
        main.removeCallbacks(applyTask);
        apply();
    }

    /**
     * Applies now and again at 400 and 1200 ms. Removing earlier tasks first keeps repeated calls
     * from piling up.
     */
    void refresh() {
        main.removeCallbacks(applyTask);
        apply();
        main.postDelayed(applyTask, 400);
        main.postDelayed(applyTask, 1200);
    }

    private void applySoon() {
        main.removeCallbacks(applyTask);
        main.postDelayed(applyTask, 400);
        main.postDelayed(applyTask, 1200);
    }

    private void apply() {
        if (callId == null) return;
        List<String> routes = available();

        // Use the chosen route if it is still available, otherwise the default by priority.
        String target = chosen;
        // Example: chosen is Bluetooth but the device is gone, and routes are [earpiece, speaker,
        // headset]; the target becomes headset.
        if (target == null || !routes.contains(target)) {
            if (routes.contains(HEADSET)) {
                target = HEADSET;
            } else if (routes.contains(BLUETOOTH)) {
                target = BLUETOOTH;
            } else if (routes.contains(EARPIECE)) {
                target = EARPIECE;
            } else if (routes.contains(SPEAKER)) {
                target = SPEAKER;
            }
        }
        // When no known route exists, nothing is applied or published.
        if (target == null) return;

        if (TelecomCalls.isTracked(callId)) {
            // Telecom-managed calls switch routes through Telecom.
            if (!target.equals(current())) TelecomCalls.requestRoute(callId, target);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AudioDeviceInfo desired = findCommunicationDevice(target);
            AudioDeviceInfo current = audio.getCommunicationDevice();

            // Device IDs are compared so the device is set only when it actually differs.
            if (desired != null && (current == null || current.getId() != desired.getId())) {
                audio.setCommunicationDevice(desired);
            }
        } else {
            applyLegacy(target);
        }

        // This is recorded even when Telecom switches asynchronously; on API 31+, current() reads
        // the real device instead.
        applied = target;
        updateProximity();
        publish();
    }

    List<String> available() {
        List<String> routes = new ArrayList<>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            for (AudioDeviceInfo device : audio.getAvailableCommunicationDevices()) {
                add(routes, routeOf(device.getType()));
            }
        } else {
            // A2DP outputs are skipped because Bluetooth call audio uses SCO.
            for (AudioDeviceInfo device : audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                int type = device.getType();
                if (type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) continue;
                add(routes, routeOf(type));
            }
        }

        // The list is in a fixed display order, which differs from the priority order in apply().
        List<String> ordered = new ArrayList<>();
        for (String route : new String[]{EARPIECE, SPEAKER, BLUETOOTH, HEADSET}) {
            if (routes.contains(route)) ordered.add(route);
        }

        return ordered;
    }

    /**
     * Null when no call is active. On API 31+ a device of an unmapped type yields null.
     */
    String current() {
        if (callId == null) return null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AudioDeviceInfo device = audio.getCommunicationDevice();
            if (device == null) return applied;
            return routeOf(device.getType());
        }

        return applied;
    }

    private static void add(List<String> routes, String route) {
        if (route != null && !routes.contains(route)) routes.add(route);
    }

    /**
     * Several device types collapse into one route. Unmapped types give null, which add() drops.
     */
    private static String routeOf(int type) {
        switch (type) {
            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
                return EARPIECE;

            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
                return SPEAKER;

            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
            case AudioDeviceInfo.TYPE_USB_DEVICE:
            case AudioDeviceInfo.TYPE_USB_HEADSET:
                return HEADSET;

            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
            case AudioDeviceInfo.TYPE_HEARING_AID:
            case AudioDeviceInfo.TYPE_BLE_HEADSET:
            case AudioDeviceInfo.TYPE_BLE_SPEAKER:
                return BLUETOOTH;

            default:
                return null;
        }
    }

    /**
     * The first matching device wins.
     */
    private AudioDeviceInfo findCommunicationDevice(String route) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return null;

        for (AudioDeviceInfo device : audio.getAvailableCommunicationDevices()) {
            if (route.equals(routeOf(device.getType()))) return device;
        }

        return null;
    }

    /**
     * Earpiece and headset both leave the speakerphone off, and the system picks the wired output.
     */
    private void applyLegacy(String route) {
        if (BLUETOOTH.equals(route)) {
            audio.setSpeakerphoneOn(false);

            if (!audio.isBluetoothScoOn()) {
                audio.startBluetoothSco();
                audio.setBluetoothScoOn(true);
            }

            return;
        }

        if (audio.isBluetoothScoOn()) {
            audio.setBluetoothScoOn(false);
            audio.stopBluetoothSco();
        }

        audio.setSpeakerphoneOn(SPEAKER.equals(route));
    }

    private void resetRoute() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            audio.clearCommunicationDevice();
            return;
        }

        if (audio.isBluetoothScoOn()) {
            audio.setBluetoothScoOn(false);
            audio.stopBluetoothSco();
        }

        audio.setSpeakerphoneOn(false);
    }

    /**
     * Publishes only while a call is active.
     */
    private void publish() {
        Listener listener = this.listener;
        if (listener != null && callId != null) listener.onRoutes(available(), current());
    }

    // The proximity lock blanks the screen near the ear; it is held only on the earpiece route.
    private void updateProximity() {
        if (EARPIECE.equals(current())) {
            acquireProximity();
        } else {
            releaseProximity();
        }
    }

    private void acquireProximity() {
        if (proximity == null) {
            PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
            // Without support, proximity stays null and the check is retried on the next acquire.
            if (power == null || !power.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) return;

            proximity = power.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "beldevio:call-proximity");
            // Not reference-counted, so one release undoes any number of acquires.
            proximity.setReferenceCounted(false);
        }

        if (!proximity.isHeld()) {
            // The timeout is 4*60*60*1000 = 14,400,000 ms, so the lock ends after four hours even
            // if never released.
            proximity.acquire(4 * 60 * 60 * 1000L);
        }
    }

    private void releaseProximity() {
        // The release flag keeps the screen off until the object near the sensor moves away.
        if (proximity != null && proximity.isHeld()) {
            proximity.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY);
        }
    }
}
