// Replacement for Google's org.webrtc Java API class PeerConnection: only the members Fluo calls; hands on to dev.onvoid.webrtc:webrtc-java.
package org.webrtc;

import dev.onvoid.webrtc.CreateSessionDescriptionObserver;
import dev.onvoid.webrtc.RTCAnswerOptions;
import dev.onvoid.webrtc.RTCIceCandidate;
import dev.onvoid.webrtc.RTCPeerConnection;
import dev.onvoid.webrtc.RTCSdpType;
import dev.onvoid.webrtc.RTCSessionDescription;
import dev.onvoid.webrtc.SetSessionDescriptionObserver;

import java.util.List;

/**
 * A connection to one remote peer, made by PeerConnectionFactory.createPeerConnection.
 */
public class PeerConnection {

    public enum SignalingState {STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PR_ANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PR_ANSWER, CLOSED}

    public enum IceConnectionState {NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED}

    public enum IceGatheringState {NEW, GATHERING, COMPLETE}

    private final RTCPeerConnection connection;

    PeerConnection(RTCPeerConnection connection) {
        this.connection = connection;
    }

    public SessionDescription getLocalDescription() {
        final RTCSessionDescription description = connection.getLocalDescription();
        return description == null ? null
                : new SessionDescription(type(description.sdpType), description.sdp);
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        connection.addIceCandidate(new RTCIceCandidate(candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp));
        return true;
    }

    public void setLocalDescription(SdpObserver observer, SessionDescription sdp) {
        connection.setLocalDescription(description(sdp), setObserver(observer));
    }

    public void setRemoteDescription(SdpObserver observer, SessionDescription sdp) {
        connection.setRemoteDescription(description(sdp), setObserver(observer));
    }

    /**
     * The constraints have no webrtc-java counterpart for an answer.
     */
    public void createAnswer(SdpObserver observer, MediaConstraints constraints) {
        connection.createAnswer(new RTCAnswerOptions(), new CreateSessionDescriptionObserver() {
            @Override
            public void onSuccess(RTCSessionDescription description) {
                observer.onCreateSuccess(new SessionDescription(type(description.sdpType), description.sdp));
            }

            @Override
            public void onFailure(String error) {
                observer.onCreateFailure(error);
            }
        });
    }

    /**
     * Adds the stream's tracks, with the stream's label as their stream id.
     */
    public boolean addStream(MediaStream stream) {
        stream.tracks.forEach(track -> connection.addTrack(track.track, List.of(stream.label)));
        return true;
    }

    public void close() {
        connection.close();
    }

    /**
     * webrtc-java frees the connection on close.
     */
    public void dispose() {
    }

    private static RTCSessionDescription description(SessionDescription sdp) {
        return new RTCSessionDescription(RTCSdpType.valueOf(sdp.type.name()), sdp.description);
    }

    /**
     * Offers and answers keep their names; a provisional answer does not occur here.
     */
    private static SessionDescription.Type type(RTCSdpType type) {
        return SessionDescription.Type.valueOf(type.name());
    }

    private static SetSessionDescriptionObserver setObserver(SdpObserver observer) {
        return new SetSessionDescriptionObserver() {
            @Override
            public void onSuccess() {
                observer.onSetSuccess();
            }

            @Override
            public void onFailure(String error) {
                observer.onSetFailure(error);
            }
        };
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
