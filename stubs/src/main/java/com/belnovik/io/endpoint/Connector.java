// Replacement for the maker's platform library class com.belnovik.io.endpoint.Connector: only the members Fluo calls.
package com.belnovik.io.endpoint;

/**
 * Makes outgoing network connections. Fluo only names the socket connector, which is a Spring bean
 * handed to {@link com.belnovik.io.endpoint.http.websocket.WebSocketConnector}.
 */
public abstract class Connector {

    /**
     * Connector over plain TCP sockets.
     */
    public static class Socket extends Connector {
    }
}
