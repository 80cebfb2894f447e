// Replacement for the maker's platform library class com.belnovik.akka.util.PubSubEventBus: only the members Fluo calls.
package com.belnovik.akka.util;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;

/**
 * Publish and subscribe by topic name, one bus per actor system.
 */
public class PubSubEventBus {

    public static PubSubEventBus bus(ActorSystem system) {
        throw new UnsupportedOperationException("not built yet");
    }

    public void subscribe(ActorRef subscriber, String topic) {
        throw new UnsupportedOperationException("not built yet");
    }

    public void unsubscribe(ActorRef subscriber, String topic) {
        throw new UnsupportedOperationException("not built yet");
    }

    /**
     * Tells the event to every subscriber of the topic.
     */
    public void publish(String topic, Object event) {
        throw new UnsupportedOperationException("not built yet");
    }
}
