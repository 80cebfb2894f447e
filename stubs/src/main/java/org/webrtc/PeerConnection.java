// Replacement for Google's org.webrtc Java API class PeerConnection: only the members Fluo calls; hands on to dev.onvoid.webrtc:webrtc-java.
package org.webrtc;

import java.util.List;

/**
 * A connection to one remote peer, made by PeerConnectionFactory.createPeerConnection.
 */
public class PeerConnection {

    public enum SignalingState {STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED}

    public enum IceConnectionState {NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED}

    public enum IceGatheringState {NEW, GATHERING, COMPLETE}

    public SessionDescription getLocalDescription() {
        throw new UnsupportedOperationException("not built yet");
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        throw new UnsupportedOperationException("not built yet");
    }

    public void setLocalDescription(SdpObserver observer, SessionDescription sdp) {
        throw new UnsupportedOperationException("not built yet");
    }

    public void setRemoteDescription(SdpObserver observer, SessionDescription sdp) {
        throw new UnsupportedOperationException("not built yet");
    }

    public void createAnswer(SdpObserver observer, MediaConstraints constraints) {
        throw new UnsupportedOperationException("not built yet");
    }

    public boolean addStream(MediaStream stream) {
        throw new UnsupportedOperationException("not built yet");
    }

    public void close() {
        throw new UnsupportedOperationException("not built yet");
    }

    public void dispose() {
        throw new UnsupportedOperationException("not built yet");
    }

    /**
     * A STUN or TURN server; TURN servers carry a user name and password.
     */
    public static class IceServer {
        final String uri;
        final String username;
        final String password;

        public IceServer(String uri) {
            this(uri, "", "");
        }

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }
    }

    /**
     * The configuration of a new connection: its ICE servers.
     */
    public static class RTCConfiguration {
        final List<IceServer> iceServers;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    /**
     * Receives the events of one connection.
     */
    public interface Observer {

        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();
    }
}
