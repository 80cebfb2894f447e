// Replacement for Google's org.webrtc Java API class PeerConnectionFactory: only the members Fluo calls; hands on to dev.onvoid.webrtc:webrtc-java.
package org.webrtc;

import dev.onvoid.webrtc.PeerConnectionObserver;
import dev.onvoid.webrtc.PortAllocatorConfig;
import dev.onvoid.webrtc.RTCDataChannel;
import dev.onvoid.webrtc.RTCIceCandidate;
import dev.onvoid.webrtc.RTCIceConnectionState;
import dev.onvoid.webrtc.RTCIceGatheringState;
import dev.onvoid.webrtc.RTCIceServer;
import dev.onvoid.webrtc.RTCPeerConnectionState;
import dev.onvoid.webrtc.RTCRtpTransceiver;
import dev.onvoid.webrtc.RTCSignalingState;

import java.util.List;

/**
 * Makes peer connections, audio sources, tracks and streams on one audio device module. The
 * remote audio of its connections goes to the module, and the module's recorded audio is the
 * source of its audio tracks.
 * <p>
 * When every ICE server is on loopback (127.x, ::1 or localhost), candidates are gathered only
 * through those servers, from sockets on the any-address, so ICE stays on loopback: webrtc-java
 * never gathers on the loopback adapter itself.
 */
public class PeerConnectionFactory {

    private final AppAudioDeviceModule audioDeviceModule;
    private final dev.onvoid.webrtc.PeerConnectionFactory factory;

    public PeerConnectionFactory(AppAudioDeviceModule audioDeviceModule) {
        this.audioDeviceModule = audioDeviceModule;
        this.factory = new dev.onvoid.webrtc.PeerConnectionFactory(audioDeviceModule.module);
    }

    /**
     * webrtc-java has no network ignore mask; the candidates follow the ICE servers (see above).
     */
    public void setOptions(Options options) {
    }

    /**
     * The constraints need no counterpart: webrtc-java always uses DTLS, IPv6 stays off, and the
     * module's audio is not processed.
     */
    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration configuration, MediaConstraints constraints, PeerConnection.Observer observer) {
        final dev.onvoid.webrtc.RTCConfiguration rtcConfiguration = new dev.onvoid.webrtc.RTCConfiguration();
        boolean loopback = !configuration.iceServers.isEmpty();
        for (PeerConnection.IceServer server : configuration.iceServers) {
            final RTCIceServer iceServer = new RTCIceServer();
            iceServer.urls = List.of(server.uri);
            iceServer.username = server.username;
            iceServer.password = server.password;
            rtcConfiguration.iceServers.add(iceServer);
            loopback &= server.uri.matches("(stun|turn)s?:(127\\.[0-9.]+|\\[::1]|localhost)(:[0-9]+)?(\\?.*)?");
        }
        if (loopback) {
            rtcConfiguration.portAllocatorConfig = new PortAllocatorConfig()
                    .setDisableAdapterEnumeration(true).setDisableDefaultLocalCandidate(true);
        }
        return new PeerConnection(factory.createPeerConnection(rtcConfiguration, new Observer(observer)));
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource(audioDeviceModule.source);
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(factory.createAudioTrack(id, source.source));
    }

    public void dispose() {
        factory.dispose();
    }

    /**
     * Factory options; networkIgnoreMask is a bit mask of network adapter types to leave out.
     */
    public static class Options {
        public int networkIgnoreMask;
    }

    /**
     * Passes the connection's events on, and its remote audio to the module.
     */
    private final class Observer implements PeerConnectionObserver {
        private final PeerConnection.Observer observer;

        private Observer(PeerConnection.Observer observer) {
            this.observer = observer;
        }

        @Override
        public void onSignalingChange(RTCSignalingState state) {
            observer.onSignalingChange(PeerConnection.SignalingState.valueOf(state.name()));
        }

        @Override
        public void onConnectionChange(RTCPeerConnectionState state) {
            audioDeviceModule.connected = state == RTCPeerConnectionState.CONNECTED ? System.nanoTime() : 0;
        }

        @Override
        public void onIceConnectionChange(RTCIceConnectionState state) {
            observer.onIceConnectionChange(PeerConnection.IceConnectionState.valueOf(state.name()));
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {
            observer.onIceConnectionReceivingChange(receiving);
        }

        @Override
        public void onIceGatheringChange(RTCIceGatheringState state) {
            observer.onIceGatheringChange(PeerConnection.IceGatheringState.valueOf(state.name()));
        }

        @Override
        public void onIceCandidate(RTCIceCandidate candidate) {
            observer.onIceCandidate(new IceCandidate(candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp));
        }

        @Override
        public void onDataChannel(RTCDataChannel channel) {
            observer.onDataChannel(new DataChannel(channel));
        }

        @Override
        public void onRenegotiationNeeded() {
            observer.onRenegotiationNeeded();
        }

        @Override
        public void onTrack(RTCRtpTransceiver transceiver) {
            if (transceiver.getReceiver().getTrack() instanceof dev.onvoid.webrtc.media.audio.AudioTrack) {
                ((dev.onvoid.webrtc.media.audio.AudioTrack) transceiver.getReceiver().getTrack())
                        .addSink((data, bits, rate, channels, frames) -> audioDeviceModule.play(data, rate, channels));
            }
        }
    }
}
