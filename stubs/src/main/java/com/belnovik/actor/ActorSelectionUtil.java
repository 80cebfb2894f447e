// Replacement for the maker's platform library class com.belnovik.actor.ActorSelectionUtil: only the members Fluo calls.
package com.belnovik.actor;

import akka.actor.ActorContext;
import akka.actor.ActorRef;

/**
 * Resolves an actor path and tells the result to an actor.
 */
public final class ActorSelectionUtil {

    private ActorSelectionUtil() {
    }

    /**
     * Resolves path and tells replyTo a {@link SelectionResolved} whose sender is the resolved actor.
     */
    public static void resolveSelection(ActorContext context, String path, ActorRef replyTo) {
        throw new UnsupportedOperationException("not built yet");
    }

    /**
     * Outcome of {@link #resolveSelection}.
     */
    public static final class SelectionResolved {
        public final boolean success;
        public final String path;

        public SelectionResolved(boolean success, String path) {
            this.success = success;
            this.path = path;
        }
    }
}
