/*
 * Routes calls through a self-managed telecom phone account and tracks them by call id in two
 * maps. pending holds calls handed to the system whose Connection does not exist yet, and
 * connections holds the live ones. addIncoming() and placeOutgoing() create a pending entry before
 * asking TelecomManager. The connection service then calls attach(), which moves the entry into
 * connections and applies any state requested meanwhile; forget() drops it later. State requests
 * act on a live connection when there is one and otherwise only overwrite the pending wish.
 */
package com.beldevio.phone;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Self-managed {@link android.telecom.PhoneAccount} management: beldevio places and receives its
 * calls through its own self-managed {@link PhoneAccount} and keeps track of the connections
 * created by the ConnectionService.
 * <p>
 *
 * Used on API 26 and up.
 */
final class TelecomCalls {
  /**
   * Extra keys that carry the call id and caller name through the telecom extras into the
   * ConnectionRequest, where extra() reads them back.
   */
  static final String EXTRA_CALL_ID = "com.beldevio.phone.CALL_ID";
  static final String EXTRA_NAME = "com.beldevio.phone.CALLER_NAME";

  // Id of the app's own phone account.
  private static final String ACCOUNT_ID = "beldevio";

  /**
   * Set only by a successful register(); addIncoming() and placeOutgoing() refuse every call until
   * then.
   */
  private static boolean registered;

  private static final Map<String, BeldevioConnection> connections = new HashMap<>();

  // Calls handed to the system but without a live Connection yet — either still ringing,
  // or dialing before the ConnectionService attached.
  // The value is the state wanted meanwhile; attach() applies it.
  private enum Wanted {
    RINGING,
    DIALING,
    ACTIVE,
    HELD,
    ENDED
  }

  /**
   * An id normally sits in at most one of pending and connections, since attach() moves it from
   * the first to the second.
   */
  private static final Map<String, Wanted> pending = new HashMap<>();

  private TelecomCalls() {}

  static boolean available(Context context) {
    // Self-managed accounts need API 26 and a device feature for connection services or telecom.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return false;
    }

