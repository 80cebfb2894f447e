/*
 * Defines the messages of an audio protocol built on the generic Protocol. Tagged attach and
 * detach messages manage links, a clock is ticked with packets and reports progress, and pull
 * requests are answered by data packets. The shared constants fix the format as 16-bit stereo at
 * 44100 Hz.
 */
package com.belnovik.audio;

import com.belnovik.protocol.Protocol;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ReadOnlyByteBuf;

public interface AudioProtocol extends Protocol {

    /**
     * BYTES_PER_SAMPLE works out as (16 / 8) * 2 = 4 bytes for each stereo frame.
     */
    public static final int SAMPLE_RATE = 44100,
            BIT_DEPTH = 16,
            CHANNELS = 2,
            BYTES_PER_SAMPLE = (BIT_DEPTH / 8) * CHANNELS;

    public static interface AudioLink extends AudioProtocol, Protocol.Link {

        public static class AudioAttach extends Link.Attach implements AudioLink {
            public AudioAttach(String tag) { super(tag); }
        }

        public static class AudioAttached extends Link.Attached implements AudioLink {
            public AudioAttached(String tag) { super(tag); }
        }

        public static class AudioDetach extends Link.Detach implements AudioLink {
            public AudioDetach(String tag) { super(tag); }
        }

        public static class AudioDetached extends Link.Detached implements AudioLink {
            public AudioDetached(String tag) {  super(tag); }
        }

    }

    public static interface AudioClock extends Protocol.Clock, Flow {

        public void tick(Packet packet);

        public long bytes();

        public long milliseconds();

    }

    public static interface Flow extends AudioProtocol {

        public static class Pull implements Flow, Protocol.Act {

            public final int force;

            public Pull(int force) {
                // A force below one is rejected, so every Pull asks for at least one unit.
                if(force < 1) {
                    throw new IllegalArgumentException("Invalid pull force: "+force);
                }
                this.force = force;
            }

        }

        public static class Packet implements Flow, Protocol.Feedback {

            public final ReadOnlyByteBuf data;
            public final boolean silence;

            public Packet(ByteBuf data) {
                // Packets built without a flag count as not silent.
                this(data, false);
            }

            public Packet(ByteBuf data, boolean silence) {
                // Wraps the given buffer in a read-only view, so receivers cannot write to it.
                this.data = new ReadOnlyByteBuf(data);
                this.silence = silence;
            }

        }

    }
}
