/*
 * Runs as a foreground Android service that polls the server every 15 seconds, while a session
 * token exists, for new chat messages and incoming calls. Each poll reads a per-account cursor
 * from preferences, pages through updates after it, posts one summary notification for unread
 * messages in rooms with new incoming events, and then posts a notification for each call not yet
 * announced. Poll failures set a backoff time that later polls check before doing any work. The
 * ongoing notification's stop action, and a 401 response, turn sync off in preferences and stop
 * the service.
 */
package com.velrinia.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncService extends Service {
    public static final String CHANNEL = "velrinia_messages", CALLS = "velrinia_incoming_calls", SERVICE = "velrinia_sync";
    /**
     * Holds the cursor and the seen call ids, each stored under a key prefixed by key().
     */
    SharedPreferences state;
    ScheduledExecutorService timer;
    /**
     * Written by onDestroy and read on the timer thread, so a poll that is waiting on the network
     * returns instead of posting anything once the service is gone.
     */
    volatile boolean stopped = false;
    /**
     * elapsedRealtime millis before which poll does nothing; 0 means no backoff is active.
     */
    long nextAttempt = 0;
    /**
     * Counts consecutive failed polls and is reset to 0 after a successful one.
     */
    int failures = 0;
    String label = "";
    /**
     * Insertion order lets the oldest id be evicted first when the set is trimmed to 60.
     */
    final LinkedHashSet<String> seen = new LinkedHashSet<>();
    /**
     * Lives only in memory and holds the call ids whose notifications this instance posted, so
     * they can be cancelled later.
     */
    final HashSet<String> displayed = new HashSet<>();
    /**
     * Stays 0 until a poll sees a signed-in profile id.
     */
    long account = 0;

    @Override public void onCreate() {
        super.onCreate();
        state = getSharedPreferences("sync_state", MODE_PRIVATE);
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Pesan baru", NotificationManager.IMPORTANCE_HIGH));
        manager.createNotificationChannel(new NotificationChannel(CALLS, "Panggilan masuk", NotificationManager.IMPORTANCE_HIGH));
        manager.createNotificationChannel(new NotificationChannel(SERVICE, "Sinkronisasi latar belakang", NotificationManager.IMPORTANCE_LOW));
        ongoing("Memeriksa pesan dan panggilan");
        // A single thread with a fixed delay means polls never overlap, and the next poll starts
        // 15 seconds after the previous one ends, however long it took.
        timer = Executors.newSingleThreadScheduledExecutor();
        timer.scheduleWithFixedDelay(this::poll, 0, 15, TimeUnit.SECONDS);
    }

    PendingIntent home() {
        Intent open = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT gives the foreground notification and the
        // message notification the same PendingIntent.
        return PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    // Only re-posts the foreground notification when its text actually changes.
    void ongoing(String text) {
        // label starts empty, so the first call always posts; the stopped check keeps a late poll
        // from re-posting after onDestroy.
        if (stopped || text.equals(label)) return;
        label = text;
        Intent stop = new Intent(this, SyncService.class).setAction("stop");
        PendingIntent stopIntent = PendingIntent.getService(this, 9, stop, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        startForeground(11, new Notification.Builder(this, SERVICE).setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle("VelriNia aktif").setContentText(text).setContentIntent(home()).setOngoing(true)
            .setOnlyAlertOnce(true)
            .addAction(new Notification.Action.Builder(null, "Matikan", stopIntent).build()).build());
    }

    /**
     * A stop action persists enabled=false before stopping, so the off state survives later
     * restarts.
     */
    @Override public int onStartCommand(Intent intent, int flags, int id) {
        if (intent != null && "stop".equals(intent.getAction())) {
            getSharedPreferences("sync_options", MODE_PRIVATE).edit().putBoolean("enabled", false).apply();
            stopSelf();
        }
        if (intent != null && "dismiss".equals(intent.getAction())) {
            // noticeId recomputes the same id the call notification was posted under.
            getSystemService(NotificationManager.class).cancel(noticeId(intent.getStringExtra("call_id")));
            // A dismiss that recreated a service switched off in preferences stops it again.
            if (!getSharedPreferences("sync_options", MODE_PRIVATE).getBoolean("enabled", true)) stopSelf();
        }
        // The system will not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    // Per-call notification id, kept clear of the fixed ids used above.
    static int noticeId(String callId) { return 1000 + ((callId == null ? 0 : callId.hashCode()) & 0x3fffffff); }

    // Preference keys are scoped to the signed-in account.
    String key(String name) { return account + ":" + name; }

    void poll() {
        if (stopped) return;
        if (Session.token(this).isEmpty()) { stopSelf(); return; }
        long me = getSharedPreferences("profile", MODE_PRIVATE).getLong("id", 0);
        // A missing profile or an active backoff skips the poll without counting a failure.
        if (me == 0 || SystemClock.elapsedRealtime() < nextAttempt) return;
        if (me != account) {
            account = me; seen.clear();
            // On an account switch the seen ids are reloaded from that account's keys; a parse
            // error keeps whatever was added before it.
            try { JSONArray old = new JSONArray(state.getString(key("seen_calls"), "[]"));
                for (int i = 0; i < old.length(); i++) seen.add(old.optString(i)); } catch (Exception ignored) {}
        }
        try {
            // -1 means no cursor is stored yet for this account.
            long after = state.getLong(key("cursor"), -1);
            // First run: start from the newest message so old history is not reported.
            if (after < 0) {
                JSONArray rooms = Api.call(this, "rooms", "GET", null).optJSONArray("data");
                after = 0;
                if (rooms != null) for (int i = 0; i < rooms.length(); i++) after = Math.max(after, rooms.optJSONObject(i).optLong("last_message_id"));
                // commit writes synchronously, so the starting point is saved before any updates
                // are fetched.
                state.edit().putLong(key("cursor"), after).commit();
            }
            HashSet<Long> incomingRooms = new HashSet<>();
            // A page of 100 or more events asks for another, up to three requests per poll.
            for (int page = 0; page < 3; page++) {
                JSONObject response = Api.call(this, "updates?after_id=" + after, "GET", null);
                if (stopped) return;
                JSONArray events = response.optJSONArray("data");
                if (events != null) for (int i = 0; i < events.length(); i++) {
                    JSONObject event = events.optJSONObject(i);
                    // Only events from other accounts that are not deleted count, and only their
                    // room ids are kept.
                    if (event != null && event.optLong("sender_account_id") != me && event.isNull("deleted_at"))
                        incomingRooms.add(event.optLong("room_id"));
                }
                // The cursor never moves backward, and a missing next_after_id leaves it
                // unchanged.
                after = Math.max(after, response.optLong("next_after_id", after));
                if (events == null || events.length() < 100) break;
            }
            if (!MainActivity.active && !incomingRooms.isEmpty()) {
                JSONArray rooms = Api.call(this, "rooms", "GET", null).optJSONArray("data");
                int unreadMessages = 0;
                if (rooms != null) for (int i = 0; i < rooms.length(); i++) {
                    JSONObject room = rooms.optJSONObject(i);
                    // For example, rooms 5 (unread 3) and 7 (unread 2) in the set give a text
                    // starting with "5".
                    if (incomingRooms.contains(room.optLong("id"))) unreadMessages += room.optInt("unread_count");
                }
                if (unreadMessages > 0) {
                    Notification notification = new Notification.Builder(this, CHANNEL).setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle("Pesan baru").setContentText(unreadMessages + " pesan belum dibaca · buka VelriNia")
                        .setCategory(Notification.CATEGORY_MESSAGE).setVisibility(Notification.VISIBILITY_PRIVATE)
                        .setContentIntent(home()).setAutoCancel(true).build();
                    // The fixed id 21 makes each summary replace the previous one.
                    getSystemService(NotificationManager.class).notify(21, notification);
                }
            }
            // An exception before this line leaves the stored cursor unchanged, so the same
            // updates are fetched again on the next poll.
            state.edit().putLong(key("cursor"), after).commit();
            // The cursor is already committed, so a failure inside incoming() only sets the
            // backoff.
            if (!MainActivity.active) incoming();
            failures = 0; nextAttempt = 0; ongoing("Memeriksa pesan dan panggilan");
        } catch (Api.Failure failed) {
            // Back off exponentially (capped), or a fixed minute when rate-limited.
            failures++;
            // failures 1, 2, 3 give 15 s, 30 s and 60 s, and 4 or more give 120 s; a 429 always
            // waits 60 s.
            long delay = failed.status == 429 ? 60_000 : Math.min(120_000, 15_000L * (1L << Math.min(failures - 1, 3)));
            nextAttempt = SystemClock.elapsedRealtime() + delay;
            ongoing(failed.status == 401 ? "Sesi perlu diperbarui · buka VelriNia" : "Menunggu koneksi · sesi tetap tersimpan");
            if (failed.status == 401) {
                getSharedPreferences("sync_options", MODE_PRIVATE).edit().putBoolean("enabled", false).apply();
                stopSelf();
            }
        } catch (Exception ignored) {
            failures++;
            // Uses the same schedule as above, without the 429 case.
            nextAttempt = SystemClock.elapsedRealtime() + Math.min(120_000, 15_000L * (1L << Math.min(failures - 1, 3)));
            ongoing("Menunggu koneksi · sesi tetap tersimpan");
        }
    }

    /**
     * Exceptions reach the catch blocks in poll.
     */
    void incoming() throws Exception {
        JSONArray calls = Api.call(this, "calls/incoming", "GET", null).optJSONArray("data");
        if (stopped) return;
        HashSet<String> current = new HashSet<>();
        if (calls != null) for (int i = 0; i < calls.length(); i++) {
            JSONObject call = calls.optJSONObject(i); String callId = call.optString("id");
            // Skipped calls are still added, so reconcile and the cleanup below treat them as
            // live.
            current.add(callId);
            // Calls already on screen, already announced or already ringing are not posted again.
            if (callId.equals(CallService.activeId()) || seen.contains(callId) || IncomingCalls.handled(this, callId)) continue;
            Intent open = new Intent(this, CallActivity.class).putExtra("call_id", callId).putExtra("creator", false);
            PendingIntent contentIntent = PendingIntent.getActivity(this, noticeId(callId), open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // Sharing noticeId as the request code is fine here because activity and service
            // PendingIntents are kept apart, while different calls get different request codes.
            PendingIntent dismiss = PendingIntent.getService(this, noticeId(callId),
                new Intent(this, SyncService.class).setAction("dismiss").putExtra("call_id", callId),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder callNotice = new Notification.Builder(this, CALLS).setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("Panggilan VelriNia").setContentText(call.optString("caller_name", "Panggilan masuk"))
                .setContentIntent(contentIntent).setCategory(Notification.CATEGORY_CALL)
                .setVisibility(Notification.VISIBILITY_PRIVATE).setAutoCancel(true).setTimeoutAfter(60_000);
            // Accepting reuses the content intent; dismissing goes through onStartCommand.
            callNotice.addAction(new Notification.Action.Builder(null, "Terima", contentIntent).build())
                .addAction(new Notification.Action.Builder(null, "Abaikan", dismiss).build());
            getSystemService(NotificationManager.class).notify(noticeId(callId), callNotice.build());
            // Remember at most the 60 most recent call ids.
            seen.add(callId); while (seen.size() > 60) seen.remove(seen.iterator().next());
            // The trimmed set is saved after every newly posted call.
            state.edit().putString(key("seen_calls"), new JSONArray(new ArrayList<>(seen)).toString()).commit();
            displayed.add(callId);
        }
        IncomingCalls.reconcile(this, current);
        // Drop notifications for calls that ended or were picked up in-app.
        for (String old : new HashSet<>(displayed))
            if (!current.contains(old) || old.equals(CallService.activeId())) {
                getSystemService(NotificationManager.class).cancel(noticeId(old)); displayed.remove(old);
            }
    }

    @Override public void onDestroy() {
        // stopped is set first so an in-flight poll returns, and shutdownNow interrupts the timer
        // thread before the ongoing notification is removed.
        stopped = true; if (timer != null) timer.shutdownNow(); stopForeground(STOP_FOREGROUND_REMOVE); super.onDestroy();
    }
    /**
     * Only started, never bound, so no binder is returned.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
}
