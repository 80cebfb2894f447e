package com.belnovik.audio;

import com.belnovik.protocol.Protocol;

/**
 * Units of audio time. The stream is 44.1 kHz 16-bit stereo PCM, so one second is 176400 bytes;
 * conversions to bytes count whole stereo frames.
 */
public enum AudioTimeUnit {

    MILLISECONDS(1000);

    private static final Protocol.Clock SYSTEM_CLOCK = System::currentTimeMillis;

    private final long perSecond;

    AudioTimeUnit(long perSecond) {
        this.perSecond = perSecond;
    }

    /**
     * Rounds down to whole frames: 1000 ms is 176400 bytes, 1 ms is 44 frames or 176 bytes.
     */
    public long toBytes(long duration) {
        return duration * AudioProtocol.SAMPLE_RATE / perSecond * AudioProtocol.BYTES_PER_SAMPLE;
    }

    /**
     * Rounds down: 176400 bytes is 1000 ms.
     */
    public long fromBytes(long bytes) {
        return bytes / AudioProtocol.BYTES_PER_SAMPLE * perSecond / AudioProtocol.SAMPLE_RATE;
    }

    /**
     * The wall clock, in milliseconds since the epoch.
     */
    public static Protocol.Clock clock() {
        return SYSTEM_CLOCK;
    }

    /**
     * Audio time counted from the packets ticked into it; it starts at zero.
     */
    public static class DefaultClock implements AudioProtocol.AudioClock {

        private long bytes;

        @Override
        public void tick(AudioProtocol.Flow.Packet packet) {
            bytes += packet.data.readableBytes();
        }

        @Override
        public long bytes() {
            return bytes;
        }

        @Override
        public long milliseconds() {
            return MILLISECONDS.fromBytes(bytes);
        }
    }
}
