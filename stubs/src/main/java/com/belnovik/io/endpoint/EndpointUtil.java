// Replacement for the maker's platform library class com.belnovik.io.endpoint.EndpointUtil: only the members Fluo calls.
package com.belnovik.io.endpoint;

import io.netty.channel.ChannelHandlerContext;

/**
 * Helpers for endpoint channels.
 */
public final class EndpointUtil {

    private EndpointUtil() {
    }

    /**
     * The remote address of the context's channel, for log messages.
     */
    public static String remoteAddress(ChannelHandlerContext ctx) {
        return String.valueOf(ctx.channel().remoteAddress());
    }
}
