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
     * The application's root directory: the working directory the program started in.
     */
    public static File getAppRoot() {
        return new File(System.getProperty("user.dir"));
    }

    /**
     * Total size in bytes of the files under dir; 0 when dir does not exist.
     */
    public static long usedSpace(File dir) {
        File[] files = dir.listFiles();
        long used = 0;
        if (files != null) {
            for (File f : files) {
                used += f.isDirectory() ? usedSpace(f) : f.length();
            }
        }
        return used;
    }
}
