/*
 * Reads the text typed into a notification's reply field, together with the owner, room, session
 * tag and reply key extras, and passes it to ReplyOutbox.enqueue with wake set.
 */
package com.velrinia.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.RemoteInput;

/** Durably queues a reply typed into a notification's RemoteInput for sending. */
public class NotificationReplyReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!"com.velrinia.android.REPLY".equals(intent.getAction())) return;
        Bundle input = RemoteInput.getResultsFromIntent(intent);
        // Missing RemoteInput results or a missing velrinia_reply entry end the broadcast without
        // showing any status.
        CharSequence text = input == null ? null : input.getCharSequence("velrinia_reply");
        if (text == null) return;
        long owner = intent.getLongExtra("owner", 0);
        long room = intent.getLongExtra("room", 0);
        String tag = intent.getStringExtra("session_tag");
        // A missing reply_key is passed on as an empty string rather than null.
        String key = intent.getStringExtra("reply_key") == null
                ? "" : intent.getStringExtra("reply_key");
        if (!ReplyOutbox.enqueue(context, owner, room, tag, key, text.toString(), true)) {
            // The reply was not queued, so point the user to the chat instead.
            MessageNotifications.replyStatus(context, room, "Buka chat untuk membalas", null);
        }
    }
}
