// Replacement for the maker's platform library class com.belnovik.io.endpoint.http.HttpEndpoint: only the members Fluo calls.
package com.belnovik.io.endpoint.http;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.FullHttpRequest;

/**
 * Netty HTTP endpoint that passes each request to its request handlers.
 */
public class HttpEndpoint {

    /**
     * The request being handled on the context's channel.
     */
    public static FullHttpRequest request(ChannelHandlerContext ctx) {
        throw new UnsupportedOperationException("not built yet");
    }

    /**
     * The request being handled on the channel.
     */
    public static FullHttpRequest request(Channel channel) {
        throw new UnsupportedOperationException("not built yet");
    }

    /**
     * Handles the request of a channel; {@link HttpEndpoint#request(ChannelHandlerContext)} gives
     * the request.
     */
    public abstract static class RequestHandler {

        /**
         * Returns true when this handler has taken the request.
         */
        public abstract boolean handle(ChannelHandlerContext ctx) throws Exception;
    }
}
