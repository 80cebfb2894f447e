// Replacement for Google's org.webrtc Java API class MediaStream: only the members Fluo calls; hands on to dev.onvoid.webrtc:webrtc-java.
package org.webrtc;

/**
 * A local media stream that groups tracks for PeerConnection.addStream.
 */
public class MediaStream {

    public boolean addTrack(AudioTrack track) {
        throw new UnsupportedOperationException("not built yet");
    }
}
