/*
 * Stand-in for the LiveKit media server client (io.livekit.android / livekit.org.webrtc), which no
 * registry here serves. It keeps only the types and members the app calls. There is no media
 * server behind it: a room "connects" by keeping the URL and token it was given, local tracks
 * exist while they are enabled, and renderers draw nothing.
 */
package io.livekit.android.room.participant

import android.content.Intent
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import io.livekit.android.room.track.VideoTrack

open class Participant(val identity: Identity?, val name: String?) {
  @JvmInline value class Identity(val value: String)

  protected val publications = linkedMapOf<Track.Source, TrackPublication>()
  fun getTrackPublication(source: Track.Source): TrackPublication? = publications[source]
}

class RemoteParticipant(identity: Identity?, name: String?) : Participant(identity, name)

/** The local side: enabling a source publishes a track for it, disabling removes it. */
class LocalParticipant(identity: Identity?, name: String?) : Participant(identity, name) {
  var screenShareData: Intent? = null
    private set

  suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean = set(Track.Source.MICROPHONE, enabled)
  suspend fun setCameraEnabled(enabled: Boolean): Boolean = set(Track.Source.CAMERA, enabled)
  suspend fun setScreenShareEnabled(enabled: Boolean, data: Intent? = null): Boolean {
    screenShareData = if (enabled) data else null
    return set(Track.Source.SCREEN_SHARE, enabled)
  }

  private fun set(source: Track.Source, enabled: Boolean): Boolean {
    if (!enabled) publications.remove(source)
    else if (source !in publications) publications[source] = TrackPublication(
      if (source == Track.Source.MICROPHONE) Track(source.name.lowercase(), source) else VideoTrack(source.name.lowercase(), source))
    return true
  }
}
