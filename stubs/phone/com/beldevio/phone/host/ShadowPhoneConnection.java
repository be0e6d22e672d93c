/*
 * The phone's Telecom as it switches a call's audio, which Robolectric leaves out: a connection's
 * request for a route sets the phone's available communication device of that kind, then tells
 * the connection its new endpoint. A route with no such device changes nothing.
 */
package com.beldevio.phone.host;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.telecom.CallAudioState;
import android.telecom.CallEndpoint;
import android.telecom.Connection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowConnection;

@Implements(Connection.class)
public class ShadowPhoneConnection extends ShadowConnection {
    /** Telecom's routes, each with its endpoint type and the type of the phone's audio device. */
    private static final int[][] ROUTES = {
        {CallAudioState.ROUTE_EARPIECE, CallEndpoint.TYPE_EARPIECE, AudioDeviceInfo.TYPE_BUILTIN_EARPIECE},
        {CallAudioState.ROUTE_SPEAKER, CallEndpoint.TYPE_SPEAKER, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER},
        {CallAudioState.ROUTE_WIRED_HEADSET, CallEndpoint.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADSET},
        {CallAudioState.ROUTE_BLUETOOTH, CallEndpoint.TYPE_BLUETOOTH, AudioDeviceInfo.TYPE_BLUETOOTH_SCO},
    };

    @RealObject
    private Connection connection;

    @Implementation
    protected void setAudioRoute(int route) {
        AudioManager audio = Phone.app().getSystemService(AudioManager.class);
        for (int[] known : ROUTES) {
            if (known[0] != route) continue;
            for (AudioDeviceInfo device : audio.getAvailableCommunicationDevices()) {
                if (device.getType() != known[2]) continue;
                // Telecom switches and reports it later, on the main thread.
                new Handler(Looper.getMainLooper()).post(() -> {
                    audio.setCommunicationDevice(device);
                    connection.onCallEndpointChanged(new CallEndpoint(device.getProductName(), known[1]));
                });
                return;
            }
        }
    }
}
