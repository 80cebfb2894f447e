// Replacement for the maker's platform library class com.belnovik.streaming.metadata.MetadataUtil: only the members Fluo calls.
package com.belnovik.streaming.metadata;

/**
 * Reads title and artist from the raw metadata a streaming source sends.
 */
public final class MetadataUtil {

    private static final String STREAM_TITLE = "StreamTitle='";

    private MetadataUtil() {}

    /**
     * Reads the StreamTitle of ICY metadata such as "StreamTitle='Artist - Title';": the part
     * before the first " - " is the artist, the rest the title; without " - " the artist is empty.
     */
    public static StreamMetadata metadataFor(String metadata) {
        int start = metadata.indexOf(STREAM_TITLE);
        String title = "";
        if (start >= 0) {
            start += STREAM_TITLE.length();
            int end = metadata.indexOf("';", start);
            title = metadata.substring(start, end < 0 ? metadata.length() : end);
        }
        int dash = title.indexOf(" - ");
        return dash < 0 ? new StreamMetadata(title, "") : new StreamMetadata(title.substring(dash + 3), title.substring(0, dash));
    }

    /**
     * The ICY metadata that sets a stream's title.
     */
    public static String icyMetadata(String title) {
        return STREAM_TITLE + title + "';";
    }

    /**
     * Title and artist of a stream; the artist is empty when the stream names none.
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
