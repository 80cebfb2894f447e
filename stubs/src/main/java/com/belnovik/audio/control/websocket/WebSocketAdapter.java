// Replacement for the maker's platform library class com.belnovik.audio.control.websocket.WebSocketAdapter: only the members Fluo calls.
package com.belnovik.audio.control.websocket;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;

import java.net.URI;

/**
 * The audio-control websocket: a connection to a registered URI gets its own actor, which attaches
 * to the controller registered there and relays acts and feedback through the message coder.
 */
public class WebSocketAdapter {

    private final ActorSystem system;
    private final MessageCoder coder;

    public WebSocketAdapter(ActorSystem system, MessageCoder coder) {
        this.system = system;
        this.coder = coder;
    }

    /**
     * Connections to the URI's path attach to the controller, with the request URI as tag.
     */
    public void addController(URI uri, ActorRef controller) {
        throw new UnsupportedOperationException("not built yet");
    }

    public void removeController(URI uri) {
        throw new UnsupportedOperationException("not built yet");
    }
}
