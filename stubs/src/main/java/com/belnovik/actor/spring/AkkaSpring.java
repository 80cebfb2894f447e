// Replacement for the maker's platform library class com.belnovik.actor.spring.AkkaSpring: only the members Fluo calls.
package com.belnovik.actor.spring;

import akka.actor.AbstractExtensionId;
import akka.actor.Actor;
import akka.actor.ActorSystem;
import akka.actor.ExtendedActorSystem;
import akka.actor.Extension;
import akka.actor.IndirectActorProducer;
import akka.actor.Props;

import com.typesafe.config.Config;

import java.util.concurrent.TimeoutException;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

import scala.concurrent.Await;
import scala.concurrent.duration.Duration;

/**
 * Akka extension that creates actors through the Spring application context, so their
 * constructors are autowired. The context is the one that holds the system's {@link SystemFactory}.
 */
public class AkkaSpring implements Extension {

    private static final AbstractExtensionId<AkkaSpring> ID = new AbstractExtensionId<AkkaSpring>() {
        @Override
        public AkkaSpring createExtension(ExtendedActorSystem system) {
            return new AkkaSpring();
        }
    };

    private volatile ApplicationContext context;

    public static AkkaSpring get(ActorSystem system) {
        return ID.get(system);
    }

    /**
     * Props that create an actor of the class as a Spring bean (a prototype bean of the context).
     */
    public Props props(Class<?> actorClass) {
        return Props.create(Producer.class, context, actorClass);
    }

    private static final class Producer implements IndirectActorProducer {
        private final ApplicationContext context;
        private final Class<? extends Actor> actorClass;

        @SuppressWarnings("unchecked")
        Producer(ApplicationContext context, Class<?> actorClass) {
            this.context = context;
            this.actorClass = (Class<? extends Actor>) actorClass;
        }

        @Override
        public Actor produce() {
            return context.getBean(actorClass);
        }

        @Override
        public Class<? extends Actor> actorClass() {
            return actorClass;
        }
    }

    /**
     * Spring factory of the actor system, named by its argument; it ties the system's AkkaSpring to
     * its context and terminates the system when the context closes.
     */
    public static class SystemFactory implements FactoryBean<ActorSystem>, ApplicationContextAware, DisposableBean {

        private final ActorSystem system;

        public SystemFactory(String name) {
            this.system = ActorSystem.create(name);
        }

        /**
         * A system with the given configuration instead of the default one.
         */
        public SystemFactory(String name, Config config) {
            this.system = ActorSystem.create(name, config);
        }

        @Override
        public void setApplicationContext(ApplicationContext context) {
            get(system).context = context;
        }

        @Override
        public ActorSystem getObject() {
            return system;
        }

        @Override
        public Class<?> getObjectType() {
            return ActorSystem.class;
        }

        @Override
        public void destroy() throws InterruptedException, TimeoutException {
            Await.ready(system.terminate(), Duration.Inf());
        }
    }
}
