// Replacement for the maker's platform library class com.belnovik.io.endpoint.Connector: only the members Fluo calls.
package com.belnovik.io.endpoint;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandler;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

/**
 * Makes outgoing network connections. Fluo only names the socket connector, which is a Spring bean
 * handed to {@link com.belnovik.io.endpoint.http.websocket.WebSocketConnector}.
 */
public abstract class Connector {

    /**
     * Connector over plain TCP sockets, on its own event loop.
     */
    public static class Socket extends Connector {

        private final EventLoopGroup group = new NioEventLoopGroup(1);

        /**
         * Opens a connection to host:port whose pipeline the initializer sets up.
         */
        public ChannelFuture connect(String host, int port, ChannelHandler initializer) {
            return new Bootstrap().group(group).channel(NioSocketChannel.class).handler(initializer)
                    .connect(host, port);
        }
    }
}
