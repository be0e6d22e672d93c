/*
 * Wraps one self-managed call as an Android Telecom Connection, so the system call UI and
 * Bluetooth or car controls can drive it. Answer, reject, hangup, hold and unhold become string
 * actions passed to CallAudio.requestAction. When IncomingPush still holds the call as pending,
 * answer and reject go to IncomingPush and the plugin instead. Audio-route changes flow both ways:
 * Telecom's current route is reported to CallAudio as "earpiece", "bluetooth", "headset" or
 * "speaker", and requestRoute turns those same names back into a Telecom request. end() is the
 * single teardown path, shared by the fallbacks here and by outside callers.
 */
package com.beldevio.phone;

import android.content.Context;
import android.os.Build;
import android.os.OutcomeReceiver;
import android.telecom.CallAudioState;
import android.telecom.CallEndpoint;
import android.telecom.CallEndpointException;
import android.telecom.Connection;
import android.telecom.DisconnectCause;

import java.util.ArrayList;
import java.util.List;

/**
 * One call's Telecom Connection. The system call UI drives the call through
 * its callbacks, which are passed on to the CallAudio layer.
 */
final class BeldevioConnection extends Connection {

  private final Context app;
  String callId;
  /**
   * Holds the latest endpoint list from onAvailableCallEndpointsChanged; requestRoute searches it
   * on Android 14 and up, and it stays empty until Telecom first reports endpoints.
   */
  private List<CallEndpoint> endpoints = new ArrayList<>();

  BeldevioConnection(Context app, String callId) {
    this.app = app;
    this.callId = callId;

    // Self-managed with VoIP audio mode: the app, not the system dialer, owns the call's media,
    // and Telecom only coordinates focus and routing.
    setConnectionProperties(PROPERTY_SELF_MANAGED);
    setAudioModeIsVoip(true);
    setConnectionCapabilities(CAPABILITY_HOLD | CAPABILITY_SUPPORT_HOLD | CAPABILITY_MUTE);
  }

  @Override
  public void onAnswer() {
    // Still a pending push on this device: mark it answered and open the app,
    // which answers the call.
    if (IncomingPush.isPending(callId)) {
      IncomingPush.markAnswered(app, callId);
      BeldevioPlugin.openForAnswer(app, callId);
      return;
    }
    // Below here the call is not pending in IncomingPush, so CallAudio performs the answer.
    CallAudio.get(app).requestAction(callId, "answer");
  }

  @Override
  public void onAnswer(int videoState) {
    // Video state is ignored; every answer takes the audio-only path.
    onAnswer();
  }

  @Override
  public void onReject() {
    if (IncomingPush.isPending(callId)) {
      IncomingPush.decline(app, callId);
      return;
    }
    // Stops ringing locally before the decline request, so the ringtone ends even while CallAudio
    // is still processing it.
    Ringer.get(app).stop();

    // When requestAction returns false, the connection is closed here as REJECTED so Telecom does
    // not keep a ringing call.
    if (!CallAudio.get(app).requestAction(callId, "decline")) {
      end(DisconnectCause.REJECTED);
    }
  }

  @Override
  public void onDisconnect() {
    if (IncomingPush.isPending(callId)) {
      IncomingPush.decline(app, callId);
      return;
    }
    // Same fallback as onReject: a false return from requestAction ends the connection locally
    // with cause LOCAL.
    if (!CallAudio.get(app).requestAction(callId, "hangup")) {
      end(DisconnectCause.LOCAL);
    }
  }

  @Override
  public void onAbort() {
    // Abort takes the hangup path, including the pending-push decline.
    onDisconnect();
  }

  @Override
  public void onHold() {
    CallAudio.get(app).requestAction(callId, "hold");
  }

  @Override
  public void onUnhold() {
    CallAudio.get(app).requestAction(callId, "unhold");
  }

  @Override
  public void onShowIncomingCallUi() {
    // Nothing to show here.
  }

  @Override
  public void onSilence() {
    Ringer.get(app).stop();
  }

  @Override
  public void onAvailableCallEndpointsChanged(List<CallEndpoint> availableEndpoints) {
    // Copied into a new list, so later changes to Telecom's list do not affect the cached one.
    endpoints = new ArrayList<>(availableEndpoints);
  }

  @Override
  public void onCallEndpointChanged(CallEndpoint endpoint) {
    // Endpoint types with no route name map to null, which is passed on to CallAudio unchanged.
    CallAudio.get(app).telecomRouteChanged(callId, routeOfEndpoint(endpoint.getEndpointType()));
  }

  @Override
  public void onCallAudioStateChanged(CallAudioState state) {
    // Fallback below Android 14.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return;
    // On API 34 and up onCallEndpointChanged reports the route, so returning early here keeps each
    // change from being reported twice.
    CallAudio.get(app).telecomRouteChanged(callId, routeOfAudioState(state.getRoute()));
  }

  /** Asks Telecom to switch the call's audio to the given route. */
  void requestRoute(String route) {
    // On API 34 and up the matching CallEndpoint is requested, for example "speaker" matches the
    // endpoint of TYPE_SPEAKER; the result and errors of that request are not acted on.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      for (CallEndpoint endpoint : endpoints) {
        if (route.equals(routeOfEndpoint(endpoint.getEndpointType()))) {
          requestCallEndpointChange(endpoint, app.getMainExecutor(),
              new OutcomeReceiver<Void, CallEndpointException>() {
                @Override public void onResult(Void result) {}
                @Override public void onError(CallEndpointException error) {}
              });
          return;
        }
      }
      // No matching endpoint available: fall back to the legacy route.
    }
    // Reached below API 34 or when no cached endpoint matches; an unknown name gives 0 and no
    // route is set.
    int audioRoute = audioRouteOf(route);
    if (audioRoute != 0) setAudioRoute(audioRoute);
  }

  private static String routeOfEndpoint(int type) {
    switch (type) {
      case CallEndpoint.TYPE_EARPIECE: return "earpiece";
      case CallEndpoint.TYPE_BLUETOOTH: return "bluetooth";
      case CallEndpoint.TYPE_WIRED_HEADSET: return "headset";
      case CallEndpoint.TYPE_SPEAKER: return "speaker";
      default: return null;
    }
  }

  private static String routeOfAudioState(int route) {
    switch (route) {
      case CallAudioState.ROUTE_EARPIECE: return "earpiece";
      case CallAudioState.ROUTE_BLUETOOTH: return "bluetooth";
      case CallAudioState.ROUTE_WIRED_HEADSET: return "headset";
      case CallAudioState.ROUTE_SPEAKER: return "speaker";
      default: return null;
    }
  }

  private static int audioRouteOf(String route) {
    switch (route) {
      case "earpiece": return CallAudioState.ROUTE_EARPIECE;
      case "bluetooth": return CallAudioState.ROUTE_BLUETOOTH;
      case "headset": return CallAudioState.ROUTE_WIRED_HEADSET;
      case "speaker": return CallAudioState.ROUTE_SPEAKER;
      default: return 0; // no legacy equivalent
    }
  }

  /** Report `cause` to telecom and tear our side down. */
  void end(int cause) {
    // Makes end idempotent: a second call, for example from an outside caller after onReject's
    // fallback, does not disconnect or destroy the connection again.
    if (getState() == Connection.STATE_DISCONNECTED) return;
    setDisconnected(new DisconnectCause(cause));
    destroy();
    // Runs after destroy so that TelecomCalls.forget drops the connection only once Telecom has
    // been told it is gone.
    TelecomCalls.forget(this);
  }
}
