/*
 * Keeps this installation's push token registered with the server and records the outcome in a
 * private preferences file. tokenChanged stores a new token, bumps a revision counter and forces a
 * sync. sync skips work while the last registration still matches the session, enabled state and
 * app version and is under an hour old; otherwise it fetches the token and sends a PUT on one
 * background thread. The syncing flag lets one sync run at a time, and its finally block starts
 * another if anything changed meanwhile.
 */
package com.velrinia.android;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.firebase.messaging.FirebaseMessaging;

import java.security.MessageDigest;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Registers this installation's Firebase token with the server. Only one sync
 * runs at a time; if the session, the enabled state or the token revision
 * changed meanwhile, another sync follows. */
public final class PushRegistration {
    private PushRegistration() {}
    /**
     * One worker thread, so network calls from successive syncs never overlap.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static volatile boolean syncing = false;

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("push_registration", Context.MODE_PRIVATE);
    }

    /**
     * synchronized so two concurrent first calls cannot generate and store different random ids.
     */
    public static synchronized String installation(Context c) {
        String id = prefs(c).getString("installation_id", "");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            prefs(c).edit().putString("installation_id", id).apply();
        }
        return id;
    }

    public static synchronized void tokenChanged(Context c, String token) {
        // Clearing registered_session makes registered false and defeats the skip check in sync.
        // The revision bump stops an in-flight sync from recording success for the old token.
        prefs(c).edit().putString("fcm_token", token).putString("registered_session", "")
           .putLong("revision", prefs(c).getLong("revision", 0) + 1).apply(); sync(c, true);
    }

    public static boolean registered(Context c) {
        String session = Session.token(c);
        // Requires a live session and a registration made by this app version for the current
        // session's hash, with push enabled and the server reporting push configured.
        return !session.isEmpty() && "0.1.31-beta".equals(prefs(c).getString("registered_version", "")) &&
                prefs(c).getString("registered_session", "").equals(sessionTag(session)) &&
                prefs(c).getBoolean("registered_enabled", false) &&
                prefs(c).getBoolean("server_ready", false);
    }

    private static String sessionTag(String session) {
        try {
            // Stores only a Base64 SHA-256 hash of the session token, never the token itself; any
            // failure yields an empty tag.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(session.getBytes("UTF-8"));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (Exception e) { return ""; }
    }

    public static void sync(Context context, boolean force) {
        Context c = context.getApplicationContext();
        String session = Session.token(c); long owner = c.getSharedPreferences("profile", 0).getLong("id", 0);
        // Nothing to register without a session and a stored profile id, where 0 means no profile.
        if (session.isEmpty() || owner == 0) return;
        // Push counts as enabled only when both the app's own setting (default true) and system
        // notifications are on.
        boolean enabled = c.getSharedPreferences("sync_options", 0).getBoolean("enabled", true) &&
                c.getSystemService(NotificationManager.class).areNotificationsEnabled();
        String tag = sessionTag(session);
        // Unforced calls return early if the stored registration still matches and is less than an
        // hour (3,600,000 ms) old.
        if (!force && "0.1.31-beta".equals(prefs(c).getString("registered_version", "")) &&
                prefs(c).getString("registered_session", "").equals(tag) &&
                prefs(c).getBoolean("registered_enabled", false) == enabled &&
                System.currentTimeMillis() - prefs(c).getLong("registered_at", 0) < 3_600_000) return;
        // Checks and sets under the class lock so only one caller proceeds; the failure branch and
        // the worker's finally block reset the flag.
        synchronized (PushRegistration.class) { if (syncing) return; syncing = true; }
        // Captures the revision now; success is recorded only if it is unchanged when the server
        // replies.
        long version = prefs(c).getLong("revision", 0);
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) { prefs(c).edit().putString("status", "Koneksi push belum tersedia").apply(); syncing = false; return; }
            String token = task.getResult();
            executor.execute(() -> {
                try {
                    // The session may have been replaced while the token was fetched. If so,
                    // nothing is sent and the finally block decides whether to run again.
                    if (!session.equals(Session.token(c))) return;
                    JSONObject out = new JSONObject()
                            .put("installation_id", installation(c)).put("token", token)
                            .put("enabled", enabled).put("app_version", "0.1.31-beta");
                    JSONObject done = Api.call(c, "devices/push", "PUT", out);
                    // Stores results only if neither session nor revision changed during the call,
                    // so a stale reply cannot mark a newer token as registered.
                    if (session.equals(Session.token(c)) && version == prefs(c).getLong("revision", 0))
                        prefs(c).edit().putString("fcm_token", token).putString("registered_session", tag)
                          .putBoolean("registered_enabled", enabled)
                          .putString("registered_version", "0.1.31-beta")
                          .putBoolean("server_ready", done.optBoolean("push_configured"))
                          .putLong("registered_at", System.currentTimeMillis())
                          .putString("status", !enabled ? "Push panggilan dimatikan" : done.optBoolean("push_configured")
                                  ? "Push panggilan aktif" : "Push belum disiapkan server").apply();
                } catch (Exception ignored) {
                    prefs(c).edit().putString("status", "Pendaftaran push menunggu koneksi").apply();
                } finally {
                    // Re-reads the enabled state and forces another sync while logged in if the
                    // session, enabled state or revision differs from what this run used.
                    syncing = false; boolean currentEnabled = c.getSharedPreferences("sync_options", 0).getBoolean("enabled", true) &&
                            c.getSystemService(NotificationManager.class).areNotificationsEnabled();
                    if (!Session.token(c).isEmpty() && (!session.equals(Session.token(c)) ||
                            currentEnabled != enabled || version != prefs(c).getLong("revision", 0)))
                        sync(c, true);
                }
            });
        });
    }

    public static String status(Context c) {
        return registered(c) ? "Push panggilan aktif" : prefs(c).getString("status", "Menyiapkan push panggilan");
    }

    public static void clear(Context c) {
        // Keeps installation_id, fcm_token and revision, so the same installation re-registers;
        // removing registered_session and server_ready makes registered false.
        prefs(c).edit().remove("registered_session").remove("registered_at").remove("server_ready").remove("registered_version").apply();
    }
}
