// Replacement for the maker's platform library class com.belnovik.io.endpoint.http.HttpUtil: only the members Fluo calls.
package com.belnovik.io.endpoint.http;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;

/**
 * Writes HTTP responses and closes the channel.
 */
public final class HttpUtil {

    private HttpUtil() {
    }

    /**
     * Answers the request with an empty response of the given status and closes the channel.
     */
    public static void flushResponseAndClose(ChannelHandlerContext ctx, FullHttpRequest request,
            HttpResponseStatus status) {
        throw new UnsupportedOperationException("not built yet");
    }

    /**
     * Answers the request with the given status and body and closes the channel.
     */
    public static void flushResponseAndClose(ChannelHandlerContext ctx, FullHttpRequest request,
            HttpResponseStatus status, byte[] content) {
        throw new UnsupportedOperationException("not built yet");
    }

    /**
     * Answers the request with 500 Internal Server Error and closes the channel.
     */
    public static void flushInternalErrorAndClose(ChannelHandlerContext ctx, FullHttpRequest request) {
        throw new UnsupportedOperationException("not built yet");
    }
}
