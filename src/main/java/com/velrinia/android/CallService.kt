/*
 * Owns one call while it lasts: started in the foreground by CallActivity with call_id and
 * creator, it asks the server to join the call (media URL, token and call type), connects the
 * media room, and keeps the state the call screen draws (mic, camera, sharing, audio output).
 * Every change runs the registered listeners on the main thread. end() leaves the room, tells the
 * server when asked to, and stops the service.
 */
package com.velrinia.android

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.RemoteAction
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper

import io.livekit.android.LiveKit
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.room.Room
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack

import java.util.concurrent.CopyOnWriteArraySet

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

class CallService : Service() {
  /**
   * LocalBinder is what onBind returns, so a client bound in the same process calls service() to
   * reach this instance, add itself to listeners and call its methods directly.
   */
  inner class LocalBinder : Binder() { fun service(): CallService = this@CallService }

  companion object {
    private const val CHANNEL = "call_ongoing"
    private const val NOTICE = 12
    @Volatile private var current: CallService? = null

    /** The id of the call in progress, or "" when there is none. */
    @JvmStatic fun activeId(): String = current?.takeIf { !it.closed }?.callId.orEmpty()

    /** Mute/unmute and hang-up for the picture-in-picture window. */
    @JvmStatic fun pipActions(context: Context): List<RemoteAction> {
      val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
      // With no service the label follows mic's starting value, true.
      val mic = current?.mic ?: true
      // Both PendingIntents come back to onStartCommand, whose "mic" and "end" branches run before
      // any call_id check. The request codes and actions differ, so FLAG_UPDATE_CURRENT never
      // merges the two.
      return listOf(
        RemoteAction(Icon.createWithResource(context, R.drawable.ic_notification), if (mic) "Bisu" else "Mikrofon", "Mikrofon",
          PendingIntent.getService(context, 1, Intent(context, CallService::class.java).setAction("mic"), flags)),
        RemoteAction(Icon.createWithResource(context, R.drawable.ic_notification), "Akhiri", "Akhiri panggilan",
          PendingIntent.getService(context, 2, Intent(context, CallService::class.java).setAction("end"), flags)),
      )
    }

    /** The first remote screen share or camera, else the local camera, of the joined call. */
    @JvmStatic fun activeVideoTrack(): VideoTrack? {
      // Only a joined, unclosed service has a connected room to read tracks from; otherwise null,
      // so no video is drawn.
      val service = current?.takeIf { it.joined && !it.closed } ?: return null
      // Remote participants are tried in map order, and within each one a screen share beats a
      // camera. The first participant with any video wins: if A has a camera and a later B shares
      // its screen, A's camera is returned. The local camera is used only when no remote video
      // exists.
      val sources = listOf(Track.Source.SCREEN_SHARE, Track.Source.CAMERA)
      return service.room.remoteParticipants.values.firstNotNullOfOrNull { p -> sources.firstNotNullOfOrNull { p.getTrackPublication(it)?.track as? VideoTrack } }
        ?: service.room.localParticipant.getTrackPublication(Track.Source.CAMERA)?.track as? VideoTrack
    }
  }

  /**
   * A copy-on-write set lets a listener add or remove itself while changed() is running them.
   * Registering the same lambda instance twice keeps one entry.
   */
  val listeners: MutableCollection<() -> Unit> = CopyOnWriteArraySet()
  /**
   * Stays set after end(), so the check in onStartCommand accepts a new call_id only once closed
   * is true.
   */
  var callId = ""
    private set
  var closed = false
    private set
  /**
   * Text for the call screen. join sets the connected text or the failure message, and end() sets
   * the ended text.
   */
  var status = "Menghubungkan…"
    private set
  /**
   * Can be toggled before join finishes; join applies the flag to the room right after connecting.
   */
  var mic = true
    private set
  var camera = false
    private set
  var sharing = false
    private set
  var sharePending = false
    private set
  var speaker = false
    private set
  var joined = false
    private set
  /**
   * True when the join answer's type is "video". Here it is only stored, for the call screen to
   * read.
   */
  var wantedVideo = false
    private set
  var videoPromptHandled = false
  var uiVisible = false
    private set
  /**
   * Created in onCreate, so it exists before any start command, also when join later fails.
   */
  lateinit var room: Room
    private set

