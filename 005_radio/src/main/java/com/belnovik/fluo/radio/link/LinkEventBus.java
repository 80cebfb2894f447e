/*
 * Delivers streaming-context events to actors that subscribed by mount point URI. Internal keeps a
 * concurrent map from URI to a set of actor refs, and subscribe and unsubscribe change it
 * atomically per key. publish takes the URI from a mount point, connection or metadata event, cuts
 * it down to its path, and tells each subscriber of that path. A subscriber therefore only
 * receives events if it subscribed with a path-only URI.
 */
package com.belnovik.fluo.radio.link;

import akka.actor.ActorRef;

import com.belnovik.streaming.context.StreamingContext;

import io.netty.util.internal.ConcurrentSet;

import java.net.URI;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public interface LinkEventBus {
    void subscribe(URI uri, ActorRef r);
    void unsubscribe(URI uri, ActorRef r);

    class Internal implements LinkEventBus, StreamingContext.EventBus {
        /**
         * Holds no empty sets: unsubscribe drops a URI's entry as soon as its last ref leaves.
         */
        private final ConcurrentHashMap<URI, Set<ActorRef>> listeners = new ConcurrentHashMap<>();

        @Override
        public void subscribe(URI uri, ActorRef ref) {
            // compute runs atomically for this key, so a concurrent unsubscribe cannot remove the
            // set between its creation and the add.
            listeners.compute(uri, (u, refs) -> {
                if (refs == null) {
                    refs = new ConcurrentSet<>();
                }
                refs.add(ref);

                return refs;
            });
        }

        @Override
        public void unsubscribe(URI uri, ActorRef ref) {
            listeners.computeIfPresent(uri, (u, refs) -> {
                refs.remove(ref);
                if (refs.isEmpty()) {
                    // Returning null from computeIfPresent removes the whole entry.
                    refs = null;
                }

                return refs;
            });
        }

        public void publish(StreamingContext.Event ev) {
            // Any other event type leaves uri null and is dropped below.
            URI uri = null;
            if (ev instanceof StreamingContext.Event.MountPointEvent) {
                uri = ((StreamingContext.Event.MountPointEvent) ev).uri;
            } else if (ev instanceof StreamingContext.Event.ConnectionEvent) {
                uri = ((StreamingContext.Event.ConnectionEvent) ev).uri;
            } else if (ev instanceof StreamingContext.Event.MetadataEvent) {
                uri = ((StreamingContext.Event.MetadataEvent) ev).uri;
            }

            if (uri == null) {
                return;
            }

            // Listeners are keyed by the path part of the URI only
            uri = URI.create(uri.getPath());

            // Each subscriber is told with itself as the sender.
            listeners.getOrDefault(uri, Collections.emptySet())
                    .forEach(r -> r.tell(ev, r));
        }
    }
}
