// Replacement for the maker's platform library class com.belnovik.io.endpoint.http.HttpUtil: only the members Fluo calls.
package com.belnovik.io.endpoint.http;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderUtil;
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
        flushResponseAndClose(ctx, request, status, new byte[0]);
    }

    /**
     * Answers the request with the given status and body and closes the channel.
     */
    public static void flushResponseAndClose(ChannelHandlerContext ctx, FullHttpRequest request,
            HttpResponseStatus status, byte[] content) {
        FullHttpResponse response = new DefaultFullHttpResponse(request.protocolVersion(), status,
                Unpooled.wrappedBuffer(content));
        HttpHeaderUtil.setContentLength(response, content.length);
        ctx.channel().writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
    }

    /**
     * Answers the request with 500 Internal Server Error and closes the channel.
     */
    public static void flushInternalErrorAndClose(ChannelHandlerContext ctx, FullHttpRequest request) {
        flushResponseAndClose(ctx, request, HttpResponseStatus.INTERNAL_SERVER_ERROR);
    }
}
