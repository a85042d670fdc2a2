/*
 * Queues replies typed into notifications in private preferences, each keyed by its reply id and
 * sealed with Session.seal, and sends them later through a JobScheduler job. enqueue validates and
 * stores an item and can schedule the job. drain, given a Sender, walks the stored items, drops
 * those for another owner or session, and sends the rest. For each, it then chooses between
 * removal, retry and keeping the text as a draft. Room status text goes through
 * MessageNotifications.replyStatus as items move along.
 */
package com.velrinia.android;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;

/** Persistent queue of notification replies, each item sealed with Session.seal.
 * Owner and session are bound into each item so queued text is only sent for
 * the account that wrote it. */
final class ReplyOutbox {
    /**
     * Job id shared by schedule and clear; scheduling again with it replaces the pending job.
     */
    static final int JOB = 736_019;
    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("notification_reply_outbox", Context.MODE_PRIVATE);
    }

    static boolean enqueue(Context c, long owner, long room, String sessionTag,
                           String id, String rawBody, boolean immediate) {
        String session = Session.token(c), body = rawBody == null ? "" : rawBody.trim();
        // Accepts a reply only with a session, the current owner, a positive room and a tag
        // matching the current session. The id must be 36 hex or dash characters and the trimmed
        // body 1 to 6000 characters.
        if (session.isEmpty() || owner != MessageNotifications.owner(c) || room <= 0 ||
                !MessageNotifications.tag(session).equals(sessionTag) ||
                !id.matches("[0-9a-fA-F-]{36}") || body.isEmpty() || body.length() > 6000) return false;
        try {
            // An id already queued counts as success without overwriting it, so a repeated
            // submission is not queued twice.
            if (prefs(c).contains(id)) return true;
            JSONObject item = new JSONObject()
                    .put("owner", owner).put("room", room).put("session_tag", sessionTag)
                    .put("body", body).put("created", System.currentTimeMillis()).put("attempts", 0);
            // commit rather than apply, so the item is written before success is reported; a
            // failed write returns false.
            if (!prefs(c).edit().putString(id, Session.seal(item.toString())).commit()) return false;
            if (immediate) schedule(c);
            MessageNotifications.replyStatus(c, room, "Mengirim…", null);
            return true;
        } catch (Exception e) { return false; }
    }

    static void schedule(Context context) {
        // A persisted job that runs once any network is available, backing off exponentially from
        // 15 s when it asks to be rescheduled.
        context.getSystemService(JobScheduler.class).schedule(
                new JobInfo.Builder(JOB, new ComponentName(context, NotificationReplyJob.class))
                        .setPersisted(true)
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .setBackoffCriteria(15_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL).build());
    }

    interface Sender { void send(Context c, long room, String body, String id, String tag) throws Exception; }

    /**
     * synchronized so two drains cannot send the same item. Returns true when at least one item
     * hit a temporary failure and should be retried.
     */
    static synchronized boolean drain(Context c, Sender sender) {
        boolean retry = false;
        for (Map.Entry<String, ?> raw : prefs(c).getAll().entrySet()) {
            try {
                // Items that cannot be unsealed or parsed fall to the outer catch and are deleted.
                JSONObject item = new JSONObject(Session.unseal(String.valueOf(raw.getValue())));
                String session = Session.token(c); long room = item.getLong("room");
                // Discards items for another owner or session unsent, including all items once
                // logged out.
                if (session.isEmpty() || item.getLong("owner") != MessageNotifications.owner(c) ||
                        !item.getString("session_tag").equals(MessageNotifications.tag(session))) {
                    prefs(c).edit().remove(raw.getKey()).commit(); continue;
                }
                // Failed items stay stored but are skipped; their text has already gone to drafts.
                if (item.optBoolean("failed")) continue;
                // Items older than an hour are not sent. For example, one created at 10:00 and
                // drained at 11:01 is marked failed, and its text moves to the room's draft.
                if (item.getLong("created") < System.currentTimeMillis() - 3_600_000) {
                    item.put("failed", true); prefs(c).edit().putString(raw.getKey(), Session.seal(item.toString())).commit();
                    keepDraft(c, room, item.getString("body"));
                    MessageNotifications.replyStatus(c, room, "Belum terkirim · tersimpan sebagai draf", null);
                    continue;
                }
                // Saves the attempt count before sending, so an interrupted send still counts
                // toward the limit of five.
                int attempts = item.optInt("attempts") + 1; item.put("attempts", attempts);
                prefs(c).edit().putString(raw.getKey(), Session.seal(item.toString())).commit();
                try {
                    sender.send(c, room, item.getString("body"), raw.getKey(), session);
                    prefs(c).edit().remove(raw.getKey()).commit();
                    if (session.equals(Session.token(c)))
                        MessageNotifications.replyStatus(c, room, "Terkirim", item.getString("body"));
                } catch (Exception sendError) {
                    // If the session changed during the send, the item is removed rather than
                    // retried or drafted.
                    if (session.equals(Session.token(c))) {
                        // Treats 401, 403, 404 and 422 as permanent. Other errors retry until the
                        // fifth attempt; the item then fails and its text goes to drafts.
                        boolean permanentFailure = sendError instanceof Api.Failure &&
                                Arrays.asList(401, 403, 404, 422).contains(((Api.Failure) sendError).status);
                        if (permanentFailure || attempts >= 5) {
                            item.put("failed", true);
                            prefs(c).edit().putString(raw.getKey(), Session.seal(item.toString())).commit();
                            keepDraft(c, room, item.getString("body"));
                            MessageNotifications.replyStatus(c, room, "Belum terkirim · tersimpan sebagai draf", null);
                        } else {
                            retry = true; MessageNotifications.replyStatus(c, room, "Menunggu koneksi…", null);
                        }
                    } else prefs(c).edit().remove(raw.getKey()).commit();
                }
            } catch (Exception unreadable) { prefs(c).edit().remove(raw.getKey()).commit(); }
        }
        return retry;
    }

    static void keepDraft(Context c, long room, String body) {
        String existing = c.getSharedPreferences("drafts", 0).getString(room + "", "");
        // Appends the body on a new line to an existing draft unless the draft already equals it;
        // for example, draft "hi" plus "ok" becomes "hi\nok".
        String next = existing.isEmpty() || existing.equals(body) ? body : existing + "\n" + body;
        c.getSharedPreferences("drafts", 0).edit().putString(room + "", next).commit();
    }

    static void clear(Context c) {
        // Cancels the pending job before wiping every queued item.
        c.getSystemService(JobScheduler.class).cancel(JOB); prefs(c).edit().clear().commit();
    }
}
