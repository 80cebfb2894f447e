/*
 * Answers Authenticate requests with an Authenticated role by querying the radio's configured
 * authentication URL through a REST agent actor. Each distinct Authenticate gets one Promise in
 * pending, and duplicates that arrive while it is open are piped the same future, so one query
 * serves them all. The query runs through RetryFuture, and its result comes back to self as a
 * RestResult or a Status.Failure; either one completes and removes the promise. On stop, every
 * promise still open is completed with REJECTED.
 */
package com.belnovik.fluo.radio.actor.auth;

import static akka.pattern.Patterns.pipe;
import static com.belnovik.auth.Authentication.Users.Role.OWNER;
import static com.belnovik.auth.Authentication.Users.Role.PRODUCER;
import static com.belnovik.auth.Authentication.Users.Role.REJECTED;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Props;
import akka.actor.Status;
import akka.actor.UntypedActor;
import akka.dispatch.Futures;
import akka.event.Logging;
import akka.event.LoggingAdapter;

import com.belnovik.actor.spring.AkkaSpring;
import com.belnovik.auth.Authentication;
import com.belnovik.auth.Authentication.Users.Authenticate;
import com.belnovik.auth.Authentication.Users.Authenticated;
import com.belnovik.auth.Authentication.Users.Role;
import com.belnovik.fluo.radio.RadioConfiguration;
import com.belnovik.fluo.radio.actor.spring.ConfigurationRegistry;
import com.belnovik.fluo.radio.actor.spring.RestAgentFactory.RestAgentBean;
import com.belnovik.spring.web.actor.REST;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.http.HttpMethod;
import org.springframework.http.RequestEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.util.UriTemplate;

import scala.concurrent.Future;
import scala.concurrent.Promise;

@Scope("prototype")
@Component
public class AuthProvider extends UntypedActor implements Authentication, REST {

    public static final String NAME = "AuthProvider";

    protected final LoggingAdapter log = Logging.getLogger(context().system(), this);

    /**
     * Number of attempts handed to RetryFuture.create for each query.
     */
    private static final int MAX_ATTEMPTS = 3;

    /**
     * Timeout value handed to RetryFuture.create together with the attempt count.
     */
    private static final int TIMEOUT = 30000;

    /**
     * Expanded by position with the authentication URL, producer, session and radio; the radio
     * fills the project parameter.
     */
    private static final UriTemplate AUTH_TEMPLATE = new UriTemplate(
            "{authenticationURL}?userid={producer}&usersession={session}&project={project}"
    );

    /**
     * Keyed by Authenticate, so deduplication depends on that type's equals and hashCode; an entry
     * lives from the first request until its query completes.
     */
    private final Map<Authenticate, Promise<Authenticated>> pending = new HashMap<>();

    private final ConfigurationRegistry registry;

    private final ActorRef agent;

    @Autowired
    public AuthProvider(ConfigurationRegistry registry, RestAgentBean agent) {
        this.registry = registry;
        // The agent actor is resolved once, here, and used for every query.
        this.agent = agent.get();
    }

    @Override
    public void onReceive(Object msg) throws Exception {
        if (msg instanceof Authenticate) {
            onAuthenticate((Authenticate) msg);
        } else if (msg instanceof RestResult) {
            onRestResult((RestResult) msg);
        } else if (msg instanceof Status.Failure) {
            onFailure(((Status.Failure) msg).cause());
        } else {
            unhandled(msg);
        }
    }

    @Override
    public void postStop() throws Exception {
        // Requesters still waiting receive REJECTED through their piped futures instead of getting
        // no answer.
        pending.forEach((auth, p) -> p.success(new Authenticated(auth, REJECTED)));
    }

