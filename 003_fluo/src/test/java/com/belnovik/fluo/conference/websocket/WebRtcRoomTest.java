/*
 * Starts one actor system and an HttpEndpoint on a free loopback port whose only socket adapter is
 * a WebRtcSocketAdapter. The test then checks that WebRTC clients joining /rooms/room see joins,
 * gains and departures on the data channel. The Host actor creates the RoomController, takes the
 * RoomOptions it receives, registers them with the shared adapter and then tells the observer
 * "registered". The test waits for that message before any client connects. The endpoint and actor
 * system are static, built once before the test and torn down after it.
 */
package com.belnovik.fluo.conference.websocket;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Props;
import akka.actor.UntypedActor;
import akka.testkit.javadsl.TestKit;

import com.belnovik.conference.Conference;
import com.belnovik.fluo.conference.actor.RoomController;
import com.belnovik.io.endpoint.http.HttpEndpoint;

import java.net.URI;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A room that provides its own mixer, joined by webrtc-java clients on loopback through the
 * conference websocket of an HttpEndpoint: signalling, the data channel and gains.
 */
public class WebRtcRoomTest {

    private static ActorSystem system;
    private static WebRtcSocketAdapter adapter;
    private static HttpEndpoint endpoint;

    @BeforeClass
    public static void start() throws Exception {
        system = ActorSystem.create();
        adapter = new WebRtcSocketAdapter(system, WebRtcClient.PROTOCOL);
        // Port 0 lets the endpoint pick a free port, which clients read back through
        // endpoint.port().
        endpoint = new HttpEndpoint("127.0.0.1", 0, null, List.of(adapter));
        endpoint.start();
    }

    @AfterClass
    public static void stop() {
        // Stops the endpoint first, then the actor system the adapter was built on.
        endpoint.stop();
        TestKit.shutdownActorSystem(system);
    }

    @Test
    public void peersJoinOverTheWebsocketAndSetGainsOnTheDataChannel() throws Exception {
        TestKit observer = new TestKit(system);
        // The actor name "host" is fixed, so Akka would reject a second actor of that name in this
        // system.
        system.actorOf(Props.create(Host.class, adapter, observer.getRef()), "host");
        // Blocks until Host has put the room options into the adapter, within the TestKit default
        // timeout.
        observer.expectMsgEquals("registered");
        try (WebRtcClient alice = new WebRtcClient(endpoint.port(), "/rooms/room", "alice")) {
            // join returns the id the room assigned, which must start with the client name and a
            // dash.
            String id = alice.join();
            assertTrue(id.startsWith("alice-"));
            // The room's model is replayed on the data channel, and the signalling socket closes
            assertEquals(id, alice.next(Conference.User.Joined.class).user);
            // Waits for the signalling socket to close, so the gain set below can only travel on
            // the data channel.
            alice.socket.closeFuture().sync();
            alice.send(new Conference.User.SetGain(id, 0.5));
            Conference.User.GainSet gainSet = alice.next(Conference.User.GainSet.class);
            assertEquals(id, gainSet.user);
            // A delta of 0 makes the gain comparison exact.
            assertEquals(0.5, gainSet.value, 0);

            String bob;
            try (WebRtcClient client = new WebRtcClient(endpoint.port(), "/rooms/room", "bob")) {
                bob = client.join();
                // The first client sees the second join, and the second client's replayed model
                // carries the first client's 0.5 gain.
                assertEquals(bob, alice.next(Conference.User.Joined.class).user);
                // Bob's model holds Alice and her gain
                assertEquals(0.5, client.next(Conference.User.GainSet.class).value, 0);
            }
            // Leaving the inner try closes the second client, and the first client sees a Left
            // event with its id.
            assertEquals(bob, alice.next(Conference.User.Left.class).user);
        }
    }

    /** Keeps a room with its own mixer, registered under /rooms/room; tells the probe. */
    public static class Host extends UntypedActor {
        private final WebRtcSocketAdapter adapter;
        private final ActorRef probe;

        public Host(WebRtcSocketAdapter adapter, ActorRef probe) {
            this.adapter = adapter;
            this.probe = probe;
            // Host is passed as the controller's parent and through self(); Host only acts on the
            // RoomOptions message that comes back.
            context().actorOf(Props.create(RoomController.class, self(), true, -1), "room-controller");
        }

        @Override
        public void onReceive(Object message) {
            if (message instanceof RoomController.RoomOptions) {
                // Registers the options under the same path the clients dial. Any other message is
                // ignored.
                adapter.addRoomOptions(URI.create("/rooms/room"), (RoomController.RoomOptions) message);
                probe.tell("registered", self());
            }
        }
    }
}
