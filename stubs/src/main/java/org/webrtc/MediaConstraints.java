// Replacement for Google's org.webrtc Java API class MediaConstraints: only the members Fluo calls; hands on to dev.onvoid.webrtc:webrtc-java.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/**
 * Mandatory key/value constraints for a peer connection, an audio source or an answer.
 */
public class MediaConstraints {

    public final List<KeyValuePair> mandatory = new ArrayList<>();

    /**
     * One constraint, such as "echoCancellation" = "false".
     */
    public static class KeyValuePair {
        final String key;
        final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }
}
