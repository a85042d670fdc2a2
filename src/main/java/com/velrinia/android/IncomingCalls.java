/*
 * Posts at most one ringing call notification at a time and tracks which invite it belongs to.
 * show rejects stale, already handled or conflicting invites, builds a CallStyle notification with
 * open, answer and decline intents, then records the invite in current and expiry and marks it
 * handled. dismiss cancels the notification, marks the invite handled, forgets it if it is the
 * ringing one, and broadcasts the dismissal; clear and reconcile both go through dismiss. Handled
 * invites are kept per account in the "call_invites" preferences for seven hours. The synchronized
 * static methods guard current and expiry with the class lock.
 */
package com.velrinia.android;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;

import java.util.Set;

import org.json.JSONObject;

/** Incoming-call ringing notification and the invite it currently shows. */
public final class IncomingCalls {
  public static final String CHANNEL = "velrinia_call_ring_v2";
  /**
   * Id of the invite now ringing; an empty string means none is ringing.
   */
  private static String current = "";
  /**
   * Epoch milliseconds after which active() treats the ringing invite as gone; dismiss resets it
   * to 0.
   */
  private static long expiry;

  private IncomingCalls() {}
  static String account(Context c) {
    // Keys are prefixed with the profile id and a colon, so an invite handled under one account
    // does not count as handled under another.
    return c.getSharedPreferences("profile",0).getLong("id",0)+":";
  }

  public static void channel(Context c) {
    NotificationChannel ch = new NotificationChannel(CHANNEL,"Dering panggilan masuk",NotificationManager.IMPORTANCE_HIGH);
    ch.setDescription("Panggilan suara dan video VelriNia");
    ch.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
            new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
    ch.enableVibration(true);
    // Called before every notify in show so the channel exists before a notification is posted to
    // it.
    c.getSystemService(NotificationManager.class).createNotificationChannel(ch);
  }

  public static synchronized String active() {
    // Expiry is checked lazily: once the deadline passes, current is cleared the next time anyone
    // asks.
    if (System.currentTimeMillis() >= expiry) current = "";
    return current;
  }

  public static boolean handled(Context c, String id) {
    // A missing key reads as 0, so an invite counts as handled only while its stored deadline is
    // still ahead.
    return c.getSharedPreferences("call_invites",0).getLong(account(c)+id,0) > System.currentTimeMillis();
  }

  static void remember(Context c, String id) {
    var p = c.getSharedPreferences("call_invites",0); var e = p.edit(); var now = System.currentTimeMillis();
    // Removes expired entries for every account before writing, so the file does not keep growing.
    for (var x : p.getAll().entrySet()) if (x.getValue() instanceof Long t && t < now) e.remove(x.getKey());
    // The handled mark lasts 7*60*60*1000 = 25,200,000 ms, which is seven hours.
    e.putLong(account(c)+id, now + 7*60*60*1000L).apply();
  }

  public static synchronized void dismiss(Context c, String id) {
    if (id == null || id.isEmpty()) return;
    remember(c,id);
    // noticeId(id) gives the same code show used for notify, so this cancels that exact
    // notification.
    c.getSystemService(NotificationManager.class).cancel(SyncService.noticeId(id));
    // Dismissing some other id still marks it handled and broadcasts the dismissal, but leaves the
    // ringing invite alone.
    if (id.equals(current)) { current = ""; expiry = 0; }
    c.sendBroadcast(new Intent(c.getPackageName()+".CALL_DISMISSED").setPackage(c.getPackageName()).putExtra("call_id", id));
  }

  public static synchronized void clear(Context c) { if (!current.isEmpty()) dismiss(c,current); }

  /** Dismisses the ringing alert when its invite is no longer listed or has become the active call. */
  public static synchronized void reconcile(Context c, Set<String> visibleIds) {
    if (!current.isEmpty() && (!visibleIds.contains(current) || current.equals(CallService.activeId()))) dismiss(c,current);
  }

  public static synchronized boolean show(Context c, JSONObject o) {
    var id = o.optString("id"); var started = o.optString("started_at");
    // The invite is refused if its id is empty, its start time is stale, it was already handled,
    // or any call is already active.
    if (id.isEmpty() || !CallInvitePolicy.fresh(started, System.currentTimeMillis()) || handled(c,id) || id.equals(CallService.activeId()) || !CallService.activeId().isEmpty()) return false;
    // While another invite is ringing, no second ring is posted; the method returns true only for
    // the invite already shown.
    if (!active().isEmpty()) return current.equals(id);
    var manager = c.getSystemService(NotificationManager.class);
    if (!manager.areNotificationsEnabled()) return false;
    channel(c);
    var ch = manager.getNotificationChannel(CHANNEL);
    // If the user turned the channel off, nothing is posted and the state is left unchanged.
    if (ch != null && ch.getImportance() == NotificationManager.IMPORTANCE_NONE) return false;
    var caller = o.optString("caller_name","Panggilan masuk");
    // A blank caller name, or the literal text "null" from the payload, is replaced by a generic
    // name.
    if (caller.trim().isEmpty() || caller.equals("null")) caller = "Pengguna VelriNia";
    var open = new Intent(c, IncomingCallActivity.class).putExtra("call_id", id).putExtra("caller_name", caller)
            .putExtra("type", o.optString("type")).putExtra("expires_at", CallInvitePolicy.expiresAt(started)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    int code = SyncService.noticeId(id);
    var flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    var openPi = PendingIntent.getActivity(c, code, open, flags);
    // Answer uses code + 1 and the action "ANSWER", so its PendingIntent is not merged with
    // openPi, which targets the same activity.
    var answerPi = PendingIntent.getActivity(c, code + 1, new Intent(open).setAction("ANSWER"), flags);
    var declinePi = PendingIntent.getBroadcast(c, code, new Intent(c, IncomingCallReceiver.class).setAction("DECLINE").putExtra("call_id", id), flags);
    var n = new NotificationCompat.Builder(c, CHANNEL).setSmallIcon(R.drawable.ic_notification).setContentTitle(caller)
            .setContentText(o.optString("type").equals("video") ? "Panggilan video masuk" : "Panggilan suara masuk")
            .setCategory(NotificationCompat.CATEGORY_CALL).setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setContentIntent(openPi).setStyle(NotificationCompat.CallStyle.forIncomingCall(new Person.Builder().setName(caller).setImportant(true).build(), declinePi, answerPi).setIsVideo(o.optString("type").equals("video")))
            .setFullScreenIntent(openPi,true).setOngoing(true).setAutoCancel(false)
            .setTimeoutAfter(Math.max(1,CallInvitePolicy.expiresAt(started)-System.currentTimeMillis())).build();
    // FLAG_INSISTENT makes the ringtone repeat until the notification is cancelled or times out.
    n.flags |= NotificationCompat.FLAG_INSISTENT;
    // If posting throws a SecurityException, show returns false and records no state.
    try { manager.notify(code, n); } catch (SecurityException ignored) { return false; }
    // State is recorded only after a successful notify, and remember stops a later push of the
    // same invite from ringing again.
    current = id; expiry = CallInvitePolicy.expiresAt(started); remember(c,id); return true;
  }

}
