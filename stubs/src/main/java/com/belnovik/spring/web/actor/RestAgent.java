// Replacement for the maker's platform library class com.belnovik.spring.web.actor.RestAgent: only the members Fluo calls.
package com.belnovik.spring.web.actor;

import akka.actor.ActorSystem;
import akka.actor.Props;
import akka.actor.UntypedActor;

/**
 * Performs each {@link REST.RestQuery} it gets and replies a {@link REST.RestResult}, or a
 * Status.Failure with a {@link REST.RestException}.
 */
public class RestAgent extends UntypedActor {

    public static Props props(ActorSystem system) {
        throw new UnsupportedOperationException("not built yet");
    }

    @Override
    public void onReceive(Object msg) throws Exception {
        throw new UnsupportedOperationException("not built yet");
    }
}
