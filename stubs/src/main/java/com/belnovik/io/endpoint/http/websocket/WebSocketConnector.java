// Replacement for the maker's platform library class com.belnovik.io.endpoint.http.websocket.WebSocketConnector: only the members Fluo calls.
package com.belnovik.io.endpoint.http.websocket;

import com.belnovik.io.endpoint.Connector;
import com.belnovik.io.endpoint.http.HttpProxyConfig;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandler;

import java.net.URI;

/**
 * Opens client websockets.
 */
public class WebSocketConnector {

    private final Connector.Socket socket;
    private final HttpProxyConfig proxy;

    public WebSocketConnector(Connector.Socket socket, HttpProxyConfig proxy) {
        this.socket = socket;
        this.proxy = proxy;
    }

    /**
     * Connects to uri with the given subprotocol. After the handshake, handler receives and sends
     * the content of binary frames as ByteBuf.
     */
    public ChannelFuture connect(URI uri, String subprotocol, ChannelHandler handler) {
        throw new UnsupportedOperationException("not built yet");
    }

    /**
     * The close status the peer sent on the channel, or null if there was none.
     */
    public static WebSocketCloseStatus closeStatus(Channel channel) {
        throw new UnsupportedOperationException("not built yet");
    }

    /**
     * Status code and reason of a websocket close frame.
     */
    public static final class WebSocketCloseStatus {
        public final int code;
        public final String reason;

        public WebSocketCloseStatus(int code, String reason) {
            this.code = code;
            this.reason = reason;
        }
    }
}
