// Replacement for the maker's platform library class com.belnovik.audio.actor.AudioDecoder: only the members Fluo calls.
package com.belnovik.audio.actor;

import com.belnovik.audio.AudioProtocol;
import com.belnovik.audio.control.AudioControl;
import com.belnovik.media.Media;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

/**
 * A deck that decodes the MP3 file that storage keeps for a Load's uri under the root (see
 * Media.Storage.Util; a query such as "?loudness=-13" is left out) into the stream's PCM format,
 * with jlayer. It answers the Load with Loaded 100, or a DecodeError when the file cannot be
 * read. While a FlipPlay has it on, each pulled packet is decoded audio, and zeros once the file
 * ends; while off, silence. A Seek moves to its target in milliseconds. Each sample passes
 * through filter. Media files are plain MP3, so the encryption key is not applied.
 */
public class AudioDecoder extends AudioActor {

    private static final int SAMPLES = PACKET_SIZE / 2;
    // Milliseconds decoded ahead of a seek target
    private static final int WARM_UP = 100;

    private final File root;

    private File file;
    private String uri;
    private Bitstream bitstream;
    private Decoder decoder;
    private boolean playing;
    // Decoded stereo samples, and how many of them are used
    private short[] decoded = new short[0];
    private int used;

    public AudioDecoder(File root) {
        this(root, null);
    }

    public AudioDecoder(File root, String encryptionKey) {
        this.root = root;
    }

    @Override
    public void onReceive(Object message) throws Exception {
        if (message instanceof Media.Storage.Load) {
            uri = ((Media.Storage.Load) message).uri;
            try {
                onLoad((Media.Storage.Load) message);
            } catch (Exception e) {
                fail(e);
            }
        } else if (message instanceof AudioControl.Transport.FlipPlay) {
            Boolean on = ((AudioControl.Transport.FlipPlay) message).on;
            playing = on == null ? !playing : on;
        } else if (message instanceof AudioControl.Sequence.Seek) {
            seek(((AudioControl.Sequence.Seek) message).target);
        } else if (message instanceof AudioProtocol.Flow.Pull) {
            for (int i = ((AudioProtocol.Flow.Pull) message).force; i > 0; i--)
                sender().tell(playing ? packet() : silence(), self());
        } else if (!(message instanceof AudioProtocol.AudioLink.AudioAttached)) {
            unhandled(message);
        }
    }

    @Override
    public void postStop() {
        close();
    }

    protected void onLoad(Media.Storage.Load load) throws Exception {
        String path = load.uri.contains("?") ? load.uri.substring(0, load.uri.indexOf('?')) : load.uri;
        String ext = Media.Storage.Util.extensionOf(path);
        file = Media.Storage.Util.fileOf(root, path, ext == null ? ".mp3" : ext);
        open();
        sender().tell(new Media.Storage.Loaded(load.uri, 100), self());
    }

    /**
     * Returns the sample unchanged.
     */
    protected short filter(short value) {
        return value;
    }

    private void open() throws Exception {
        close();
        bitstream = new Bitstream(new BufferedInputStream(new FileInputStream(file)));
        // A decoder keeps the bitstream it first decodes from
        decoder = new Decoder();
        used = decoded.length;
    }

    private void close() {
        try {
            if (bitstream != null) bitstream.close();
        } catch (Exception e) {
            log.warning("Closing [{}] failed: {}", uri, e);
        }
        bitstream = null;
    }

    private void fail(Exception e) {
        close();
        context().parent().tell(new AudioControl.DecodeError(e, uri), self());
    }

    /**
     * Moves to the frame at target milliseconds from the start of the file: frames are skipped,
     * and the last ones before the target decoded and dropped, so that the decoder has the data
     * of the frames that the target's frames refer back to.
     */
    private void seek(long target) {
        try {
            open();
            double ms = 0;
            for (Header h; ms < target && (h = bitstream.readFrame()) != null; bitstream.closeFrame()) {
                ms += h.ms_per_frame();
                if (ms > target - WARM_UP) decoder.decodeFrame(h, bitstream);
            }
        } catch (Exception e) {
            fail(e);
        }
    }

    private AudioProtocol.Flow.Packet packet() {
        ByteBuf data = Unpooled.buffer(PACKET_SIZE);
        for (int i = 0; i < SAMPLES; i++) {
            while (used == decoded.length && decode()) ;
            if (used == decoded.length) {
                data.writeZero(2 * (SAMPLES - i));
                break;
            }
            data.writeShort(Short.reverseBytes(filter(decoded[used++])));
        }
        return new AudioProtocol.Flow.Packet(data, false);
    }

    /**
     * A decoded frame as interleaved stereo samples at 44.1 kHz: the first channel left, the last
     * right, resampled by picking the nearest earlier sample.
     */
    static short[] toStream(SampleBuffer out) {
        int channels = out.getChannelCount();
        int frames = out.getBufferLength() / channels;
        int length = (int) ((long) frames * AudioProtocol.SAMPLE_RATE / out.getSampleFrequency());
        short[] stream = new short[2 * length];
        for (int i = 0; i < length; i++) {
            int at = (int) ((long) i * out.getSampleFrequency() / AudioProtocol.SAMPLE_RATE) * channels;
            stream[2 * i] = out.getBuffer()[at];
            stream[2 * i + 1] = out.getBuffer()[at + channels - 1];
        }
        return stream;
    }

    /**
     * Decodes the next frame into stereo samples at the stream's rate; false at the end of the
     * file or on an error.
     */
    private boolean decode() {
        try {
            Header h = bitstream == null ? null : bitstream.readFrame();
            if (h == null) return false;
            SampleBuffer out = (SampleBuffer) decoder.decodeFrame(h, bitstream);
            bitstream.closeFrame();
            decoded = toStream(out);
            used = 0;
            return true;
        } catch (Exception e) {
            fail(e);
            return false;
        }
    }
}