    PackageManager packageManager = context.getPackageManager();
    return packageManager.hasSystemFeature(PackageManager.FEATURE_CONNECTION_SERVICE)
        || packageManager.hasSystemFeature(PackageManager.FEATURE_TELECOM);
  }

  private static PhoneAccountHandle handle(Context context) {
    return new PhoneAccountHandle(
        new ComponentName(context, BeldevioConnectionService.class), ACCOUNT_ID);
  }

  private static TelecomManager telecom(Context context) {
    return (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
  }

  /** Idempotent. Failures are swallowed — the presentation merely won't be native. */
  static void register(Context context) {
    // Registers at most once per process; a failed attempt leaves the flag false, so a later call
    // tries again.
    if (registered || !available(context)) return;
    try {
      PhoneAccount account = PhoneAccount.builder(handle(context), "BELDEVIO Phone")
          .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
          .addSupportedUriScheme(PhoneAccount.SCHEME_TEL)
          .addSupportedUriScheme(PhoneAccount.SCHEME_SIP)
          .setIcon(Icon.createWithResource(context, R.mipmap.ic_launcher))
          .build();
      telecom(context).registerPhoneAccount(account);
      registered = true;
    } catch (RuntimeException e) {
      // Registration not possible.
      registered = false;
    }
  }

  /** @return whether the incoming call was handed to the system. */
  static boolean addIncoming(Context context, String callId, String number, String callerName) {
    // An id already pending or live is refused, so a repeated incoming notification cannot ring
    // twice.
    if (!registered || callId == null || connections.containsKey(callId) || pending.containsKey(callId)) {
      return false;
    }
    try {
      TelecomManager telecom = telecom(context);
      PhoneAccountHandle handle = handle(context);
      // Incoming calls are not permitted for the account right now.
      if (!telecom.isIncomingCallPermitted(handle)) return false;
      Bundle extras = new Bundle();
      extras.putString(EXTRA_CALL_ID, callId);
      if (callerName != null) extras.putString(EXTRA_NAME, callerName);
      // The call bundle carries the id and name at top level and also nests the original extras,
      // so extra() finds them either way.
      Bundle call = new Bundle(extras);
      call.putParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS, Uri.fromParts(PhoneAccount.SCHEME_TEL, number, null));
      // The extras arrive again in the ConnectionRequest — see extra().
      call.putBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS, extras);
      // Recorded before addNewIncomingCall() so attach() finds the entry even if the service
      // answers at once, and removed again if the request throws.
      pending.put(callId, Wanted.RINGING);
      telecom.addNewIncomingCall(handle, call);
      return true;
    } catch (RuntimeException e) {
      pending.remove(callId);
      return false;
    }
  }

  /** @return whether the outgoing call was handed to the system. */
  static boolean placeOutgoing(Context context, String callId, String number) {
    if (!registered || callId == null || number == null || number.isEmpty() || connections.containsKey(callId)
        || pending.containsKey(callId)) {
      return false;
    }
    try {
      TelecomManager telecom = telecom(context);
      PhoneAccountHandle handle = handle(context);
      if (!telecom.isOutgoingCallPermitted(handle)) return false;
      Bundle extras = new Bundle();
      extras.putString(EXTRA_CALL_ID, callId);
      Bundle connectionRequest = new Bundle();
      // Naming the own handle routes this placeCall() through the self-managed account registered
      // above.
      connectionRequest.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, handle);
      connectionRequest.putBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS, extras);
      pending.put(callId, Wanted.DIALING);
      telecom.placeCall(Uri.fromParts(PhoneAccount.SCHEME_TEL, number, null), connectionRequest);
      return true;
    } catch (RuntimeException e) {
      pending.remove(callId);
      return false;
    }
  }

  /** Whether the beldevio account is registered with the self-managed capability. */
  private static boolean isOwnSelfManaged(TelecomManager telecom, PhoneAccountHandle handle) {
    try {
      PhoneAccount account = telecom.getPhoneAccount(handle);
      return account != null && account.hasCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED);
    } catch (RuntimeException e) {
      return false;
    }
  }

  /** Diagnostics: registration of the account and whether calls are currently permitted. */
  static String status(Context context) {
    if (!available(context)) return "not available";
    // Produces a line such as "registered=true ownAccount=true incomingOk=true outgoingOk=false",
    // with an error suffix instead when a query throws.
    StringBuilder result = new StringBuilder("registered=").append(registered);
    try {
      TelecomManager telecom = telecom(context);
      PhoneAccountHandle handle = handle(context);
      result.append(" ownAccount=").append(isOwnSelfManaged(telecom, handle))
          .append(" incomingOk=").append(telecom.isIncomingCallPermitted(handle))
          .append(" outgoingOk=").append(telecom.isOutgoingCallPermitted(handle));
    } catch (RuntimeException e) {
      result.append(" error=").append(e.getClass().getSimpleName()).append(": ").append(e.getMessage());
    }
    return result.toString();
  }

  /**
   * The ConnectionService created a connection for a call.
   *
   * At this point, the wanted state may have changed in the meantime.
   */
  static void attach(BeldevioConnection connection) {
    if (connection.callId == null) {
      // No call ID in the extras — the call cannot be routed to the service. Reject it.
      connection.end(DisconnectCause.ERROR);
      return;
    }
    // A null wish (id never pending), RINGING or DIALING leaves the connection in the state it was
    // created with.
    Wanted wanted = pending.remove(connection.callId);
    connections.put(connection.callId, connection);
    if (wanted == Wanted.ENDED) {
      connection.end(DisconnectCause.LOCAL);
    } else if (wanted == Wanted.ACTIVE) {
      connection.setActive();
    } else if (wanted == Wanted.HELD) {
      connection.setOnHold();
    }
  }

  /**
   * Looks the key up in the request's top-level extras first, then in the nested incoming and
   * outgoing extras bundles; null when it is absent everywhere.
   */
  static String extra(ConnectionRequest request, String key) {
    Bundle extras = request.getExtras();
    if (extras == null) return null;
    String value = extras.getString(key);
    if (value != null) return value;
    // Also check inside the relayed extra bundles.
    String[] nested = {TelecomManager.EXTRA_INCOMING_CALL_EXTRAS, TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS};
    for (String bundleKey : nested) {
      Bundle bundle = extras.getBundle(bundleKey);
      if (bundle != null && bundle.getString(key) != null) return bundle.getString(key);
    }
    return null;
  }

  /** Connection creation failed: the pending entry is dropped. */
  static void failed(String callId) {
    if (callId != null) pending.remove(callId);
  }

  static void forget(BeldevioConnection connection) {
    // Removes only while the map still points at this very connection, so a stale connection
    // cannot evict a newer one under the same id.
    if (connection.callId != null && connections.get(connection.callId) == connection) {
      connections.remove(connection.callId);
    }
  }

  /**
   * Live connections change state at once; for a pending id the new wish replaces the stored one,
   * and ids in neither map are ignored. RINGING and DIALING have no live action.
   */
  private static void want(String callId, Wanted wanted) {
    if (callId == null) return;
    BeldevioConnection connection = connections.get(callId);
    if (connection != null) {
      switch (wanted) {
        case ACTIVE:
          connection.setActive();
          break;
        case HELD:
          connection.setOnHold();
          break;
        case ENDED:
          connection.end(DisconnectCause.LOCAL);
          break;
        default:
          break;
      }
    } else if (pending.containsKey(callId)) {
      pending.put(callId, wanted);
    }
  }

  /** Whether a connection that is not yet disconnected exists under this ID. */
  static boolean isTracked(String callId) {
    BeldevioConnection connection = callId == null ? null : connections.get(callId);
    // Disconnected connections stay in the map until forget(), so the state is checked as well.
    return connection != null && connection.getState() != Connection.STATE_DISCONNECTED;
  }

  /** Tells the connection where the audio should go; false when there is no live connection. */
  static boolean requestRoute(String callId, String route) {
    BeldevioConnection connection = callId == null ? null : connections.get(callId);
    if (connection == null || route == null) return false;
    if (connection.getState() == Connection.STATE_DISCONNECTED) return false;
    connection.requestRoute(route);
    return true;
  }

  static void active(String callId) {
    want(callId, Wanted.ACTIVE);
  }

  static void held(String callId, boolean onHold) {
    want(callId, onHold ? Wanted.HELD : Wanted.ACTIVE);
  }

  /** Ends the call as missed, but only while it is still ringing: a call that is already
      active must keep running. */
  static void endIfRinging(String callId) {
    if (callId == null) return;
    BeldevioConnection connection = connections.get(callId);
    if (connection != null) {
      if (connection.getState() == Connection.STATE_RINGING) {
        connection.end(DisconnectCause.MISSED);
      }
    } else if (pending.get(callId) == Wanted.RINGING) {
      pending.put(callId, Wanted.ENDED);
    }
  }

  /** Moves a call from a temporary id to its real id: the connection and its pending
      state are both carried over. */
  static void rename(String oldId, String newId) {
    if (oldId == null || newId == null || oldId.equals(newId)) return;
    // The connection's own callId is reassigned too, so forget() still matches it under the new
    // key.
    BeldevioConnection connection = connections.remove(oldId);
    if (connection != null) {
      connection.callId = newId;
      connections.put(newId, connection);
    }
    Wanted wanted = pending.remove(oldId);
    if (wanted != null) pending.put(newId, wanted);
  }

  /** The service side hung up: the system must know too, or the call UI remains open. */
  static void endById(String callId, int cause) {
    if (callId == null) return;
    BeldevioConnection connection = connections.get(callId);
    if (connection != null) {
      connection.end(cause);
    } else if (pending.containsKey(callId)) {
      // Arrived mid-setup: attach() will see it and end the call right away.
      pending.put(callId, Wanted.ENDED);
    }
  }

  /** Ends every pending and live call. */
  static void endAll() {
    // Pending entries stay in the map marked ENDED, so a connection that attaches later is ended
    // by attach().
    for (java.util.Map.Entry<String, Wanted> entry : pending.entrySet()) {
      entry.setValue(Wanted.ENDED);
    }
    // An array copy is iterated, and the map is cleared afterwards whatever end() did to it.
    for (BeldevioConnection connection :
        connections.values().toArray(new BeldevioConnection[0])) {
      connection.end(DisconnectCause.LOCAL);
    }
    connections.clear();
  }
}
