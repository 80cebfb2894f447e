/*
 * Spring factory bean that starts one AuthProvider actor under a configurable name. It adds the
 * actor to the shared mutable actor map and hands the wrapped reference out as a singleton bean.
 * init creates the actor once the actor system and map have been injected. destroy stops the actor
 * when the context shuts down.
 */
package com.belnovik.fluo.radio.actor.spring;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;

import com.belnovik.actor.ActorMap;
import com.belnovik.fluo.radio.actor.auth.AuthProvider;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AuthProviderFactory implements FactoryBean<AuthProviderFactory.AuthProviderBean> {

    private final String name;

    private AuthProviderBean authProviderBean;
    @Autowired
    private ActorSystem system;
    @Autowired
    private ActorMap.Mutable actors;

    /**
     * The name becomes the actor's name in the system, so two factories given the same name would
     * collide in actorOf.
     */
    public AuthProviderFactory(String name) {
        this.name = name;
    }

    @PostConstruct
    public void init() {
        authProviderBean = new AuthProviderBean(system, name);
        // Registered under the fixed key "AuthProvider", whatever name the actor itself was given.
        actors.add("AuthProvider", authProviderBean.get());
    }

    @PreDestroy
    public void destroy() {
        system.stop(authProviderBean.get());
    }

    @Override
    public AuthProviderBean getObject() throws Exception {
        // Null if called before init has run.
        return authProviderBean;
    }

    @Override
    public Class<?> getObjectType() {
        return AuthProviderBean.class;
    }

    @Override
    public boolean isSingleton() {
        return true;
    }

    public static final class AuthProviderBean {

        private final ActorRef ref;

        private AuthProviderBean(ActorSystem system, String name) {
            this.ref = system.actorOf(AuthProvider.props(system), name);
        }

        public ActorRef get() {
            return ref;
        }
    }
}
