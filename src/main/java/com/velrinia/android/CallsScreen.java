/*
 * Builds the call-directory screen inside the activity's content area: a header, then either a
 * dialing keypad or a searchable list of contacts, groups or favorites loaded from the server.
 * show() rebuilds the view tree and fetches entries asynchronously, and renderRows() then filters
 * the cached entries against the search text on every keystroke. Row buttons and option sheets
 * lead to start(), which opens a group room directly or first asks the server for a direct room,
 * then starts an audio or video call. Favorites are added or removed on the server, and the
 * directory is reopened afterwards so the list reloads.
 */
package com.velrinia.android;

import android.app.AlertDialog;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class CallsScreen {
    /**
     * Colors are ARGB ints written as signed decimals, so opaque colors show up as negative
     * numbers.
     */
    static final int BG = -656905;
    static final int INK = -15385288;
    static final int MUTED = -9731717;
    static final int ORANGE = -1210321;
    static final int TEAL = -15827834;
    final MainActivity activity;
    /**
     * Index shared with the titles and hints arrays in show(): 0 contacts, 1 groups, 2 keypad, 3
     * favorites, 4 the picker for adding a favorite; it decides the endpoint, the filtering and
     * the row actions.
     */
    int category;
    EditText search;
    LinearLayout frame, list;
    /**
     * Cache of the last loaded items; renderRows() only filters this list and never refetches.
     */
    ArrayList<JSONObject> entries = new ArrayList<>();
    /**
     * Receives the position of the tapped option in the array passed to optionSheet().
     */
    interface Choice { void onChoice(int index); }
    CallsScreen(MainActivity a) { activity = a; }
    int dp(int v) { return activity.dp(v); }
    GradientDrawable shape(int fill, int radius) { return activity.bg(fill, radius); }
    /**
     * Bold is done by swapping in the bundled Nunito bold font rather than a style flag.
     */
    TextView txt(String s, int sp, int color, boolean bold) { TextView v = activity.text(s, sp, color); if (bold) v.setTypeface(activity.getResources().getFont(R.font.nunito_bold)); return v; }
    TextView title(String s, int sp) { TextView v = txt(s, sp, INK, true); v.setSingleLine(true); v.setEllipsize(TextUtils.TruncateAt.END); return v; }

    /**
     * Does nothing unless the activity is on screen 0 and tab 3, so a late call cannot draw over
     * another screen.
     */
    void show(int tab) {
        if (activity.screen != 0 || activity.tab != 3) return;
        category = tab;
        // All previous views are dropped, so each call rebuilds the screen from scratch.
        activity.content.removeAllViews(); activity.content.setBackgroundColor(BG);
        // Height 0 with weight 1 makes the frame fill whatever space the content area has left.
        frame = activity.col(); frame.setBackgroundColor(BG); activity.content.addView(frame, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout head = activity.col(); head.setBackground(shape(-16031897, 20)); head.setPadding(dp(15), dp(12), dp(15), dp(15));
        LinearLayout row = activity.row(); TextView back = txt("‹", 27, -1, true); back.setGravity(Gravity.CENTER); back.setBackground(shape(-14255744, 13)); back.setContentDescription("Kembali ke riwayat panggilan");
        back.setOnClickListener(v -> activity.loadCalls("")); row.addView(back, new LinearLayout.LayoutParams(dp(39), dp(43)));
        LinearLayout labels = activity.col(); labels.setPadding(dp(12), 0, 0, 0);
        String[] titles = {"Telepon", "Grup", "Keypad", "Favorit", "Tambah favorit"}, hints = {"Cari kontak untuk telepon atau video", "Mulai panggilan bersama anggota grup", "Hubungi nomor VelriNia langsung", "Kontak pilihan untuk dihubungi cepat", "Pilih kontak untuk disimpan di Favorit"};
        activity.add(labels, txt(titles[tab], 19, -1, true)); activity.add(labels, txt(hints[tab], 11, -3216924, false)); row.addView(labels, new LinearLayout.LayoutParams(0, -2, 1)); activity.add(head, row);
        LinearLayout.LayoutParams headP = new LinearLayout.LayoutParams(-1, -2); headP.setMargins(dp(12), dp(12), dp(12), dp(12)); frame.addView(head, headP);
        // The keypad tab builds its own body and skips the search box, the list and the network
        // request.
        if (tab == 2) { keypad(); return; }
        if (tab == 3) { Button addFavorite = actionButton("＋  Tambah favorit", true, () -> activity.callDirectory(4)); LinearLayout.LayoutParams addParams = new LinearLayout.LayoutParams(-1, dp(46)); addParams.setMargins(dp(15), 0, dp(15), dp(10)); frame.addView(addFavorite, addParams); }
        search = activity.input(tab == 1 ? "Cari nama grup" : "Cari nama atau nomor kontak", false); search.setSingleLine(true); search.setTextSize(14); search.setBackground(shape(-1, 15)); search.setPadding(dp(17), dp(12), dp(14), dp(12));
        LinearLayout.LayoutParams searchP = new LinearLayout.LayoutParams(-1, dp(49)); searchP.setMargins(dp(14), 0, dp(14), dp(9)); frame.addView(search, searchP);
        LinearLayout label = activity.row(); label.setPadding(dp(18), dp(7), dp(18), dp(6)); label.addView(txt(tab == 1 ? "GRUP ANDA" : tab == 3 ? "FAVORIT" : "KONTAK VELRINIA", 11, MUTED, true)); activity.add(frame, label);
        ScrollView scroll = new ScrollView(activity); scroll.setFillViewport(true); scroll.setVerticalScrollBarEnabled(false); list = activity.col(); list.setPadding(dp(12), 0, dp(12), dp(20)); scroll.addView(list); frame.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        // The UI token is captured now and compared in the callback, so a response from an older
        // load is ignored. Tab 1 loads rooms, tab 3 loads favorites, and tabs 0 and 4 both load
        // contacts.
        addLoading(); int token = activity.callUiToken; activity.async(() -> tab == 1 ? Api.call(activity, "rooms", "GET", null) : tab == 3 ? Api.call(activity, "calls/favorites", "GET", null) : Api.call(activity, "contacts", "GET", null), r -> {
            // Checked again because the user may have left the tab, or a newer load may have
            // started, while the request ran.
            if (activity.screen != 0 || activity.tab != 3 || activity.callUiToken != token) return;
            // The response key differs by endpoint: "data" for rooms and favorites, "contacts" for
            // contacts. Clearing first stops a reload from duplicating rows.
            JSONArray arr = r.optJSONArray(tab == 1 || tab == 3 ? "data" : "contacts"); entries.clear();
            // Null items are skipped. The groups tab keeps only items whose type is "group", and
            // tabs 0 and 4 drop the user's own account. For example, on tab 4 an item with id
            // equal to myId is left out, while favorites keep every non-null item.
            if (arr != null) for (int i = 0; i < arr.length(); i++) { JSONObject item = arr.optJSONObject(i); if (item != null && (tab != 1 || "group".equals(item.optString("type"))) && (!(tab == 0 || tab == 4) || item.optLong("id") != activity.myId)) entries.add(item); }
            // The listener is attached only after data arrives, so typing earlier renders nothing.
            // Each text change re-renders from the cached entries.
            search.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence s,int start,int count,int after){} public void onTextChanged(CharSequence s,int start,int before,int count){renderRows();} public void afterTextChanged(Editable s){}});
            renderRows();
        });
    }

    /**
     * Draws five grey placeholder rows, each an avatar circle and two bars; renderRows() clears
     * them because it empties the list first.
     */
    void addLoading() { list.removeAllViews(); for(int i=0;i<5;i++){LinearLayout r=activity.row(); r.setPadding(dp(12),dp(12),dp(12),dp(12)); r.setBackground(shape(-1,14)); View avatar=new View(activity); avatar.setBackground(shape(-1904661,28)); r.addView(avatar,new LinearLayout.LayoutParams(dp(43),dp(43))); LinearLayout c=activity.col(); c.setPadding(dp(12),dp(5),0,0); for(int j=0;j<2;j++){View bar=new View(activity); bar.setBackground(shape(j==0?-1970712:-1051150,6)); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(dp(j==0?164:116),dp(11)); p.bottomMargin=dp(10); c.addView(bar,p);} r.addView(c); activity.add(list,r); activity.gap(list,7);} }

    /**
     * Groups take their title from the activity. Contacts pass the local name, the display name
     * and the phone in that order, with the literal "Kontak" last.
     */
    String name(JSONObject o) {
        return category == 1 ? activity.title(o) : DisplayFormat.first(o.opt("local_display_name"), o.opt("display_name"), o.opt("phone_e164"), "Kontak");
    }
    long id(JSONObject o) { return o.optLong("id"); }
    void renderRows() {
        // The query is trimmed and lowercased with Locale.ROOT so matching does not depend on the
        // device language. An empty query matches every entry, because contains("") is true.
        list.removeAllViews(); String query = search.getText().toString().trim().toLowerCase(Locale.ROOT); int shown = 0;
        for (JSONObject o : entries) {
            // Name and phone are joined by a space and searched together. The query "0812" matches
            // a contact whose phone contains those digits even when the name does not. shown
            // counts the matches for the empty state.
            String displayName = name(o), detail = o.optString("phone_e164", ""); if (!(displayName + " " + detail).toLowerCase(Locale.ROOT).contains(query)) continue; shown++;
            LinearLayout c = activity.row(); c.setGravity(Gravity.CENTER_VERTICAL); c.setPadding(dp(12), dp(10), dp(9), dp(10)); c.setBackground(shape(-1, 15));
            // Group avatars get id 0, so they are drawn from the name alone.
            c.addView(activity.avatarView(displayName, category == 1 ? 0 : id(o)), new LinearLayout.LayoutParams(dp(45), dp(45)));
            LinearLayout info = activity.col(); info.setPadding(dp(10), 0, dp(8), 0); activity.add(info, title(displayName, 14));
            // A contact with no phone gets a generic subtitle instead of an empty line.
            String sub = category == 1 ? "Panggilan grup · seluruh anggota dapat bergabung" : category == 3 ? "★ Kontak favorit" : (detail.isEmpty() ? "Kontak VelriNia" : detail); TextView subtitle = txt(sub, 11, MUTED, false); subtitle.setSingleLine(true); subtitle.setEllipsize(TextUtils.TruncateAt.END); activity.add(info, subtitle); c.addView(info, new LinearLayout.LayoutParams(0, -2, 1));
            // Picker rows (category 4) get only the star button and no row tap. Other rows get
            // audio and video buttons, favorites also get a manage menu, and tapping the row opens
            // the contact sheet.
            if (category == 4) { c.addView(roundIcon("★", -2843, ORANGE, () -> addFavorite(o)), new LinearLayout.LayoutParams(dp(40), dp(40))); }
            else { c.addView(roundIcon("☎", -1706512, TEAL, () -> start(o, "audio")), new LinearLayout.LayoutParams(dp(39), dp(39))); TextView video = roundIcon("▣", -1117444, -11378523, () -> start(o, "video")); LinearLayout.LayoutParams ve = new LinearLayout.LayoutParams(dp(39), dp(39)); ve.leftMargin = dp(5); c.addView(video, ve); if (category == 3) { TextView actions = roundIcon("⋮", -789005, MUTED, () -> favoriteActions(o)); LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(dp(35), dp(39)); ap.leftMargin = dp(3); c.addView(actions, ap); } c.setOnClickListener(v -> contactSheet(o)); }
            activity.add(list, c); activity.gap(list,8);
        }
        // Shown when no entry matched. The text depends on whether a search is active, and the
        // favorites tab also offers the add button here.
        if (shown == 0) { LinearLayout empty = activity.col(); empty.setGravity(Gravity.CENTER); empty.setPadding(dp(18), dp(46), dp(18), dp(20)); TextView mark = txt(category == 3 ? "☆" : "⌕", 34, -9525094, true); mark.setGravity(Gravity.CENTER); activity.add(empty, mark); TextView heading = txt(query.isEmpty() ? (category == 3 ? "Favorit masih kosong" : "Belum ada " + (category == 1 ? "grup" : "kontak") + " di sini") : "Hasil tidak ditemukan", 15, INK, true); heading.setGravity(Gravity.CENTER); activity.add(empty, heading); TextView message = txt(query.isEmpty() ? "Hubungkan kontak atau gunakan pencarian untuk mulai panggilan." : "Coba kata kunci lainnya.", 12, MUTED, false); message.setGravity(Gravity.CENTER); message.setPadding(0, dp(5), 0, 0); activity.add(empty, message); if (category == 3) { Button add = actionButton("＋ Tambah favorit", true, () -> activity.callDirectory(4)); LinearLayout.LayoutParams emptyAdd = new LinearLayout.LayoutParams(-1, dp(47)); emptyAdd.topMargin = dp(14); empty.addView(add, emptyAdd); } activity.add(list, empty); }
    }
    void start(JSONObject o, String mode) {
        // Groups already have a room id, so the call starts at once. Contacts first ask the server
        // for a direct room with their account id; ids of 0 or below are refused with a toast
        // before any request.
        String n = name(o); if (category == 1) { long roomId = id(o); activity.openRoom(roomId, n, "group"); activity.startCall(mode); }
        else { long id = id(o); if (id <= 0) { activity.toast("Kontak ini belum tersedia"); return; } activity.async(() -> Api.call(activity,"direct","POST",activity.obj("account_id",id)), r -> { activity.openRoom(r.optLong("room_id"), n, "direct"); activity.startCall(mode);}); }
    }

    void addFavorite(JSONObject contact) {
        // Returns quietly for a contact without a positive id, so nothing is posted.
        long userId = id(contact); if (userId <= 0) return;
        // Reopening the directory on category 3 reloads favorites, so the new entry appears there.
        activity.async(() -> Api.call(activity, "calls/favorites", "POST", activity.obj("account_id", userId)), response -> { activity.toast(name(contact) + " ditambahkan ke favorit"); activity.callDirectory(3); });
    }
    void favoriteActions(JSONObject contact) {
        String contactName = name(contact);
        optionSheet(contactName, "Kelola kontak favorit", new String[]{"☎  Panggilan suara", "▣  Panggilan video", "☆  Hapus dari Favorit"}, choice -> {
            // The choice index follows the array order above: 0 audio, 1 video, anything else
            // removes.
            if (choice == 0) start(contact, "audio"); else if (choice == 1) start(contact, "video"); else removeFavorite(contact);
        });
    }

    void removeFavorite(JSONObject contact) {
        String contactName = name(contact);
        // The DELETE runs only after the positive button is tapped; "Batal" has a null listener,
        // so it just closes the dialog. On success the favorites tab reloads.
        new AlertDialog.Builder(activity).setTitle("Hapus dari favorit?").setMessage(contactName + " akan dihapus dari daftar panggilan cepat. Kontaknya tetap tersimpan.").setNegativeButton("Batal", null).setPositiveButton("Hapus", (dialog, which) -> activity.async(() -> Api.call(activity, "calls/favorites/" + id(contact), "DELETE", null), response -> { activity.toast("Favorit dihapus"); activity.callDirectory(3); })).show();
    }
    void contactSheet(JSONObject o) {
        String n = name(o);
        // The third option opens the conversation without a call: a group opens its room directly,
        // and a contact first gets a direct room from the server.
        optionSheet(n, category==1?"Anggota grup dapat bergabung melalui VelriNia":"Panggilan langsung melalui VelriNia", new String[]{"☎  Panggilan suara","▣  Panggilan video","💬  Buka percakapan"}, choice -> { if(choice==0) start(o,"audio"); else if(choice==1) start(o,"video"); else if(category==1) activity.openRoom(id(o),n,"group"); else activity.async(()->Api.call(activity,"direct","POST",activity.obj("account_id",id(o))),r->activity.openRoom(r.optLong("room_id"),n,"direct")); });
    }
    /**
     * Builds a custom dialog with an avatar header and one tappable row per option. Each row
     * closes the dialog before it invokes the callback with its index.
     */
    void optionSheet(String heading, String subtitle, String[] options, Choice cb) {
        LinearLayout body = activity.col(); body.setPadding(dp(16), dp(15), dp(16), dp(16)); body.setBackground(shape(BG, 24));
        LinearLayout head = activity.row(); head.setGravity(Gravity.CENTER_VERTICAL); head.addView(activity.avatarView(heading, 0), new LinearLayout.LayoutParams(dp(51), dp(51)));
        LinearLayout info = activity.col(); info.setPadding(dp(12),0,0,0); activity.add(info, title(heading, 17)); activity.add(info, txt(subtitle, 12, MUTED, false)); head.addView(info, new LinearLayout.LayoutParams(0,-2,1)); activity.add(body, head); activity.gap(body,13);
        // The dialog is created before the option rows so that their click listeners can close it.
        android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(activity).setView(body).create();
        // The last option is drawn in red only when its text contains "Hapus", which marks the
        // removal entry in favoriteActions().
        for(int i=0;i<options.length;i++){String item=options[i]; TextView v=txt(item,14,i==options.length-1&&item.contains("Hapus")?-5158575:INK,true); v.setPadding(dp(14),dp(14),dp(14),dp(14)); v.setBackground(shape(-1,13)); final int n=i; v.setOnClickListener(u->{dialog.dismiss(); cb.onChoice(n);}); activity.add(body,v); activity.gap(body,8);}
        // The window background is made transparent so the rounded body shows, and the width is
        // set after show() to 94% of the screen; on a 1080 px screen that is (int) 1015.2 = 1015
        // px.
        TextView cancel=txt("Tutup",13,MUTED,true); cancel.setGravity(Gravity.CENTER); cancel.setPadding(dp(12),dp(9),dp(12),dp(9)); cancel.setOnClickListener(u->dialog.dismiss()); activity.add(body,cancel); dialog.show(); dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent); dialog.getWindow().setLayout((int)(activity.getResources().getDisplayMetrics().widthPixels*0.94f),-2);
    }
    /**
     * The label is a text glyph, centered on a rounded fill; the Runnable runs on each tap.
     */
    TextView roundIcon(String label,int fill,int color,Runnable run){TextView v=txt(label,20,color,true);v.setGravity(Gravity.CENTER);v.setBackground(shape(fill,14));v.setOnClickListener(x->run.run());return v;}
    /**
     * A primary button is white text on teal, and a secondary button is teal text on white.
     */
    Button actionButton(String label,boolean primary,Runnable run){Button b=activity.button(label,run);b.setAllCaps(false);b.setTextSize(14);b.setTextColor(primary?-1:TEAL);b.setBackground(shape(primary?TEAL:-1,14));return b;}
    void keypad() {
        // The phone input type brings up the numeric keyboard, and the transparent background lets
        // the number sit directly on the white card.
        LinearLayout card=activity.col(); card.setPadding(dp(20),dp(10),dp(20),dp(13)); TextView smallLabel=txt("NOMOR TELEPON",11,MUTED,true);smallLabel.setGravity(Gravity.CENTER);activity.add(card,smallLabel); EditText t=activity.input("08… atau +62…",false);t.setInputType(InputType.TYPE_CLASS_PHONE);t.setTextSize(25);t.setSingleLine(true);t.setGravity(Gravity.CENTER);t.setTextColor(INK);t.setBackgroundColor(0);t.setSelectAllOnFocus(false);activity.add(card,t); LinearLayout.LayoutParams cp=new LinearLayout.LayoutParams(-1,-2);cp.setMargins(dp(15),dp(2),dp(15),dp(12));card.setBackground(shape(-1,19));frame.addView(card,cp); TextView guide=txt("Nomor 08 dan +62 dikenali otomatis",11,MUTED,false);guide.setGravity(Gravity.CENTER);activity.add(frame,guide);activity.gap(frame,10);
        // The twelve keys come from digits[r*3+c]; for r=3, c=2 that is index 11, the backspace
        // key. Backspace deletes the last character and does nothing on an empty field, and a long
        // press clears the whole number. Other keys append their digit.
        ScrollView keypadScroller=new ScrollView(activity); LinearLayout pad=activity.col(); pad.setPadding(dp(10),0,dp(10),dp(12));String[] digits={"1","2","3","4","5","6","7","8","9","+","0","⌫"},letters={"","ABC","DEF","GHI","JKL","MNO","PQRS","TUV","WXYZ","","",""}; for(int r=0;r<4;r++){LinearLayout row=activity.row();row.setGravity(Gravity.CENTER);for(int c=0;c<3;c++){final String digit=digits[r*3+c];LinearLayout key=activity.col();key.setGravity(Gravity.CENTER);key.setBackground(shape(-1,19));key.setPadding(0,dp(5),0,dp(5));TextView number=txt(digit,26,INK,true);number.setGravity(Gravity.CENTER);activity.add(key,number);TextView letter=txt(letters[r*3+c],9,MUTED,false);letter.setGravity(Gravity.CENTER);letter.setLetterSpacing(.16f);activity.add(key,letter);key.setOnClickListener(u->{if("⌫".equals(digit)){int n=t.length();if(n>0)t.getText().delete(n-1,n);}else t.append(digit);});if("⌫".equals(digit))key.setOnLongClickListener(u->{t.setText("");return true;});LinearLayout.LayoutParams kp=new LinearLayout.LayoutParams(0,dp(65),1);kp.setMargins(dp(5),dp(4),dp(5),dp(4));row.addView(key,kp);}activity.add(pad,row);}keypadScroller.addView(pad);frame.addView(keypadScroller,new LinearLayout.LayoutParams(-1,0,1)); LinearLayout actions=activity.row();actions.setPadding(dp(12),dp(3),dp(12),dp(12));Button audio=actionButton("☎  Telepon",true,()->callNumber(t,false));Button video=actionButton("▣  Video",false,()->callNumber(t,true));LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,dp(55),1);lp.rightMargin=dp(7);actions.addView(audio,lp);LinearLayout.LayoutParams vp=new LinearLayout.LayoutParams(0,dp(55),1);vp.leftMargin=dp(7);actions.addView(video,vp);activity.add(frame,actions);
    }
    /**
     * Api.normalize returning null shows an error on the field and sends nothing. Otherwise the
     * normalized number is posted as "phone", and the returned room is opened with that number as
     * its title before the call starts.
     */
    void callNumber(EditText t,boolean video){String p=Api.normalize(t.getText().toString());if(p==null){t.setError("Masukkan nomor VelriNia yang valid");return;}activity.async(()->Api.call(activity,"direct","POST",activity.obj("phone",p)),r->{activity.openRoom(r.optLong("room_id"),p,"direct");activity.startCall(video?"video":"audio");});}
}
