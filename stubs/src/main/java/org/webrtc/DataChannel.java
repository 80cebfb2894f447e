// Replacement for Google's org.webrtc Java API class DataChannel: only the members Fluo calls; hands on to dev.onvoid.webrtc:webrtc-java.
package org.webrtc;

import dev.onvoid.webrtc.RTCDataChannel;
import dev.onvoid.webrtc.RTCDataChannelBuffer;
import dev.onvoid.webrtc.RTCDataChannelObserver;

import java.nio.ByteBuffer;

/**
 * A data channel of a peer connection, announced by PeerConnection.Observer.onDataChannel.
 */
public class DataChannel {

    public enum State {CONNECTING, OPEN, CLOSING, CLOSED}

    private final RTCDataChannel channel;

    DataChannel(RTCDataChannel channel) {
        this.channel = channel;
    }

    public void registerObserver(Observer observer) {
        channel.registerObserver(new RTCDataChannelObserver() {
            @Override
            public void onBufferedAmountChange(long previousAmount) {
                observer.onBufferedAmountChange(previousAmount);
            }

            @Override
            public void onStateChange() {
                observer.onStateChange();
            }

            @Override
            public void onMessage(RTCDataChannelBuffer buffer) {
                observer.onMessage(new Buffer(buffer.data, buffer.binary));
            }
        });
    }

    public State state() {
        return State.valueOf(channel.getState().name());
    }

    /**
     * Returns false when the message could not be queued, for example on a channel that is not
     * open.
     */
    public boolean send(Buffer buffer) {
        // webrtc-java sends the whole backing array of a heap buffer, so the bytes between
        // position and limit are copied into a direct one
        final ByteBuffer data = ByteBuffer.allocateDirect(buffer.data.remaining()).put(buffer.data.duplicate());
        data.flip();
        try {
            channel.send(new RTCDataChannelBuffer(data, buffer.binary));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void close() {
        channel.close();
    }

    public void dispose() {
        channel.dispose();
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
