/*
 * Builds the self-managed Connection objects Telecom asks for when the app places or receives a
 * call. The call id and caller name come from request extras read through TelecomCalls.extra. Each
 * new connection is registered with TelecomCalls.attach before it is returned. Creation failures
 * are reported to TelecomCalls.failed by the same call id.
 */
package com.beldevio.phone;

import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

/**
 * Creates the self-managed Telecom connections for incoming and outgoing calls.
 */
public class BeldevioConnectionService extends ConnectionService {

  @Override
  public Connection onCreateIncomingConnection(
      PhoneAccountHandle account, ConnectionRequest request) {
    String callId = TelecomCalls.extra(request, "com.beldevio.phone.CALL_ID");
    String name = TelecomCalls.extra(request, "com.beldevio.phone.CALLER_NAME");

    // The application context is passed so the connection does not hold on to the service.
    BeldevioConnection connection = new BeldevioConnection(getApplicationContext(), callId);
    connection.setAddress(request.getAddress(), TelecomManager.PRESENTATION_ALLOWED);
    // A null or empty name leaves the display name unset, so the UI shows the address instead.
    if (name != null && !name.isEmpty()) {
      connection.setCallerDisplayName(name, TelecomManager.PRESENTATION_ALLOWED);
    }
    // Marking the connection ringing is what makes Telecom treat it as an incoming call waiting
    // for answer or reject.
    connection.setRinging();
    TelecomCalls.attach(connection);
    return connection;
  }

  @Override
  public void onCreateIncomingConnectionFailed(PhoneAccountHandle account, ConnectionRequest request) {
    // The failing request's extras still hold the call id, so the failure can be matched to the
    // pending call.
    TelecomCalls.failed(TelecomCalls.extra(request, "com.beldevio.phone.CALL_ID"));
  }

  @Override
  public Connection onCreateOutgoingConnection(
      PhoneAccountHandle account, ConnectionRequest request) {
    String callId = TelecomCalls.extra(request, "com.beldevio.phone.CALL_ID");
    BeldevioConnection connection = new BeldevioConnection(getApplicationContext(), callId);
    connection.setAddress(request.getAddress(), TelecomManager.PRESENTATION_ALLOWED);
    // Outgoing calls start in the dialing state; moving them on to active is left to later code.
    connection.setDialing();
    TelecomCalls.attach(connection);
    return connection;
  }

  @Override
  public void onCreateOutgoingConnectionFailed(PhoneAccountHandle account, ConnectionRequest request) {
    TelecomCalls.failed(TelecomCalls.extra(request, "com.beldevio.phone.CALL_ID"));
  }
}
