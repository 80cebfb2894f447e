// Replacement for the maker's platform library class com.belnovik.streaming.connection.StreamingConnection: only the members Fluo calls.
package com.belnovik.streaming.connection;

import io.netty.channel.Channel;

/**
 * A source or listener connection of the streaming context.
 */
public class StreamingConnection {

    private final Channel channel;

    public StreamingConnection(Channel channel) {
        this.channel = channel;
    }

    public Channel getChannel() {
        return channel;
    }
}