  private val binder = LocalBinder()
  private val main = Handler(Looper.getMainLooper())
  /**
   * Every coroutine step is posted to the main handler, so code after a suspending call resumes on
   * the main thread and the state writes stay on one thread. SupervisorJob keeps one failed launch
   * from cancelling the others. onDestroy cancels the whole scope.
   */
  private val scope = CoroutineScope(SupervisorJob() + java.util.concurrent.Executor { main.post(it) }.asCoroutineDispatcher())
  private lateinit var switchHandler: AudioSwitchHandler
  private lateinit var router: CallAudioRouter

  override fun onCreate() {
    super.onCreate()
    room = LiveKit.create(applicationContext)
    switchHandler = AudioSwitchHandler(applicationContext)
    // The router reports the chosen output and whether it is the loudspeaker. Only the flag is
    // kept, and listeners are told.
    router = CallAudioRouter(this, switchHandler) { _, isSpeaker -> speaker = isSpeaker; changed() }
  }

  override fun onBind(intent: Intent?): IBinder = binder

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // Actions from the picture-in-picture PendingIntents carry no call_id and are handled before
    // the start checks.
    when (intent?.action) {
      "mic" -> { toggleMic(); return START_NOT_STICKY }
      "end" -> { end(true); return START_NOT_STICKY }
    }
    val id = intent?.getStringExtra("call_id").orEmpty()
    // Refuses a missing id and any start while a call is open, even with the same id, so one
    // service holds at most one live call. After end(), closed is true and a new id is accepted.
    if (id.isEmpty() || (callId.isNotEmpty() && !closed)) return START_NOT_STICKY
    // current is set before join, so activeId() already reports the call while it is connecting.
    callId = id; closed = false; current = this
    // The service goes to the foreground before the network join, so it runs in the foreground for
    // the whole call.
    startForeground(NOTICE, notification())
    // A missing creator extra means joining as an invitee.
    join(intent?.getBooleanExtra("creator", false) == true)
    return START_NOT_STICKY
  }

  private fun join(creator: Boolean) {
    // The id is captured so that a join answer arriving after end() or a newer start can be
    // recognised and dropped at the check below.
    val id = callId
    scope.launch {
      try {
        // Api.call blocks, so it runs on the IO dispatcher. The coroutine then resumes on the main
        // thread through the scope's dispatcher.
        val answer = withContext(Dispatchers.IO) { Api.call(this@CallService, "calls/$id/join", "POST", JSONObject().put("creator", creator)) }
        // If end() ran while the request was out, or callId changed, the answer is dropped before
        // connecting. return@launch also skips the changed() call at the end.
        if (closed || id != callId) return@launch
        wantedVideo = answer.optString("type") == "video"
        // getString throws when url or token is missing; the catch below turns that into the
        // failure status.
        room.connect(answer.getString("url"), answer.getString("token"))
        // Applies the mic choice made before the connection existed.
        room.localParticipant.setMicrophoneEnabled(mic)
        switchHandler.start()
        // Audio switching starts only after the room is connected, and the router is told of the
        // connection last.
        router.start(); router.onConnected()
        // joined is set only after every step succeeded, so setCamera, share and activeVideoTrack
        // wait for a fully connected room.
        joined = true; status = "Tersambung"
      } catch (failure: Exception) {
        // Catches join request failures (Api.Failure carries the server's error text) and connect
        // failures alike. joined stays false, so the media controls do nothing.
        status = "Panggilan gagal: ${failure.message}"
      }
      changed()
    }
  }

  private fun changed() {
    // changed() can be reached from other threads, for example through the router callback, so it
    // reposts itself to make listeners always run on the main thread.
    if (Looper.myLooper() != Looper.getMainLooper()) { main.post { changed() }; return }
    // Runs a snapshot, so listeners changing the set during the loop do not affect this round.
    listeners.toList().forEach { it() }
  }

  fun setUiVisible(visible: Boolean) { uiVisible = visible }

  fun toggleMic() {
    // The flag flips at once so the screen shows it. When joined, the room is updated before
    // listeners run; before joining, only listeners run, and join applies the flag later.
    mic = !mic
    if (joined) scope.launch { room.localParticipant.setMicrophoneEnabled(mic); changed() } else changed()
  }

  fun setCamera(enabled: Boolean) {
    if (!joined) return
    // Disabling always leaves camera false. Enabling gives true only when setCameraEnabled reports
    // success; a failed enable also gives false.
    scope.launch { camera = room.localParticipant.setCameraEnabled(enabled) && enabled; changed() }
  }

  /**
   * data is the screen-capture permission result handed on to setScreenShareEnabled.
   */
  fun share(data: Intent) {
    if (!joined) return
    // sharePending is drawn before the suspending call starts and cleared when it returns, whether
    // sharing succeeded or not.
    sharePending = true; changed()
    scope.launch {
      sharing = room.localParticipant.setScreenShareEnabled(true, data)
      sharePending = false; changed()
    }
  }

  fun stopShare() {
    // Unlike share, stopShare does not check joined; it clears pending at once and sharing after
    // the room call.
    sharePending = false
    scope.launch { room.localParticipant.setScreenShareEnabled(false); sharing = false; changed() }
  }

  /**
   * Output choice is handled by CallAudioRouter; its callback set in onCreate keeps speaker up to
   * date.
   */
  fun selectAudioOutput(id: String): Boolean = router.choose(id)
  fun refreshAudioOutput() = router.refresh()
  internal fun availableAudioOutputs(): List<CallAudioRouter.Output> = router.available()
  fun selectedAudioOutput(): String = router.selection()
  fun getAudioRouteLabel(): String = router.currentLabel

  /** Leaves the call; with notifyServer the server is told that this side hung up. */
  fun end(notifyServer: Boolean) {
    // Guards against a second run, for example onDestroy after an explicit end().
    if (closed) return
    // State flips before any teardown, so activeId() and activeVideoTrack() report no call at
    // once, and a join answer still in flight is dropped.
    closed = true; joined = false; status = "Panggilan berakhir"
    val id = callId
    // The hang-up request runs on its own thread, so the blocking call stays off the main thread
    // and does not belong to scope, which onDestroy cancels. runCatching discards failures, so
    // hanging up locally never waits on the server.
    if (notifyServer) Thread { runCatching { Api.call(this, "calls/$id/end", "POST", JSONObject()) } }.start()
    room.disconnect(); router.stop(); switchHandler.stop()
    // Listeners see the ended state before the service stops.
    changed()
    // STOP_FOREGROUND_REMOVE also removes the ongoing notification.
    stopForeground(STOP_FOREGROUND_REMOVE); stopSelf()
  }

  override fun onDestroy() {
    // A destroy without end(), such as the system stopping the service, still leaves the room and
    // tells the server.
    if (!closed) end(true)
    // current is cleared only when it still points here, so a newer instance is kept.
    if (current === this) current = null
    scope.cancel()
    super.onDestroy()
  }

  private fun notification(): Notification {
    (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(NotificationChannel(CHANNEL, "Panggilan berlangsung", NotificationManager.IMPORTANCE_LOW))
    // Tapping the notification reopens CallActivity for this call. FLAG_UPDATE_CURRENT refreshes
    // the call_id extra in an existing PendingIntent with the same request code.
    val open = PendingIntent.getActivity(this, 3, Intent(this, CallActivity::class.java).putExtra("call_id", callId), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    return Notification.Builder(this, CHANNEL).setSmallIcon(R.drawable.ic_notification).setContentTitle("Panggilan VelriNia")
      .setContentText("Panggilan sedang berlangsung").setContentIntent(open).setOngoing(true).build()
  }
}
