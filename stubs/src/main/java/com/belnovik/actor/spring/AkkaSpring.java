// Replacement for the maker's platform library class com.belnovik.actor.spring.AkkaSpring: only the members Fluo calls.
package com.belnovik.actor.spring;

import akka.actor.ActorSystem;
import akka.actor.Extension;
import akka.actor.Props;

/**
 * Akka extension that creates actors through the Spring application context, so their
 * constructors are autowired.
 */
public class AkkaSpring implements Extension {

    public static AkkaSpring get(ActorSystem system) {
        throw new UnsupportedOperationException("not built yet");
    }

    /**
     * Props that create an actor of the class as a Spring bean.
     */
    public Props props(Class<?> actorClass) {
        throw new UnsupportedOperationException("not built yet");
    }
}
