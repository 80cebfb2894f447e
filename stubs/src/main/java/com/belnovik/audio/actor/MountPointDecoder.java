// Part of the replacement for the maker's platform library class com.belnovik.audio.actor.DynamicSource: the reading of a mount point for its "mp://" uris.
package com.belnovik.audio.actor;

import com.belnovik.audio.AudioProtocol;
import com.belnovik.streaming.context.StreamingComponentException;
import com.belnovik.streaming.context.StreamingContext;
import com.belnovik.streaming.mountpoint.MountPoint;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

/**
 * Decodes the MP3 stream of the mount point named by an "mp://" uri ("mp:///show" reads "/show")
 * into packets of the stream's PCM format, with jlayer: it listens to the mount point, a thread
 * decodes what arrives, and packet hands the audio out. Audio starts once PREBUFFER bytes are
 * decoded, and waits for them again whenever it runs out, with silence meanwhile; beyond
 * MAX_BUFFER the oldest audio is dropped. A stream that cannot be decoded is reported to onError.
 */
public class MountPointDecoder implements MountPoint.Listener {

    private static final int PREBUFFER = 50 * AudioActor.PACKET_SIZE;
    private static final int MAX_BUFFER = 300 * AudioActor.PACKET_SIZE;
    private static final byte[] END = new byte[0];

    private final MountPoint mountPoint;
    private final BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
    // Decoded audio, guarded by this
    private final ByteBuf decoded = Unpooled.buffer();
    private boolean buffering = true;

    public MountPointDecoder(StreamingContext context, String uri, Consumer<Exception> onError) throws StreamingComponentException {
        mountPoint = context.getMountPoint(URI.create(uri.substring("mp://".length())));
        if (mountPoint == null) throw new StreamingComponentException("No mount point for " + uri);
        mountPoint.addListener(this);
        Thread thread = new Thread(() -> decode(onError), "decoder " + uri);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * The next packet: decoded audio, or silence while buffering.
     */
    public synchronized AudioProtocol.Flow.Packet packet() {
        if (decoded.readableBytes() < (buffering ? PREBUFFER : AudioActor.PACKET_SIZE)) {
            buffering = true;
            return AudioActor.silence();
        }
        buffering = false;
        ByteBuf packet = decoded.readBytes(AudioActor.PACKET_SIZE);
        decoded.discardSomeReadBytes();
        return new AudioProtocol.Flow.Packet(packet);
    }

    @Override
    public void write(ByteBuf data) {
        byte[] bytes = new byte[data.readableBytes()];
        data.getBytes(data.readerIndex(), bytes);
        received.add(bytes);
    }

    /**
     * Stops listening; the decoding thread ends.
     */
    @Override
    public void close() {
        mountPoint.removeListener(this);
        received.add(END);
    }

    /**
     * Decodes frame after frame into stereo at the stream's rate until the stream ends.
     */
    private void decode(Consumer<Exception> onError) {
        Bitstream bitstream = new Bitstream(new Received());
        Decoder decoder = new Decoder();
        try {
            for (Header header; (header = bitstream.readFrame()) != null; bitstream.closeFrame()) {
                short[] stream = AudioDecoder.toStream((SampleBuffer) decoder.decodeFrame(header, bitstream));
                synchronized (this) {
                    for (short sample : stream) {
                        decoded.writeShort(Short.reverseBytes(sample));
                    }
                    if (decoded.readableBytes() > MAX_BUFFER) decoded.skipBytes(decoded.readableBytes() - PREBUFFER);
                }
            }
        } catch (Exception e) {
            onError.accept(e);
        }
    }

    /**
     * The received data as a stream, blocking until more arrives; it ends at close.
     */
    private final class Received extends InputStream {

        private byte[] chunk = new byte[0];
        private int at;

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            try {
                while (chunk != END && at == chunk.length) {
                    chunk = received.take();
                    at = 0;
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            if (chunk == END) return -1;
            int count = Math.min(length, chunk.length - at);
            System.arraycopy(chunk, at, buffer, offset, count);
            at += count;
            return count;
        }
    }
}
