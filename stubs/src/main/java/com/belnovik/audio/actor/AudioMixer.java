// Replacement for the maker's platform library class com.belnovik.audio.actor.AudioMixer: only the members Fluo calls.
package com.belnovik.audio.actor;

/**
 * Mixes the packets of every attached source into one output.
 */
public class AudioMixer extends AudioActor.Processor {
}
