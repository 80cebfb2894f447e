// Replacement for the maker's platform library class com.belnovik.audio.actor.PeerMixer: only the members Fluo calls.
package com.belnovik.audio.actor;

/**
 * Mixes peer sources into one output. Each source is controlled by its attach tag: Transport
 * FlipPlay and SetGain acts carry the tag and are answered with PlayFlipped and GainSet.
 */
public class PeerMixer extends AudioActor.Processor {
}
