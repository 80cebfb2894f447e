// Replacement for the maker's platform library class com.belnovik.audio.actor.AudioCompressor: only the members Fluo calls.
package com.belnovik.audio.actor;

/**
 * Dynamic range compressor. With a sidechain, the level of the input attached under the
 * "sidechain" tag drives the compression of the main input. Microphone SetThreshold sets the
 * threshold and is answered with ThresholdSet.
 */
public class AudioCompressor extends AudioActor.Processor {

    private final boolean sidechain;

    public AudioCompressor(boolean sidechain) {
        this.sidechain = sidechain;
    }
}
