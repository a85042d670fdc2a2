/*
 * Stand-in for the LiveKit media server client (io.livekit.android / livekit.org.webrtc), which no
 * registry here serves. It keeps only the types and members the app calls. There is no media
 * server behind it: a room "connects" by keeping the URL and token it was given, local tracks
 * exist while they are enabled, and renderers draw nothing.
 */
package io.livekit.android.room

import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import livekit.org.webrtc.VideoSink

class Room internal constructor() {
  enum class State { DISCONNECTED, CONNECTED }

  var state = State.DISCONNECTED
    private set
  var url: String? = null
    private set
  var token: String? = null
    private set
  val localParticipant = LocalParticipant(Participant.Identity("local"), null)
  val remoteParticipants: Map<Participant.Identity, RemoteParticipant> = linkedMapOf()

  suspend fun connect(url: String, token: String) {
    require(url.isNotBlank() && token.isNotBlank()) { "url and token are required" }
    this.url = url; this.token = token; state = State.CONNECTED
  }

  fun disconnect() { state = State.DISCONNECTED }

  fun initVideoRenderer(renderer: VideoSink) {}
}
