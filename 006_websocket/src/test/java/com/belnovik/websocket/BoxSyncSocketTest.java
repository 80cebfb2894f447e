/*
 * Runs WebSocketConnectorAdapter over a real loopback socket against a ManagerStandIn loaded from
 * stubs/manager-data. The box side lives in its own actor system, with a TestKit probe as the
 * adapter's parent. The probe receives the adapter's channel events in a fixed order:
 * CHANNEL_OPEN, then Connected or ConnectError, and ChannelClosed when the socket ends. Acts told
 * to the adapter reach the manager, and the answers and pushes come back to the probe.
 */
package com.belnovik.websocket;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.PoisonPill;
import akka.actor.Props;
import akka.testkit.javadsl.TestKit;

import com.belnovik.fluo.box.FluoBox;
import com.belnovik.fluo.manager.ManagerStandIn;
import com.belnovik.io.endpoint.Connector;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The box's WebSocketConnectorAdapter against the manager stand-in's DefaultWebSocketAdapter over a
 * loopback websocket.
 */
public class BoxSyncSocketTest {

    private ManagerStandIn manager;
    private ActorSystem system;
    private TestKit box;

    @Before
    public void start() throws InterruptedException {
        // Port 0 lets the manager bind any free port; connect and outage read the real one through
        // port().
        manager = new ManagerStandIn(0, new File("stubs/manager-data")).start();
        system = ActorSystem.create("box");
        box = new TestKit(system);
    }

    @After
    public void stop() {
        TestKit.shutdownActorSystem(system);
        manager.stop();
    }

    private void connect(String id) {
        // As a child of the probe, the adapter delivers its channel events there, and CHANNEL_OPEN
        // must arrive before any other message.
        box.childActorOf(Props.create(WebSocketConnectorAdapter.class,
                "ws://127.0.0.1:" + manager.port() + "/box?id=" + id + "&token=dG9rZW4=", new Connector.Socket()));
        box.expectMsgEquals(WebSocketConnectorAdapter.CHANNEL_OPEN);
    }

    @Test
    public void aKnownBoxConnectsIsAnsweredGetsPushesAndSeesTheManagerGo() {
        connect("box-1");
        assertEquals("box-1", box.expectMsgClass(FluoBox.Sync.Connected.class).tag);
        // Connected was sent by the adapter, so its sender is the actor that acts are told to.
        ActorRef ws = box.getLastSender();

        ws.tell(FluoBox.Library.ListBlends.SINGLETON, box.getRef());
        assertEquals("blend-1", box.expectMsgClass(FluoBox.Library.BlendsListed.class).blends.get(0).key);

        // This is a push from the manager to box-1 with no request before it.
        manager.boxSocket.push("box-1", new FluoBox.Library.BlendDeleted("blend-1"));
        assertEquals("blend-1", box.expectMsgClass(FluoBox.Library.BlendDeleted.class).key);

        // Stopping the manager's /user/boxes actor ends the socket, and the box sees close code
        // 5003.
        manager.system.actorSelection("/user/boxes").tell(PoisonPill.getInstance(), ActorRef.noSender());
        assertEquals(5003, box.expectMsgClass(WebSocketConnectorAdapter.ChannelClosed.class).status.code);
    }

    @Test
    public void anUnknownBoxGetsConnectErrorThenClose4001() {
        connect("nobody");
        // An id the manager does not know first yields a ConnectError, then a close with code 4001
        // whose reason carries the same text.
        assertEquals("Stream not found", box.expectMsgClass(FluoBox.Sync.ConnectError.class).cause.getMessage());
        WebSocketConnectorAdapter.ChannelClosed closed = box.expectMsgClass(WebSocketConnectorAdapter.ChannelClosed.class);
        assertEquals(4001, closed.status.code);
        assertEquals("Stream not found", closed.status.reason);
    }

    @Test
    public void afterAReconnectTheNextOutageStartsTheBackoffAfresh() throws InterruptedException {
        connect("box-1");
        box.expectMsgClass(FluoBox.Sync.Connected.class);
        long first = outage();
        long second = outage();
        // Each outage must reconnect about as fast as the first, within a second: 1200 ms first
        // allows anything under 2200 ms second.
        assertTrue(first + "ms then " + second + "ms", second < first + 1000);
    }

    /** Stops and restarts the manager; the time the box took to be connected again, in ms. */
    private long outage() throws InterruptedException {
        int port = manager.port();
        manager.stop();
        // Timing starts only once the box has reported the close.
        box.expectMsgClass(WebSocketConnectorAdapter.ChannelClosed.class);
        long closed = System.nanoTime();
        // The same port is reused, so the adapter's fixed URL reaches the new manager.
        manager = new ManagerStandIn(port, new File("stubs/manager-data")).start();
        box.expectMsgEquals(Duration.ofSeconds(10), WebSocketConnectorAdapter.CHANNEL_OPEN);
        box.expectMsgClass(FluoBox.Sync.Connected.class);
        // Nanoseconds to milliseconds: 1,500,000,000 ns gives 1500.
        return (System.nanoTime() - closed) / 1000000;
    }

    @Test
    public void actsSentBeforeTheChannelOpensAreWrittenOnConnect() {
        // No connect() here: the act is told before CHANNEL_OPEN is awaited, so it may reach a
        // channel that is not open yet.
        ActorRef ws = box.childActorOf(Props.create(WebSocketConnectorAdapter.class,
                "ws://127.0.0.1:" + manager.port() + "/box?id=box-1&token=dG9rZW4=", new Connector.Socket()));
        ws.tell(new FluoBox.Library.ListMetadata(new FluoBox.Sync.LibrarySync("library-1", 1735690000000L)), box.getRef());
        box.expectMsgEquals(WebSocketConnectorAdapter.CHANNEL_OPEN);
        box.expectMsgClass(FluoBox.Sync.Connected.class);
        // The answer follows the connect, so this wait gets its own three seconds.
        FluoBox.Library.MetadataListed listed = box.expectMsgClass(Duration.ofSeconds(3), FluoBox.Library.MetadataListed.class);
        assertEquals("track-2", listed.metadata.get(0).guid);
        assertEquals(1, listed.metadata.size());
    }
}
