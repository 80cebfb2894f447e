/*
 * Immutable track description that Jackson builds from JSON. Title, artist, album and duration
 * fall back to "Undefined" when missing, while the id, loudness, cue points and bpm stay null.
 */
package com.belnovik.fluo.radio.media;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class TrackMetadata {

    private static final String UNDEFINED = "Undefined";

    /**
     * Filled from the JSON property "id", not "key".
     */
    public final String key;

    public final String title;

    public final String artist;

    public final String album;

    /**
     * Kept as the received text; nothing here parses it into a number.
     */
    public final String duration;

    public final Double loudness;

    /**
     * Nested object read from "cue_points", null when absent.
     */
    public final CuePoints cuePoints;

    public final Integer bpm;

    @JsonCreator
    public TrackMetadata(
            @JsonProperty("id") String key,
            @JsonProperty("title") String title,
            @JsonProperty("artist") String artist,
            @JsonProperty("album") String album,
            @JsonProperty("duration") String duration,
            @JsonProperty("loudness") Double loudness,
            @JsonProperty("cue_points") CuePoints cuePoints,
            @JsonProperty("bpm") Integer bpm) {

        this.key = key;
        this.title = title == null ? UNDEFINED : title;
        this.artist = artist == null ? UNDEFINED : artist;
        this.album = album == null ? UNDEFINED : album;
        this.duration = duration == null ? UNDEFINED : duration;
        this.loudness = loudness;
        this.cuePoints = cuePoints;
        this.bpm = bpm;
    }
}
