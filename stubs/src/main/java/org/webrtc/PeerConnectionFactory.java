// Replacement for Google's org.webrtc Java API class PeerConnectionFactory: only the members Fluo calls; hands on to dev.onvoid.webrtc:webrtc-java.
package org.webrtc;

/**
 * Makes peer connections, audio sources, tracks and streams on one audio device module.
 */
public class PeerConnectionFactory {

    private final AppAudioDeviceModule audioDeviceModule;

    public PeerConnectionFactory(AppAudioDeviceModule audioDeviceModule) {
        this.audioDeviceModule = audioDeviceModule;
    }

    public void setOptions(Options options) {
        throw new UnsupportedOperationException("not built yet");
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration configuration, MediaConstraints constraints, PeerConnection.Observer observer) {
        throw new UnsupportedOperationException("not built yet");
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        throw new UnsupportedOperationException("not built yet");
    }

    public MediaStream createLocalMediaStream(String label) {
        throw new UnsupportedOperationException("not built yet");
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        throw new UnsupportedOperationException("not built yet");
    }

    public void dispose() {
        throw new UnsupportedOperationException("not built yet");
    }

    /**
     * Factory options; networkIgnoreMask is a bit mask of network adapter types to leave out.
     */
    public static class Options {
        public int networkIgnoreMask;
    }
}
