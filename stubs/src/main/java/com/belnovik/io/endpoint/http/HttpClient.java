// Replacement for the maker's platform library class com.belnovik.io.endpoint.http.HttpClient: only the members Fluo calls.
package com.belnovik.io.endpoint.http;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.ssl.SslContext;

import java.net.URI;

import javax.annotation.PreDestroy;

/**
 * Netty HTTP client, a Spring bean that the track downloader uses. Each request goes over a
 * connection of its own, closed after the response.
 */
public class HttpClient {

    private final EventLoopGroup group = new NioEventLoopGroup();

    /**
     * Connects to the host of the request's absolute http or https URI and sends the request with
     * the URI's path. In the pipeline, shaper (when not null) sees the raw bytes, and handler
     * receives the response as HttpObjects. The future completes on connection; a request that
     * cannot be written closes the channel.
     */
    public ChannelFuture send(HttpRequest request, ChannelHandler shaper, ChannelHandler handler) {
        URI uri = URI.create(request.uri());
        boolean secure = "https".equals(uri.getScheme());
        String host = uri.getHost();
        int port = uri.getPort() != -1 ? uri.getPort() : secure ? 443 : 80;
        request.setUri(uri.getRawQuery() == null ? uri.getRawPath() : uri.getRawPath() + "?" + uri.getRawQuery());
        request.headers().set(HttpHeaderNames.HOST, host + ":" + port);
        request.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.CLOSE);
        Bootstrap bootstrap = new Bootstrap().group(group).channel(NioSocketChannel.class)
                .handler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) throws Exception {
                        ChannelPipeline pipeline = ch.pipeline();
                        if (shaper != null) {
                            pipeline.addLast(shaper);
                        }
                        if (secure) {
                            pipeline.addLast(SslContext.newClientContext().newHandler(ch.alloc(), host, port));
                        }
                        pipeline.addLast(new HttpClientCodec(), handler);
                    }
                });
        ChannelFuture connected = bootstrap.connect(host, port);
        connected.addListener((ChannelFutureListener) f -> {
            if (f.isSuccess()) {
                f.channel().writeAndFlush(request).addListener(ChannelFutureListener.CLOSE_ON_FAILURE);
            }
        });
        return connected;
    }

    @PreDestroy
    public void shutdown() {
        group.shutdownGracefully();
    }
}
