// Replacement for the maker's platform library interface com.belnovik.spring.web.actor.REST: only the members Fluo calls.
package com.belnovik.spring.web.actor;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.dispatch.Futures;
import akka.dispatch.OnComplete;
import akka.pattern.AskTimeoutException;
import akka.pattern.Patterns;

import java.net.URI;

import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;

import scala.concurrent.Future;
import scala.concurrent.Promise;

/**
 * The messages of the {@link RestAgent}: actors that talk to it implement this to name them
 * unqualified.
 */
public interface REST {

    /**
     * An HTTP exchange for the agent to perform; the body of the response is read as responseType.
     */
    class RestQuery {
        public final RequestEntity<?> request;
        public final Class<?> responseType;

        public RestQuery(RequestEntity<?> request, Class<?> responseType) {
            this.request = request;
            this.responseType = responseType;
        }

        public URI uri() {
            return request.getUrl();
        }
    }

    /**
     * A successful exchange.
     */
    final class RestResult {
        public final RestQuery query;
        public final ResponseEntity<?> response;

        public RestResult(RestQuery query, ResponseEntity<?> response) {
            this.query = query;
            this.response = response;
        }
    }

    /**
     * A failed exchange; the cause is the HTTP client's exception.
     */
    final class RestException extends Exception {
        public final RestQuery query;

        public RestException(RestQuery query, Throwable cause) {
            super(cause);
            this.query = query;
        }
    }

    /**
     * Every attempt timed out; message is the query that was sent.
     */
    final class RetryTimeoutException extends Exception {
        public final Object message;

        public RetryTimeoutException(Object message) {
            this.message = message;
        }
    }

    /**
     * Asks the agent again until an answer comes or the attempts run out.
     */
    final class RetryFuture {

        private RetryFuture() {
        }

        /**
         * The future completes with a {@link RestResult}, or fails with a {@link RestException} or a
         * {@link RetryTimeoutException}. maxAttempts -1 means no limit; timeoutMs is per attempt.
         */
        public static Future<Object> create(ActorRef agent, RestQuery query, int maxAttempts,
                ActorSystem system, int timeoutMs) {
            Promise<Object> promise = Futures.promise();
            attempt(promise, agent, query, maxAttempts, system, timeoutMs);
            return promise.future();
        }

        private static void attempt(Promise<Object> promise, ActorRef agent, RestQuery query, int attempts,
                ActorSystem system, int timeoutMs) {
            Patterns.ask(agent, query, timeoutMs).onComplete(new OnComplete<Object>() {
                @Override
                public void onComplete(Throwable failure, Object result) {
                    if (failure == null) {
                        promise.success(result);
                    } else if (!(failure instanceof AskTimeoutException)) {
                        promise.failure(failure);
                    } else if (attempts == 1) {
                        promise.failure(new RetryTimeoutException(query));
                    } else {
                        attempt(promise, agent, query, attempts < 0 ? attempts : attempts - 1, system, timeoutMs);
                    }
                }
            }, system.dispatcher());
        }
    }
}
