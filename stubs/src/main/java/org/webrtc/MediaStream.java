// Replacement for Google's org.webrtc Java API class MediaStream: only the members Fluo calls; hands on to dev.onvoid.webrtc:webrtc-java.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/**
 * A local media stream that groups tracks for PeerConnection.addStream; webrtc-java adds each
 * track with the stream's label as its stream id.
 */
public class MediaStream {

    final String label;
    final List<AudioTrack> tracks = new ArrayList<>();

    MediaStream(String label) {
        this.label = label;
    }

    public boolean addTrack(AudioTrack track) {
        return tracks.add(track);
    }
}
