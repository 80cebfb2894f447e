/*
 * Before each test, one actor system, an HTTP endpoint serving the conference websocket on a free
 * port, and a Radios parent holding a TestRadio are created. TestRadio reports itself and then the
 * lobby's room path to the probe; @Before consumes those two messages in that order. controller()
 * then creates the microphones with a peer limit and attaches the view as a control client.
 * client() connects users who send a tone. Meter actors write the mean and swing of each last
 * packet into the shared broadcast and lobby arrays, which the tests poll with awaitCond.
 */
package com.belnovik.fluo.radio.conference.actor;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Props;
import akka.actor.UntypedActor;
import akka.testkit.javadsl.TestKit;

import com.belnovik.actor.ActorMap;
import com.belnovik.actor.ActorPathUtil;
import com.belnovik.audio.AudioProtocol;
import com.belnovik.audio.actor.AudioActor;
import com.belnovik.audio.actor.ClockedAudioDrain;
import com.belnovik.audio.control.AudioControl;
import com.belnovik.audio.control.actor.AudioController;
import com.belnovik.auth.Authentication;
import com.belnovik.conference.Conference;
import com.belnovik.fluo.conference.actor.RoomController;
import com.belnovik.fluo.conference.websocket.WebRtcClient;
import com.belnovik.fluo.conference.websocket.WebRtcSocketAdapter;
import com.belnovik.fluo.radio.actor.Radio;
import com.belnovik.fluo.radio.actor.auth.Authenticator;
import com.belnovik.fluo.radio.program.actor.ProgramController;
import com.belnovik.io.endpoint.http.HttpEndpoint;
import com.belnovik.io.endpoint.http.websocket.WebSocketConnector;
import com.belnovik.program.Program;

import dev.onvoid.webrtc.RTCDataChannelState;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicIntegerArray;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The microphones and lobby rooms of a radio, joined by webrtc-java clients on loopback through
 * the conference websocket: PeerController and LobbyController with their RoomControllers, the
 * signalling authenticator, WebRtcSocketAdapter on an HttpEndpoint and WebRtcPeer. The radio's
 * program is a constant level, so a client's 1 kHz tone shows as the swing around it.
 */
public class ConferenceTest {

    private ActorSystem system;
    private HttpEndpoint endpoint;
    private TestKit probe, view;
    private ActorRef radio;
    // mean and swing of the last packet of the broadcast and of the lobby
    private final AtomicIntegerArray broadcast = new AtomicIntegerArray(2), lobby = new AtomicIntegerArray(2);

    @Before
    public void start() throws Exception {
        system = ActorSystem.create();
        WebRtcSocketAdapter adapter = new WebRtcSocketAdapter(system, WebRtcClient.PROTOCOL);
        // Port 0 takes a free port; clients read it back through endpoint.port().
        endpoint = new HttpEndpoint("127.0.0.1", 0, null, List.of(adapter));
        endpoint.start();
        ActorMap.Mutable actors = new ActorMap.Mutable(Radio.RESOLVER);
        // Authenticators find the provider under the name "AuthProvider" in this map.
        actors.add("AuthProvider", system.actorOf(Props.create(AuthProvider.class), "auth-provider"));
        probe = new TestKit(system);
        view = new TestKit(system);
        // TestRadio sends itself to the probe on construction. Its lobby's room registration then
        // yields the path "/radios/radio-1/lobby".
        system.actorOf(Props.create(Radios.class, adapter, actors, probe.getRef(), broadcast, lobby), "radios");
        radio = probe.expectMsgClass(ActorRef.class);
        probe.expectMsgEquals("/radios/radio-1/lobby");
    }

    @After
    public void stop() {
        // The endpoint stops before the system, so no socket is still served by actors that are
        // shutting down.
        endpoint.stop();
        TestKit.shutdownActorSystem(system);
    }

