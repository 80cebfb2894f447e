// Replacement for the maker's platform library class com.belnovik.io.endpoint.http.websocket.WebSocketConnector: only the members Fluo calls.
package com.belnovik.io.endpoint.http.websocket;

import com.belnovik.io.endpoint.Connector;
import com.belnovik.io.endpoint.http.HttpProxyConfig;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshakerFactory;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketVersion;
import io.netty.handler.ssl.SslContext;
import io.netty.util.AttributeKey;
import io.netty.util.ReferenceCountUtil;

import java.net.URI;
import java.nio.channels.ClosedChannelException;

/**
 * Opens client websockets (ws or wss).
 */
public class WebSocketConnector {

    private static final AttributeKey<WebSocketCloseStatus> CLOSE_STATUS = AttributeKey.valueOf("closeStatus");
    private static final AttributeKey<ChannelPromise> HANDSHAKEN = AttributeKey.valueOf("handshaken");

    private final Connector.Socket socket;

    public WebSocketConnector(Connector.Socket socket, HttpProxyConfig proxy) {
        this.socket = socket;
    }

    /**
     * Connects to uri with the given subprotocol. The future completes after the handshake; from
     * then on handler receives and sends the content of binary frames as ByteBuf.
     */
    public ChannelFuture connect(URI uri, String subprotocol, ChannelHandler handler) {
        final boolean secure = "wss".equals(uri.getScheme());
        final int port = uri.getPort() != -1 ? uri.getPort() : secure ? 443 : 80;
        final WebSocketClientHandshaker handshaker = WebSocketClientHandshakerFactory.newHandshaker(
                uri, WebSocketVersion.V13, subprotocol, false, new DefaultHttpHeaders());
        final ChannelFuture connected = socket.connect(uri.getHost(), port, new ChannelInitializer<Channel>() {
            @Override
            protected void initChannel(Channel ch) throws Exception {
                if (secure) {
                    ch.pipeline().addLast(SslContext.newClientContext().newHandler(ch.alloc(), uri.getHost(), port));
                }
                ch.pipeline().addLast(new HttpClientCodec(), new HttpObjectAggregator(8192),
                        new Handshake(handshaker, handler));
            }
        });
        final ChannelPromise handshaken = handshaken(connected.channel());
        connected.addListener((ChannelFuture f) -> {
            if (!f.isSuccess()) {
                handshaken.tryFailure(f.cause());
            }
        });
        return handshaken;
    }

    /**
     * The channel's handshake promise, the same for the caller of connect and for the event loop.
     */
    private static ChannelPromise handshaken(Channel channel) {
        final ChannelPromise promise = channel.newPromise();
        final ChannelPromise previous = channel.attr(HANDSHAKEN).setIfAbsent(promise);
        return previous == null ? promise : previous;
    }

    /**
     * The close status the peer sent on the channel, or null if there was none.
     */
    public static WebSocketCloseStatus closeStatus(Channel channel) {
        return channel.attr(CLOSE_STATUS).get();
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

    /**
     * Sends the handshake when the channel is active and completes the promise on its answer,
     * leaving the binary frame handler and the caller's handler in its place.
     */
    private static final class Handshake extends ChannelHandlerAdapter {
        private final WebSocketClientHandshaker handshaker;
        private final ChannelHandler handler;

        private Handshake(WebSocketClientHandshaker handshaker, ChannelHandler handler) {
            this.handshaker = handshaker;
            this.handler = handler;
        }

        @Override
        public void channelActive(ChannelHandlerContext ctx) throws Exception {
            handshaker.handshake(ctx.channel());
            super.channelActive(ctx);
        }

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
            try {
                handshaker.finishHandshake(ctx.channel(), (FullHttpResponse) msg);
            } finally {
                ReferenceCountUtil.release(msg);
            }
            ctx.pipeline().addAfter(ctx.name(), "handler", handler);
            ctx.pipeline().replace(this, "frames", new BinaryFrames());
            handshaken(ctx.channel()).setSuccess();
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) throws Exception {
            handshaken(ctx.channel()).tryFailure(new ClosedChannelException());
            super.channelInactive(ctx);
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
            handshaken(ctx.channel()).tryFailure(cause);
            ctx.close();
        }
    }

    /**
     * Between websocket frames and their binary content, for both ends: binary frames are read as
     * ByteBuf and ByteBuf goes out as binary frames; pings are answered, and a close frame is
     * recorded for closeStatus, answered and the channel closed.
     */
    static final class BinaryFrames extends ChannelHandlerAdapter {

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
            if (msg instanceof BinaryWebSocketFrame) {
                ctx.fireChannelRead(((WebSocketFrame) msg).content());
            } else if (msg instanceof PingWebSocketFrame) {
                ctx.writeAndFlush(new PongWebSocketFrame(((WebSocketFrame) msg).content()));
            } else if (msg instanceof CloseWebSocketFrame) {
                CloseWebSocketFrame close = (CloseWebSocketFrame) msg;
                ctx.channel().attr(CLOSE_STATUS).set(new WebSocketCloseStatus(close.statusCode(), close.reasonText()));
                ctx.writeAndFlush(close).addListener(ChannelFutureListener.CLOSE);
            } else if (msg instanceof WebSocketFrame) {
                ReferenceCountUtil.release(msg);
            } else {
                ctx.fireChannelRead(msg);
            }
        }

        @Override
        public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
            ctx.write(msg instanceof ByteBuf ? new BinaryWebSocketFrame((ByteBuf) msg) : msg, promise);
        }
    }
}
