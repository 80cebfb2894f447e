/*
 * Drives Authenticator actors between a provider and a controller probe. The first test uses a
 * real AuthProvider whose ConfigurationRegistry is empty, and expects the attaching user to get an
 * attach error carrying ACCESS_DENIED. The second test answers a probe provider by hand after an
 * act has already arrived. It checks that each attach reaches the controller first, and that an
 * owner's held act follows with the owner as its source. A producer's act never reaches the
 * controller.
 */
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
import java.time.Duration;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/**
 * An Authenticator with the AuthProvider it asks.
 */
public class AuthenticatorTest {

    /**
     * JUnit makes a new test instance for each test, so each test gets its own system, which
     * stop() shuts down.
     */
    private final ActorSystem system = ActorSystem.create("auth");

    @After
    public void stop() {
        TestKit.shutdownActorSystem(system);
    }

    @Test
    public void anAttachToARadioWithoutSettingsIsDenied() throws Exception {
        // The bean's constructor is not public, so reflection opens it to build a rest agent on
        // this system.
        Constructor<RestAgentFactory.RestAgentBean> agent =
                RestAgentFactory.RestAgentBean.class.getDeclaredConstructor(ActorSystem.class, String.class);
        agent.setAccessible(true);
        // The registry is fresh and holds no configuration, so radio-9 has no settings for the
        // provider to check against.
        ActorRef provider = system.actorOf(Props.create(AuthProvider.class, new ConfigurationRegistry(),
                agent.newInstance(system, "rest-agent")));
        TestKit controller = new TestKit(system);
        TestKit user = new TestKit(system);
        ActorRef authenticator = system.actorOf(Props.create(Authenticator.class, provider, controller.getRef(), null, null));

        authenticator.tell(new AudioControl.AudioControlLink.AudioControlAttach(
                "/radios/radio-9/playlist?user=owner&session=owner-session"), user.getRef());

        // assertSame checks that the cause is the shared ACCESS_DENIED constant itself.
        assertSame(Authentication.Users.ACCESS_DENIED,
                user.expectMsgClass(AudioControl.AudioControlLink.AudioControlAttachError.class).cause);
    }

    @Test
    public void actsSentBeforeTheAttachIsAcceptedPassTheActChecksOnceItIs() {
        TestKit provider = new TestKit(system);
        TestKit controller = new TestKit(system);
        ActorRef authenticator = system.actorOf(Props.create(Authenticator.class, provider.getRef(), controller.getRef(), null, null));
        // The owner's track takes the owner as its source; a producer off the schedule may not act
        for (String user : new String[]{"owner", "producer"}) {
            TestKit client = new TestKit(system);
            AudioControl.AudioControlLink.AudioControlAttach attach = new AudioControl.AudioControlLink.AudioControlAttach(
                    "/radios/radio-9/playlist?user=" + user + "&session=s");
            authenticator.tell(attach, client.getRef());
            // Sent before the provider has answered, so the Authenticator must hold it until
            // authentication completes.
            authenticator.tell(new AudioControl.TrackList.Add("k-" + user, null, "t1"), client.getRef());
            // The reply wraps the very Authenticate the provider received. "owner" maps to
            // Role.OWNER and "producer" to Role.PRODUCER.
            authenticator.tell(new Authentication.Users.Authenticated(provider.expectMsgClass(Authentication.Users.Authenticate.class),
                    Authentication.Users.Role.valueOf(user.toUpperCase())), provider.getRef());
            controller.expectMsg(attach);
            if (user.equals("owner"))
                assertEquals("owner", controller.expectMsgClass(AudioControl.TrackList.Add.class).source.id);
        }
        // Covers the producer's Add: after its attach was forwarded, nothing else may arrive.
        controller.expectNoMessage(Duration.ofMillis(500));
    }
}