    @Test
    public void aClientIsHeardInTheBroadcastWhileTheProgramIsDucked() throws Exception {
        controller("microphones", 4);
        try (WebRtcClient alice = client("microphones", "alice")) {
            String id = alice.join();
            assertEquals(id, view.expectMsgClass(AudioControl.Microphone.MicAdded.class).id);
            assertEquals(id, alice.next(Conference.User.Joined.class).user);
            // The program's source runs at a constant 8000, so alone it gives a mean of about 8000
            // and a swing under 100. Alice's tone lifts the swing above 4000, and the ducked
            // program drops the mean below 6000.
            view.awaitCond(Duration.ofSeconds(5), () -> broadcast.get(1) > 4000 && broadcast.get(0) < 6000);
        }
        // Ending the try block closes alice. The mic id starts with her user name.
        assertTrue(view.expectMsgClass(AudioControl.Microphone.MicRemoved.class).id.startsWith("alice-"));
        view.awaitCond(() -> broadcast.get(1) < 100 && broadcast.get(0) > 7900);
    }

    @Test
    public void mastersAndBreaksMuteTheMicrophones() throws Exception {
        ActorRef microphones = controller("microphones", 4);
        radio.tell("program", probe.getRef());
        ActorRef program = probe.expectMsgClass(ActorRef.class);
        try (WebRtcClient alice = client("microphones", "alice")) {
            String id = alice.join();
            view.expectMsgClass(AudioControl.Microphone.MicAdded.class);
            view.awaitCond(Duration.ofSeconds(5), () -> broadcast.get(1) > 4000);
            program.tell(new Program.Schedule.Master(true), ActorRef.noSender());
            // The master mutes the mic and reports it as a PlayFlipped with on false.
            assertEquals(false, view.expectMsgClass(AudioControl.Transport.PlayFlipped.class).on);
            view.awaitCond(() -> broadcast.get(1) < 100);
            // While the master is on, the mic cannot be turned back on, nor does its end do it
            microphones.tell(new AudioControl.Transport.FlipPlay(id, true), view.getRef());
            program.tell(new Program.Schedule.Master(false), ActorRef.noSender());
            // Neither the FlipPlay sent during the master nor the master's end may produce a
            // message within 300 ms.
            view.expectNoMessage(Duration.ofMillis(300));
            // With the master off, the same request is accepted.
            microphones.tell(new AudioControl.Transport.FlipPlay(id, true), view.getRef());
            assertEquals(true, view.expectMsgClass(AudioControl.Transport.PlayFlipped.class).on);
            view.awaitCond(() -> broadcast.get(1) > 4000);
            // A break ending 60 s from now, id "b1", mutes the mic again.
            program.tell(new Program.Breaks.BreakStarted(System.currentTimeMillis() + 60000, "b1"), ActorRef.noSender());
            assertEquals(false, view.expectMsgClass(AudioControl.Transport.PlayFlipped.class).on);
        }
    }

    @Test
    public void removeMicKicksTheUser() throws Exception {
        ActorRef microphones = controller("microphones", 4);
        try (WebRtcClient alice = client("microphones", "alice")) {
            String id = alice.join();
            view.expectMsgClass(AudioControl.Microphone.MicAdded.class);
            alice.next(Conference.User.Joined.class);
            // RemoveMic names the user, "alice", yet the MicRemoved reports her mic id.
            microphones.tell(new AudioControl.Microphone.RemoveMic("alice"), view.getRef());
            assertEquals(id, view.expectMsgClass(AudioControl.Microphone.MicRemoved.class).id);
            // The kick shows on the client side as its data channel reaching CLOSED.
            view.awaitCond(Duration.ofSeconds(5), () -> alice.dataState == RTCDataChannelState.CLOSED);
        }
    }

    @Test
    public void aFullRoomAndARejectedUserAreRefused() throws Exception {
        // A limit of one peer, so alice alone fills the room.
        controller("microphones", 1);
        try (WebRtcClient alice = client("microphones", "alice")) {
            alice.join();
            // bob is refused because the room is full. "rejected" is refused by the stub provider
            // before it can join.
            WebRtcClient bob = client("microphones", "bob"), rejected = client("microphones", "rejected");
            bob.socket.closeFuture().sync();
            // 4003 is the close code for a full room.
            assertEquals(4003, WebSocketConnector.closeStatus(bob.socket).code);
            rejected.socket.closeFuture().sync();
            assertEquals(Authentication.Users.ACCESS_DENIED.code, WebSocketConnector.closeStatus(rejected.socket).code);
            // These clients are outside the try-with-resources, so they are closed by hand.
            bob.close();
            rejected.close();
        }
    }

