/*
 * Receives firebase messages. A new token goes to PushRegistration; a push whose data has a
 * call (caller_name with started_at) rings through IncomingCalls, and any
 * other data is a message for MessageNotifications.
 */
package com.velrinia.android;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONObject;

public class PushService extends FirebaseMessagingService {
    @Override public void onNewToken(String token) { PushRegistration.tokenChanged(this, token); }

    @Override public void onMessageReceived(RemoteMessage message) { handle(message.getData()); }

    void handle(Map<String, String> data) {
        if (data.containsKey("started_at") && data.containsKey("caller_name")) {
            JSONObject call = new JSONObject();
            try {
                for (String key : new String[]{"id", "started_at", "caller_name", "type"}) call.put(key, DisplayFormat.clean(data.get(key)));
            } catch (Exception ignored) { return; }
            IncomingCalls.show(this, call);
        } else MessageNotifications.show(this, data);
    }
}
