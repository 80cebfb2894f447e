// Replacement for the maker's platform library class com.belnovik.media.actor.SpaceLimiter: only the members Fluo calls.
package com.belnovik.media.actor;

import com.belnovik.media.utils.FileUtil;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Keeps a track directory under its space limit.
 */
public class SpaceLimiter {

    /**
     * Deletes the least recently modified files of root, but keep and the ".part" files still
     * downloading, until root holds at most limit GiB.
     */
    static void limit(File root, int limit, File keep) {
        long bytes = limit * 1024L * 1024 * 1024;
        File[] files = root.listFiles();
        long used = 0;
        for (File f : files) {
            used += f.isDirectory() ? FileUtil.usedSpace(f) : f.length();
        }
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        for (int i = 0; i < files.length && used > bytes; i++) {
            if (!files[i].equals(keep) && !files[i].getName().endsWith(".part")) {
                used -= files[i].length();
                files[i].delete();
            }
        }
    }

    /**
     * Sets a new space limit, in GiB.
     */
    public static final class UpdateSpaceLimit {
        public final int limit;

        public UpdateSpaceLimit(int limit) {
            this.limit = limit;
        }
    }
}
