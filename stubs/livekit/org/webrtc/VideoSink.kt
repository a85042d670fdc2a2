/*
 * Stand-in for the LiveKit media server client (io.livekit.android / livekit.org.webrtc), which no
 * registry here serves. It keeps only the types and members the app calls. There is no media
 * server behind it: a room "connects" by keeping the URL and token it was given, local tracks
 * exist while they are enabled, and renderers draw nothing.
 */
package livekit.org.webrtc

/** Receives the frames of a video track. */
interface VideoSink
