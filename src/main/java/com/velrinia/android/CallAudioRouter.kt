/*
 * Keeps a call's audio output in line with either a user choice or an automatic priority, and
 * reports which output Android is actually using. start registers listeners with the AudioSwitch
 * handler and with AudioManager, and onConnected then switches to communication mode and applies
 * the route. Device hot-plugs, communication-device changes, choose and refresh all end in
 * applyRoute or report. Listener callbacks and delayed routing tasks are posted to the main
 * looper, where they share the started, connected, applying and desired flags. stop undoes the
 * registrations and drops pending routing tasks.
 */
package com.velrinia.android

import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.twilio.audioswitch.AudioDevice
import io.livekit.android.audio.AudioSwitchHandler
import java.util.concurrent.Executor

/**
 * Routes call audio between headsets, Bluetooth, earpiece and speaker, and reports the
 * active output label and speaker state through [onChange].
 */
internal class CallAudioRouter(
    context: Context,
    private val switchHandler: AudioSwitchHandler,
    private val onChange: (String, Boolean) -> Unit,
) {
    /**
     * One selectable entry: id is "auto" or a code from classify, and title is its display text.
     */
    data class Output(val id: String, val title: String)

    private val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val main = Handler(Looper.getMainLooper())
    /**
     * Forwards runnables to the main handler, so communication-device callbacks run on the main
     * thread.
     */
    private val executor = Executor { runnable -> main.post(runnable) }
    private var started = false
    private var connected = false
    /**
     * Set for the duration of applyRoute to block nested routing; the communication callback also
     * checks it.
     */
    private var applying = false
    /**
     * Either "auto" or a classify code; applyRoute falls back to "auto" when the chosen output is
     * gone.
     */
    private var desired = "auto"
    /**
     * Limits corrective re-routes after an unwanted switch to the speaker to two; onConnected and
     * choose reset it.
     */
    private var retryCount = 0
    private var lastRouteTime = 0L
    /**
     * Last communication device Android reported; report keeps the previous one when Android
     * returns null.
     */
    private var device: AudioDeviceInfo? = null

    /**
     * Placeholder shown until the first report replaces it.
     */
    var currentLabel: String = "Mendeteksi audio"
        private set
    var isSpeaker: Boolean = false
        private set

    /**
     * Hot-plugged devices trigger a delayed re-route: 350 ms after an addition, 180 ms after a
     * removal. Before onConnected, scheduleRoute ignores both.
     */
    private val osCallback = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(added: Array<out AudioDeviceInfo>) {
            scheduleRoute(350)
        }

        override fun onAudioDevicesRemoved(removed: Array<out AudioDeviceInfo>) {
            scheduleRoute(180)
        }
    }

    /**
     * Only created and registered on API 31+. Example: desired is "auto", a wired headset is present so
     * targetCode is "wired", and Android reports the built-in speaker; a re-route runs 280 ms
     * later, at most twice until retryCount is reset.
     */
    private val communicationCallback by lazy { AudioManager.OnCommunicationDeviceChangedListener { info ->
        main.post {
            if (!started) return@post
            device = info
            report()
            // Android switched to the built-in speaker although another output was wanted.
            val revertedToSpeaker = connected &&
                !applying &&
                desired != "speaker" &&
                info?.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER &&
                targetCode() != "speaker"
            if (revertedToSpeaker && retryCount < 2) {
                retryCount += 1
                scheduleRoute(280)
            }
        }
    } }

    /**
     * Both arguments are ignored; an AudioSwitch change only refreshes the reported label.
     */
    private val sdkListener: (List<AudioDevice>, AudioDevice?) -> Unit = { _, _ ->
        main.post { if (started) report() }
    }

    /**
     * Calling it more than once has no effect. The AudioSwitch preference order matches
     * targetCode's priority, and a listener registration failure on API 31+ is only logged.
     */
    fun start() {
        if (started) return
        started = true
        switchHandler.setPreferredDeviceList(
            listOf(
                AudioDevice.WiredHeadset::class.java,
                AudioDevice.BluetoothHeadset::class.java,
                AudioDevice.Earpiece::class.java,
                AudioDevice.Speakerphone::class.java,
            ),
        )
        switchHandler.setForceHandleAudioRouting(true)
        switchHandler.registerAudioDeviceChangeListener(sdkListener)
        audio.registerAudioDeviceCallback(osCallback, main)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                audio.addOnCommunicationDeviceChangedListener(executor, communicationCallback)
            } catch (error: Exception) {
                Log.w("VelriNiaAudio", "Audio device listener unavailable", error)
            }
        }
    }

    /**
     * Routes at once, then twice more after 320 ms and 1100 ms. A failed mode change is swallowed
     * so that routing still runs.
     */
    fun onConnected() {
        connected = true
        retryCount = 0
        runCatching { if (audio.mode != AudioManager.MODE_IN_COMMUNICATION) audio.mode = AudioManager.MODE_IN_COMMUNICATION }
        applyRoute()
        scheduleRoute(320)
        scheduleRoute(1100)
    }

    /**
     * removeCallbacksAndMessages(null) clears every task pending on this handler, including
     * scheduled routes. Clearing the communication device hands the route choice back to Android.
     */
    fun stop() {
        if (!started) return
        started = false
        connected = false
        main.removeCallbacksAndMessages(null)
        runCatching { switchHandler.unregisterAudioDeviceChangeListener(sdkListener) }
        runCatching { audio.unregisterAudioDeviceCallback(osCallback) }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            runCatching { audio.removeOnCommunicationDeviceChangedListener(communicationCallback) }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            runCatching { audio.clearCommunicationDevice() }
        }
    }

    /**
     * Headset-like types; the BLE headset constant is only compared on API 31+.
     */
    private fun external(type: Int) = type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
        type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
        type == AudioDeviceInfo.TYPE_USB_HEADSET ||
        type == AudioDeviceInfo.TYPE_USB_DEVICE ||
        type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && type == AudioDeviceInfo.TYPE_BLE_HEADSET)

    /**
     * Maps a device type to a route code. Types not listed, such as HDMI, give "other", which
     * available skips and report shows with a generic label.
     */
    private fun classify(type: Int) = when {
        type == AudioDeviceInfo.TYPE_USB_DEVICE || type == AudioDeviceInfo.TYPE_USB_HEADSET -> "usb"
        type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || type == AudioDeviceInfo.TYPE_WIRED_HEADSET -> "wired"
        type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && type == AudioDeviceInfo.TYPE_BLE_HEADSET) -> "bluetooth"
        type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "speaker"
        type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "earpiece"
        else -> "other"
    }

    private fun title(code: String): String = when (code) {
        "bluetooth" -> "Bluetooth"
        "wired" -> "Headset kabel"
        "usb" -> "Headset USB"
        "speaker" -> "Speaker"
        "earpiece" -> "Telepon"
        else -> "Audio"
    }

    /**
     * On API 31+ this is Android's list of communication devices; before that, all outputs
     * filtered to earpiece, speaker and external types. Any exception yields an empty list, so
     * targetCode falls back to "earpiece".
     */
    private fun osOutputs(): List<AudioDeviceInfo> {
        return runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                audio.availableCommunicationDevices
            } else {
                @Suppress("DEPRECATION")
                audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS).toList()
                    .filter { it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE || it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER || external(it.type) }
            }
        }.getOrElse { emptyList() }
    }

    /**
     * Scans all outputs, and only SCO or BLE headset types count as Bluetooth here; errors give
     * false.
     */
    fun hasBluetoothOutput(): Boolean {
        return runCatching { @Suppress("DEPRECATION") audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any { classify(it.type) == "bluetooth" } }.getOrDefault(false)
    }

    /**
     * "auto" always comes first. The map keys on the code, so two USB devices collapse into a
     * single "usb" entry, and insertion order is kept.
     */
    fun available(): List<Output> {
        val values = linkedMapOf(
            "auto" to Output("auto", "Otomatis · prioritaskan headset")
        )
        osOutputs().forEach { info ->
            val code = classify(info.type)
            if (code != "other" && code !in values) values[code] = Output(code, title(code))
        }
        return values.values.toList()
    }

    fun selection(): String = desired

    /**
     * Codes not currently available are rejected with false and leave the state unchanged.
     */
    fun choose(code: String): Boolean {
        val valid = code == "auto" || available().any { it.id == code }
        if (!valid) return false
        desired = code
        retryCount = 0
        applyRoute()
        return true
    }

    /**
     * Leaving the speaker goes back to "auto", not to an earlier explicit choice.
     */
    fun toggleSpeaker() {
        choose(if (isSpeaker) "auto" else "speaker")
    }

    fun refresh() {
        report()
        if (connected) scheduleRoute(230)
    }

    /**
     * The flags are checked both when scheduling and when the task runs, because stop may come in
     * between.
     */
    private fun scheduleRoute(delay: Long) {
        if (!started || !connected) return
        main.postDelayed({
            if (started && connected) applyRoute()
        }, delay)
    }

    /**
     * Example: desired is "auto" and the outputs are bluetooth, earpiece and speaker, so the
     * result is "bluetooth". "earpiece" is returned even when no earpiece is listed.
     */
    private fun targetCode(): String {
        if (desired != "auto") return desired
        val available = osOutputs().map { classify(it.type) }.toSet()
        // First available output in priority order; earpiece when none is present.
        val preferred = listOf("wired", "usb", "bluetooth", "earpiece", "speaker")
        return preferred.firstOrNull { it in available } ?: "earpiece"
    }

    private fun applyRoute() {
        if (!started || !connected || applying) return
        applying = true
        try {
            val explicit = desired
            // A chosen output that has disappeared, such as unplugged Bluetooth, resets the choice
            // to "auto" for good.
            if (explicit != "auto" && osOutputs().none { classify(it.type) == explicit }) desired = "auto"
            val code = targetCode()
            val target = osOutputs().firstOrNull { classify(it.type) == code }
            // AudioSwitch has no separate USB type, so "usb" and "wired" both select WiredHeadset.
            val match = switchHandler.availableAudioDevices.firstOrNull { d ->
                when (code) {
                    "speaker" -> d is AudioDevice.Speakerphone
                    "earpiece" -> d is AudioDevice.Earpiece
                    "usb" -> d is AudioDevice.WiredHeadset
                    "wired" -> d is AudioDevice.WiredHeadset
                    "bluetooth" -> d is AudioDevice.BluetoothHeadset
                    else -> false
                }
            }
            if (match != null) runCatching { switchHandler.selectDevice(match) }
            // API 31+ also sets Android's communication device; older versions only toggle the
            // speakerphone flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (target != null) {
                    // A false return and an exception are treated alike and only logged.
                    val ok = runCatching { audio.setCommunicationDevice(target) }.getOrDefault(false)
                    if (!ok) {
                        Log.w("VelriNiaAudio", "Android could not select $code")
                    }
                }
            } else {
                @Suppress("DEPRECATION")
                runCatching { audio.isSpeakerphoneOn = code == "speaker" }
            }
            lastRouteTime = SystemClock.elapsedRealtime()
            report()
        } finally {
            applying = false
        }
    }

    /**
     * On API 31+ the label comes from Android's communication device, and a null device shows as
     * "Audio Android". Older versions use the speakerphone flag and then AudioSwitch's selection,
     * so USB shows as a wired headset there.
     */
    private fun report() {
        val reported = runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) audio.communicationDevice else null
        }.getOrNull()
        if (reported != null) device = reported
        val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            reported?.let { classify(it.type) } ?: "other"
        } else if (@Suppress("DEPRECATION") audio.isSpeakerphoneOn) "speaker" else when (switchHandler.selectedAudioDevice) {
            is AudioDevice.BluetoothHeadset -> "bluetooth"
            is AudioDevice.WiredHeadset -> "wired"
            else -> "earpiece"
        }
        val label = if (code == "other") "Audio Android" else title(code)
        val speaker = code == "speaker"
        // onChange fires only when the label or speaker state differs, so repeated reports stay
        // silent.
        if (label != currentLabel || speaker != isSpeaker) {
            currentLabel = label
            isSpeaker = speaker
            onChange(label, speaker)
        }
    }
}
