// Replacement for the maker's platform library class com.belnovik.audio.actor.AudioBridgeFadedDemixer: only the members Fluo calls.
package com.belnovik.audio.actor;

/**
 * Full-duplex bridge between a WebRTC peer and the audio graph: it sends the peer the room's mix
 * without the peer's own voice and passes the peer's audio on to its drain.
 */
public class AudioBridgeFadedDemixer extends AudioActor.Processor {
}
