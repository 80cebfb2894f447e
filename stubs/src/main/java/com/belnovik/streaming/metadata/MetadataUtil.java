// Replacement for the maker's platform library class com.belnovik.streaming.metadata.MetadataUtil: only the members Fluo calls.
package com.belnovik.streaming.metadata;

/**
 * Reads title and artist from the raw metadata a streaming source sends.
 */
public final class MetadataUtil {

    private MetadataUtil() {}

    public static StreamMetadata metadataFor(String metadata) {
        throw new UnsupportedOperationException("not built yet");
    }

    /**
     * Title and artist of a stream; either may be null.
     */
    public static final class StreamMetadata {
        public final String title;
        public final String artist;

        public StreamMetadata(String title, String artist) {
            this.title = title;
            this.artist = artist;
        }
    }
}
