// Replacement for the maker's platform library class com.belnovik.io.endpoint.http.HttpEndpoint: only the members Fluo calls.
package com.belnovik.io.endpoint.http;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.ssl.SslContext;
import io.netty.util.AttributeKey;
import io.netty.util.ReferenceCountUtil;

import java.net.InetSocketAddress;
import java.util.List;

/**
 * Netty HTTP endpoint that passes each request to its request handlers, in list order, until one
 * takes it; a request that none takes is answered with 404. It listens on host:port (port 0 picks
 * a free port), over TLS when an SslContext is given.
 */
public class HttpEndpoint {

    private static final AttributeKey<FullHttpRequest> REQUEST = AttributeKey.valueOf("request");

    private final String host;
    private final int port;
    private final SslContext ssl;
    private final List<RequestHandler> handlers;

    private EventLoopGroup group;
    private Channel channel;

    public HttpEndpoint(String host, int port, SslContext ssl, List<RequestHandler> handlers) {
        this.host = host;
        this.port = port;
        this.ssl = ssl;
        this.handlers = handlers;
    }

    /**
     * Binds the port; returns once the endpoint accepts connections.
     */
    public void start() throws InterruptedException {
        group = new NioEventLoopGroup();
        channel = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        if (ssl != null) {
                            ch.pipeline().addLast("ssl", ssl.newHandler(ch.alloc()));
                        }
                        ch.pipeline().addLast("http", new HttpServerCodec());
                        ch.pipeline().addLast("aggregator", new HttpObjectAggregator(1 << 20));
                        ch.pipeline().addLast("endpoint", new Dispatcher());
                    }
                }).bind(host, port).sync().channel();
    }

    public void stop() {
        channel.close().syncUninterruptibly();
        group.shutdownGracefully();
    }

    /**
     * The port the endpoint listens on.
     */
    public int port() {
        return ((InetSocketAddress) channel.localAddress()).getPort();
    }

    /**
     * The request being handled on the context's channel.
     */
    public static FullHttpRequest request(ChannelHandlerContext ctx) {
        return request(ctx.channel());
    }

    /**
     * The request being handled on the channel.
     */
    public static FullHttpRequest request(Channel channel) {
        return channel.attr(REQUEST).get();
    }

    /**
     * Hands a request to the first handler that takes it; after that, as on a websocket, messages
     * pass on down the pipeline.
     */
    private final class Dispatcher extends ChannelHandlerAdapter {

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
            if (!(msg instanceof FullHttpRequest) || ctx.attr(REQUEST).get() != null) {
                ctx.fireChannelRead(msg);
                return;
            }
            FullHttpRequest request = (FullHttpRequest) msg;
            ctx.attr(REQUEST).set(request);
            try {
                for (RequestHandler handler : handlers) {
                    if (handler.accepts(request) && handler.handle(ctx)) {
                        return;
                    }
                }
                HttpUtil.flushResponseAndClose(ctx, request, HttpResponseStatus.NOT_FOUND);
            } finally {
                ReferenceCountUtil.release(request);
            }
        }
    }

    /**
     * Handles the request of a channel; {@link HttpEndpoint#request(ChannelHandlerContext)} gives
     * the request.
     */
    public abstract static class RequestHandler {

        /**
         * Whether the endpoint may offer this request to the handler at all.
         */
        protected boolean accepts(FullHttpRequest request) {
            return true;
        }

        /**
         * Returns true when this handler has taken the request.
         */
        public abstract boolean handle(ChannelHandlerContext ctx) throws Exception;
    }
}
