// Replacement for Google's org.webrtc Java API class AudioSource: only the members Fluo calls; hands on to dev.onvoid.webrtc:webrtc-java.
package org.webrtc;

/**
 * A source of local audio, made by PeerConnectionFactory.createAudioSource.
 */
public class AudioSource {
}
