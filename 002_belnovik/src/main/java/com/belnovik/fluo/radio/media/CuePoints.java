package com.belnovik.fluo.radio.media;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Immutable cue points bound from JSON. Any value is null when its key is absent.
 */
public class CuePoints {

    /**
     * The start of the "in" part of the track.
     */
    public final Long in;

    /**
     * The length of the "in" part of the track.
     */
    public final Long inLength;

    /**
     * The start of the "out" part of the track.
     */
    public final Long out;

    /**
     * The length of the "out" part of the track.
     */
    public final Long outLength;

    /**
     * JSON keys differ from the field names: in_start binds to in, in_duration to inLength,
     * out_start to out, and out_duration to outLength.
     */
    @JsonCreator
    public CuePoints(@JsonProperty("in_start") Long in, @JsonProperty("in_duration") Long inLength,
                     @JsonProperty("out_start") Long out, @JsonProperty("out_duration") Long outLength) {

        this.in = in;
        this.inLength = inLength;
        this.out = out;
        this.outLength = outLength;
    }
}
