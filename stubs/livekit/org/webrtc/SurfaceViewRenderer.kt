/*
 * Stand-in for the LiveKit media server client (io.livekit.android / livekit.org.webrtc), which no
 * registry here serves. It keeps only the types and members the app calls. There is no media
 * server behind it: a room "connects" by keeping the URL and token it was given, local tracks
 * exist while they are enabled, and renderers draw nothing.
 */
package livekit.org.webrtc

import android.content.Context
import android.view.SurfaceView

open class SurfaceViewRenderer(context: Context) : SurfaceView(context), VideoSink {
  var scalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED
    private set
  var mirror = false
    private set
  var released = false
    private set

  fun setScalingType(type: RendererCommon.ScalingType) { scalingType = type }
  fun setMirror(value: Boolean) { mirror = value }
  fun release() { released = true }
}
