/*
 * Declines a ringing call (action DECLINE, extra call_id): the ring stops at once, and the server
 * is told off the main thread.
 */
package com.velrinia.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

public class IncomingCallReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        String id = DisplayFormat.clean(intent.getStringExtra("call_id"));
        if (!"DECLINE".equals(intent.getAction()) || id.isEmpty()) return;
        IncomingCalls.dismiss(context, id);
        PendingResult pending = goAsync();
        Context app = context.getApplicationContext();
        new Thread(() -> {
            try { Api.call(app, "calls/" + id + "/decline", "POST", new JSONObject()); } catch (Exception ignored) { }
            finally { pending.finish(); }
        }).start();
    }
}
