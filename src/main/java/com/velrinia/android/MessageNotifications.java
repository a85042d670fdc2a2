/*
 * Shows one MessagingStyle notification per chat room from pushed message data. It keeps a sealed
 * state per account and room in the "message_notifications" preferences, holding titles, the
 * preview, up to six history entries and an optional reply status. show filters each push and may
 * clear the room and mark the message seen instead; otherwise it merges the push into the state,
 * saves it and calls post. post rebuilds the whole notification from state, with open, reply,
 * mark-read and mute actions. Mutes and last-seen ids share the same preferences under "mute:" and
 * "seen:" prefixes.
 */
package com.velrinia.android;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;
import androidx.core.app.RemoteInput;

import java.security.MessageDigest;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Native message shade manager with ordinary Android Messaging-style quick actions. */
public final class MessageNotifications {
  /**
   * The alerting channel id, the silent channel id, and the RemoteInput key the reply text is
   * stored under.
   */
  static final String CHANNEL="velrinia_messages", SILENT="velrinia_messages_silent_v2", REPLY="velrinia_reply";
  private MessageNotifications(){}
  static SharedPreferences prefs(Context c){return c.getSharedPreferences("message_notifications",0);}
  /**
   * Returns 0 when no profile is stored; show and setRoomMute both treat an owner of 0 or less as
   * unusable.
   */
  static long owner(Context c){return c.getSharedPreferences("profile",0).getLong("id",0);}
  /**
   * Example: owner 5 and room 12 give "5:12". The prefixes "mute:" and "seen:" reuse the same
   * string.
   */
  static String key(long owner,long room){return owner+":"+room;}

  static synchronized void setRoomMute(Context c,long room,boolean muted,String label) {
    long owner=owner(c);
    if(owner<=0||room<=0)return;
    String key="mute:"+key(owner,room);
    // A local mute ends 120,000 ms (two minutes) from now; locallyMuted compares against this
    // deadline.
    long value=System.currentTimeMillis()+120_000L;
    // Muting also cancels the room's current notification and drops its saved state.
    if(muted){prefs(c).edit().putLong(key,value).apply();clear(c,room);}
    else prefs(c).edit().remove(key).apply();
  }

  /** Clears the notifications of rooms that the given chat list marks as silent. */
  static void clearExistingMuted(Context c, JSONArray rooms) {
    if (rooms == null) return;
    for (int i=0;i<rooms.length();i++) {
      var room=rooms.optJSONObject(i);
      if (room!=null && room.optBoolean("notification_silent")) clear(c,room.optLong("id"));
    }
  }
  /**
   * Long.MAX_VALUE counts as muted with no end. A missing key reads as 0, which means not muted.
   */
  static boolean locallyMuted(Context c,long owner,long room){long mute=prefs(c).getLong("mute:"+key(owner,room),0); return mute==Long.MAX_VALUE||mute>System.currentTimeMillis();}
  /**
   * Masking to 30 bits keeps ids between 100,000 and 1,073,841,823, always positive. Example: room
   * 42 gives 100,042.
   */
  static int id(long room){return 100_000+(Long.hashCode(room)&0x3fffffff);}
  /**
   * The silent channel has no sound and no vibration and uses default importance; rooms flagged
   * silent are posted to it.
   */
  public static void channels(Context c){var nm=c.getSystemService(NotificationManager.class);nm.createNotificationChannel(new NotificationChannel(CHANNEL,"Pesan baru",NotificationManager.IMPORTANCE_HIGH));var silent=new NotificationChannel(SILENT,"Pesan tanpa suara",NotificationManager.IMPORTANCE_DEFAULT);silent.setSound(null,null);silent.enableVibration(false);nm.createNotificationChannel(silent);}

