// Replacement for Google's org.webrtc Java API class AudioTrack: only the members Fluo calls; hands on to dev.onvoid.webrtc:webrtc-java.
package org.webrtc;

/**
 * An audio track on an AudioSource, made by PeerConnectionFactory.createAudioTrack.
 */
public class AudioTrack {

    final dev.onvoid.webrtc.media.audio.AudioTrack track;

    AudioTrack(dev.onvoid.webrtc.media.audio.AudioTrack track) {
        this.track = track;
    }
}
