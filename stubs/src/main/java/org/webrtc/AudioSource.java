// Replacement for Google's org.webrtc Java API class AudioSource: only the members Fluo calls; hands on to dev.onvoid.webrtc:webrtc-java.
package org.webrtc;

import dev.onvoid.webrtc.media.audio.CustomAudioSource;

/**
 * A source of local audio, made by PeerConnectionFactory.createAudioSource: the audio that the
 * factory's module records.
 */
public class AudioSource {

    final CustomAudioSource source;

    AudioSource(CustomAudioSource source) {
        this.source = source;
    }
}
