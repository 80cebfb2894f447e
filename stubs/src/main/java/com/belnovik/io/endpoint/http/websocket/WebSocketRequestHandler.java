// Replacement for the maker's platform library class com.belnovik.io.endpoint.http.websocket.WebSocketRequestHandler: only the members Fluo calls.
package com.belnovik.io.endpoint.http.websocket;

import com.belnovik.io.endpoint.http.HttpEndpoint;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshakerFactory;

import java.util.Arrays;

/**
 * Upgrades an HTTP request to a websocket of the given subprotocol, then lets the subclass set up
 * the connection. The endpoint offers it only upgrade requests that ask for that subprotocol.
 */
public abstract class WebSocketRequestHandler extends HttpEndpoint.RequestHandler {

    private final String protocol;

    public WebSocketRequestHandler(String protocol) {
        this.protocol = protocol;
    }

    @Override
    protected boolean accepts(FullHttpRequest request) {
        final String protocols = request.headers().getAndConvert(HttpHeaderNames.SEC_WEBSOCKET_PROTOCOL);
        return protocols != null && Arrays.asList(protocols.split("\\s*,\\s*")).contains(protocol);
    }

    /**
     * Performs the handshake and then calls {@link #handleConnection(ChannelHandlerContext)}.
     */
    @Override
    public boolean handle(ChannelHandlerContext ctx) throws Exception {
        final FullHttpRequest request = HttpEndpoint.request(ctx);
        final WebSocketServerHandshaker handshaker = new WebSocketServerHandshakerFactory(
                "ws://" + request.headers().getAndConvert(HttpHeaderNames.HOST) + request.uri(), protocol, false)
                .newHandshaker(request);
        if (handshaker == null) {
            WebSocketServerHandshakerFactory.sendUnsupportedVersionResponse(ctx.channel());
            return true;
        }
        handshaker.handshake(ctx.channel(), request);
        ctx.pipeline().addBefore(ctx.name(), "frames", new WebSocketConnector.BinaryFrames());
        return handleConnection(ctx);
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
        channel.writeAndFlush(new CloseWebSocketFrame(status, reason)).addListener(ChannelFutureListener.CLOSE);
    }
}
