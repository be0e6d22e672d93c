/*
 * Receives Firebase Cloud Messaging token changes and pushes on the service's background thread.
 * Before handing an incoming-call push to IncomingPush.onPush on the main thread, it adds a
 * contact_name looked up in BeldevioDb. Token changes only trigger PushRegistrar.tokenChanged on
 * the main thread.
 */
package com.beldevio.phone;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

/**
 * Receives FCM pushes and token changes and hands them to the main thread.
 */
public class BeldevioMessagingService extends FirebaseMessagingService {

  @Override
  public void onNewToken(String token) {
    final Context context = getApplicationContext();
    new Handler(Looper.getMainLooper()).post(() -> PushRegistrar.tokenChanged(context));
  }

  @Override
  public void onMessageReceived(RemoteMessage message) {
    // The push data is copied into a mutable map so contact_name can be added.
    Map<String, String> data = new HashMap<>(message.getData());
    Context context = getApplicationContext();

    // Incoming calls get the caller's name from the local contacts.
    if ("incoming_call".equals(data.get("type"))) {
      String number = IncomingPush.cleanNumber(IncomingPush.callerOf(data));
      // The database lookup runs here on the background thread, before posting; a missing contact
      // gives "".
      data.put("contact_name", BeldevioDb.contactName(context, number));
    }

    new Handler(Looper.getMainLooper()).post(() -> IncomingPush.onPush(context, data));
  }
}
