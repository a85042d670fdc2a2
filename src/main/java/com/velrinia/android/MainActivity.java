/*
 * The launcher. Without a session it shows sign-in; with one it shows the home (screen 0) with
 * a bottom bar of four tabs: 0 chats, 1 schedule, 2 projects, 3 calls. Opening a room switches to
 * screen 1, which lists the room's messages and keeps a send box whose text is the room's draft.
 * The screen classes build their views through the small view helpers here, and run their
 * requests through async(). New direct chats and new groups are built from dialogs whose work is
 * posted through the MainActivity* runnables and listeners; each of their static methods lives
 * here.
 */
package com.velrinia.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * ARGB colour ints used by this screen and, through the helpers, by the screen classes.
     */
    static final int BG = -656905, INK = -15385288, MUTED = -9731717, TEAL = -15827834;
    /** True while this activity is resumed. */
    static boolean active;
    /** The room shown on screen 1, or 0. */
    static long visibleRoom;

    /** Work run off the UI thread; its answer goes to a Done on the UI thread. */
    interface Work { JSONObject run() throws Exception; }
    /**
     * Runs on the UI thread; any exception it throws is passed to error().
     */
    interface Done { void run(JSONObject response) throws Exception; }

    /** 0 home, 1 room, -1 sign-in. */
    int screen = -1;
    /**
     * 0 to 3, matching the bottom bar's order; it means something only while screen is 0.
     */
    int tab;
    /**
     * Read from the "profile" preferences and 0 before sign-in. It marks our own messages, keeps
     * us out of contact lists and must equal a notification's owner.
     */
    long myId;
    /** Raised on every tab change so an answer for an older tab view can be told apart. */
    int callUiToken;
    LinearLayout content;
    /**
     * The open room. loadMessages checks it to drop answers for a room the user has left.
     */
    long room;
    String roomTitle = "", roomType = "";
    LinearLayout bar, messages;
    /** The search field of the Jadwal and Proyek tabs; it sits above content, which they rebuild. */
    EditText search;
    ScheduleScreen schedule;
    ProjectsScreen projects;
    CallsScreen calls;
    final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Each async() task runs here. The cached pool creates threads as concurrent requests need
     * them and reuses idle ones.
     */
    final ExecutorService pool = Executors.newCachedThreadPool();

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // What firebase-common's init provider does where manifests are merged.
        if (com.google.firebase.FirebaseApp.getApps(this).isEmpty()) com.google.firebase.FirebaseApp.initializeApp(this, new com.google.firebase.FirebaseOptions.Builder()
                .setApiKey(getString(R.string.google_api_key)).setApplicationId(getString(R.string.google_app_id))
                .setProjectId(getString(R.string.project_id)).setGcmSenderId(getString(R.string.gcm_defaultSenderId)).build());
        // Notification channels exist before anything posts to them.
        MessageNotifications.channels(this);
        IncomingCalls.channel(this);
        schedule = new ScheduleScreen(this); projects = new ProjectsScreen(this); calls = new CallsScreen(this);
        LinearLayout root = col(); root.setBackgroundColor(BG);
        // search sits above content in root, so rebuilding content keeps the field and its text.
        search = input("", false); search.setSingleLine(true); search.setVisibility(View.GONE); add(root, search);
        // Each edit goes to the schedule on tab 1 or to projects on tab 2; on the other tabs it
        // does nothing.
        search.addTextChangedListener(watcher(() -> { if (tab == 1) schedule.show(search.getText().toString()); else if (tab == 2) projects.setQuery(search.getText().toString()); }));
        // Weight 1 with zero height makes content fill the space between search and bar.
        content = col(); root.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));
        bar = row(); bar.setBackgroundColor(Color.WHITE); root.addView(bar, new LinearLayout.LayoutParams(-1, dp(60)));
        setContentView(root);
        myId = getSharedPreferences("profile", 0).getLong("id", 0);
        // Without a token only sign-in is shown; with one, sync and push start, the chats tab
        // opens, and a notification room in the launch intent is opened.
        if (Session.token(this).isEmpty()) signIn(); else { started(); home(0); openFromIntent(getIntent()); }
    }

    /**
     * A notification tapped while this activity exists arrives here. setIntent keeps getIntent
     * current.
     */
    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); openFromIntent(intent); }
    /**
     * Returning to the schedule tab lets the schedule reload if it needs to.
     */
    @Override protected void onResume() { super.onResume(); active = true; if (screen == 0 && tab == 1) schedule.refreshIfNeeded(); }
    @Override protected void onPause() { active = false; super.onPause(); }

    @Override public void onBackPressed() {
        // From a room, back returns to the chats tab and clears visibleRoom; elsewhere the default
        // back runs.
        if (screen == 1) { visibleRoom = 0; home(0); } else super.onBackPressed();
    }

    /** Starts background sync and push registration once a session exists. */
    void started() {
        // Any exception from starting the sync service is swallowed, so push registration still
        // runs.
        try { startForegroundService(new Intent(this, SyncService.class)); } catch (Exception ignored) { }
        PushRegistration.sync(this, false);
    }

    /** A message notification carries the room in notification_room; its owner must be us. */
    void openFromIntent(Intent intent) {
        // A null intent or missing extras give 0 for both, which opens nothing.
        long owner = intent == null ? 0 : intent.getLongExtra("notification_owner", 0), target = intent == null ? 0 : intent.getLongExtra("notification_room", 0);
        JSONObject note = MessageNotifications.state(this, owner, target);
        // Opens only when the room is positive, the owner is the signed-in account and a session
        // exists. A notification for account 7 while myId is 9 stays on home. The title comes from
        // the stored notification state, else a default, and the type is left empty.
        if (target > 0 && owner == myId && !Session.token(this).isEmpty()) openRoom(target, DisplayFormat.first(note == null ? null : note.opt("room_title"), "Percakapan"), "");
    }

    void signIn() {
        // Sign-in hides the bar and the tab search, and resets screen to -1.
        screen = -1; bar.setVisibility(View.GONE); search.setVisibility(View.GONE); content.removeAllViews();
        LinearLayout form = col(); form.setPadding(dp(24), dp(40), dp(24), dp(24));
        add(form, text("Masuk ke VelriNia", 22, INK)); gap(form, 16);
        EditText phone = input("Nomor telepon", false); phone.setInputType(InputType.TYPE_CLASS_PHONE); add(form, phone);
        EditText password = input("Kata sandi", false); password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); add(form, password);
        gap(form, 12);
        // The phone is trimmed; the password is sent exactly as typed.
        add(form, button("Masuk", () -> async(() -> Api.call(this, "auth/login", "POST", new JSONObject().put("phone", phone.getText().toString().trim()).put("password", password.getText().toString())), r -> {
            myId = r.getJSONObject("account").getLong("id");
            // commit writes synchronously, so the id and token are stored before started() and
            // home() run.
            getSharedPreferences("profile", 0).edit().putLong("id", myId).commit();
            getSharedPreferences(Session.PREFS, 0).edit().putString("token", r.getString("token")).commit();
            started(); home(0);
        })));
        content.addView(form);
    }

    /** Screen 0 with the given tab; the bottom bar marks it. */
    void home(int t) {
        // This runs while tab still holds the old value, so the search watcher reports the cleared
        // text to the tab being left.
        if (search.length() > 0) search.setText("");
        // Bumping callUiToken makes answers still pending for the previous tab view fail their
        // token check.
        screen = 0; tab = t; callUiToken++; visibleRoom = 0;
        // Only the schedule and projects tabs use the shared search field.
        search.setVisibility(t == 1 || t == 2 ? View.VISIBLE : View.GONE); search.setHint(t == 1 ? "Cari jadwal" : "Cari proyek");
        bar.setVisibility(View.VISIBLE); bar.removeAllViews();
        String[] kinds = {"chat", "calendar", "group", "call"}, names = {"Chat", "Jadwal", "Proyek", "Panggilan"};
        // Item i calls home(i), so the bar order is the tab numbering.
        for (int i = 0; i < 4; i++) {
            final int n = i; LinearLayout item = col(); item.setGravity(Gravity.CENTER);
            int color = i == t ? TEAL : MUTED;
            item.addView(new NavIcon(this, kinds[i], color), new LinearLayout.LayoutParams(dp(28), dp(28)));
            TextView name = text(names[i], 11, color); name.setGravity(Gravity.CENTER); add(item, name);
            item.setContentDescription(names[i]); item.setOnClickListener(v -> home(n));
            bar.addView(item, new LinearLayout.LayoutParams(0, -1, 1));
        }
        // Each tab fills the cleared content itself; any tab number other than 1, 2 and 3 shows
        // chats.
        content.removeAllViews(); content.setBackgroundColor(BG);
        if (t == 1) schedule.show("");
        else if (t == 2) projects.show();
        else if (t == 3) loadCalls("");
        else chats();
    }

    boolean inProjectMode() { return tab == 2; }

    void chats() {
        LinearLayout head = row(); head.setPadding(dp(12), dp(10), dp(12), dp(6));
        // A local field that shadows the shared search; it filters only this chat list.
        EditText search = input("Cari percakapan", false); search.setSingleLine(true);
        head.addView(search, new LinearLayout.LayoutParams(0, -2, 1));
        head.addView(button("Chat baru", this::newDirect)); head.addView(button("Grup baru", this::newGroup));
        content.addView(head);
        LinearLayout list = col(); list.setPadding(dp(12), 0, dp(12), dp(12));
        ScrollView scroll = new ScrollView(this); scroll.addView(list); content.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        // The answer is drawn only if we are still on home, on the chats tab, with no tab change
        // since the request.
        int token = callUiToken;
        async(() -> Api.call(this, "rooms", "GET", null), r -> {
            if (screen != 0 || tab != 0 || token != callUiToken) return;
            // A missing data array is treated as empty and shows the empty-list text.
            JSONArray rooms = r.optJSONArray("data"); if (rooms == null) rooms = new JSONArray();
            MessageNotifications.clearExistingMuted(this, rooms);
            JSONArray all = rooms;
            // Filters by lowercase substring of the room title; an empty query matches every room.
            Runnable render = () -> {
                list.removeAllViews(); String q = search.getText().toString().trim().toLowerCase(Locale.ROOT);
                for (int i = 0; i < all.length(); i++) {
                    JSONObject o = all.optJSONObject(i); if (o == null || !title(o).toLowerCase(Locale.ROOT).contains(q)) continue;
                    LinearLayout c = row(); c.setGravity(Gravity.CENTER_VERTICAL); c.setPadding(dp(10), dp(10), dp(10), dp(10)); c.setBackground(bg(Color.WHITE, 14));
                    // Direct rooms colour the avatar by the peer's account id; other rooms pass 0,
                    // so the colour comes from the title.
                    c.addView(avatarView(title(o), o.optString("type").equals("direct") ? o.optLong("peer_account_id") : 0), new LinearLayout.LayoutParams(dp(43), dp(43)));
                    LinearLayout info = col(); info.setPadding(dp(10), 0, 0, 0); add(info, text(title(o), 15, INK));
                    add(info, text(DisplayFormat.first(o.opt("last_message"), "Belum ada pesan"), 12, MUTED)); c.addView(info, new LinearLayout.LayoutParams(0, -2, 1));
                    // The badge appears only for a positive unread_count.
                    int unread = o.optInt("unread_count"); if (unread > 0) { TextView u = text(String.valueOf(unread), 12, Color.WHITE); u.setPadding(dp(8), dp(2), dp(8), dp(2)); u.setBackground(bg(TEAL, 10)); c.addView(u); }
                    c.setOnClickListener(v -> openRoom(o.optLong("id"), title(o), o.optString("type")));
                    add(list, c); gap(list, 7);
                }
                if (list.getChildCount() == 0) add(list, text(q.isEmpty() ? "Belum ada percakapan" : "Hasil tidak ditemukan", 14, MUTED));
            };
            // The watcher is attached only after the rooms arrive; text typed earlier is applied
            // by the first render.
            search.addTextChangedListener(watcher(render)); render.run();
        });
    }

    /** The calls tab's start: the directory entries and the rooms to call, filtered by query. */
    void loadCalls(String query) {
        if (screen != 0 || tab != 3) return;
        // loadCalls bumps the token itself, so an answer from an earlier loadCalls is dropped.
        callUiToken++; content.removeAllViews();
        LinearLayout top = row(); top.setPadding(dp(12), dp(12), dp(12), dp(6));
        String[] names = {"Telepon", "Grup", "Keypad", "Favorit"};
        // Button i opens category i of the calls directory.
        for (int i = 0; i < names.length; i++) { final int n = i; top.addView(button(names[i], () -> callDirectory(n)), new LinearLayout.LayoutParams(0, -2, 1)); }
        content.addView(top);
        EditText search = input("Cari riwayat panggilan", false); search.setText(query); search.setSingleLine(true); content.addView(search);
        LinearLayout list = col(); list.setPadding(dp(12), dp(6), dp(12), dp(12));
        ScrollView scroll = new ScrollView(this); scroll.addView(list); content.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        int token = callUiToken;
        async(() -> Api.call(this, "rooms", "GET", null), r -> {
            if (screen != 0 || tab != 3 || token != callUiToken) return;
            JSONArray rooms = r.optJSONArray("data"); if (rooms == null) rooms = new JSONArray(); JSONArray all = rooms;
            Runnable render = () -> {
                list.removeAllViews(); String q = search.getText().toString().trim().toLowerCase(Locale.ROOT);
                for (int i = 0; i < all.length(); i++) {
                    JSONObject o = all.optJSONObject(i); if (o == null || !title(o).toLowerCase(Locale.ROOT).contains(q)) continue;
                    LinearLayout c = row(); c.setGravity(Gravity.CENTER_VERTICAL); c.setPadding(dp(10), dp(8), dp(10), dp(8)); c.setBackground(bg(Color.WHITE, 14));
                    c.addView(text(title(o), 14, INK), new LinearLayout.LayoutParams(0, -2, 1));
                    // The room is opened first because startCall reads the room field that
                    // openRoom sets.
                    c.addView(button("☎", () -> { openRoom(o.optLong("id"), title(o), o.optString("type")); startCall("audio"); }));
                    c.addView(button("▣", () -> { openRoom(o.optLong("id"), title(o), o.optString("type")); startCall("video"); }));
                    add(list, c); gap(list, 6);
                }
            };
            search.addTextChangedListener(watcher(render)); render.run();
        });
    }

    /**
     * If the calls tab is not showing, home(3) builds it and starts loadCalls. The token bump that
     * follows drops that answer, so the directory view is not replaced.
     */
    void callDirectory(int category) { if (screen != 0 || tab != 3) home(3); callUiToken++; calls.show(category); }

    void openRoom(long id, String title, String type) {
        // A room without an id reads as 0 through optLong and is refused with a toast.
        if (id <= 0) { toast("Percakapan tidak tersedia"); return; }
        // visibleRoom marks the room as on screen. The token bump drops pending tab answers.
        screen = 1; room = id; roomTitle = title; roomType = type; visibleRoom = id; callUiToken++;
        bar.setVisibility(View.GONE); search.setVisibility(View.GONE); content.removeAllViews(); content.setBackgroundColor(BG);
        LinearLayout head = row(); head.setGravity(Gravity.CENTER_VERTICAL); head.setPadding(dp(8), dp(8), dp(8), dp(8)); head.setBackgroundColor(TEAL);
        // Behaves like the system back button on this screen.
        head.addView(button("‹", () -> { visibleRoom = 0; home(0); }));
        head.addView(text(title, 17, Color.WHITE), new LinearLayout.LayoutParams(0, -2, 1));
        head.addView(button("☎", () -> startCall("audio"))); head.addView(button("▣", () -> startCall("video")));
        content.addView(head);
        messages = col(); messages.setPadding(dp(10), dp(10), dp(10), dp(10));
        ScrollView scroll = new ScrollView(this); scroll.addView(messages); content.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout send = row(); send.setPadding(dp(8), dp(6), dp(8), dp(8)); send.setBackgroundColor(Color.WHITE);
        EditText box = input("Tulis pesan", true);
        // Drafts are stored under the room id as text: room 42 uses the key "42". The saved text
        // is loaded before the watcher is attached, so loading it does not write it back.
        box.setText(getSharedPreferences("drafts", 0).getString(id + "", ""));
        // Every edit saves the draft with apply, which writes in the background.
        box.addTextChangedListener(watcher(() -> getSharedPreferences("drafts", 0).edit().putString(id + "", box.getText().toString()).apply()));
        send.addView(box, new LinearLayout.LayoutParams(0, -2, 1));
        send.addView(button("Kirim", () -> {
            // Trimmed text is sent; blank text sends nothing.
            String body = box.getText().toString().trim(); if (body.isEmpty()) return;
            async(() -> Api.call(this, "rooms/" + id + "/messages", "POST", obj("body", body)), r -> {
                // The draft and the box are cleared only after the server accepts the message, and
                // then the list reloads.
                getSharedPreferences("drafts", 0).edit().remove(id + "").commit(); box.setText("");
                loadMessages(id, scroll);
            });
        }));
        content.addView(send);
        loadMessages(id, scroll);
    }

    /** Draws the room's messages, each body as a report card when one matches, and marks it read. */
    void loadMessages(long id, ScrollView scroll) {
        // Messages are fetched and the room marked read in one background task. If the read
        // request fails, the whole task fails: error() runs and the messages are not drawn.
        async(() -> { JSONObject r = Api.call(this, "rooms/" + id + "/messages", "GET", null); Api.call(this, "rooms/" + id + "/read", "POST", new JSONObject()); return r; }, r -> {
            // Dropped if the user left this room or opened another one.
            if (screen != 1 || room != id) return;
            messages.removeAllViews(); JSONArray list = r.optJSONArray("data");
            for (int i = 0; list != null && i < list.length(); i++) {
                // A message is ours when its sender_account_id equals myId.
                JSONObject m = list.getJSONObject(i); boolean mine = m.optLong("sender_account_id") == myId;
                MessageBubble bubble = new MessageBubble(this); bubble.setOrientation(LinearLayout.VERTICAL); bubble.setPadding(dp(12), dp(8), dp(12), dp(8));
                bubble.setBackground(bg(mine ? -2100758 : Color.WHITE, 14));
                if (!mine) add(bubble, text(DisplayFormat.first(m.opt("sender_name"), "Anggota"), 11, TEAL));
                String body = DisplayFormat.clean(m.opt("body"));
                // The order report card is tried first, then the marketing card; the plain body is
                // drawn only when neither render call returns true.
                if (!OrderReportCard.render(this, bubble, body) && !MarketingReportCard.render(this, bubble, body)) add(bubble, text(body, 15, INK));
                long messageId = m.optLong("id");
                // A long press switches to the schedule tab and starts a new entry from this
                // message's id.
                bubble.setOnLongClickListener(v -> { home(1); schedule.newFromStatus(messageId); return true; });
                // Our own messages align to the end side, others to the start side.
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-2, -2); p.gravity = mine ? Gravity.END : Gravity.START; p.bottomMargin = dp(6);
                messages.addView(bubble, p);
            }
            // Posted so the scroll happens after the new bubbles are laid out.
            scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN));
        });
    }

    /** Starts an audio or video call in the open room and joins it as its creator. */
    void startCall(String mode) {
        // The room is captured now, so the call goes to the room that was open when the button was
        // pressed.
        long id = room; if (id <= 0) return;
        // The server creates the call and returns its id, and this side joins as its creator.
        async(() -> Api.call(this, "rooms/" + id + "/calls", "POST", obj("type", mode)), r -> joinCall(r.getString("call_id"), true));
    }

    void joinCall(String callId, boolean creator) {
        startActivity(new Intent(this, CallActivity.class).putExtra("call_id", callId).putExtra("creator", creator));
    }

    // New direct chat: a contact picker with a filter field. Its work is posted through the
    // MainActivity*Dialog* runnables; picking a contact asks for the direct room, and the
    // MainActivityDismissTask closes the dialog and opens it.

    void newDirect() {
        LinearLayout body = col(); body.setPadding(dp(16), dp(12), dp(16), dp(8));
        EditText filter = input("Cari kontak", false); add(body, filter);
        LinearLayout results = col(); ScrollView scroll = new ScrollView(this); scroll.addView(results);
        body.addView(scroll, new LinearLayout.LayoutParams(-1, dp(320)));
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Chat baru").setView(body).setNegativeButton("Batal", null).create();
        dialog.show();
        // The same contacts array and own id are handed to both the filter watcher and the
        // runnable posted after loading. Filling this array in place is how loaded contacts reach
        // the watcher.
        JSONArray contacts = new JSONArray(); long me = myId;
        filter.addTextChangedListener(watcher(new MainActivityDialogTask(this, results, filter, contacts, me, dialog)));
        async(() -> Api.call(this, "contacts", "GET", null), r -> {
            JSONArray list = r.optJSONArray("contacts");
            // Copied into the shared array instead of replacing it, so the watcher's reference
            // stays valid.
            for (int i = 0; list != null && i < list.length(); i++) contacts.put(list.get(i));
            ui.post(new MainActivityPayloadRunnable(this, results, filter, contacts, me, dialog));
        });
    }

    /** Lists the contacts whose name or phone holds the filter text, leaving out our own account. */
    static void updateDialog(MainActivity activity, LinearLayout layout, EditText text, JSONArray array, long id, AlertDialog dialog) {
        // The query is trimmed and lowercased; an empty query keeps every contact.
        layout.removeAllViews(); String q = text.getText().toString().trim().toLowerCase(Locale.ROOT);
        for (int i = 0; i < array.length(); i++) {
            // Non-object entries and our own account are skipped.
            JSONObject o = array.optJSONObject(i); if (o == null || o.optLong("id") == id) continue;
            // The name falls back from the local name to the display name, then the phone, then a
            // default.
            String name = DisplayFormat.first(o.opt("local_display_name"), o.opt("display_name"), o.opt("phone_e164"), "Kontak");
            // The match covers the name plus the phone, so typing "812" finds a contact whose
            // phone_e164 holds 812 even when its name does not.
            if (!(name + " " + o.optString("phone_e164")).toLowerCase(Locale.ROOT).contains(q)) continue;
            TextView row = activity.text(name, 15, INK); row.setPadding(activity.dp(8), activity.dp(12), activity.dp(8), activity.dp(12));
            long account = o.optLong("id");
            // Tapping asks the server for the direct room with that account. A missing room_id
            // becomes 0, and openRoom refuses that with a toast.
            row.setOnClickListener(v -> activity.async(() -> Api.call(activity, "direct", "POST", activity.obj("account_id", account)),
                    r -> activity.ui.post(new MainActivityDismissTask(activity, dialog, r.optLong("room_id"), name, "direct"))));
            activity.add(layout, row);
        }
        // Empty state, shown also before the contacts arrive.
        if (layout.getChildCount() == 0) activity.add(layout, activity.text("Kontak tidak ditemukan", 13, MUTED));
    }

    /** Closes the dialog and opens room id with the given title and type. */
    static void runDismissTask(MainActivity activity, AlertDialog dialog, long id, String title, String type) {
        dialog.dismiss(); activity.openRoom(id, title, type);
    }

    // New group: a name, a workspace chosen from a spinner (MainActivityClickListener), and a
    // member picker whose rows toggle ids in the selected set; the count label follows it.

    void newGroup() {
        LinearLayout body = col(); body.setPadding(dp(16), dp(12), dp(16), dp(8));
        EditText name = input("Nama grup", false); add(body, name);
        Spinner spaces = new Spinner(this); add(body, spaces);
        // Does nothing until the workspaces load and its click listener is replaced.
        Button space = button("Ruang kerja: Pribadi", () -> { }); add(body, space);
        EditText filter = input("Cari anggota", false); add(body, filter);
        TextView count = label("0 anggota dipilih"); add(body, count);
        LinearLayout members = col(); ScrollView scroll = new ScrollView(this); scroll.addView(members);
        body.addView(scroll, new LinearLayout.LayoutParams(-1, dp(260)));
        // selected holds the chosen member ids. excluded holds our own id, so we are never offered
        // as a member.
        ArrayList<JSONObject> contacts = new ArrayList<>(); HashSet<Long> selected = new HashSet<>(), excluded = new HashSet<>();
        // handleSelectionClick clears this set before adding, so it holds at most one workspace
        // id.
        Set<Long> workspace = new HashSet<>(); excluded.add(myId);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Grup baru").setView(body).setNegativeButton("Batal", null).setPositiveButton("Buat", null).create();
        dialog.show();
        // The positive button gets a new click listener after show(). A failed check then returns
        // without closing the dialog, whereas the default button click would close it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String title = name.getText().toString().trim();
            // A name of one character, such as "A", is refused.
            if (title.length() < 2) { toast("Nama grup minimal 2 karakter"); return; }
            if (selected.isEmpty()) { toast("Pilih minimal satu anggota"); return; }
            async(() -> {
                // member_ids is built from the selected ids; our own id is never among them.
                JSONObject request = new JSONObject().put("type", "group").put("title", title).put("member_ids", new JSONArray(selected));
                // No workspace means the group is private, and the field is left out.
                if (!workspace.isEmpty()) request.put("workspace_id", workspace.iterator().next());
                return Api.call(this, "rooms", "POST", request);
            }, r -> ui.post(new MainActivityNotifyRunnable(this, dialog, r.optLong("room_id"), title, "group")));
        });
        filter.addTextChangedListener(watcher(new MainActivityRefreshRunnable(this, members, filter, contacts, selected, excluded, count)));
        async(() -> {
            // Both lists are loaded in one background task, so a failure of either request fails
            // the whole load.
            JSONObject both = new JSONObject().put("contacts", Api.call(this, "contacts", "GET", null).optJSONArray("contacts"));
            return both.put("workspaces", Api.call(this, "workspaces", "GET", null).optJSONArray("data"));
        }, r -> {
            JSONArray list = r.optJSONArray("contacts"), ws = r.optJSONArray("workspaces");
            for (int i = 0; list != null && i < list.length(); i++) if (list.optJSONObject(i) != null) contacts.add(list.getJSONObject(i));
            // Slot 0 is the private option with id 0, and workspaces move up one place: two
            // workspaces give arrays of length 3.
            int n = ws == null ? 0 : ws.length(); String[] names = new String[n + 1]; long[] ids = new long[n + 1]; names[0] = "Pribadi";
            for (int i = 0; i < n; i++) { names[i + 1] = DisplayFormat.first(ws.getJSONObject(i).opt("name"), "Ruang kerja"); ids[i + 1] = ws.getJSONObject(i).optLong("id"); }
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, names);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); spaces.setAdapter(adapter);
            // Pressing the button, not only changing the spinner, commits the chosen workspace.
            space.setOnClickListener(new MainActivityClickListener(this, names, spaces, ids, workspace, space));
            ui.post(new MainActivityLayoutRunnable(this, members, filter, contacts, excluded, selected, count));
        });
    }

    /** Takes the spinner's workspace as the group's; position 0 (private) clears it. */
    static void handleSelectionClick(MainActivity activity, String[] names, Spinner spinner, long[] ids, Set selected, Button button, View view) {
        // An empty spinner reports a position of -1, and that case changes nothing.
        int at = spinner.getSelectedItemPosition(); if (at < 0 || at >= ids.length) return;
        // Position 0, or a workspace whose id is missing, leaves the set empty, which means
        // private.
        selected.clear(); if (ids[at] > 0) selected.add(ids[at]);
        button.setText("Ruang kerja: " + names[at]);
    }

    /**
     * Lists the contacts matching the filter, each with a check box for membership in selected;
     * ids in excluded (our own account) are not offered. The label shows how many are chosen.
     */
    static void refreshSelection(MainActivity activity, LinearLayout layout, EditText text, ArrayList list, HashSet selected, HashSet excluded, TextView view) {
        layout.removeAllViews(); String q = text.getText().toString().trim().toLowerCase(Locale.ROOT);
        for (Object item : list) {
            // The id is boxed as a Long, so contains and remove match the Long values the sets
            // hold.
            JSONObject o = (JSONObject) item; Long id = o.optLong("id"); if (excluded.contains(id)) continue;
            String name = DisplayFormat.first(o.opt("local_display_name"), o.opt("display_name"), o.opt("phone_e164"), "Kontak");
            // Only the name is matched here; updateDialog also matches the phone.
            if (!name.toLowerCase(Locale.ROOT).contains(q)) continue;
            CheckBox box = new CheckBox(activity); box.setText(name); box.setChecked(selected.contains(id));
            box.setOnClickListener(v -> {
                // remove returns false when the id was absent, and then it is added instead, so
                // each click toggles membership.
                if (!selected.remove(id)) selected.add(id);
                // The rebuild is posted so the list and the count are redrawn after the click
                // finishes.
                activity.ui.post(new MainActivityRefreshTask(activity, layout, text, list, excluded, selected, view));
            });
            activity.add(layout, box);
        }
        view.setText(selected.size() + " anggota dipilih");
    }

    // Helpers the screens build with.

    void async(Work work, Done done) {
        // work runs on a pool thread, and its answer or exception is posted to the UI thread.
        pool.execute(() -> {
            try {
                JSONObject r = work.run();
                // done is skipped once the activity is finishing. An exception from done is sent
                // to error(), like a failed request.
                ui.post(() -> { try { if (!isFinishing()) done.run(r); } catch (Exception e) { error(e); } });
            } catch (Exception e) { ui.post(() -> error(e)); }
        });
    }

    /** Shows a failure; a 401 ends the session and returns to sign-in. */
    void error(Exception e) {
        // A 401 removes the stored token and returns to sign-in. Any other failure only shows its
        // message.
        if (e instanceof Api.Failure && ((Api.Failure) e).status == 401) {
            getSharedPreferences(Session.PREFS, 0).edit().remove("token").commit(); toast("Sesi berakhir, silakan masuk lagi"); signIn(); return;
        }
        toast(DisplayFormat.first(e.getMessage(), "Terjadi kesalahan"));
    }

    void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
    /**
     * Rounds to whole pixels: at density 2.75, dp(60) gives 165.
     */
    int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    LinearLayout col() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); return l; }
    LinearLayout row() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.HORIZONTAL); return l; }
    void add(LinearLayout parent, View v) { parent.addView(v, new LinearLayout.LayoutParams(-1, -2)); }
    /**
     * A 1-pixel-wide empty view used as vertical spacing.
     */
    void gap(LinearLayout parent, int height) { parent.addView(new View(this), new LinearLayout.LayoutParams(1, dp(height))); }
    TextView label(String s) { TextView v = text(s, 12, MUTED); v.setTypeface(getResources().getFont(R.font.nunito_bold)); return v; }
    TextView text(String s, int sp, int color) { TextView v = new TextView(this); v.setText(s); v.setTextSize(sp); v.setTextColor(color); v.setTypeface(getResources().getFont(R.font.nunito_sans)); return v; }
    Button button(String s, Runnable run) { Button b = new Button(this); b.setText(s); b.setOnClickListener(v -> run.run()); return b; }
    EditText input(String hint, boolean multiline) {
        EditText e = new EditText(this); e.setHint(hint); e.setTextColor(INK);
        if (multiline) { e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES); e.setMaxLines(5); }
        return e;
    }
    GradientDrawable bg(int color, int radius) { GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(radius)); return d; }
    /** A card background: bg with a thin border. */
    GradientDrawable surface(int color, int radius) { GradientDrawable d = bg(color, radius); d.setStroke(Math.max(1, dp(1)), 0xffdfe8e4); return d; }
    /**
     * Turns JSONException into an unchecked exception, so obj can be used inside a Runnable. put
     * throws only for values such as NaN.
     */
    JSONObject obj(String key, Object value) { try { return new JSONObject().put(key, value); } catch (JSONException e) { throw new IllegalArgumentException(e); } }
    /** A round avatar with the name's initial, coloured by id (0 uses the name). */
    View avatarView(String name, long id) {
        int[] colors = {TEAL, -1210321, -11378523, -5158575, INK};
        String clean = DisplayFormat.clean(name); TextView v = text(clean.isEmpty() ? "?" : clean.substring(0, 1).toUpperCase(Locale.ROOT), 17, Color.WHITE);
        // floorMod keeps the index non-negative for negative hash codes: a hash of -7 with 5
        // colours picks index 3.
        v.setGravity(Gravity.CENTER); v.setBackground(bg(colors[(int) Math.floorMod(id == 0 ? clean.hashCode() : id, (long) colors.length)], 28)); return v;
    }
    /** A room's title: its own title or name, else the other person's name for a direct room. */
    String title(JSONObject o) { return DisplayFormat.first(o.opt("title"), o.opt("name"), o.opt("peer_name"), "Percakapan"); }
    /**
     * A URL that no app can open shows a toast instead of crashing.
     */
    void external(String url) { try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (Exception e) { toast("Tautan tidak dapat dibuka"); } }

    TextWatcher watcher(Runnable changed) {
        return new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            // Only afterTextChanged is forwarded, once per edit, including edits made by setText.
            public void afterTextChanged(Editable s) { changed.run(); }
        };
    }
}