    @Test
    public void lobbyClientsHearEachOtherOutsideTheBroadcast() throws Exception {
        controller("lobby", 4);
        try (WebRtcClient alice = client("lobby", "alice"); WebRtcClient bob = client("lobby", "bob")) {
            alice.join();
            bob.join();
            view.expectMsgClass(AudioControl.Microphone.MicAdded.class);
            view.expectMsgClass(AudioControl.Microphone.MicAdded.class);
            // With bob silent, the lobby's swing and what bob hears above 4000 can only come from
            // alice.
            bob.tone = 0;
            view.awaitCond(Duration.ofSeconds(5), () -> lobby.get(1) > 4000 && bob.heard > 4000);
            // Alice's own voice comes back to her faded, and the broadcast does not have it
            view.awaitCond(() -> alice.heard < 2000);
            // The microphones hear no client, so the broadcast keeps only the program's flat
            // level.
            assertTrue(broadcast.get(1) < 100);
        }
    }

    /**
     * The room controller, with the view attached to it as an audio-control client would be.
     */
    private ActorRef controller(String name, int maxPeers) {
        // The Integer makes TestRadio build the microphones. The wait covers their room
        // registration, which comes back as this path.
        radio.tell(maxPeers, ActorRef.noSender());
        probe.expectMsgEquals("/radios/radio-1/microphones");
        // The name is answered with the child of that name; "lobby" returns the lobby built in
        // TestRadio's constructor.
        radio.tell(name, probe.getRef());
        ActorRef controller = probe.expectMsgClass(ActorRef.class);
        AudioController.controlAttach(view.getRef(), controller);
        // Waits for the attach to finish, so later expectations on view see only room events.
        view.expectMsgClass(AudioControl.AudioControlLink.AudioControlAttached.class);
        return controller;
    }

    private WebRtcClient client(String room, String user) throws InterruptedException {
        WebRtcClient client = new WebRtcClient(endpoint.port(), "/radios/radio-1/" + room, user);
        // Every client starts with tone 8000; a test may change it, as the lobby test does for
        // bob.
        client.tone = 8000;
        return client;
    }

    /** Holds radio-1. */
    public static class Radios extends UntypedActor {
        public Radios(WebRtcSocketAdapter adapter, ActorMap.Mutable actors, ActorRef probe, AtomicIntegerArray broadcast, AtomicIntegerArray lobby) {
            // Named "radio-1" so room paths come out as /radios/radio-1/....
            context().actorOf(Props.create(TestRadio.class, adapter, actors, probe, broadcast, lobby), "radio-1");
        }

        /**
         * Radios only parents radio-1; it ignores any message.
         */
        @Override
        public void onReceive(Object message) {
        }
    }

    /**
     * The conference part of a radio as Radio builds it: program, users, lobby and microphones,
     * the broadcast chain through the microphones, and the rooms' options registered behind
     * signalling authenticators. The microphones are made on an Integer, their max peers; a name
     * is answered with that child.
     */
    public static class TestRadio extends UntypedActor {
        private final WebRtcSocketAdapter adapter;
        private final ActorMap.Mutable actors;
        private final ActorRef probe, program, lobby;
        private final AtomicIntegerArray broadcast;
        private ActorRef microphones;

        public TestRadio(WebRtcSocketAdapter adapter, ActorMap.Mutable actors, ActorRef probe, AtomicIntegerArray broadcast, AtomicIntegerArray lobby) {
            this.adapter = adapter;
            this.actors = actors;
            this.probe = probe;
            this.broadcast = broadcast;
            // Sent before the children are made, so the probe gets this ref ahead of the lobby's
            // path.
            probe.tell(self(), self());
            program = context().actorOf(Props.create(ProgramController.class), "program");
            // Registered under "programController" in the shared map, as are the users under
            // "users" below.
            actors.add("programController", program);
            actors.add("users", context().actorOf(Props.create(Users.class), "users"));
            // The lobby takes a peer limit of 4 and is metered into the lobby array.
            this.lobby = context().actorOf(Props.create(LobbyController.class, 4), "lobby");
            AudioActor.attach(this.lobby, meter(lobby, "lobby-meter"));
        }

