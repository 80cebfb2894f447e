/*
 * Defines the authentication messages and a model of connected producers. An Authenticate request
 * names a radio, producer and session, and Authenticated pairs it with the granted Role. Producer
 * and UserLeft feedback flow into Model.update, which adds or replaces a producer by id on
 * Producer, drops it on UserLeft, and ignores any other feedback. The producer map is the only
 * state, and producers() exposes it read-only.
 */
package com.belnovik.auth;

import com.belnovik.protocol.Protocol;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Messages for radio user authentication.
 */
public interface Authentication extends Protocol {

    interface Users extends Authentication {

        @Protobuf
        enum Role implements Users, Message {
            OWNER, PRODUCER, REJECTED
        }

        /**
         * A single shared instance with code 4001, so every throw reuses the same object and the
         * stack trace recorded when it was created.
         */
        UserException ACCESS_DENIED =
                new UserException(4001, "Access denied.");

        final class Authenticate implements Users, Act {

            public final String radio;
            public final String producer;
            public final String session;

            public Authenticate(final String radio,
                                final String producer,
                                final String session) {
                this.radio = radio;
                this.producer = producer;
                this.session = session;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o)
                    return true;
                if (o == null || getClass() != o.getClass())
                    return false;

                Authenticate that = (Authenticate) o;

                // The receiver's three fields must be non-null, because each is dereferenced
                // directly and a null one throws NullPointerException. A null field on the other
                // side just makes the result false.
                return radio.equals(that.radio)
                        && producer.equals(that.producer)
                        && session.equals(that.session);

            }

            @Override
            public int hashCode() {
                // Uses the same three fields as equals, so equal requests hash alike, and it
                // shares the null precondition. Only radio is multiplied: hash codes radio 1,
                // session 2 and producer 3 give 31 + 2 + 3 = 36.
                return 31 * radio.hashCode() + session.hashCode() + producer.hashCode();
            }

        }

        /**
         * Extends Throwable directly, so it is a checked type that callers must catch or declare.
         * The code carries a numeric reason next to the message.
         */
        class UserException extends Throwable implements Users {

            public final int code;

            public UserException(final int code, final String message) {
                super(message);
                this.code = code;
            }

        }

        final class Authenticated implements Users, Feedback {

            public final Authenticate authenticate;
            public final Role role;

            public Authenticated(final Authenticate authenticate,
                                 final Role role) {
                this.authenticate = authenticate;
                this.role = role;
            }

        }

        @Protobuf
        class Producer implements Users, Feedback {

            public final String id;
            public final Role role;

            public Producer(final String id,
                            final Role role) {
                this.id = id;
                this.role = role;
            }

            @Override
            public String toString() {
                return "{" + id + ',' + role + '}';
            }

        }

        @Protobuf
        class UserLeft implements Users, Feedback {

            public final String id;

            public UserLeft(final String id) {
                this.id = id;
            }

        }

        class Model implements Protocol.Model {

            /**
             * Keyed by producer id, so a second Producer with the same id replaces the first.
             */
            protected Map<String, Producer> producers = new HashMap<>();

            public void update(final Feedback feedback) {
                if (feedback instanceof Producer) {
                    onProducer((Producer) feedback);
                } else if (feedback instanceof UserLeft) {
                    onUserLeft((UserLeft) feedback);
                }
            }

            protected void onProducer(final Producer producer) {
                producers.put(producer.id, producer);
            }

            protected void onUserLeft(final UserLeft userLeft) {
                // Removing an id that is not present leaves the map unchanged.
                producers.remove(userLeft.id);
            }

            public Collection<Producer> producers() {
                // Returns a read-only live view rather than a copy. Later updates show through it,
                // and trying to modify it throws UnsupportedOperationException.
                return Collections.unmodifiableCollection(producers.values());
            }

        }

    }

}
