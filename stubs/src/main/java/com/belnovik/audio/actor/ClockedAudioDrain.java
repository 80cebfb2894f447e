// Replacement for the maker's platform library class com.belnovik.audio.actor.ClockedAudioDrain: only the members Fluo calls.
package com.belnovik.audio.actor;

/**
 * The end of an audio chain: pulls from its source in real time, so it is the clock of the chain.
 */
public class ClockedAudioDrain extends AudioActor {
}
