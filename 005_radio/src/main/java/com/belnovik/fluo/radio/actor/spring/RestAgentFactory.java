/*
 * Spring factory bean that creates one RestAgent actor, named by the constructor argument, once
 * the actor system is injected. It exposes the actor's reference through a singleton wrapper bean
 * and stops the actor on shutdown. Unlike AuthProviderFactory, it adds the actor to no actor map.
 */
package com.belnovik.fluo.radio.actor.spring;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;

import com.belnovik.spring.web.actor.RestAgent;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RestAgentFactory implements FactoryBean<RestAgentFactory.RestAgentBean> {

    private final String name;
    private RestAgentBean restBean;
    @Autowired
    private ActorSystem system;

    public RestAgentFactory(String name) {
        this.name = name;
    }

    @PostConstruct
    public void init() {
        restBean = new RestAgentBean(system, name);
    }

    @PreDestroy
    public void destroy() {
        system.stop(restBean.get());
    }

    @Override
    public RestAgentBean getObject() throws Exception {
        // Returns null if called before init.
        return restBean;
    }

    @Override
    public Class<?> getObjectType() {
        return RestAgentBean.class;
    }

    @Override
    public boolean isSingleton() {
        return true;
    }

    public static final class RestAgentBean {

        private final ActorRef ref;

        private RestAgentBean(ActorSystem system, String name) {
            // actorOf fails if a top-level actor with the same name already exists in this system.
            this.ref = system.actorOf(RestAgent.props(system), name);
        }

        public ActorRef get() {
            return ref;
        }
    }
}
