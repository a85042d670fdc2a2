/*
 * Hosts the screen for one call id. It starts CallService in the foreground and binds to it, then
 * redraws the header, video stage, thumbnail strip and control buttons from the service state
 * whenever the service invokes the registered update listener. The call starts only after the
 * microphone permission is granted, and the Bluetooth permission is requested only when a
 * Bluetooth output is present. Camera, screen capture and Bluetooth routing each have their own
 * result launcher, and each launcher calls back into the service. render() builds a list of
 * labeled video tracks, picks one for the large stage, and rebuilds renderer views only when a
 * fingerprint of that list changes; picture-in-picture and fullscreen hide parts of the layout.
 */
package com.velrinia.android

import android.Manifest
import android.app.AlertDialog
import android.app.PictureInPictureParams
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.projection.MediaProjectionConfig
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.text.TextUtils
import android.util.Rational
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts

import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack

import livekit.org.webrtc.RendererCommon
import livekit.org.webrtc.SurfaceViewRenderer
import livekit.org.webrtc.VideoSink

/**
 * Holds only view references and per-screen flags; mic, camera, sharing and the room are read from
 * the bound service, and minimizing finishes this activity without calling end, so the call can
 * continue without it.
 */
class CallActivity : ComponentActivity() {
  private val dark = 0xFF09272B.toInt()
  private val teal = 0xFF0E7C86.toInt()
  private val textLight = 0xFFEBFBF7.toInt()
  /**
   * An empty value makes onCreate finish before any UI is built, so later code can rely on a
   * non-empty id.
   */
  private var callId = ""

  private var service: CallService? = null
  /**
   * Set from bindService's return value; it stops startAndBind from starting twice, and onDestroy
   * unbinds only when it is true.
   */
  private var binding = false
  /**
   * While true, the strip and controls stay hidden and the back button leaves fullscreen before
   * doing anything else.
   */
  private var full = false
  /**
   * Mirrors the last picture-in-picture change; in that mode render adds no thumbnails and the
   * stage uses a TextureViewRenderer.
   */
  private var pipMode = false
  /**
   * Limits the automatic camera prompt in render to once per activity instance; the service flag
   * videoPromptHandled covers later instances.
   */
  private var cameraAsked = false
  /**
   * True while the system screen-capture consent dialog is up, so auto-enter PiP is off and
   * onUserLeaveHint does not move the call into PiP.
   */
  private var mediaProjectionPrompt = false
  /**
   * Set by minimizeToVelriNia so the leave hint caused by opening the main activity does not
   * trigger the pre-API-31 manual PiP path.
   */
  private var navigatingWithinVelriNia = false
  /**
   * Track shown on the large stage; always compared by identity (===), never by equals.
   */
  private var selected: VideoTrack? = null
  /**
   * Remote screen-share track seen on the previous render, used to detect a share that newly
   * appeared.
   */
  private var lastScreen: VideoTrack? = null
  /**
   * Every track/sink pair attached by tile(), so releaseRenderers can detach and release all of
   * them before views are rebuilt or the activity is destroyed.
   */
  private val renderers = mutableListOf<Pair<VideoTrack, VideoSink>>()
  /**
   * Fingerprint of the last drawn track list and selection; resetting it to empty forces the next
   * render to rebuild the views.
   */
  private var lastTracks = ""

  private lateinit var root: LinearLayout
  private lateinit var heading: LinearLayout
  private lateinit var stage: FrameLayout
  private lateinit var strip: HorizontalScrollView
  private lateinit var tiles: LinearLayout
  private lateinit var controls: LinearLayout
  private lateinit var meetingTitle: TextView
  private lateinit var state: TextView
  private lateinit var micButton: LinearLayout
  private lateinit var cameraButton: LinearLayout
  private lateinit var shareButton: LinearLayout
  private lateinit var speakerButton: LinearLayout

