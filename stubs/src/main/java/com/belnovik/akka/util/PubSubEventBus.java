// Replacement for the maker's platform library class com.belnovik.akka.util.PubSubEventBus: only the members Fluo calls.
package com.belnovik.akka.util;

import akka.actor.AbstractExtensionId;
import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.ExtendedActorSystem;
import akka.actor.Extension;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Publish and subscribe by topic name, one bus per actor system.
 */
public class PubSubEventBus implements Extension {

    private static final AbstractExtensionId<PubSubEventBus> ID = new AbstractExtensionId<PubSubEventBus>() {
        @Override
        public PubSubEventBus createExtension(ExtendedActorSystem system) {
            return new PubSubEventBus();
        }
    };

    private final Map<String, Set<ActorRef>> topics = new ConcurrentHashMap<>();

    public static PubSubEventBus bus(ActorSystem system) {
        return ID.get(system);
    }

    public void subscribe(ActorRef subscriber, String topic) {
        topics.computeIfAbsent(topic, t -> ConcurrentHashMap.newKeySet()).add(subscriber);
    }

    public void unsubscribe(ActorRef subscriber, String topic) {
        Set<ActorRef> subscribers = topics.get(topic);
        if (subscribers != null) {
            subscribers.remove(subscriber);
        }
    }

    /**
     * Tells the event to every subscriber of the topic, with no sender.
     */
    public void publish(String topic, Object event) {
        Set<ActorRef> subscribers = topics.get(topic);
        if (subscribers != null) {
            subscribers.forEach(s -> s.tell(event, ActorRef.noSender()));
        }
    }
}
