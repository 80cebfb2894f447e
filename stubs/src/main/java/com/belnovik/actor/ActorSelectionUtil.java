// Replacement for the maker's platform library class com.belnovik.actor.ActorSelectionUtil: only the members Fluo calls.
package com.belnovik.actor;

import akka.actor.ActorContext;
import akka.actor.ActorRef;
import akka.dispatch.OnComplete;

import java.util.concurrent.TimeUnit;

import scala.concurrent.duration.FiniteDuration;

/**
 * Resolves an actor path and tells the result to an actor.
 */
public final class ActorSelectionUtil {

    private static final FiniteDuration TIMEOUT = FiniteDuration.create(5, TimeUnit.SECONDS);

    private ActorSelectionUtil() {
    }

    /**
     * Resolves path and tells replyTo a {@link SelectionResolved} whose sender is the resolved actor;
     * when nothing answers there, success is false and there is no sender.
     */
    public static void resolveSelection(ActorContext context, String path, ActorRef replyTo) {
        context.actorSelection(path).resolveOne(TIMEOUT).onComplete(new OnComplete<ActorRef>() {
            @Override
            public void onComplete(Throwable failure, ActorRef resolved) {
                replyTo.tell(new SelectionResolved(failure == null, path), failure == null ? resolved : ActorRef.noSender());
            }
        }, context.dispatcher());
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
