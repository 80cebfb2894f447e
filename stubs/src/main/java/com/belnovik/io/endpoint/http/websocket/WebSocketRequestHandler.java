// Replacement for the maker's platform library class com.belnovik.io.endpoint.http.websocket.WebSocketRequestHandler: only the members Fluo calls.
package com.belnovik.io.endpoint.http.websocket;

import com.belnovik.io.endpoint.http.HttpEndpoint;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;

/**
 * Upgrades an HTTP request to a websocket of the given subprotocol, then lets the subclass set up
 * the connection.
 */
public abstract class WebSocketRequestHandler extends HttpEndpoint.RequestHandler {

    private final String protocol;

    public WebSocketRequestHandler(String protocol) {
        this.protocol = protocol;
    }

    /**
     * Performs the handshake and then calls {@link #handleConnection(ChannelHandlerContext)}.
     */
    @Override
    public boolean handle(ChannelHandlerContext ctx) throws Exception {
        throw new UnsupportedOperationException("not built yet");
    }

    /**
     * Called after the handshake. Handlers added after ctx receive the content of binary frames as
     * ByteBuf, and ByteBuf written to the channel goes out as binary frames.
     */
    protected abstract boolean handleConnection(ChannelHandlerContext ctx);

    /**
     * Sends a close frame with the given status and reason, then closes the channel.
     */
    public static void closeWebSocket(Channel channel, int status, String reason) {
        throw new UnsupportedOperationException("not built yet");
    }
}
