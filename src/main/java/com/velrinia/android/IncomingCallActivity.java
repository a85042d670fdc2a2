/*
 * The ringing screen of one call invite (extras call_id, caller_name, type, expires_at). It
 * answers by opening CallActivity for the call, declines through IncomingCallReceiver, and closes
 * when the invite expires or IncomingCalls broadcasts CALL_DISMISSED for its call. An ANSWER
 * action (the notification's answer button) answers at once, also when it arrives through
 * onNewIntent.
 */
package com.velrinia.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class IncomingCallActivity extends Activity {
    /**
     * Empty until bind runs. The dismiss receiver compares against it, so a broadcast for another
     * call leaves this screen open.
     */
    String callId = "";
    TextView caller, kind;
    final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * One Runnable instance, so removeCallbacks can cancel the earlier timer when bind runs again.
     */
    final Runnable expire = this::finish;
    final BroadcastReceiver dismissed = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) { if (callId.equals(i.getStringExtra("call_id"))) finish(); }
    };

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(0xFF153A38); root.setPadding(48, 48, 48, 48);
        caller = new TextView(this); caller.setTextSize(26); caller.setTextColor(Color.WHITE); caller.setGravity(Gravity.CENTER); root.addView(caller);
        kind = new TextView(this); kind.setTextSize(15); kind.setTextColor(0xFFCFE3DF); kind.setGravity(Gravity.CENTER); root.addView(kind);
        LinearLayout buttons = new LinearLayout(this); buttons.setPadding(0, 64, 0, 0);
        Button decline = new Button(this); decline.setText("Tolak"); decline.setBackgroundColor(0xFFB83E50); decline.setTextColor(Color.WHITE); decline.setOnClickListener(v -> decline());
        Button answer = new Button(this); answer.setText("Terima"); answer.setBackgroundColor(0xFF0F7A86); answer.setTextColor(Color.WHITE); answer.setOnClickListener(v -> answer());
        buttons.addView(decline, new LinearLayout.LayoutParams(0, -2, 1)); buttons.addView(answer, new LinearLayout.LayoutParams(0, -2, 1));
        root.addView(buttons, new LinearLayout.LayoutParams(-1, -2));
        setContentView(root);
        // RECEIVER_NOT_EXPORTED lets only broadcasts from this app reach the receiver. The action
        // is prefixed with the package name.
        registerReceiver(dismissed, new IntentFilter(getPackageName() + ".CALL_DISMISSED"), Context.RECEIVER_NOT_EXPORTED);
        bind(getIntent());
    }

    /**
     * setIntent makes getIntent return the newest invite. bind replaces callId and restarts the
     * timer for it.
     */
    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); bind(intent); }

    void bind(Intent intent) {
        callId = DisplayFormat.clean(intent.getStringExtra("call_id"));
        // Milliseconds left to ring. A missing expires_at reads as 0, so left is negative and the
        // screen closes; with expires_at 30000 ms ahead of now, it closes in 30 s.
        long left = intent.getLongExtra("expires_at", 0) - System.currentTimeMillis();
        if (callId.isEmpty() || left <= 0) { finish(); return; }
        caller.setText(DisplayFormat.first(intent.getStringExtra("caller_name"), "Pengguna VelriNia"));
        kind.setText("video".equals(intent.getStringExtra("type")) ? "Panggilan video masuk" : "Panggilan suara masuk");
        // The old timer is removed first, so only the newest invite's expiry closes the screen.
        ui.removeCallbacks(expire); ui.postDelayed(expire, left);
        // Reached only for a valid, unexpired invite, since bind returns early otherwise.
        if ("ANSWER".equals(intent.getAction())) answer();
    }

    void answer() {
        // Joins as an invitee (creator false). NEW_TASK lets the call screen start in its own
        // task.
        startActivity(new Intent(this, CallActivity.class).putExtra("call_id", callId).putExtra("creator", false).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        finish();
    }

    void decline() {
        // An explicit broadcast to IncomingCallReceiver, which stops the ring and tells the server
        // off the main thread.
        sendBroadcast(new Intent(this, IncomingCallReceiver.class).setAction("DECLINE").putExtra("call_id", callId));
        finish();
    }

    /**
     * onCreate always registers the receiver, so the unregister here always has a match. The
     * pending expiry is removed as well.
     */
    @Override protected void onDestroy() { ui.removeCallbacks(expire); unregisterReceiver(dismissed); super.onDestroy(); }
}
