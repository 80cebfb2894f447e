// Replacement for the maker's platform library interface com.belnovik.actor.ActorMap: only the members Fluo calls.
package com.belnovik.actor;

import akka.actor.ActorRef;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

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

        /**
         * Stands for "no namespace" as a key of entries.
         */
        private static final String NONE = "";

        private final NamespaceResolver resolver;
        private final Map<String, Map<String, ActorRef>> entries = new ConcurrentHashMap<>();

        public Mutable(NamespaceResolver resolver) {
            this.resolver = resolver;
        }

        @Override
        public ActorRef get(String name) {
            return get((String) null, name);
        }

        @Override
        public ActorRef get(String namespace, String name) {
            Map<String, ActorRef> names = entries.get(key(namespace));
            return names == null ? null : names.get(name);
        }

        @Override
        public ActorRef get(ActorRef ref, String name) {
            return get(resolver.namespaceOf(ref), name);
        }

        /**
         * Registers ref under the name in the namespace that the resolver gives for ref.
         */
        public void add(String name, ActorRef ref) {
            entries.computeIfAbsent(key(resolver.namespaceOf(ref)), k -> new ConcurrentHashMap<>()).put(name, ref);
        }

        /**
         * Drops the entry registered under the name outside any namespace.
         */
        public void remove(String name) {
            Map<String, ActorRef> names = entries.get(NONE);
            if (names != null) {
                names.remove(name);
            }
        }

        /**
         * Drops every entry of the namespace.
         */
        public void removeAll(String namespace) {
            entries.remove(key(namespace));
        }

        private static String key(String namespace) {
            return namespace == null ? NONE : namespace;
        }
    }
}
