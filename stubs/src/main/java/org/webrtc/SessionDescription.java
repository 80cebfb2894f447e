// Replacement for Google's org.webrtc Java API class SessionDescription: only the members Fluo calls; hands on to dev.onvoid.webrtc:webrtc-java.
package org.webrtc;

/**
 * An SDP offer or answer.
 */
public class SessionDescription {
    public final Type type;
    public final String description;

    public enum Type {OFFER, PRANSWER, ANSWER}

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
