// Replacement for the maker's platform library class com.belnovik.media.actor.TrackContainerFactory: only the members Fluo calls.
package com.belnovik.media.actor;

/**
 * Gives track containers. A container factory actor answers "getContainer" with a
 * {@link Container}, and "containerExpired" with a fresh one.
 */
public class TrackContainerFactory {

    /**
     * Where tracks are downloaded from, and the token that authorises it.
     */
    public static class Container {
        public final String url;
        public final String authToken;

        public Container(String url, String authToken) {
            this.url = url;
            this.authToken = authToken;
        }
    }
}
