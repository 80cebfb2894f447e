// Replacement for the maker's platform library class com.belnovik.media.actor.SpaceLimiter: only the members Fluo calls.
package com.belnovik.media.actor;

/**
 * Keeps a track directory under its space limit.
 */
public class SpaceLimiter {

    /**
     * Sets a new space limit, in GiB.
     */
    public static final class UpdateSpaceLimit {
        public final int limit;

        public UpdateSpaceLimit(int limit) {
            this.limit = limit;
        }
    }
}
