/*
 * Stand-in for the LiveKit media server client (io.livekit.android / livekit.org.webrtc), which no
 * registry here serves. It keeps only the types and members the app calls. There is no media
 * server behind it: a room "connects" by keeping the URL and token it was given, local tracks
 * exist while they are enabled, and renderers draw nothing.
 */
package io.livekit.android.room.track

import livekit.org.webrtc.VideoSink

open class Track(val name: String, val source: Source) {
  enum class Source { CAMERA, MICROPHONE, SCREEN_SHARE, SCREEN_SHARE_AUDIO, UNKNOWN }
}

/** A video track; its sinks are the renderers attached to it. */
open class VideoTrack(name: String, source: Source) : Track(name, source) {
  val sinks = mutableListOf<VideoSink>()
  fun addRenderer(sink: VideoSink) { if (sink !in sinks) sinks += sink }
  fun removeRenderer(sink: VideoSink) { sinks -= sink }
}

class TrackPublication(val track: Track?)
