package com.belnovik.audio;

/**
 * Helpers for 16-bit PCM samples.
 */
public final class AudioUtils {

    private AudioUtils() {
    }

    /**
     * Clips a scaled sample to the 16-bit range: 40000.0 gives 32767 and -40000.0 gives -32768.
     * Values inside the range are truncated toward zero, and NaN gives 0.
     */
    public static short clipCheck(double value) {
        if (value > Short.MAX_VALUE) return Short.MAX_VALUE;
        if (value < Short.MIN_VALUE) return Short.MIN_VALUE;
        return (short) value;
    }
}
