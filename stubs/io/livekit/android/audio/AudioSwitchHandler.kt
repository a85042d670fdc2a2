/*
 * Stand-in for the LiveKit media server client (io.livekit.android / livekit.org.webrtc), which no
 * registry here serves. It keeps only the types and members the app calls. There is no media
 * server behind it: a room "connects" by keeping the URL and token it was given, local tracks
 * exist while they are enabled, and renderers draw nothing.
 */
package io.livekit.android.audio

import android.content.Context
import com.twilio.audioswitch.AudioDevice
import com.twilio.audioswitch.AudioSwitch

/** Hands audio routing on to com.twilio.audioswitch, which does that work. */
class AudioSwitchHandler(private val context: Context) {
  private var preferred: List<Class<out AudioDevice>> = emptyList()
  private var force = false
  private val listeners = mutableListOf<(List<AudioDevice>, AudioDevice?) -> Unit>()
  private var audioSwitch: AudioSwitch? = null

  val availableAudioDevices: List<AudioDevice> get() = audioSwitch?.availableAudioDevices.orEmpty()
  val selectedAudioDevice: AudioDevice? get() = audioSwitch?.selectedAudioDevice

  fun setPreferredDeviceList(list: List<Class<out AudioDevice>>) { preferred = list }
  fun setForceHandleAudioRouting(value: Boolean) { force = value }
  fun registerAudioDeviceChangeListener(listener: (List<AudioDevice>, AudioDevice?) -> Unit) { listeners += listener }
  fun unregisterAudioDeviceChangeListener(listener: (List<AudioDevice>, AudioDevice?) -> Unit) { listeners -= listener }
  fun selectDevice(device: AudioDevice?) { audioSwitch?.selectDevice(device) }

  fun start() {
    if (audioSwitch != null) return
    audioSwitch = AudioSwitch(context, null, false, android.media.AudioManager.OnAudioFocusChangeListener {}, preferred.ifEmpty { listOf(AudioDevice.Earpiece::class.java, AudioDevice.Speakerphone::class.java) }).also {
      it.start { devices, selected -> listeners.toList().forEach { l -> l(devices, selected) } }
      if (force) it.activate()
    }
  }

  fun stop() { audioSwitch?.stop(); audioSwitch = null }
}
