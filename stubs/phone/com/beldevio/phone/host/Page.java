/*
 * Stand-in for the page, which is not part of this repo: it posts plugin calls to the bridge the
 * way native-bridge.js does (callbackId, pluginId, methodName, options through "androidBridge")
 * and reads back what the bridge sends with window.Capacitor.fromNative.
 */
package com.beldevio.phone.host;

import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadow.api.Shadow;

public final class Page {
    private static final String PREFIX = "window.Capacitor.fromNative(";

    private final WebView webView;
    private final Object bridge;
    /** Callback ids are unique on the phone, whichever Page posts them. */
    private static int nextId = 1;
    private int read = 0;

    public Page(BridgeActivity activity) {
        webView = activity.getBridge().getWebView();
        bridge = ((ShadowRecordingWebView) Shadow.extract(webView)).getJavascriptInterface("androidBridge");
    }

    /** Posts one message as native-bridge.js would, and lets the phone run it. */
    public void post(JSONObject message) {
        try {
            Method postMessage = bridge.getClass().getMethod("postMessage", String.class);
            postMessage.invoke(bridge, message.toString());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Phone.settle();
    }

    /** Calls a method of the plugin Beldevio; returns the call's callbackId. */
    public String call(String method, Object... options) {
        try {
            String id = String.valueOf(nextId++);
            JSONObject opts = new JSONObject();
            for (int i = 0; i + 1 < options.length; i += 2) opts.put((String) options[i], options[i + 1]);
            post(new JSONObject().put("callbackId", id).put("pluginId", "Beldevio")
                    .put("methodName", method).put("options", opts));
            return id;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Listens for an event, as the page's addListener does; the events come under the returned id. */
    public String listen(String event) {
        return call("addListener", "eventName", event);
    }

    /** Everything the bridge sent to the page, oldest first. */
    public List<JSONObject> all() {
        List<JSONObject> all = new ArrayList<>();
        for (String script : ((ShadowRecordingWebView) Shadow.extract(webView)).scripts()) {
            if (!script.startsWith(PREFIX)) continue;
            try {
                all.add(new JSONObject(script.substring(PREFIX.length(), script.length() - 1)));
            } catch (JSONException ignored) {
                // Not a message of the bridge.
            }
        }
        return all;
    }

    /** What the bridge sent since the last call of this method. */
    public List<JSONObject> fresh() {
        List<JSONObject> all = all();
        List<JSONObject> fresh = new ArrayList<>(all.subList(Math.min(read, all.size()), all.size()));
        read = all.size();
        return fresh;
    }

    /** The messages sent under this callbackId: a call's reply, or a listener's events. */
    public List<JSONObject> under(String callbackId) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject message : all()) {
            if (callbackId.equals(message.optString("callbackId"))) found.add(message);
        }
        return found;
    }

    /** The data of the last message under this callbackId, or null. */
    public JSONObject reply(String callbackId) {
        List<JSONObject> found = under(callbackId);
        return found.isEmpty() ? null : found.get(found.size() - 1).optJSONObject("data");
    }
}
