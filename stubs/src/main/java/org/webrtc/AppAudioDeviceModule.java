// Replacement for Google's org.webrtc Java API class AppAudioDeviceModule: only the members Fluo calls; hands on to dev.onvoid.webrtc:webrtc-java.
package org.webrtc;

/**
 * An audio device module that the application feeds and drains, in place of a sound card.
 */
public class AppAudioDeviceModule {

    public void dispose() {
        throw new UnsupportedOperationException("not built yet");
    }
}
