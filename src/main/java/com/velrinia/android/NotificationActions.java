/*
 * Keeps at most one pending read or mute action per owner, room and action, stored as sealed JSON
 * in a private SharedPreferences file. enqueue checks the request against the current session and
 * writes it. drain runs under DRAIN_LOCK, walks every entry, drops stale or foreign-session ones,
 * sends the rest through a Sender, and removes or retries each by the result. Writes and
 * compare-then-remove steps synchronize on the class monitor so that an entry rewritten by enqueue
 * during a send is not lost.
 */
package com.velrinia.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

/** Durably stores a read/mute notification action and drains it asynchronously. */
final class NotificationActions {
    static final String READ = "com.velrinia.android.MARK_READ";
    static final String MUTE = "com.velrinia.android.MUTE";
    /**
     * Ten minutes, 600,000 ms. Entries whose stored created time is older than this are dropped by
     * drain and ignored by pendingMute.
     */
    static final long MAX_AGE = 10L * 60_000L;
    /**
     * Separate from the class monitor, so enqueue only waits for short preference writes and not
     * for a send in progress.
     */
    static final Object DRAIN_LOCK = new Object();

    interface Sender { void send(Context context, long room, String action, String token) throws Exception; }
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("notification_actions", Context.MODE_PRIVATE);
    }

    /**
     * Owner 7, room 42 and MUTE give "7:42:com.velrinia.android.MUTE", so a newer action of the
     * same kind for the same room replaces the older one.
     */
    static String key(long owner, long room, String action) {
        return owner + ":" + room + ":" + action;
    }
    /**
     * Passes only for a positive owner that matches MessageNotifications.owner and a tag equal to
     * the one derived from the current non-empty token, so entries from an earlier session fail.
     */
    static boolean valid(Context context, long owner, String tag) {
        String token = Session.token(context);
        return owner > 0 && owner == MessageNotifications.owner(context)
                && !token.isEmpty() && MessageNotifications.tag(token).equals(tag);
    }

    static boolean enqueue(Context context, long owner, long room, long message, String tag,
                           String action, long created, boolean wake) {
        long now = System.currentTimeMillis();
        // created may be at most 60,000 ms later than now. Note that the stored item records now,
        // not the caller's created.
        if (!valid(context, owner, tag) || room <= 0 || message <= 0
                || (!READ.equals(action) && !MUTE.equals(action))
                || created <= 0 || created > now + 60_000L) return false;
        try {
            synchronized (NotificationActions.class) {
                final String slot = key(owner, room, action);
                JSONObject old = load(context, slot);
                if (old != null && old.optLong("message") >= message && tag.equals(old.optString("session_tag")))
                    return true; // the same or a newer message is already queued for this session
                JSONObject item = new JSONObject().put("owner", owner).put("room", room)
                        .put("message", message).put("action", action).put("session_tag", tag)
                        .put("created", now).put("attempts", 0);
                // commit is synchronous; if it fails, nothing is shown and no drain is scheduled.
                if (!prefs(context).edit().putString(slot, Session.seal(item.toString())).commit()) return false;
            }
            MessageNotifications.replyStatus(context, room, MUTE.equals(action)
                    ? "Menyenyapkan 8 jam…" : "Menandai sudah dibaca…", null);
            if (wake) ReplyOutbox.schedule(context);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    static JSONObject load(Context context, String slot) {
        try {
            // A missing slot reads as "", which makes parsing fail, so an absent or unreadable
            // entry both come back as null.
            return new JSONObject(Session.unseal(prefs(context).getString(slot, "")));
        } catch (Exception ignored) {
            return null;
        }
    }

    static boolean pendingMute(Context context, long owner, long room) {
        JSONObject item = load(context, key(owner, room, MUTE));
        // True only for a mute queued by the current session within MAX_AGE.
        return item != null && valid(context, owner, item.optString("session_tag"))
                && item.optLong("created") >= System.currentTimeMillis() - MAX_AGE;
    }

    static boolean drain(Context context, Sender sender) {
        synchronized (DRAIN_LOCK) { return drainLocked(context, sender); }
    }

    static boolean drainLocked(Context context, Sender sender) {
        boolean retry = false;
        // getAll returns a snapshot; entries written during the loop are reflected in the final
        // emptiness check and handled on a later drain.
        for (Map.Entry<String, ?> entry : prefs(context).getAll().entrySet()) {
            try {
                JSONObject item = new JSONObject(Session.unseal(String.valueOf(entry.getValue())));
                long owner = item.getLong("owner"); long room = item.getLong("room");
                long message = item.getLong("message"); String action = item.getString("action");
                String token = Session.token(context);
                long created = item.optLong("created");
                if (!valid(context, owner, item.optString("session_tag"))) {
                    removeCurrent(context, entry.getKey(), item); continue;
                }
                if (created < System.currentTimeMillis() - MAX_AGE) {
                    removeCurrent(context, entry.getKey(), item);
                    MessageNotifications.replyStatus(context, room,
                            "Aksi belum tersimpan · buka chat untuk mencoba lagi", null);
                    continue;
                }
                // The attempt count is written back before sending, so it persists even if the
                // process dies during the send.
                int attempts = item.optInt("attempts") + 1; item.put("attempts", attempts);
                synchronized (NotificationActions.class) {
                    JSONObject current = load(context, entry.getKey());
                    // If enqueue replaced the slot since the snapshot, the entry is skipped and
                    // the newer item is left for a later pass.
                    if (current == null || current.optLong("message") != message || current.optLong("created") != created) continue;
                    prefs(context).edit().putString(entry.getKey(), Session.seal(item.toString())).commit();
                }
                try {
                    sender.send(context, room, action, token);
                    removeCurrent(context, entry.getKey(), item);
                    // Local effects are applied only if the token and owner did not change while
                    // the send was in flight.
                    if (!token.equals(Session.token(context)) || owner != MessageNotifications.owner(context)) continue;
                    if (READ.equals(action)) MessageNotifications.clearThrough(context, room, message);
                    else MessageNotifications.muted(context, room);
                } catch (Exception failure) {
                    if (!token.equals(Session.token(context)) || owner != MessageNotifications.owner(context))
                        removeCurrent(context, entry.getKey(), item);
                    else if (!(failure instanceof Api.Failure)
                            || !Arrays.asList(400, 401, 403, 404, 422).contains(((Api.Failure) failure).status)) {
                        // The fifth failed attempt drops the entry instead of retrying.
                        if (attempts >= 5) {
                            removeCurrent(context, entry.getKey(), item);
                            MessageNotifications.replyStatus(context, room,
                                    "Aksi belum tersimpan · buka chat untuk mencoba lagi", null);
                        } else {
                            retry = true;
                            MessageNotifications.replyStatus(context, room, "Menunggu koneksi…", null);
                        }
                    } else {
                        removeCurrent(context, entry.getKey(), item);
                        MessageNotifications.replyStatus(context, room,
                                "Aksi belum tersimpan · buka chat untuk mencoba lagi", null);
                    }
                }
            } catch (Exception ignored) {
                // Drop an unreadable entry unless it was rewritten meanwhile.
                synchronized (NotificationActions.class) {
                    // Removes the entry only if the stored string still equals the snapshot value.
                    if (Objects.equals(prefs(context).getString(entry.getKey(), ""), String.valueOf(entry.getValue())))
                        prefs(context).edit().remove(entry.getKey()).commit();
                }
            }
        }
        // True when a retry was requested or any entry remains; NotificationReplyJob passes this
        // on as its reschedule request.
        return retry || !prefs(context).getAll().isEmpty();
    }

    /**
     * Matches message, created and session tag, so a newer item enqueued into the same slot
     * survives removal.
     */
    static synchronized void removeCurrent(Context context, String slot, JSONObject expected) {
        JSONObject current = load(context, slot);
        if (current != null && current.optLong("message") == expected.optLong("message")
                && current.optLong("created") == expected.optLong("created")
                && current.optString("session_tag").equals(expected.optString("session_tag")))
            prefs(context).edit().remove(slot).commit();
    }

    static void clear(Context context) { prefs(context).edit().clear().commit(); }
}
