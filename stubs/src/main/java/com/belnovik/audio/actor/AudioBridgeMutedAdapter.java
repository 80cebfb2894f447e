// Replacement for the maker's platform library class com.belnovik.audio.actor.AudioBridgeMutedAdapter: only the members Fluo calls.
package com.belnovik.audio.actor;

/**
 * One-way bridge between a WebRTC peer and the audio graph: it passes the peer's audio on to its
 * drain and sends the peer silence.
 */
public class AudioBridgeMutedAdapter extends AudioActor.Processor {
}