    private void onAuthenticate(Authenticate authenticate) {
        final RadioConfiguration config = registry.get(authenticate.radio);
        // An unknown radio is answered at once with REJECTED, and no query is made.
        if (config == null) {
            sender().tell(new Authenticated(authenticate, REJECTED), self());
            return;
        }
        // An identical request is already in flight, so the new sender shares its outcome and no
        // second query is sent.
        Promise<Authenticated> promise = pending.get(authenticate);
        if (promise != null) {
            // Just pipe existing result future to sender.
            pipe(promise.future(), context().dispatcher()).to(sender());
            return;
        }
        // Produce Rest Query
        final RestQuery query = AuthenticationQuery.create(config, authenticate);
        // Produce future for this query and pipe it to self
        final Future<Object> future = RetryFuture.create(agent, query, MAX_ATTEMPTS, context().system(), TIMEOUT);
        // The query is started and the promise is stored within this one message, so no result can
        // be handled before the entry is in pending.
        pipe(future, context().dispatcher()).to(self());
        // Produce promise for this authentication
        promise = Futures.promise();
        pipe(promise.future(), context().dispatcher()).to(sender());
        // Store promise to be completed
        pending.put(authenticate, promise);
    }

    private void onRestResult(RestResult restResult) {
        onRestQueryCompleted(restResult.query, restResult);
    }

    /**
     * Only these two failure types carry the query needed to find the pending request; any other
     * cause is thrown out of onReceive.
     */
    private void onFailure(Throwable cause) {
        final RestQuery query;
        if (cause instanceof RestException) {
            query = ((RestException) cause).query;
        } else if (cause instanceof RetryTimeoutException) {
            query = (RestQuery) ((RetryTimeoutException) cause).message;
        } else {
            throw new RuntimeException("Unexpected failure cause.", cause);
        }
        log.warning("Query failed: [{}]", cause);
        // A null result maps to REJECTED in roleFromResult.
        onRestQueryCompleted(query, null);
    }

    private void onRestQueryCompleted(RestQuery restQuery, RestResult restResult) {
        if (!(restQuery instanceof AuthenticationQuery)) {
            throw new RuntimeException("Unexpected RestQuery response.");
        }
        final Authenticate authenticate = ((AuthenticationQuery) restQuery).authenticate;
        final Role role = roleFromResult(restResult);
        // Removing the entry means a later identical Authenticate starts a fresh query instead of
        // reusing this answer.
        pending.remove(authenticate).success(new Authenticated(authenticate, role));
    }

    /**
     * Maps the response body by exact, case-sensitive match: "ok" gives PRODUCER, "owner" gives
     * OWNER, and any other body, a missing response or a null result gives REJECTED.
     */
    public static Role roleFromResult(RestResult result) {
        if (result == null) {
            return REJECTED;
        }
        if (result.response == null) {
            return REJECTED;
        }
        if ("ok".equals(result.response.getBody())) {
            return PRODUCER;
        }
        if ("owner".equals(result.response.getBody())) {
            return OWNER;
        }
        return REJECTED;
    }

    public static Props props(final ActorSystem system) {
        // Built through AkkaSpring, so Spring supplies the constructor arguments, and the
        // prototype scope gives each actor its own instance.
        return AkkaSpring.get(system).props(AuthProvider.class);
    }

    /**
     * Instances of AuthenticationQuery is RestQuery.
     */
    private static final class AuthenticationQuery extends RestQuery {

        private final Authenticate authenticate;

        private AuthenticationQuery(RequestEntity request, Class responseType, Authenticate authenticate) {
            super(request, responseType);
            this.authenticate = authenticate;
        }

        /**
         * Asks for a String response type, which gives roleFromResult a body it can compare with
         * the expected words.
         */
        private static AuthenticationQuery create(RadioConfiguration config, Authenticate auth) {
            final URI uri = AUTH_TEMPLATE.expand(
                    config.getAuthenticationUrl(), auth.producer, auth.session, auth.radio
            );
            final RequestEntity entity = new RequestEntity(HttpMethod.GET, uri);
            return new AuthenticationQuery(entity, String.class, auth);
        }
    }
}
