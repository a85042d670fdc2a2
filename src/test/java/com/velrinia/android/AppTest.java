/*
 * Drives the Android app end to end under Robolectric against a local AppServer that each test
 * starts and stops. Each test first signs in through Host, seeds data with Api.call, then builds
 * the real activities and services and checks both the rendered text and what the server later
 * returns. Most UI checks wrap their condition in Host.waitFor, because the screens update only
 * after their own server calls finish. The last few tests call static helpers directly (phone
 * normalizing, sealing, invite freshness, display cleaning) without any UI. Signing in again in
 * the middle of a test changes the account the next Api.call speaks for, and several tests depend
 * on that order.
 */
package com.velrinia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.Application;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.os.Bundle;
import android.media.AudioManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.velrinia.server.AppServer;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Robolectric supplies the Android framework and the shadows used below (started intents,
 * notifications, dialogs, toasts, loopers), so no device is needed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Filled by setUp and stopped by tearDown, so each test talks to a server of its own and sees
     * only the data it seeds itself.
     */
    AppServer server;

    /** Each test is a fresh process: the activity state that earlier tests left in statics is cleared. */
    @Before public void setUp() throws Exception { MainActivity.active = false; MainActivity.visibleRoom = 0; IncomingCalls.clear(Host.context()); server = Host.server(); }
    /**
     * Stops the server started in setUp, even when the test fails, so the next test can start a
     * fresh one.
     */
    @After public void tearDown() { server.stop(); }

    /** Adi writes to Rina; Rina's app lists the room, shows the message and sends a reply. */
    @Test public void roomShowsAndSendsMessages() throws Exception {
        // Signs in as the account with the second phone number so the direct room and its two
        // messages are sent by that account and arrive unread for account 1.
        Host.signIn("081200000002");
        // Account ids follow sign-in order in the seeded data: the phone ending in 01 is account
        // 1, the one ending in 02 is account 2, and the later rooms rely on this too.
        long room = Api.call(Host.context(), "direct", "POST", new JSONObject().put("account_id", 1)).getLong("room_id");
        Api.call(Host.context(), "rooms/" + room + "/messages", "POST", new JSONObject().put("body", "Halo Rina"));
        // A table-shaped order message; the assertion on the card further down needs its title
        // line and its CRM status row, where "packing" is expected to show as "Diproses".
        Api.call(Host.context(), "rooms/" + room + "/messages", "POST", new JSONObject().put("body", "***\n**Pesanan baru**\n| Detail Pesanan | |\n|---|---|\n"
                + "| No. pesanan | INV-7 |\n| Pelanggan | Budi |\n| Status CRM | packing |\n| Total | Rp 20.000 |\n| Barang | SKU | Qty |\n| Kopi | K1 | 2 |"));
        // Switches the stored session to account 1 before the activity is built, so MainActivity
        // starts as the receiving side.
        Host.signIn("081200000001");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Host.waitFor(() -> Host.screen(activity.content).contains("Adi Nugroho")));
        // Opens the room directly with the title and type the list shows, rather than clicking the
        // row.
        activity.openRoom(room, "Adi Nugroho", "direct");
        assertTrue(Host.waitFor(() -> Host.screen(activity.content).contains("Halo Rina")));
        // The raw markdown never appears on screen; the cart icon, the bold title without
        // asterisks and the translated status prove the order card was rendered.
        assertTrue(Host.screen(activity.content).contains("🛒  Pesanan baru\nDiproses"));
        // The send row is the third child of the room content, with the text field first and the
        // send button second; a change in that layout order breaks these casts.
        LinearLayout send = (LinearLayout) activity.content.getChildAt(2);
        ((EditText) send.getChildAt(0)).setText("Halo juga");
        ((Button) send.getChildAt(1)).performClick();
        assertTrue(Host.waitFor(() -> Host.screen(activity.content).contains("Halo juga")));
        // Uses the activity as context, so the call runs with account 1's session; having viewed
        // the room must leave its unread count at zero.
        assertEquals(0, Api.call(activity, "rooms", "GET", null).getJSONArray("data").getJSONObject(0).getInt("unread_count"));
    }

    /** Each home tab shows what the server holds, and the calls directory places a call to a contact. */
    @Test public void homeTabsShowServerDataAndDirectoryCalls() throws Exception {
        Host.signIn("081200000001");
        // The event starts now and lasts one minute, so it falls in today's view of the schedule
        // tab.
        Instant start = Instant.now();
        Api.call(Host.context(), "schedule/events", "POST", new JSONObject().put("title", "Rapat mingguan").put("kind", "meeting")
                .put("starts_at", start.toString()).put("ends_at", start.plus(1, ChronoUnit.MINUTES).toString()));
        Api.call(Host.context(), "projects", "POST", new JSONObject().put("title", "Peluncuran aplikasi"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Tab indexes as used here: 1 shows the schedule, 2 the projects, 3 the call directory.
        activity.home(1);
        assertTrue(Host.waitFor(() -> Host.screen(activity.content).contains("Rapat mingguan")));
        activity.home(2);
        assertTrue(Host.waitFor(() -> Host.screen(activity.content).contains("Peluncuran aplikasi")));
        activity.home(3);
        activity.callDirectory(0);
        // The phone glyph is the call button of a directory entry; the wait covers the directory
        // loading from the server.
        assertTrue(Host.waitFor(() -> Host.find(activity.content, "☎") != null));
        Host.find(activity.content, "☎").performClick();
        // Other activities may be started first, so the condition keeps taking started intents
        // until one carries a call_id.
        assertTrue(Host.waitFor(() -> { Intent i = shadowOf(activity).getNextStartedActivity(); return i != null && i.hasExtra("call_id"); }));
        // Signing in as account 2 afterwards lets the incoming-calls query see the call from the
        // callee's side; a directory call is expected to be audio.
        Host.signIn("081200000002");
        assertEquals("audio", Api.call(activity, "calls/incoming", "GET", null).getJSONArray("data").getJSONObject(0).getString("type"));
    }

    /** A new direct chat and a new group are made from their pickers and open as rooms. */
    @Test public void newDirectAndGroupOpenTheirRooms() throws Exception {
        Host.signIn("081200000001");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.newDirect();
        // The latest dialog is the direct-chat picker; its contact list fills in asynchronously,
        // hence the wait on the contact name.
        AlertDialog direct = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(Host.waitFor(() -> Host.find(direct.getWindow().getDecorView(), "Adi Nugroho") != null));
        Host.find(direct.getWindow().getDecorView(), "Adi Nugroho").performClick();
        // Screen 1 is the value the room tests also expect after a room opens, and the picker must
        // also be closed.
        assertTrue(Host.waitFor(() -> activity.screen == 1 && !direct.isShowing()));
        activity.home(0);
        activity.newGroup();
        AlertDialog group = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(Host.waitFor(() -> Host.find(group.getWindow().getDecorView(), "Adi Nugroho") != null));
        ((EditText) Host.find(group.getWindow().getDecorView(), "Nama grup")).setText("Tim Pasar");
        group.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming with no member picked is refused with this toast and no room is made, which
        // is why the same dialog is used again below.
        assertEquals("Pilih minimal satu anggota", ShadowToast.getTextOfLatestToast());
        Host.find(group.getWindow().getDecorView(), "Adi Nugroho").performClick();
        assertTrue(Host.waitFor(() -> Host.find(group.getWindow().getDecorView(), "1 anggota dipilih") != null));
        // The workspace spinner is the second child of the row that holds the group name field,
        // found through the typed name.
        Spinner spaces = (Spinner) ((LinearLayout) Host.find(group.getWindow().getDecorView(), "Tim Pasar").getParent()).getChildAt(1);
        spaces.setSelection(1);
        // Clicking the workspace label after changing the spinner to item 1 must update the label
        // from the personal workspace to the team one.
        Host.find(group.getWindow().getDecorView(), "Ruang kerja: Pribadi").performClick();
        assertTrue(Host.find(group.getWindow().getDecorView(), "Ruang kerja: Tim VelriNia") != null);
        group.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Host.waitFor(() -> activity.screen == 1 && Host.screen(activity.content).contains("Tim Pasar")));
        JSONArray rooms = Api.call(activity, "rooms", "GET", null).getJSONArray("data");
        // Two rooms: the direct chat made first and the new group, so neither picker made a
        // duplicate.
        assertEquals(2, rooms.length());
    }

    /** A ringing call is answered into the call screen, or declined so that it stops ringing. */
    @Test public void incomingCallIsAnsweredOrDeclined() throws Exception {
        Host.signIn("081200000002");
        long room = Api.call(Host.context(), "direct", "POST", new JSONObject().put("account_id", 1)).getLong("room_id");
        // Two calls from account 2 in the same room: the first is answered and the second
        // declined, so each path can be checked alone.
        String first = Api.call(Host.context(), "rooms/" + room + "/calls", "POST", new JSONObject().put("type", "audio")).getString("call_id");
        String second = Api.call(Host.context(), "rooms/" + room + "/calls", "POST", new JSONObject().put("type", "video")).getString("call_id");
        Host.signIn("081200000001");
        // A base ring intent shared by both activities; expires_at is 30 seconds ahead so neither
        // one treats the ring as already over.
        Intent ring = new Intent(Host.context(), IncomingCallActivity.class).putExtra("caller_name", "Adi").putExtra("expires_at", System.currentTimeMillis() + 30_000);
        // The ANSWER action makes the activity start the call screen straight away, without any
        // button press.
        IncomingCallActivity answered = Robolectric.buildActivity(IncomingCallActivity.class, new Intent(ring).setAction("ANSWER").putExtra("call_id", first)).setup().get();
        Intent opened = shadowOf(answered).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(first, opened.getStringExtra("call_id"));
        // The default passed here is true, so the assertion only passes if the answer path puts
        // creator=false on the intent.
        assertFalse(opened.getBooleanExtra("creator", true));
        // Without an action the activity shows its ring screen, and the "Tolak" button declines.
        IncomingCallActivity declined = Robolectric.buildActivity(IncomingCallActivity.class, new Intent(ring).putExtra("call_id", second)).setup().get();
        Host.find(declined.getWindow().getDecorView(), "Tolak").performClick();
        assertTrue(declined.isFinishing());
        // After declining, only the first call stays in the incoming list; the check runs through
        // Api.call, so its checked exception is rethrown unchecked inside the lambda.
        assertTrue(Host.waitFor(() -> {
            try { JSONArray ringing = Api.call(Host.context(), "calls/incoming", "GET", null).getJSONArray("data"); return ringing.length() == 1 && ringing.getJSONObject(0).getString("id").equals(first); }
            catch (Exception e) { throw new RuntimeException(e); }
        }));
    }

    /** A call placed from a room reaches the other side, and the call screen's controls change the service. */
    @Test public void callFromRoomRunsTheCallScreenControls() throws Exception {
        Host.signIn("081200000001");
        // Here account 1 is the caller and account 2 the callee, the reverse of the earlier room
        // tests.
        long room = Api.call(Host.context(), "direct", "POST", new JSONObject().put("account_id", 2)).getLong("room_id");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.openRoom(room, "Adi Nugroho", "direct");
        activity.startCall("video");
        // A one-slot array lets the lambda keep the intent, since lambdas can only capture
        // effectively final locals and each getNextStartedActivity call removes the intent it
        // returns.
        Intent[] started = new Intent[1];
        assertTrue(Host.waitFor(() -> { Intent i = shadowOf(activity).getNextStartedActivity(); if (i != null && i.hasExtra("call_id")) started[0] = i; return started[0] != null; }));
        // Starting a call from a room marks the caller as its creator, the opposite of the
        // answered call above.
        assertTrue(started[0].getBooleanExtra("creator", false));
        AudioManager audio = Host.context().getSystemService(AudioManager.class);
        // A built-in speaker is listed as an available communication device so that the audio
        // output picker has at least one entry.
        shadowOf(audio).setAvailableCommunicationDevices(java.util.List.of(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()));
        // The service is started with the same extras the activity would receive, so it joins the
        // same call id.
        CallService service = Robolectric.buildService(CallService.class, new Intent().putExtras(started[0])).create().startCommand(0, 1).get();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH_CONNECT);
        // Binding to CallService from the call screen returns this very instance, so the
        // assertions below read the state the screen's buttons change.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CallService.class), service.onBind(null));
        CallActivity call = Robolectric.buildActivity(CallActivity.class, started[0]).setup().get();
        assertTrue(Host.waitFor(() -> service.getJoined()));
        assertEquals(started[0].getStringExtra("call_id"), CallService.activeId());
        View screen = call.getWindow().getDecorView();
        boolean mic = service.getMic(), camera = service.getCamera();
        // The controls row is found from the "Mikrofon" label's grandparent; its children are used
        // as mic, camera, screen share and audio output, in that order.
        LinearLayout controls = (LinearLayout) Host.find(screen, "Mikrofon").getParent().getParent();
        controls.getChildAt(0).performClick();
        controls.getChildAt(1).performClick();
        // Both values are read before the clicks and must change, so the test holds whatever the
        // starting states were.
        assertTrue(Host.waitFor(() -> service.getMic() != mic && service.getCamera() != camera));
        controls.getChildAt(2).performClick();
        // Screen sharing needs the capture permission activity; its result is fed back as
        // RESULT_OK to let sharing start.
        shadowOf(call).receiveResult(shadowOf(call).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        assertTrue(Host.waitFor(() -> service.getSharing()));
        String output = service.selectedAudioOutput();
        controls.getChildAt(3).performClick();
        AlertDialog outputs = ShadowAlertDialog.getLatestAlertDialog();
        // Picks the entry that is not currently checked (item 1 when item 0 is checked, else item
        // 0), so the selected output must change.
        shadowOf(outputs).clickOnItem(outputs.getListView().getCheckedItemPosition() == 0 ? 1 : 0);
        assertTrue(Host.waitFor(() -> !service.selectedAudioOutput().equals(output)));
        Host.find(screen, "☎  Akhiri panggilan").performClick();
        assertTrue(service.getClosed() && call.isFinishing());
        // After hanging up, the service's static active id is the empty string again.
        assertEquals("", CallService.activeId());
    }

    /** A message push shows its notification, whose reply and read actions reach the server; a call push rings. */
    @Test public void pushShowsMessageAndRingsCall() throws Exception {
        Host.signIn("081200000002");
        long room = Api.call(Host.context(), "direct", "POST", new JSONObject().put("account_id", 1)).getLong("room_id");
        // Keeps the message id so the push payload below names the message that really exists on
        // the server.
        long sent = Api.call(Host.context(), "rooms/" + room + "/messages", "POST", new JSONObject().put("body", "Rapat jam 3")).getJSONObject("message").getLong("id");
        long me = Host.signIn("081200000001");
        PushService push = Robolectric.buildService(PushService.class).create().get();
        // Sets up the message and call notification channels before any push is handled.
        MessageNotifications.channels(push); IncomingCalls.channel(push);
        Map<String, String> message = new HashMap<>();
        // All values are strings because push data arrives as a map of strings; the owner id is
        // the account now signed in.
        message.put("owner_account_id", "" + me); message.put("room_id", "" + room); message.put("message_id", "" + sent);
        message.put("sent_at", Instant.now().toString()); message.put("silent", "false"); message.put("room_title", "Adi Nugroho");
        message.put("room_type", "direct"); message.put("sender_name", "Adi"); message.put("preview", "Rapat jam 3");
        push.handle(message);
        NotificationManager manager = push.getSystemService(NotificationManager.class);
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        // The message notification carries three actions; the first is used as reply and the
        // second as mark-read.
        assertEquals(3, shown.actions.length);
        // The result key must match the key of the reply action's RemoteInput, or the reply text
        // is not found.
        Bundle typed = new Bundle(); typed.putCharSequence("velrinia_reply", "Siap");
        Intent reply = new Intent(); RemoteInput.addResultsToIntent(shown.actions[0].getRemoteInputs(), reply, typed);
        shown.actions[0].actionIntent.send(push, 0, reply);
        shown.actions[1].actionIntent.send();
        // Runs the main looper so the broadcasts fired by both actions are handled before the job
        // starts.
        ShadowLooper.idleMainLooper();
        NotificationReplyJob job = Robolectric.buildService(NotificationReplyJob.class).create().get();
        // The job gets a null parameter object; the test only needs it to send the queued reply
        // and report itself finished.
        job.onStartJob(null);
        assertTrue(Host.waitFor(() -> shadowOf(job).getIsJobFinished()));
        assertTrue(Api.call(push, "rooms/" + room + "/messages", "GET", null).toString().contains("\"body\":\"Siap\""));
        // The mark-read action has reached the server, so the room has no unread messages left.
        assertEquals(0, Api.call(push, "rooms", "GET", null).getJSONArray("data").getJSONObject(0).getInt("unread_count"));
        Map<String, String> call = new HashMap<>();
        call.put("id", "call-1"); call.put("started_at", Instant.now().toString()); call.put("caller_name", "Adi"); call.put("type", "audio");
        // The data now has started_at and caller_name, so handle takes the call branch and hands
        // the call to IncomingCalls.
        push.handle(call);
        assertEquals("call-1", IncomingCalls.active());
    }

    /** Background sync tells of new messages and of a ringing call, and stops when the session is refused. */
    @Test public void syncReportsMessagesAndCallsAndStopsOnRefusal() throws Exception {
        // Logging in through the API only yields a token for account 2, while the stored session
        // later set by Host.signIn stays with account 1.
        String adi = Api.call(Host.context(), "auth/login", "POST", new JSONObject().put("phone", "081200000002").put("password", "velrinia")).getString("token");
        Host.signIn("081200000001");
        long room = Api.call(Host.context(), "direct", "POST", new JSONObject().put("account_id", 2)).getLong("room_id");
        SyncService sync = Robolectric.buildService(SyncService.class).create().get();
        // A first poll before anything new arrives, so the message and call after it count as new
        // to the sync service.
        sync.poll();
        // These calls pass account 2's token explicitly, so they act as account 2 without touching
        // the app's session.
        Api.call(Host.context(), "rooms/" + room + "/messages", "POST", new JSONObject().put("body", "Halo"), adi);
        String call = Api.call(Host.context(), "rooms/" + room + "/calls", "POST", new JSONObject().put("type", "audio"), adi).getString("call_id");
        sync.poll();
        NotificationManager manager = sync.getSystemService(NotificationManager.class);
        // Notification id 21 holds the unread summary; one new message gives a count of 1.
        assertEquals("1 pesan belum dibaca · buka VelriNia", shadowOf(manager).getNotification(21).extras.getString(Notification.EXTRA_TEXT));
        // Call notices are keyed by SyncService.noticeId of the call id and show the caller's full
        // name.
        assertEquals("Adi Nugroho", shadowOf(manager).getNotification(SyncService.noticeId(call)).extras.getString(Notification.EXTRA_TEXT));
        // commit writes at once, so the next poll already sends a token the server refuses.
        Host.context().getSharedPreferences(Session.PREFS, 0).edit().putString("token", "expired").commit();
        sync.poll();
        // The default passed is true, so reading false proves the refused session switched
        // background sync off.
        assertFalse(Host.context().getSharedPreferences("sync_options", 0).getBoolean("enabled", true));
        // Destroys the service by hand, since Robolectric builds it without a lifecycle that would
        // end it.
        sync.onDestroy();
    }

    /** A pushed call keeps ringing through a poll while it is listed, and stops at the first poll after the caller hangs up. */
    @Test public void ringStopsWhenTheCallerHangsUp() throws Exception {
        String adi = Api.call(Host.context(), "auth/login", "POST", new JSONObject().put("phone", "081200000002").put("password", "velrinia")).getString("token");
        Host.signIn("081200000001");
        long room = Api.call(Host.context(), "direct", "POST", new JSONObject().put("account_id", 2)).getLong("room_id");
        String id = Api.call(Host.context(), "rooms/" + room + "/calls", "POST", new JSONObject().put("type", "audio"), adi).getString("call_id");
        JSONObject invite = Api.call(Host.context(), "calls/incoming", "GET", null).getJSONArray("data").getJSONObject(0);
        Map<String, String> call = new HashMap<>();
        // Copies exactly the four fields that PushService.handle reads from the server's own
        // invite, so the ring matches a real listed call.
        for (String k : new String[] {"id", "started_at", "caller_name", "type"}) call.put(k, invite.getString(k));
        Robolectric.buildService(PushService.class).create().get().handle(call);
        // A ring screen for the same call that the hang-up must close.
        IncomingCallActivity ringing = Robolectric.buildActivity(IncomingCallActivity.class, new Intent().putExtra("call_id", id).putExtra("expires_at", System.currentTimeMillis() + 30_000)).setup().get();
        SyncService sync = Robolectric.buildService(SyncService.class).create().get();
        NotificationManager manager = sync.getSystemService(NotificationManager.class);
        sync.poll();
        // While the call is still listed, the poll keeps its notice on the incoming-call channel.
        assertEquals(IncomingCalls.CHANNEL, shadowOf(manager).getNotification(SyncService.noticeId(id)).getChannelId());
        Api.call(Host.context(), "calls/" + id + "/end", "POST", new JSONObject(), adi);
        // This poll finds the call gone; idling the main looper then lets the ring screen finish.
        sync.poll();
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(manager).getNotification(SyncService.noticeId(id)));
        // The empty string means no call is ringing any more.
        assertEquals("", IncomingCalls.active());
        assertTrue(ringing.isFinishing());
        sync.onDestroy();
    }

    /** Rina adds a task from its form, which closes on success, and moves it to "Dikerjakan"; the PATCH reaches the server. */
    @Test public void taskIsAddedAndItsStatusChanged() throws Exception {
        Host.signIn("081200000001");
        Api.call(Host.context(), "projects", "POST", new JSONObject().put("title", "Peluncuran aplikasi"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.home(2);
        assertTrue(Host.waitFor(() -> Host.find(activity.content, "Peluncuran aplikasi") != null));
        ((View) Host.find(activity.content, "Peluncuran aplikasi").getParent()).performClick();
        // The add-task button appears only on the project detail, opened by clicking the title's
        // parent row.
        assertTrue(Host.waitFor(() -> Host.find(activity.content, "＋ Tugas") != null));
        Host.find(activity.content, "＋ Tugas").performClick();
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        View caption = Host.find(form.getWindow().getDecorView(), "Nama tugas");
        ((EditText) ((LinearLayout) caption.getParent()).getChildAt(((LinearLayout) caption.getParent()).indexOfChild(caption) + 2)).setText("Uji rilis");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The form must close on its own after a successful save, and the new task shows its
        // status button.
        assertTrue(Host.waitFor(() -> !form.isShowing() && Host.find(activity.content, "Ubah status") != null));
        Host.find(activity.content, "Ubah status").performClick();
        // Item 1 of the status list is "Dikerjakan", which the detail line must then show next to
        // "Tanpa tenggat".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertTrue(Host.waitFor(() -> Host.screen(activity.content).contains("Tanpa tenggat · Dikerjakan")));
    }

    /** Adi, invited to Rina's personal project and made PIC of a task, joins it and takes the task on. */
    @Test public void invitedMemberJoinsAndAnswersTask() throws Exception {
        Host.signIn("081200000001");
        // The project has no team workspace, so the list later shows it as personal.
        long project = Api.call(Host.context(), "projects", "POST", new JSONObject().put("title", "Wisuda")).getJSONObject("project").getLong("id");
        Api.call(Host.context(), "projects/" + project + "/members", "POST", new JSONObject().put("account_id", 2));
        // The task names account 2 as its PIC before account 2 has joined the project.
        Api.call(Host.context(), "projects/" + project + "/tasks", "POST", new JSONObject().put("title", "Sewa gedung").put("assignee_ids", new JSONArray().put(2)));
        Host.signIn("081200000002");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.home(2);
        // The card must show kind, workspace, title and the counts 0 goals and 1 task with no
        // period, in that line order.
        assertTrue(Host.waitFor(() -> Host.screen(activity.content).contains("Sekali jalan  ·  Pribadi\nWisuda\n0 tujuan  ·  1 tugas  ·  Tanpa periode")));
        ((View) Host.find(activity.content, "Wisuda").getParent()).performClick();
        assertTrue(Host.waitFor(() -> Host.find(activity.content, "Gabung ke proyek") != null));
        Host.find(activity.content, "Gabung ke proyek").performClick();
        // Joining replaces the join button with the task's "Sanggup" answer button.
        assertTrue(Host.waitFor(() -> Host.find(activity.content, "Gabung ke proyek") == null && Host.find(activity.content, "Sanggup") != null));
        Host.find(activity.content, "Sanggup").performClick();
        // After answering, the PIC line shows the answer and the button is gone.
        assertTrue(Host.waitFor(() -> Host.screen(activity.content).contains("PIC: Adi Nugroho · sanggup") && Host.find(activity.content, "Sanggup") == null));
    }

    /** Rina cancels only one meeting of a weekly series from its detail; the rest of the series stays. */
    @Test public void cancellingOneMeetingLeavesTheSeries() throws Exception {
        Host.signIn("081200000001");
        // Noon today in the local zone, so the first meeting of the series lands in today's view.
        java.time.ZonedDateTime noon = java.time.LocalDate.now().atTime(12, 0).atZone(java.time.ZoneId.systemDefault());
        // A weekly series of three meetings; the test later treats the next meeting's id as first
        // + 1.
        long first = Api.call(Host.context(), "schedule/events", "POST", new JSONObject().put("title", "Rapat mingguan").put("repeat", "weekly").put("repeat_count", 3)
                .put("starts_at", noon.toInstant().toString()).put("ends_at", noon.plusHours(1).toInstant().toString())).getJSONObject("event").getLong("id");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.home(1);
        assertTrue(Host.waitFor(() -> Host.find(activity.content, "Rapat mingguan") != null));
        ((View) Host.find(activity.content, "Rapat mingguan").getParent()).performClick();
        assertTrue(Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && Host.find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "Batalkan jadwal") != null));
        Host.find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "Batalkan jadwal").performClick();
        // Item 0 of the cancel choice is used to cancel this meeting only.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Host.waitFor(() -> "1 jadwal dibatalkan".equals(ShadowToast.getTextOfLatestToast())));
        // Reads back both meetings: only the opened one is cancelled and the next one stays
        // scheduled.
        assertEquals("cancelled", Api.call(activity, "schedule/events/" + first, "GET", null).getJSONObject("event").getString("status"));
        assertEquals("scheduled", Api.call(activity, "schedule/events/" + (first + 1), "GET", null).getJSONObject("event").getString("status"));
    }

    /** Adi answers Rina's invitation at once; it leaves the pending list without waiting for the cache. */
    @Test public void answeredInvitationLeavesTheList() throws Exception {
        Host.signIn("081200000001");
        java.time.ZonedDateTime noon = java.time.LocalDate.now().atTime(12, 0).atZone(java.time.ZoneId.systemDefault());
        // Account 2 is a participant, so the event reaches account 2 as an invitation to answer.
        Api.call(Host.context(), "schedule/events", "POST", new JSONObject().put("title", "Rapat vendor").put("participant_ids", new JSONArray().put(2))
                .put("starts_at", noon.toInstant().toString()).put("ends_at", noon.plusHours(1).toInstant().toString()));
        Host.signIn("081200000002");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.home(1);
        // The pending banner counts one unanswered invitation.
        assertTrue(Host.waitFor(() -> Host.find(activity.content, "1 undangan menunggu jawaban") != null));
        ((View) Host.find(activity.content, "Rapat vendor").getParent()).performClick();
        assertTrue(Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && Host.find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "Hadir") != null));
        Host.find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "Hadir").performClick();
        // After the "Hadir" answer the banner goes, while the event stays listed.
        assertTrue(Host.waitFor(() -> Host.find(activity.content, "1 undangan menunggu jawaban") == null && Host.find(activity.content, "Rapat vendor") != null));
    }

    /** Rina copies the link of a meeting that starts now from its detail, then joins its call. */
    @Test public void meetingIsJoinedFromItsDetail() throws Exception {
        Host.signIn("081200000001");
        // A meeting that starts now can be joined at once from its detail.
        long id = Api.call(Host.context(), "schedule/events", "POST", new JSONObject().put("title", "Rapat tim").put("kind", "meeting")
                .put("starts_at", Instant.now().toString()).put("ends_at", Instant.now().plus(1, ChronoUnit.HOURS).toString())).getJSONObject("event").getLong("id");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.home(1);
        assertTrue(Host.waitFor(() -> Host.find(activity.content, "Rapat tim") != null));
        ((View) Host.find(activity.content, "Rapat tim").getParent()).performClick();
        assertTrue(Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && Host.find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "🎥 Gabung Meeting Konekta") != null));
        View detail = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        Host.find(detail, "⧉ Salin tautan meeting").performClick();
        // The copied link must be an https address whose meeting parameter is a 36-character id of
        // hex digits and dashes.
        assertTrue(activity.getSystemService(android.content.ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString().matches("https://\\S+\\?meeting=[0-9a-f-]{36}"));
        Host.find(detail, "🎥 Gabung Meeting Konekta").performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Meeting calls use the event id with a "meeting:" prefix as their call id.
        assertEquals("meeting:" + id, started.getStringExtra("call_id"));
        CallService service = Robolectric.buildService(CallService.class, new Intent().putExtras(started)).create().startCommand(0, 1).get();
        assertTrue(Host.waitFor(() -> service.getJoined()));
        // Ends the joined call from the service so no call is left active.
        service.end(true);
    }

    /** On Proyek, the search field leaves the matching project, or says that none is found. */
    @Test public void projectSearchFiltersTheList() throws Exception {
        Host.signIn("081200000001");
        for (String title : new String[] {"Wisuda", "Peluncuran aplikasi"}) Api.call(Host.context(), "projects", "POST", new JSONObject().put("title", title));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.home(2);
        assertTrue(Host.waitFor(() -> Host.find(activity.content, "Wisuda") != null && Host.find(activity.content, "Peluncuran aplikasi") != null));
        // The search field is outside the content view, so it is found in the window; the later
        // lines reach the same field as activity.search.
        Host.find(activity.getWindow().getDecorView(), "Cari proyek").setText("wisuda");
        // A lowercase query still finds the capitalised title, so the match ignores case.
        assertTrue(Host.waitFor(() -> Host.find(activity.content, "Wisuda") != null && Host.find(activity.content, "Peluncuran aplikasi") == null));
        activity.search.setText("rapat");
        // A query matching no project replaces the list with the not-found text.
        assertTrue(Host.waitFor(() -> Host.find(activity.content, "Proyek tidak ditemukan") != null));
    }

    /** On Jadwal, the search field leaves the matching event of the day, or says that none matches. */
    @Test public void scheduleSearchFiltersTheDay() throws Exception {
        Host.signIn("081200000001");
        java.time.ZonedDateTime noon = java.time.LocalDate.now().atTime(12, 0).atZone(java.time.ZoneId.systemDefault());
        for (String title : new String[] {"Rapat tim", "Makan siang"}) Api.call(Host.context(), "schedule/events", "POST", new JSONObject().put("title", title)
                .put("starts_at", noon.toInstant().toString()).put("ends_at", noon.plusHours(1).toInstant().toString()));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.home(1);
        assertTrue(Host.waitFor(() -> Host.find(activity.content, "Rapat tim") != null && Host.find(activity.content, "Makan siang") != null));
        Host.find(activity.getWindow().getDecorView(), "Cari jadwal").setText("makan");
        // No waiting here: the schedule filter must already be applied when setText returns.
        assertTrue(Host.find(activity.content, "Makan siang") != null && Host.find(activity.content, "Rapat tim") == null);
        activity.search.setText("wisuda");
        // A query matching nothing on the day shows the no-match text at once.
        assertTrue(Host.find(activity.content, "Tidak ada jadwal yang cocok") != null);
    }

    /** A tapped message notification opens its room under the room's title. */
    @Test public void notificationOpensRoomUnderItsTitle() throws Exception {
        Host.signIn("081200000002");
        long room = Api.call(Host.context(), "direct", "POST", new JSONObject().put("account_id", 1)).getLong("room_id");
        long sent = Api.call(Host.context(), "rooms/" + room + "/messages", "POST", new JSONObject().put("body", "Halo")).getJSONObject("message").getLong("id");
        long me = Host.signIn("081200000001");
        // No channels are set up here, unlike the push test above, and a notification is still
        // expected.
        PushService push = Robolectric.buildService(PushService.class).create().get();
        Map<String, String> message = new HashMap<>();
        message.put("owner_account_id", "" + me); message.put("room_id", "" + room); message.put("message_id", "" + sent); message.put("sent_at", Instant.now().toString());
        message.put("room_title", "Adi Nugroho"); message.put("room_type", "direct"); message.put("sender_name", "Adi"); message.put("preview", "Halo");
        push.handle(message);
        Notification shown = shadowOf(push.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        // Starts MainActivity with the intent saved in the notification's content PendingIntent,
        // as a tap would.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, shadowOf(shown.contentIntent).getSavedIntent()).setup().get();
        assertEquals(1, activity.screen);
        // The room header begins with the back arrow and then the room title taken from the push.
        assertTrue(Host.screen(activity.content).startsWith("‹\nAdi Nugroho\n"));
    }

    @Test public void apiRulesAndFailures() throws Exception {
        // Local numbers with a leading 0 and international numbers with spaces both become +62
        // followed by digits only.
        assertEquals("+6281234567890", Api.normalize("0812-3456-7890"));
        assertEquals("+6281234567890", Api.normalize("+62 812 3456 7890"));
        // Too short or without a known prefix, the result is null rather than a partial number.
        assertNull(Api.normalize("12345"));
        assertNull(Api.normalize("0812"));
        // Before any sign-in the session token is empty, and the server answers 401.
        try { Api.call(Host.context(), "rooms", "GET", null); fail(); }
        catch (Api.Failure failure) { assertEquals(401, failure.status); }
        Host.signIn("081200000001");
        // A room id that does not exist gives 404 even when signed in.
        try { Api.call(Host.context(), "rooms/999/messages", "GET", null); fail(); }
        catch (Api.Failure failure) { assertEquals(404, failure.status); }
    }

    @Test public void sealedTextComesBackAndJunkIsRefused() throws Exception {
        String sealed = Session.seal("balasan rahasia");
        // Sealed text is base64 of the IV length byte, the IV and the ciphertext, so the plain
        // words do not show in it.
        assertFalse(sealed.contains("rahasia"));
        assertEquals("balasan rahasia", Session.unseal(sealed));
        // For "" the decoded buffer is empty and reading the IV length fails at once; for any
        // other junk either the buffer runs out or the GCM tag check fails, and unseal throws in
        // every case.
        for (String junk : new String[]{"", "bm90IHNlYWxlZA=="}) {
            try { Session.unseal(junk); fail(junk); } catch (Exception expected) { }
        }
    }

    @Test public void inviteRingsOnlyInsideItsWindow() {
        String started = "2026-12-24T10:00:00Z";
        long start = Instant.parse(started).toEpochMilli();
        // One second after the start is inside the window.
        assertTrue(CallInvitePolicy.fresh(started, start + 1_000));
        // At exactly expiresAt an invite is no longer fresh, so the window's end is exclusive.
        assertFalse(CallInvitePolicy.fresh(started, CallInvitePolicy.expiresAt(started)));
        // A start time that cannot be parsed is never fresh.
        assertFalse(CallInvitePolicy.fresh("not a time", start));
    }

    @Test public void displayFormatTreatsNullAsEmpty() {
        // Both JSON null and the text "null" with spaces around it turn into the empty string.
        assertEquals("", DisplayFormat.clean(JSONObject.NULL));
        assertEquals("", DisplayFormat.clean(" null "));
        // first skips null, blank and JSON null, and returns the first real value trimmed, so the
        // later fallback is never reached.
        assertEquals("Adi", DisplayFormat.first(null, " ", JSONObject.NULL, " Adi ", "Kontak"));
    }
}
