/*
 * Accepts mark-read and mute broadcasts and forwards their extras to NotificationActions.enqueue
 * with wake set, so the action is stored and a drain is scheduled.
 */
package com.velrinia.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Durably stores a read/mute notification action and schedules its delivery. */
public final class NotificationActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!NotificationActions.READ.equals(action) && !NotificationActions.MUTE.equals(action)) return;
        // Missing long extras default to 0, which enqueue rejects; its boolean result is ignored
        // here.
        NotificationActions.enqueue(context, intent.getLongExtra("owner", 0),
                intent.getLongExtra("room", 0), intent.getLongExtra("message", 0),
                intent.getStringExtra("session_tag"), action, intent.getLongExtra("created", 0), true);
    }
}
