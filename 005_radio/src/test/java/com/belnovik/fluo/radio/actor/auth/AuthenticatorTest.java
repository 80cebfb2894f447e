package com.belnovik.fluo.radio.actor.auth;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Props;
import akka.testkit.javadsl.TestKit;

import com.belnovik.audio.control.AudioControl;
import com.belnovik.auth.Authentication;
import com.belnovik.fluo.radio.actor.spring.ConfigurationRegistry;
import com.belnovik.fluo.radio.actor.spring.RestAgentFactory;

import java.lang.reflect.Constructor;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertSame;

/**
 * An Authenticator with the AuthProvider it asks.
 */
public class AuthenticatorTest {

    private final ActorSystem system = ActorSystem.create("auth");

    @After
    public void stop() {
        TestKit.shutdownActorSystem(system);
    }

    @Test
    public void anAttachToARadioWithoutSettingsIsDenied() throws Exception {
        Constructor<RestAgentFactory.RestAgentBean> agent =
                RestAgentFactory.RestAgentBean.class.getDeclaredConstructor(ActorSystem.class, String.class);
        agent.setAccessible(true);
        ActorRef provider = system.actorOf(Props.create(AuthProvider.class, new ConfigurationRegistry(),
                agent.newInstance(system, "rest-agent")));
        TestKit controller = new TestKit(system);
        TestKit user = new TestKit(system);
        ActorRef authenticator = system.actorOf(Props.create(Authenticator.class, provider, controller.getRef(), null, null));

        authenticator.tell(new AudioControl.AudioControlLink.AudioControlAttach(
                "/radios/radio-9/playlist?user=owner&session=owner-session"), user.getRef());

        assertSame(Authentication.Users.ACCESS_DENIED,
                user.expectMsgClass(AudioControl.AudioControlLink.AudioControlAttachError.class).cause);
    }
}
