// Replacement for the maker's platform library interface com.belnovik.actor.ActorMap: only the members Fluo calls.
package com.belnovik.actor;

import akka.actor.ActorRef;

/**
 * Actors registered by name, optionally within a namespace (for example a radio id).
 */
public interface ActorMap {

    /**
     * The actor registered under the name outside any namespace, or null.
     */
    ActorRef get(String name);

    /**
     * The actor registered under the name in the namespace, or null.
     */
    ActorRef get(String namespace, String name);

    /**
     * The actor registered under the name in the namespace that the resolver gives for ref, or null.
     */
    ActorRef get(ActorRef ref, String name);

    /**
     * Gives the namespace of an actor, or null for none.
     */
    @FunctionalInterface
    interface NamespaceResolver {

        String namespaceOf(ActorRef ref);
    }

    /**
     * The map that actors are added to; a Spring singleton, also injected as {@link ActorMap}.
     */
    class Mutable implements ActorMap {

        private final NamespaceResolver resolver;

        public Mutable(NamespaceResolver resolver) {
            this.resolver = resolver;
        }

        @Override
        public ActorRef get(String name) {
            throw new UnsupportedOperationException("not built yet");
        }

        @Override
        public ActorRef get(String namespace, String name) {
            throw new UnsupportedOperationException("not built yet");
        }

        @Override
        public ActorRef get(ActorRef ref, String name) {
            throw new UnsupportedOperationException("not built yet");
        }

        /**
         * Registers ref under the name in the namespace that the resolver gives for ref.
         */
        public void add(String name, ActorRef ref) {
            throw new UnsupportedOperationException("not built yet");
        }

        /**
         * Drops the entry registered under the name outside any namespace.
         */
        public void remove(String name) {
            throw new UnsupportedOperationException("not built yet");
        }

        /**
         * Drops every entry of the namespace.
         */
        public void removeAll(String namespace) {
            throw new UnsupportedOperationException("not built yet");
        }
    }
}