  /**
   * The intents carry a base64 SHA-256 digest of the session token rather than the token itself;
   * any failure gives "".
   */
  static String tag(String s){try{return Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(s.getBytes("UTF-8")),Base64.NO_WRAP);}catch(Exception e){return "";}}

  static synchronized JSONObject state(Context c, long owner, long room) {
    // Any failure to read, unseal or parse returns null, which callers treat as no saved state.
    try{return new JSONObject(Session.unseal(prefs(c).getString(key(owner,room),"")));}catch(Exception e){return null;}
  }
  static void save(Context c, long owner, long room, JSONObject value) throws Exception {
    // Uses commit, so the sealed state is written before post runs; a sealing error propagates to
    // the caller.
    prefs(c).edit().putString(key(owner,room),Session.seal(value.toString())).commit();
  }

  /** Shows a pushed message for the signed-in account, keeping a short history per room. */
  static synchronized boolean show(Context c, Map<String,String> m) {
    try {
      // A missing or malformed id makes parseLong throw, which the catch below turns into false.
      long owner=Long.parseLong(m.get("owner_account_id")), room=Long.parseLong(m.get("room_id")), message=Long.parseLong(m.get("message_id"));
      // Nothing is shown unless the push is for the signed-in account, a session token exists, and
      // sync is not turned off.
      if(owner!=owner(c)||owner<=0||room<=0||message<=0||Session.token(c).isEmpty()||!c.getSharedPreferences("sync_options",0).getBoolean("enabled",true)) return false;
      // Accepts only messages sent at most 10 minutes ago and at most 1 minute in the future;
      // Instant.parse needs ISO-8601 text.
      long sent=Instant.parse(m.get("sent_at")).toEpochMilli(); if(sent<System.currentTimeMillis()-600_000||sent>System.currentTimeMillis()+60_000) return false;
      // Skip messages at or below the last one already handled for this room.
      if(message<=prefs(c).getLong("seen:"+key(owner,room),0)) return false;
      // A silent or muted message counts as handled: the room is cleared and the seen mark
      // advanced, but nothing is posted.
      if("true".equalsIgnoreCase(m.get("silent"))||locallyMuted(c,owner,room)||NotificationActions.pendingMute(c,owner,room)){clear(c,room);prefs(c).edit().putLong("seen:"+key(owner,room),message).apply();return true;}
      // The room is open on screen: drop the alert but mark the message as handled.
      if(MainActivity.active&&MainActivity.visibleRoom==room){clear(c,room);prefs(c).edit().putLong("seen:"+key(owner,room),message).apply();return true;}
      // If notifications are off, returns false without advancing the seen mark.
      if(!c.getSystemService(NotificationManager.class).areNotificationsEnabled()) return false;
      var saved=state(c,owner,room);
      // A room with no readable state starts over with an empty history.
      var state=saved!=null?saved:new JSONObject().put("history",new JSONArray());
      // Fields missing from the push are stored as "", overwriting the previous value.
      for(String k:new String[]{"room_title","room_type","sender_name","preview"})state.put(k,m.getOrDefault(k,""));
      state.put("owner",owner).put("room",room).put("message",message).put("silent","true".equals(m.get("silent"))||NotificationActions.pendingMute(c,owner,room)).put("at",sent);
      // Drops any earlier reply status so it does not appear on the new message.
      state.remove("status");
      var history=state.getJSONArray("history"); history.put(new JSONObject().put("sender",state.optString("sender_name","VelriNia")).put("text",state.optString("preview","Pesan baru")).put("at",sent));
      while(history.length()>6) history.remove(0);
      // State is saved before posting, and the seen mark is written only after post returns
      // without error.
      save(c,owner,room,state); post(c,state,false);
      prefs(c).edit().putLong("seen:"+key(owner,room),message).apply();
      return true;
    } catch(Exception e) { return false; }
  }

  static void post(Context c, JSONObject state, boolean preserveState) {
    channels(c); long owner=state.optLong("owner"), room=state.optLong("room"); String title=state.optString("room_title","VelriNia"), type=state.optString("room_type");
    // PendingIntent equality ignores extras, so the data URI keeps each account/room intent distinct.
    var open=new Intent(c,MainActivity.class).setData(Uri.parse("velrinia://notification/"+owner+"/"+room)).putExtra("notification_owner",owner).putExtra("notification_room",room).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // Request code id(room) with FLAG_UPDATE_CURRENT replaces the extras of the room's earlier
    // open intent.
    var pi=PendingIntent.getActivity(c,id(room),open,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
    // "Anda" is the local user; only group rooms get a conversation title.
    var style=new NotificationCompat.MessagingStyle(new Person.Builder().setName("Anda").build()).setGroupConversation("group".equals(type)); if("group".equals(type)) style.setConversationTitle(title);
    // The style is rebuilt from the whole saved history on every post, so the shade shows the last
    // six lines.
    var history=state.optJSONArray("history"); if(history!=null)for(int i=0;i<history.length();i++){var e=history.optJSONObject(i); if(e!=null)style.addMessage(e.optString("text"),e.optLong("at"),new Person.Builder().setName(e.optString("sender","VelriNia")).build());}
    // The lock screen shows this generic version in place of the private content.
    var publicVersion=new NotificationCompat.Builder(c,CHANNEL).setSmallIcon(R.drawable.ic_notification).setContentTitle("VelriNia").setContentText("Pesan baru").build();
    // With preserveState the update is silent and alerts only once, so a reply status does not
    // ring again. Silent state picks the SILENT channel and default priority.
    var b=new NotificationCompat.Builder(c,state.optBoolean("silent")?SILENT:CHANNEL).setSmallIcon(R.drawable.ic_notification).setContentTitle(title).setContentText(state.optString("preview")).setStyle(style).setCategory(NotificationCompat.CATEGORY_MESSAGE).setVisibility(NotificationCompat.VISIBILITY_PRIVATE).setPublicVersion(publicVersion).setContentIntent(pi).setAutoCancel(true).setOnlyAlertOnce(preserveState).setSilent(preserveState||state.optBoolean("silent")).setWhen(state.optLong("at")).setShowWhen(true).setPriority(state.optBoolean("silent")?NotificationCompat.PRIORITY_DEFAULT:NotificationCompat.PRIORITY_HIGH);
    if(state.has("status")) b.setSubText(state.optString("status"));
    // Rooms of type "ai" get no inline reply action.
    if(!"ai".equals(type)){
      // The message id in the data URI keeps each message's reply intent distinct, and reply_key
      // is new on each post.
      var reply=new Intent(c,NotificationReplyReceiver.class).setAction("com.velrinia.android.REPLY").setData(Uri.parse("velrinia://reply/"+owner+"/"+room+"/"+state.optLong("message"))).putExtra("owner",owner).putExtra("room",room).putExtra("session_tag",tag(Session.token(c))).putExtra("reply_key",UUID.randomUUID().toString());
      // On API 31 and later the reply PendingIntent must be explicitly mutable so RemoteInput can
      // add the typed text.
      int f=PendingIntent.FLAG_UPDATE_CURRENT|(Build.VERSION.SDK_INT>=31?PendingIntent.FLAG_MUTABLE:0);
      var pr=PendingIntent.getBroadcast(c,id(room),reply,f);
      b.addAction(new NotificationCompat.Action.Builder(R.drawable.ic_launcher,"Balas",pr).addRemoteInput(new RemoteInput.Builder(REPLY).setLabel("Tulis balasan…").build()).setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY).setAllowGeneratedReplies(false).setShowsUserInterface(false).setAuthenticationRequired(true).build());
    }
    // Mark-read and mute share the request code id(room), but their data URIs include the action,
    // so neither replaces the other.
    b.addAction(roomAction(c,state,"com.velrinia.android.MARK_READ","Tandai sudah dibaca",NotificationCompat.Action.SEMANTIC_ACTION_MARK_AS_READ));
    b.addAction(roomAction(c,state,"com.velrinia.android.MUTE","Senyapkan notifikasi",NotificationCompat.Action.SEMANTIC_ACTION_MUTE));
    // Posting under id(room) replaces the room's previous notification.
    c.getSystemService(NotificationManager.class).notify(id(room),b.build());
  }

  static NotificationCompat.Action roomAction(Context c,JSONObject s,String action,String title,int semantic){
    long owner=s.optLong("owner"),room=s.optLong("room"),message=s.optLong("message");
    // Each action records its creation time and the session digest for the receiver.
    var i=new Intent(c,NotificationActionReceiver.class).setAction(action).setData(Uri.parse("velrinia://action/"+owner+"/"+room+"/"+message+"/"+action)).putExtra("owner",owner).putExtra("room",room).putExtra("message",message).putExtra("created",System.currentTimeMillis()).putExtra("session_tag",tag(Session.token(c)));
    var pi=PendingIntent.getBroadcast(c,id(room),i,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
    return new NotificationCompat.Action.Builder(R.drawable.ic_notification,title,pi).setSemanticAction(semantic).setShowsUserInterface(false).setAuthenticationRequired(true).build();
  }

  /**
   * Clears when there is no state or the stored message is not newer than the given one. Example:
   * stored 50 and read through 48 keeps the notification.
   */
  static synchronized void clearThrough(Context c,long room,long message){var s=state(c,owner(c),room); if(s==null||s.optLong("message")<=message)clear(c,room);}
  static synchronized void muted(Context c, long room){
    setRoomMute(c,room,true,"8h");
  }
  /** Updates the room notification with a reply status and, when given, the submitted text. */
  static synchronized void replyStatus(Context c,long room,String status,String submittedText){
    // Does nothing without saved state. Submitted text is appended as "Anda", history is trimmed
    // to six, and the notification is re-posted quietly; any error is ignored.
    try{var s=state(c,owner(c),room);if(s==null)return;s.put("status",status);if(submittedText!=null)s.getJSONArray("history").put(new JSONObject().put("sender","Anda").put("text",submittedText).put("at",System.currentTimeMillis()));while(s.getJSONArray("history").length()>6)s.getJSONArray("history").remove(0);save(c,owner(c),room,s);post(c,s,true);}catch(Exception ignored){}
  }
  static synchronized void clear(Context c, long room) {
    c.getSystemService(NotificationManager.class).cancel(id(room));
    // Only the room state is removed; the "seen:" and "mute:" keys stay.
    prefs(c).edit().remove(key(owner(c),room)).apply();
  }
  /**
   * Wipes all rooms' state, seen marks and mutes synchronously, but does not cancel the
   * notifications already shown.
   */
  static void clearAll(Context c){prefs(c).edit().clear().commit();}
}
