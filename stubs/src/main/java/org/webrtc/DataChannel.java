// Replacement for Google's org.webrtc Java API class DataChannel: only the members Fluo calls; hands on to dev.onvoid.webrtc:webrtc-java.
package org.webrtc;

import java.nio.ByteBuffer;

/**
 * A data channel of a peer connection, announced by PeerConnection.Observer.onDataChannel.
 */
public class DataChannel {

    public enum State {CONNECTING, OPEN, CLOSING, CLOSED}

    public void registerObserver(Observer observer) {
        throw new UnsupportedOperationException("not built yet");
    }

    public State state() {
        throw new UnsupportedOperationException("not built yet");
    }

    /**
     * Returns false when the message could not be queued, for example on a channel that is not
     * open.
     */
    public boolean send(Buffer buffer) {
        throw new UnsupportedOperationException("not built yet");
    }

    public void close() {
        throw new UnsupportedOperationException("not built yet");
    }

    public void dispose() {
        throw new UnsupportedOperationException("not built yet");
    }

    /**
     * One message: its bytes and whether it is binary or text.
     */
    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    /**
     * Receives the events of one data channel.
     */
    public interface Observer {

        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }
}
