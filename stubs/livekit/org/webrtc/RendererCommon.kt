/*
 * Stand-in for the LiveKit media server client (io.livekit.android / livekit.org.webrtc), which no
 * registry here serves. It keeps only the types and members the app calls. There is no media
 * server behind it: a room "connects" by keeping the URL and token it was given, local tracks
 * exist while they are enabled, and renderers draw nothing.
 */
package livekit.org.webrtc

object RendererCommon {
  enum class ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }
}
