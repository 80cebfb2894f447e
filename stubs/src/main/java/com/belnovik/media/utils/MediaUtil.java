// Replacement for the maker's platform library class com.belnovik.media.utils.MediaUtil: only the members Fluo calls.
package com.belnovik.media.utils;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.BitstreamException;
import javazoom.jl.decoder.Header;

/**
 * Media file helpers.
 */
public final class MediaUtil {

    private MediaUtil() {
    }

    /**
     * Duration in milliseconds of the media file: the sum of its MP3 frames up to the first
     * broken one, or -1 when it has none. ext is the extension with its leading dot, key the key
     * the file is encoded with; media files are plain MP3, so the key is not applied.
     */
    public static long mediaDuration(String filePath, String ext, String key) {
        double ms = 0;
        int frames = 0;
        try (InputStream in = new BufferedInputStream(new FileInputStream(filePath))) {
            Bitstream bitstream = new Bitstream(in);
            for (Header h = bitstream.readFrame(); h != null; h = bitstream.readFrame()) {
                ms += h.ms_per_frame();
                frames++;
                bitstream.closeFrame();
            }
        } catch (IOException | BitstreamException e) {
            // A broken frame ends the count.
        }
        return frames == 0 ? -1 : Math.round(ms);
    }
}
