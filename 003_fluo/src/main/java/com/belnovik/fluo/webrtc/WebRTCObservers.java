/*
 * Adapts WebRTC callbacks into immutable messages that are told to a single actor with no sender.
 * PeerConnectionObserver reports signaling and ICE connection state changes, local ICE candidates
 * and remotely opened data channels. SDPObserver reports the result of creating or setting a
 * session description, tagged as local or remote. DataChannelObserver reports state changes and
 * incoming data. Callbacks that have no message type are ignored, so the receiver only ever sees
 * the message classes declared here.
 */
package com.belnovik.fluo.webrtc;

import akka.actor.ActorRef;

import io.netty.buffer.ReadOnlyByteBuf;
import io.netty.buffer.Unpooled;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

@SuppressWarnings("Convert2Lambda")
public interface WebRTCObservers {
    /**
     * Common base so a receiver can match all peer-connection events as a group.
     */
    abstract class PeerConnectionMessage {}

    final class IceCandidateMessage extends PeerConnectionMessage {
        public final IceCandidate candidate;

        public IceCandidateMessage(IceCandidate candidate) {
            this.candidate = candidate;
        }
    }

    final class SignalingStateChanged extends PeerConnectionMessage {
        public final PeerConnection.SignalingState state;

        public SignalingStateChanged(PeerConnection.SignalingState state) {
            this.state = state;
        }
    }

    final class IceConnectionStateChanged extends PeerConnectionMessage {
        public final PeerConnection.IceConnectionState state;

        public IceConnectionStateChanged(PeerConnection.IceConnectionState state) {
            this.state = state;
        }
    }

    final class DataChannelReady extends PeerConnectionMessage {
        public final DataChannel dc;

        public DataChannelReady(DataChannel dc) {
            this.dc = dc;
        }
    }

    final class PeerConnectionObserver implements PeerConnection.Observer {
        private final ActorRef ref;

        public PeerConnectionObserver(ActorRef ref) {
            this.ref = ref;
        }

        @Override
        public void onSignalingChange(PeerConnection.SignalingState newState) {
            ref.tell(new SignalingStateChanged(newState), null);
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
            ref.tell(new IceConnectionStateChanged(newState), null);
        }

        /**
         * The receiving flag, gathering state, stream add and remove, and renegotiation callbacks
         * produce no message.
         */
        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {

        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {

        }

        @Override
        public void onIceCandidate(IceCandidate iceCandidate) {
            ref.tell(new IceCandidateMessage(iceCandidate), null);
        }

        @Override
        public void onAddStream(MediaStream mediaStream) {

        }

        @Override
        public void onRemoveStream(MediaStream mediaStream) {

        }

        /**
         * Fires for data channels opened by the remote side; the receiver gets the channel itself
         * and can register a DataChannelObserver on it.
         */
        @Override
        public void onDataChannel(DataChannel dataChannel) {
            ref.tell(new DataChannelReady(dataChannel), null);
        }

        @Override
        public void onRenegotiationNeeded() {

        }
    }

    /**
     * The private constructor means only classes nested in this interface can extend it; type
     * records which description the event belongs to.
     */
    abstract class SDPMessage {
        public final SDPObserver.Type type;

        private SDPMessage(SDPObserver.Type type) {
            this.type = type;
        }
    }

    /**
     * SDPObserver fills sdp with a null error on success, and fills error with a null sdp on
     * failure.
     */
    final class SDPCreated extends SDPMessage {
        public final SessionDescription sdp;
        public final String error;

        public SDPCreated(SDPObserver.Type type, SessionDescription sdp, String error) {
            super(type);
            this.sdp = sdp;
            this.error = error;
        }
    }

    /**
     * A null error means the description was applied.
     */
    final class SDPSet extends SDPMessage {
        public final String error;

        public SDPSet(SDPObserver.Type type, String error) {
            super(type);
            this.error = error;
        }
    }

    final class SDPObserver implements SdpObserver {
        private final ActorRef ref;
        private final Type type;

        /**
         * Lets one actor that handles both local and remote descriptions tell their callbacks
         * apart.
         */
        public enum Type {LOCAL, REMOTE}

        public SDPObserver(ActorRef ref, SDPObserver.Type type) {
            this.ref = ref;
            this.type = type;
        }

        @Override
        public void onCreateSuccess(SessionDescription msg) {
            ref.tell(new SDPCreated(type, msg, null), null);
        }

        @Override
        public void onSetSuccess() {
            ref.tell(new SDPSet(type, null), null);
        }

        @Override
        public void onCreateFailure(String err) {
            ref.tell(new SDPCreated(type, null, err), null);
        }

        @Override
        public void onSetFailure(String error) {
            ref.tell(new SDPSet(type, error), null);
        }
    }

    /**
     * DataChannelStateChanged carries no state of its own, so the receiver has to read the new
     * state from the channel.
     */
    class DataChannelMessage {}

    final class DataChannelStateChanged extends DataChannelMessage {}

    final class DataChannelRead extends DataChannelMessage {
        public final ReadOnlyByteBuf data;
        public final boolean binary;

        public DataChannelRead(DataChannel.Buffer buffer) {
            // The bytes are copied out of the WebRTC buffer into a Netty buffer and then wrapped
            // read-only; the cast relies on unmodifiableBuffer returning a ReadOnlyByteBuf for
            // this copy.
            this.data = (ReadOnlyByteBuf) Unpooled.unmodifiableBuffer(Unpooled.copiedBuffer(buffer.data));
            binary = buffer.binary;
        }
    }

    final class DataChannelObserver implements DataChannel.Observer {
        private final ActorRef ref;

        public DataChannelObserver(ActorRef ref) {
            this.ref = ref;
        }

        /**
         * Changes in buffered amount produce no message.
         */
        @Override
        public void onBufferedAmountChange(long previousAmount) {

        }

        @Override
        public void onStateChange() {
            ref.tell(new DataChannelStateChanged(), null);
        }

        @Override
        public void onMessage(DataChannel.Buffer buffer) {
            ref.tell(new DataChannelRead(buffer), null);
        }
    }
}
