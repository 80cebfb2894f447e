// Replacement for the maker's platform library class com.belnovik.media.utils.FileUtil: only the members Fluo calls.
package com.belnovik.media.utils;

import java.io.File;

/**
 * File helpers for media storage.
 */
public final class FileUtil {

    private FileUtil() {
    }

    /**
     * The application's root directory.
     */
    public static File getAppRoot() {
        throw new UnsupportedOperationException("not built yet");
    }

    /**
     * Total size in bytes of the files under dir.
     */
    public static long usedSpace(File dir) {
        throw new UnsupportedOperationException("not built yet");
    }
}