        @Override
        public void onReceive(Object message) {
            if (message instanceof Integer) {
                // The lobby is built already; the lobby test uses the microphones' program too
                microphones = context().actorOf(Props.create(PeerController.class, true, (Integer) message), "microphones");
                // Attaches the microphones to the program as a control client.
                AudioController.controlAttach(microphones, program);
                // The source at level 8000 is the program's constant level that the microphones
                // mix clients over.
                AudioActor.attach(context().actorOf(Props.create(PeerControllerTest.Source.class, new AtomicInteger(8000)), "source"), microphones);
                AudioActor.attach(microphones, meter(broadcast, "broadcast-meter"));
            } else if (message instanceof String) {
                // An unknown name has no child, so get() throws.
                sender().tell(context().child((String) message).get(), self());
            } else if (message instanceof RoomController.RoomOptions) {
                // As Radio.onRoomOptions
                RoomController.RoomOptions options = (RoomController.RoomOptions) message;
                // One SignalingAuthenticator per room, named from the room actor's name, for
                // example "microphones-room".
                ActorRef authenticator = Radio.authenticatorFor(context(), actors, options.room, null,
                        sender().path().name() + "-room", Authenticator.SignalingAuthenticator.class);
                // Keyed by the room's URI without the user part. The options are passed on with
                // the authenticator swapped in and the context, drain and both sources kept.
                adapter.addRoomOptions(ActorPathUtil.toUriWithoutUser(sender()), new RoomController.RoomOptions(authenticator,
                        options.context, options.drain, options.source, options.compressedSource));
                probe.tell(ActorPathUtil.toUriWithoutUser(sender()).getPath(), self());
            }
        }

        /**
         * The ClockedAudioDrain behind the meter pulls the chain, so packets keep flowing and the
         * levels stay current.
         */
        private ActorRef meter(AtomicIntegerArray levels, String name) {
            ActorRef meter = context().actorOf(Props.create(Meter.class, levels), name);
            AudioActor.attach(meter, context().actorOf(Props.create(ClockedAudioDrain.class)));
            return meter;
        }
    }

    /** Passes packets on, keeping the mean and the swing around it of the last one. */
    public static class Meter extends AudioActor.Processor {
        private final AtomicIntegerArray levels;

        public Meter(AtomicIntegerArray levels) {
            this.levels = levels;
        }

        @Override
        protected void onPacket(AudioProtocol.Flow.Packet packet) {
            short[] samples = samples(packet);
            long sum = 0;
            for (short sample : samples) sum += sample;
            // Both are ints. For samples 7000 and 9000, the mean is 8000 and the swing is 1000.
            int mean = (int) (sum / samples.length), swing = 0;
            for (short sample : samples) swing = Math.max(swing, Math.abs(sample - mean));
            levels.set(0, mean);
            levels.set(1, swing);
            // The packet is passed on unchanged after being measured.
            emit(packet);
        }
    }

    /** The provider: "rejected" is rejected, anyone else is an owner. */
    public static class AuthProvider extends UntypedActor {
        @Override
        public void onReceive(Object message) {
            // Handles Authenticate only; any other message fails the cast.
            Authentication.Users.Authenticate authenticate = (Authentication.Users.Authenticate) message;
            // The decision rests on the Authenticate's producer field alone: "rejected" gets
            // REJECTED and every other value gets OWNER.
            sender().tell(new Authentication.Users.Authenticated(authenticate, "rejected".equals(authenticate.producer)
                    ? Authentication.Users.Role.REJECTED : Authentication.Users.Role.OWNER), self());
        }
    }

    /** The users controller, which only counts producers. */
    public static class Users extends UntypedActor {
        /**
         * Every message is ignored.
         */
        @Override
        public void onReceive(Object message) {
        }
    }
}
