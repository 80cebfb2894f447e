/*
 * Pairs each streaming media type with its MIME content type and looks a type back up from such a
 * string.
 */
package com.belnovik.fluo.radio;

public enum StreamingMediaType {

    OGG_VORBIS("application/ogg"),
    MP3("audio/mpeg"),
    AAC("audio/aac");

    private final String contentType;

    StreamingMediaType(final String contentType) {
        this.contentType = contentType;
    }

    public String getContentType() {
        return contentType;
    }

    public static StreamingMediaType forContentType(final String contentType) {
        // A linear, exact and case-sensitive match: audio/mpeg gives MP3, while audio/MPEG, an
        // unknown string or null give null.
        for (StreamingMediaType type : StreamingMediaType.values()) {
            if (type.getContentType().equals(contentType))
                return type;
        }
        return null;
    }

}
