// Replacement for the maker's platform library class com.belnovik.media.utils.MediaUtil: only the members Fluo calls.
package com.belnovik.media.utils;

/**
 * Media file helpers.
 */
public final class MediaUtil {

    private MediaUtil() {
    }

    /**
     * Duration in milliseconds of the media file; ext is the extension with its leading dot, key
     * the key the file is encoded with.
     */
    public static long mediaDuration(String filePath, String ext, String key) {
        throw new UnsupportedOperationException("not built yet");
    }
}
