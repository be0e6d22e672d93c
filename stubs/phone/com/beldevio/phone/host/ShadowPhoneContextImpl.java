/*
 * The phone's service starts and stops as Android takes them: in the order that the app asks for
 * them, where Robolectric keeps the two in lists of their own. Phone runs them from this queue.
 */
package com.beldevio.phone.host;

import android.content.ComponentName;
import android.content.Intent;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.Queue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = "android.app.ContextImpl")
public class ShadowPhoneContextImpl extends ShadowContextImpl {
    /** Each service asked for: true to start it, false to stop it. */
    static final Queue<Map.Entry<Intent, Boolean>> requests = new ArrayDeque<>();

    @Implementation
    @Override
    protected ComponentName startService(Intent service) {
        requests.add(Map.entry(service, true));
        return super.startService(service);
    }

    @Implementation
    @Override
    protected boolean stopService(Intent service) {
        requests.add(Map.entry(service, false));
        return super.stopService(service);
    }
}
