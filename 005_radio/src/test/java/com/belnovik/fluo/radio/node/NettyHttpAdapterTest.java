/*
 * Serves HTTP from an HttpEndpoint on a free loopback port, with a WebRtcSocketAdapter ahead of
 * the NettyHttpAdapter. An Echo actor sits at /api/echo behind an interceptor that turns the query
 * parameter q into its message. The tests read status and body over HttpURLConnection, and Echo's
 * map reply comes back as a JSON body.
 */
package com.belnovik.fluo.radio.node;

import akka.actor.AbstractActor;
import akka.actor.ActorSystem;
import akka.actor.Props;
import akka.testkit.javadsl.TestKit;

import com.belnovik.fluo.conference.websocket.WebRtcSocketAdapter;
import com.belnovik.io.endpoint.http.HttpEndpoint;

import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The radio's NettyHttpAdapter on the HttpEndpoint, behind a websocket handler as on the node.
 */
public class NettyHttpAdapterTest {

    private final ActorSystem system = ActorSystem.create("node");
    private final NettyHttpAdapter adapter = new NettyHttpAdapter();
    /**
     * Port 0 lets the endpoint choose a free port, which get reads back through port().
     */
    private final HttpEndpoint endpoint = new HttpEndpoint("127.0.0.1", 0, null,
            Arrays.asList(new WebRtcSocketAdapter(system, "conference"), adapter));

    /** Answers every message m with {"echo": m}. */
    public static class Echo extends AbstractActor {
        @Override
        public Receive createReceive() {
            return receiveBuilder().matchAny(m -> sender().tell(Collections.singletonMap("echo", m), self())).build();
        }
    }

    @Before
    public void start() throws InterruptedException {
        // The interceptor runs for each request, and the value it returns is the message sent to
        // Echo.
        adapter.addController("/api/echo", system.actorOf(Props.create(Echo.class)), request -> {
            List<String> q = new QueryStringDecoder(request.uri()).parameters().get("q");
            if (q == null) {
                // The exception's text and status become the response, giving "400 q is missing".
                throw new NettyHttpAdapter.HttpInterceptionException("q is missing", HttpResponseStatus.BAD_REQUEST);
            }
            // Only the first value is used, so ?q=a&q=b sends "a".
            return q.get(0);
        });
        endpoint.start();
    }

    @After
    public void stop() {
        endpoint.stop();
        TestKit.shutdownActorSystem(system);
    }

    private String get(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + endpoint.port() + path).openConnection();
        int status = connection.getResponseCode();
        // For a status of 400 or more the body comes from the error stream, which may be null and
        // then yields an empty body, as in "404 ".
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            // The "\\A" delimiter makes the whole stream one token.
            return status + " " + (in == null ? "" : new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }

    @Test
    public void aRequestReachesTheControllerAndItsReplyComesBackAsJson() throws Exception {
        assertEquals("200 {\"echo\":\"hi\"}", get("/api/echo?q=hi"));
    }

    @Test
    public void anUnknownPathIs404AndARefusedRequestCarriesTheInterceptorsStatus() throws Exception {
        assertEquals("404 ", get("/api/other"));
        assertEquals("400 q is missing", get("/api/echo"));
    }
}
