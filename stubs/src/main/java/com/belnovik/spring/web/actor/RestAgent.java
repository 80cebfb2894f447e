// Replacement for the maker's platform library class com.belnovik.spring.web.actor.RestAgent: only the members Fluo calls.
package com.belnovik.spring.web.actor;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Props;
import akka.actor.Status;
import akka.actor.UntypedActor;

import org.springframework.web.client.AsyncRestTemplate;

/**
 * Performs each {@link REST.RestQuery} it gets through Spring's AsyncRestTemplate (JSON bodies by
 * Jackson) and replies a {@link REST.RestResult}, or a Status.Failure with a {@link REST.RestException}
 * (also for an answer whose status is an error).
 */
public class RestAgent extends UntypedActor {

    private final AsyncRestTemplate template = new AsyncRestTemplate();

    public static Props props(ActorSystem system) {
        return Props.create(RestAgent.class);
    }

    @Override
    public void onReceive(Object msg) throws Exception {
        if (msg instanceof REST.RestQuery) {
            REST.RestQuery query = (REST.RestQuery) msg;
            ActorRef requester = sender();
            ActorRef self = self();
            template.exchange(query.uri(), query.request.getMethod(), query.request, query.responseType)
                    .addCallback(response -> requester.tell(new REST.RestResult(query, response), self),
                            failure -> requester.tell(new Status.Failure(new REST.RestException(query, failure)), self));
        } else {
            unhandled(msg);
        }
    }
}