  /**
   * One stable lambda instance, so the same reference can be added to and removed from the
   * service's listeners in the connection callback, onStart, onStop and onDestroy.
   */
  private val update: () -> Unit = { render() }
  /**
   * Output id picked in the chooser while BLUETOOTH_CONNECT is still missing; it is applied only
   * if the permission is granted, and cleared in either case.
   */
  private var bluetoothPendingRoute: String? = null
  private val connection =
    object : ServiceConnection {
      // Stores the service, marks the UI visible, subscribes the update listener and draws at once
      // instead of waiting for the first change in the service.
      override fun onServiceConnected(name: ComponentName, binder: IBinder) {
        service = (binder as CallService.LocalBinder).service()
        service?.setUiVisible(true)
        service?.listeners?.add(update)
        render()
      }

      // Only drops the reference and sets a status message; the activity stays open, and render
      // and the camera, share and output controls return early while service is null.
      override fun onServiceDisconnected(name: ComponentName) {
        service = null
        state.text = "Koneksi panggilan terputus"
      }
    }
  /**
   * Only the microphone decides whether the call starts, so a denied Bluetooth permission on its
   * own does not block joining.
   */
  private val permission =
    registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
      if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
        startAndBind()
      } else {
        state.text = "Izin mikrofon diperlukan untuk berbicara"
      }
    }

  /**
   * On grant the pending route is applied; in every case the service refreshes its output so the
   * button reflects the route actually in use.
   */
  private val bluetoothPermission =
    registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
      val route = bluetoothPendingRoute
      bluetoothPendingRoute = null
      if (granted && route != null) service?.selectAudioOutput(route)
      service?.refreshAudioOutput()
      if (!granted) {
        Toast.makeText(this, "Bluetooth belum diizinkan. Silakan pilih speaker atau telepon.", Toast.LENGTH_LONG)
          .show()
      }
    }

  /**
   * On denial the call continues with audio only, and the status line says so.
   */
  private val cameraPermission =
    registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
      if (granted) {
        service?.setCamera(true)
      } else {
        state.text = "Kamera tidak diizinkan. Suara tetap aktif."
      }
    }

  /**
   * The flag is cleared and the PiP params are re-published first, so auto-enter is restored
   * whatever the outcome; only an OK result that carries data is passed to service.share.
   */
  private val projection =
    registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
      mediaProjectionPrompt = false
      updatePipAvailability()
      if (result.resultCode == RESULT_OK && result.data != null) {
        service?.share(result.data!!)
      } else {
        state.text = "Berbagi layar dibatalkan"
      }
    }

  /**
   * Order matters: the id is validated and a different ongoing call is rejected before buildUi, so
   * a rejected launch builds no views. permissions() comes last because its callbacks write to
   * state, which buildUi creates.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    window.statusBarColor = dark
    window.navigationBarColor = dark
    callId = intent.getStringExtra("call_id").orEmpty()
    if (callId.isEmpty()) {
      finish(); return
    }
    IncomingCalls.dismiss(this, callId)
    if (Build.VERSION.SDK_INT >= 27) setShowWhenLocked(true)
    val active = CallService.activeId()
    // Only one call at a time. If activeId is "a" and this intent carries "b", the launch ends
    // with a toast; an empty active id or the same id passes, so reopening the current call
    // reattaches to it.
    if (active.isNotEmpty() && active != callId) {
      Toast.makeText(this, "Selesaikan panggilan yang sedang berlangsung dahulu", Toast.LENGTH_LONG)
        .show()
      finish(); return
    }
    buildUi()
    // Back is handled in three steps: in PiP the task moves to the background, in fullscreen the
    // screen leaves fullscreen, and otherwise the call is minimized; none of these ends the call.
    onBackPressedDispatcher.addCallback(
      this,
      object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
          if (isInPictureInPictureMode) {
            moveTaskToBack(false)
          } else if (full) {
            fullscreen(false)
          } else {
            minimizeToVelriNia()
          }
        }
      },
    )
    permissions()
  }

  /**
   * Builds the whole view tree in code: a header, a stage that takes the remaining height by
   * weight 1, a fixed 106dp thumbnail strip, and the controls. Every lateinit view field is
   * assigned here, so nothing may read them before this runs.
   */
  private fun buildUi() {
    root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(dark) }
    heading = LinearLayout(this).apply {
      orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
      setPadding(dp(17), dp(11), dp(12), dp(10)); setBackgroundColor(0xFF0B3438.toInt())
    }
    heading.addView(LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      // The title depends only on the meeting: prefix; an id such as meeting:abc gets the meeting
      // title, and any other id gets the call title.
      meetingTitle = TextView(context).apply { text = if (callId.startsWith("meeting:")) "Meeting VelriNia" else "Panggilan VelriNia"; textSize = 18f; setTextColor(textLight); typeface = resources.getFont(com.velrinia.android.R.font.nunito_bold) }
      state = TextView(context).apply { text = "Menyiapkan panggilan…"; textSize = 12f; setTextColor(0xFFA7D3CC.toInt()); isSingleLine = false; maxLines = 2 }
      addView(meetingTitle); addView(state)
    }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    heading.addView(Button(this).apply { text = "⛶"; textSize = 22f; setTextColor(Color.WHITE); isAllCaps = false; minWidth = 0; minimumWidth = 0; background = rounded(0xFF1B5358.toInt(), 14); setOnClickListener { fullscreen(!full) }; contentDescription = "Perbesar atau perkecil panggilan" }, LinearLayout.LayoutParams(dp(46), dp(44)))
    heading.addView(Button(this).apply { text = "▾"; textSize = 24f; setTextColor(Color.WHITE); isAllCaps = false; minWidth = 0; minimumWidth = 0; background = rounded(0xFF1B5358.toInt(), 14); setOnClickListener { minimizeToVelriNia() }; contentDescription = "Kecilkan panggilan dan buka menu VelriNia tanpa memutus panggilan" }, LinearLayout.LayoutParams(dp(46), dp(44)).apply { leftMargin = dp(7) })
    root.addView(heading)
    stage = FrameLayout(this).apply { setBackgroundColor(0xFF061C20.toInt()) }
    root.addView(stage, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
    strip = HorizontalScrollView(this).apply { isHorizontalScrollBarEnabled = false; setBackgroundColor(0xFF0B3033.toInt()); setPadding(dp(7), dp(8), dp(7), dp(8)) }
    tiles = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
    strip.addView(tiles); root.addView(strip, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(106)))
    controls = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(10), dp(12), dp(10), dp(14)); setBackgroundColor(0xFF0C3437.toInt()) }
    val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER }
    // Before the service is bound, the mic button restarts the permission flow instead of toggling
    // the microphone.
    micButton = control("🎙", "Mikrofon") { if (service == null) permissions() else service?.toggleMic() }
    // If CAMERA is missing, the permission callback turns the camera on after a grant, so the user
    // does not need to tap a second time.
    cameraButton = control("▣", "Kamera") {
      val active = service ?: return@control
      if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
        cameraPermission.launch(Manifest.permission.CAMERA)
      } else {
        active.setCamera(!active.camera)
      }
    }
    // Ignored until the room is joined. While sharing or while a share is pending, the same button
    // stops it, so a second tap cancels a start that is in progress.
    shareButton = control("▣", "Bagikan") {
      val active = service ?: return@control
      if (!active.joined) return@control
      if (active.sharing || active.sharePending) active.stopShare() else requestShare()
    }
    speakerButton = control("◖))", "Output") { showAudioOutputChooser() }
    // The four controls split the row equally through zero width and weight 1.
    arrayOf(micButton, cameraButton, shareButton, speakerButton).forEach {
      row.addView(it, LinearLayout.LayoutParams(0, dp(77), 1f).apply { setMargins(dp(3), 0, dp(3), 0) })
    }
    controls.addView(row)
    controls.addView(LinearLayout(this).apply {
      gravity = Gravity.CENTER; setPadding(0, dp(11), 0, 0)
      // Ends the call through the service, then closes the screen even when no service is bound.
      addView(Button(context).apply { text = "☎  Akhiri panggilan"; textSize = 14f; typeface = resources.getFont(com.velrinia.android.R.font.nunito_bold); isAllCaps = false; setTextColor(Color.WHITE); background = rounded(0xFFB83E50.toInt(), 18); setOnClickListener { service?.end(true); finish() } }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(49)).apply { setMargins(dp(5), 0, dp(5), 0) })
    })
    root.addView(controls); setContentView(root)
    // From API 35 the root pads itself by the system-bar insets so the header and controls are not
    // drawn under the bars; the insets are returned unconsumed.
    if (Build.VERSION.SDK_INT >= 35) root.setOnApplyWindowInsetsListener { v, insets ->
      val s = insets.getInsets(WindowInsets.Type.systemBars())
      v.setPadding(s.left, s.top, s.right, s.bottom)
      insets
    }
  }

  /**
   * The flag is raised and the PiP params are refreshed before launch, so leaving for the consent
   * dialog does not auto-enter PiP; an exception lowers the flag again and is reported in the
   * status line instead of crashing.
   */
  private fun requestShare() {
    try {
      val manager = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
      val intent =
        if (Build.VERSION.SDK_INT >= 34) {
          manager.createScreenCaptureIntent(MediaProjectionConfig.createConfigForDefaultDisplay())
        } else {
          manager.createScreenCaptureIntent()
        }
      state.text = "Android akan meminta izin berbagi seluruh layar"
      mediaProjectionPrompt = true
      updatePipAvailability()
      projection.launch(intent)
    } catch (exception: Exception) {
      mediaProjectionPrompt = false
      updatePipAvailability()
      state.text = "Tidak dapat membuka izin berbagi layar: ${exception.message}"
    }
  }

  /**
   * Collects only the missing permissions. For example, with the microphone granted on API 33 and
   * no Bluetooth output attached, needed stays empty and startAndBind runs at once; otherwise the
   * launcher callback decides.
   */
  private fun permissions() {
    val needed = mutableListOf<String>()
    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) needed += Manifest.permission.RECORD_AUDIO
    // Bluetooth access is only requested while a Bluetooth output is connected.
    if (Build.VERSION.SDK_INT >= 31 && checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
      val audio = getSystemService(AUDIO_SERVICE) as AudioManager
      // Any failure in getDevices counts as no Bluetooth output, so the Bluetooth permission is
      // simply not requested.
      val hasBluetooth = runCatching {
        audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any {
          it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
            it.type == AudioDeviceInfo.TYPE_BLE_HEADSET
        }
      }.getOrDefault(false)
      if (hasBluetooth) needed += Manifest.permission.BLUETOOTH_CONNECT
    }
    if (needed.isEmpty()) startAndBind() else permission.launch(needed.toTypedArray())
  }

  /**
   * Needs a joined call and at least one option. The preselected row is the option whose id equals
   * the current output, or none (-1) when no option matches.
   */
  private fun showAudioOutputChooser() {
    val active = service ?: return
    if (!active.joined) {
      Toast.makeText(this, "Panggilan belum tersambung", Toast.LENGTH_SHORT).show()
      return
    }
    val options = active.availableAudioOutputs()
    if (options.isEmpty()) return
    val selectedIndex = options.indexOfFirst { it.id == active.selectedAudioOutput() }
    AlertDialog.Builder(this)
      .setTitle("Output suara saat ini: ${active.getAudioRouteLabel()}")
      .setSingleChoiceItems(options.map { it.title }.toTypedArray(), selectedIndex) { dialog, which ->
        val option = options[which]
        // Choosing Bluetooth on API 31+ without BLUETOOTH_CONNECT defers the switch to the
        // permission callback; any other choice is applied at once, and a false return shows a
        // toast. The dialog closes in both cases.
        if (option.id == "bluetooth" &&
          Build.VERSION.SDK_INT >= 31 &&
          checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
        ) {
          bluetoothPendingRoute = option.id
          bluetoothPermission.launch(Manifest.permission.BLUETOOTH_CONNECT)
        } else if (!active.selectAudioOutput(option.id)) {
          Toast.makeText(this, "Output suara tidak tersedia", Toast.LENGTH_SHORT).show()
        }
        dialog.dismiss()
      }
      .setNegativeButton("Tutup", null)
      .show()
  }

  /**
   * Brings the existing main activity forward instead of stacking a new one, then finishes,
   * leaving the call to the service. On API 31+ auto-enter PiP is switched off first so that
   * finishing does not shrink the call into a PiP window.
   */
  private fun minimizeToVelriNia() {
    navigatingWithinVelriNia = true
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      try {
        setPictureInPictureParams(
          PictureInPictureParams.Builder()
            .setAspectRatio(Rational(16, 9))
            .setAutoEnterEnabled(false)
            .build(),
        )
      } catch (_: Exception) {}
    }
    startActivity(
      Intent(this, MainActivity::class.java)
        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
    )
    finish()
  }

  /**
   * Starts the service with the call id and creator flag, then binds to it. Because the service is
   * started and not only bound, unbinding in onDestroy does not by itself stop it. A failure from
   * either call appears in the status line.
   */
  private fun startAndBind() {
    if (binding) return
    try {
      startForegroundService(Intent(this, CallService::class.java).putExtra("call_id", callId).putExtra("creator", intent.getBooleanExtra("creator", false)))
      binding = bindService(Intent(this, CallService::class.java), connection, Context.BIND_AUTO_CREATE)
    } catch (exception: Exception) { state.text = "Panggilan belum dapat dimulai: ${exception.message}" }
  }
  /**
   * Re-subscribes when the screen becomes visible with an existing binding; on the first start
   * service is still null, and the connection callback does this instead.
   */
  override fun onStart() { super.onStart(); service?.let { it.setUiVisible(true); it.listeners.add(update); render() } }
  /**
   * While the screen is not visible, the service is told the UI is hidden and updates stop
   * arriving.
   */
  override fun onStop() { service?.setUiVisible(false); service?.listeners?.remove(update); super.onStop() }
  /**
   * Renderers are released before unbinding, so no sink stays attached to a track once its view is
   * gone.
   */
  override fun onDestroy() { releaseRenderers(); service?.listeners?.remove(update); if (binding) unbindService(connection); super.onDestroy() }

  /**
   * The single redraw path. It finishes the activity when the service is closed, syncs the status
   * line and buttons, may ask once for the camera, and then, only after joining, collects tracks
   * and rebuilds the stage and strip if the fingerprint changed.
   */
  private fun render() {
    val active = service ?: return
    if (active.closed) { finish(); return }
    state.text = active.status
    updateControl(micButton, if (active.mic) "🎙" else "⌁", if (active.mic) "Mikrofon" else "Bisu", active.mic)
    updateControl(cameraButton, "▣", if (active.camera) "Video aktif" else "Kamera", active.camera)
    updateControl(shareButton, "▧", if (active.sharePending) "Memulai…" else if (active.sharing) "Stop berbagi" else "Bagikan layar", active.sharing || active.sharePending)
    val output = active.getAudioRouteLabel()
    // With the speaker on, the loudspeaker glyph is shown; otherwise a label containing Bluetooth
    // or Headset, in any case, gives the headset glyph, and anything else gives the handset glyph.
    val icon = if (active.speaker) "🔊" else if (output.contains("Bluetooth", true) || output.contains("Headset", true)) "🎧" else "☎"
    updateControl(speakerButton, icon, output, active.speaker)
    // Runs for calls that wanted video, only after joining and while the camera is off, and sets
    // the service flag as well, so a recreated activity does not ask again.
    if (active.joined && active.wantedVideo && !active.camera && !cameraAsked && !active.videoPromptHandled) {
      cameraAsked = true
      active.videoPromptHandled = true
      if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
        cameraPermission.launch(Manifest.permission.CAMERA) else active.setCamera(true)
    }
    updatePipAvailability()
    // Before joining, the placeholder is drawn only into an empty stage, so repeated updates do
    // not rebuild it.
    if (!active.joined) {
      if (stage.childCount == 0) showPlaceholder("Menghubungkan…", "Menyiapkan suara dan video yang aman")
      return
    }
    // Item order is each remote participant's screen share and then camera, followed by the local
    // screen share and camera. Remote labels fall back from name to identity to a generic label.
    val items = buildList {
      active.room.remoteParticipants.values.forEach { participant ->
        listOf(Track.Source.SCREEN_SHARE, Track.Source.CAMERA).forEach { source ->
          val track = participant.getTrackPublication(source)?.track as? VideoTrack
          if (track != null) {
            val label = (participant.name ?: participant.identity?.value ?: "Peserta") +
              if (source == Track.Source.SCREEN_SHARE) " · berbagi layar" else ""
            add(label to track)
          }
        }
      }
      listOf(Track.Source.SCREEN_SHARE, Track.Source.CAMERA).forEach { source ->
        val track = active.room.localParticipant.getTrackPublication(source)?.track as? VideoTrack
        if (track != null) {
          val label = "Anda" +
            if (source == Track.Source.SCREEN_SHARE) " · layar Anda" else ""
          add(label to track)
        }
      }
    }
    // Only remote screen shares are considered, and the first one found is used.
    val newScreen = active.room.remoteParticipants.values.mapNotNull {
      it.getTrackPublication(Track.Source.SCREEN_SHARE)?.track as? VideoTrack
    }.firstOrNull()
    // A newly appearing remote share takes the stage once. If lastScreen was A and B appears,
    // selected becomes B; on later renders B equals lastScreen, so a tile the user taps stays
    // selected.
    if (newScreen != null && newScreen !== lastScreen) selected = newScreen
    lastScreen = newScreen
    // When the selected track is gone, for example because its participant left, the first item is
    // used; with no items, selected becomes null.
    if (selected == null || items.none { it.second === selected }) selected = items.firstOrNull()?.second
    // Views are rebuilt only when the track list or the selected track changes.
    val fingerprint = items.joinToString("|") { "${it.first}${System.identityHashCode(it.second)}" } + ":${System.identityHashCode(selected)}"
    if (fingerprint == lastTracks) return
    // The fingerprint is stored after releaseRenderers because that call resets it to empty.
    releaseRenderers(); lastTracks = fingerprint
    stage.removeAllViews(); tiles.removeAllViews()
    val main = items.firstOrNull { it.second === selected }
    if (main == null) showPlaceholder("Panggilan terhubung", "Video belum aktif. Aktifkan kamera atau bagikan layar.")
    else stage.addView(tile(main.first, main.second, true), FrameLayout.LayoutParams(-1, -1))
    // Shows at most four tracks other than the selected one, and none in PiP; tapping a tile
    // selects it and clears the fingerprint to force a rebuild.
    if (!pipMode) items.asSequence().filter { it.second !== selected }.take(4).forEach { item ->
      tiles.addView(tile(item.first, item.second, false).apply {
        setOnClickListener { selected = item.second; lastTracks = ""; render() }
      }, LinearLayout.LayoutParams(dp(145), dp(90)).apply { setMargins(dp(3), 0, dp(3), 0) })
    }
    // The strip is shown only when it has thumbnails and neither PiP nor fullscreen is active.
    strip.visibility = if (pipMode || full || tiles.childCount == 0) View.GONE else View.VISIBLE
  }

  /**
   * True only for an open, joined call for which CallService.activeVideoTrack() returns a track.
   */
  private fun videoEligible(): Boolean {
    val active = service ?: return false
    return !active.closed && active.joined && CallService.activeVideoTrack() != null
  }

  /**
   * A 16:9 window with the actions from CallService.pipActions. On API 31+ auto-enter follows
   * videoEligible and stays off while the consent dialog is up.
   */
  private fun pipParams(): PictureInPictureParams =
    PictureInPictureParams.Builder()
      .setAspectRatio(Rational(16, 9))
      .setActions(CallService.pipActions(this))
      .also { builder ->
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          builder.setAutoEnterEnabled(videoEligible() && !mediaProjectionPrompt)
          builder.setSeamlessResizeEnabled(true)
        }
      }
      .build()

  /**
   * Called on every render and around the consent flow so the system holds current PiP params;
   * exceptions are swallowed so that a rejected update never interrupts rendering.
   */
  private fun updatePipAvailability() {
    try {
      setPictureInPictureParams(pipParams())
    } catch (_: Exception) {}
  }

  /**
   * Manual PiP for releases before API 31. It is skipped during the consent dialog, during in-app
   * navigation, without eligible video, or when the screen is already in PiP.
   */
  override fun onUserLeaveHint() {
    super.onUserLeaveHint()
    if (
      !mediaProjectionPrompt &&
        !navigatingWithinVelriNia &&
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S &&
        videoEligible() &&
        !isInPictureInPictureMode
    ) {
      try {
        enterPictureInPictureMode(pipParams())
      } catch (_: Exception) {}
    }
  }

  /**
   * Clears the fingerprint so render rebuilds with the new pipMode, which drops thumbnails and
   * changes the stage renderer type; the controls stay hidden while fullscreen is on.
   */
  override fun onPictureInPictureModeChanged(
    isInPictureInPictureMode: Boolean,
    newConfig: Configuration,
  ) {
    super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
    pipMode = isInPictureInPictureMode
    heading.visibility = if (pipMode) View.GONE else View.VISIBLE
    controls.visibility = if (pipMode || full) View.GONE else View.VISIBLE
    strip.visibility = if (pipMode || full) View.GONE else View.VISIBLE
    lastTracks = ""
    render()
  }

  /**
   * Clears the stage first, so at most one placeholder or video is shown at a time.
   */
  private fun showPlaceholder(title: String, subtitle: String) {
    stage.removeAllViews()
    stage.addView(LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER; addView(TextView(context).apply { text = "◉"; textSize = 49f; gravity = Gravity.CENTER; setTextColor(0xFF76B4A8.toInt()) }); addView(TextView(context).apply { text = title; textSize = 18f; gravity = Gravity.CENTER; setTextColor(Color.WHITE); typeface = resources.getFont(com.velrinia.android.R.font.nunito_bold) }); addView(TextView(context).apply { text = subtitle; textSize = 12f; gravity = Gravity.CENTER; setTextColor(0xFFAAC8C2.toInt()); setPadding(dp(25), dp(10), dp(25), 0) }) }, FrameLayout.LayoutParams(-1, -1))
  }

  /**
   * Builds one video view with a name bar at the bottom and records the track/sink pair in
   * renderers for a later releaseRenderers. It requires a bound service, which render checks
   * before calling. The stage outside PiP uses a SurfaceViewRenderer with media-overlay z-order
   * off; thumbnails and the PiP stage use a TextureViewRenderer.
   */
  private fun tile(name: String, track: VideoTrack, large: Boolean): FrameLayout {
    val active = service!!
    return FrameLayout(this).apply {
      setBackgroundColor(0xFF061C20.toInt())
      background = rounded(0xFF123338.toInt(), if (large) 8 else 13)
      // Crops the video to the rounded background shape.
      clipToOutline = true
      val sink: VideoSink
      val view: View
      if (large && !pipMode) {
        val renderer = SurfaceViewRenderer(this@CallActivity)
        active.room.initVideoRenderer(renderer)
        renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
        renderer.setMirror(false)
        renderer.setZOrderMediaOverlay(false)
        sink = renderer
        view = renderer
      } else {
        val renderer = TextureViewRenderer(this@CallActivity)
        active.room.initVideoRenderer(renderer)
        renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
        renderer.setMirror(false)
        sink = renderer
        view = renderer
      }
      addView(view, FrameLayout.LayoutParams(-1, -1))
      track.addRenderer(sink); renderers += track to sink
      addView(TextView(context).apply { text = name; textSize = if (large) 12f else 10f; setTextColor(Color.WHITE); setBackgroundColor(0xB3122928.toInt()); setPadding(dp(8), dp(5), dp(8), dp(5)); maxLines = 1; ellipsize = TextUtils.TruncateAt.END }, FrameLayout.LayoutParams(-1, -2, Gravity.START or Gravity.BOTTOM))
    }
  }

  /**
   * runCatching lets the sink be released even when removing it from its track fails; clearing the
   * list and fingerprint makes the next render rebuild everything.
   */
  private fun releaseRenderers() {
    renderers.forEach { (track, sink) ->
      runCatching { track.removeRenderer(sink) }
      when (sink) { is TextureViewRenderer -> sink.release(); is SurfaceViewRenderer -> sink.release() }
    }
    renderers.clear(); lastTracks = ""
  }

  /**
   * Hides or restores the strip, the controls and the system bars; from API 30 hidden bars
   * reappear temporarily on a swipe.
   */
  private fun fullscreen(enabled: Boolean) {
    full = enabled
    strip.visibility = if (pipMode || full || tiles.childCount == 0) View.GONE else View.VISIBLE
    controls.visibility = if (full) View.GONE else View.VISIBLE
    if (Build.VERSION.SDK_INT >= 30) {
      window.insetsController?.apply {
        systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        if (full) hide(WindowInsets.Type.systemBars()) else show(WindowInsets.Type.systemBars())
      }
    } else {
      // Below API 30 the immersive-sticky flags hide the bars, and 0 restores them.
      @Suppress("DEPRECATION")
      window.decorView.systemUiVisibility = if (full) View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION else 0
    }
  }

  /**
   * The two TextViews are tagged glyph and caption so updateControl can find them by tag; renaming
   * either tag breaks updateControl.
   */
  private fun control(icon: String, label: String, action: () -> Unit) = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER; setPadding(dp(3), dp(5), dp(3), dp(4)); background = rounded(0xFF1B5458.toInt(), 15); isClickable = true; isFocusable = true; setOnClickListener { action() }; contentDescription = label
    addView(TextView(context).apply { text = icon; textSize = 22f; gravity = Gravity.CENTER; setTextColor(Color.WHITE); tag = "glyph" }, LinearLayout.LayoutParams(-1, dp(32)))
    addView(TextView(context).apply { text = label; textSize = 10.5f; gravity = Gravity.CENTER; setTextColor(textLight); typeface = resources.getFont(com.velrinia.android.R.font.nunito_bold); maxLines = 2; tag = "caption" }, LinearLayout.LayoutParams(-1, dp(28)))
  }
  /**
   * Sets glyph and caption, uses teal as the background when active, and reuses the caption as the
   * accessibility description.
   */
  private fun updateControl(item: LinearLayout, icon: String, caption: String, active: Boolean) { item.findViewWithTag<TextView>("glyph").text = icon; item.findViewWithTag<TextView>("caption").text = caption; item.background = rounded(if (active) teal else 0xFF1C5257.toInt(), 15); item.contentDescription = caption }
  private fun rounded(color: Int, radius: Int) = GradientDrawable().apply { setColor(color); cornerRadius = dp(radius).toFloat() }
  /**
   * Converts dp to pixels and truncates; for example, 46dp at density 2.75 is 126.5, which becomes
   * 126px.
   */
  private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
