// Replacement for the maker's platform library class com.belnovik.protocol.protobuf.NettyProtocolSetup: only the members Fluo calls.
package com.belnovik.protocol.protobuf;

import com.belnovik.protocol.Protocol;
import com.google.protobuf.MessageLite;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.protobuf.ProtobufDecoder;
import io.netty.handler.codec.protobuf.ProtobufEncoder;

/**
 * The Netty handlers that carry a protocol over protobuf. Inbound, protobufDecoder turns each
 * ByteBuf (one whole message, no length prefix) into the codec's protobuf message and handler
 * turns that into a Protocol message; outbound, handler encodes Protocol messages and
 * PROTOBUF_ENCODER writes protobuf messages as ByteBuf. All of them are sharable, so one setup
 * serves every channel.
 */
public class NettyProtocolSetup {

    public static final ChannelHandler PROTOBUF_ENCODER = new ProtobufEncoder();

    public final ChannelHandler protobufDecoder;
    public final ChannelHandler handler;

    public NettyProtocolSetup(final ProtocolCodec codec) {
        this.protobufDecoder = new ProtobufDecoder(codec.prototype());
        this.handler = new ProtocolHandler(codec);
    }

    /**
     * Decodes the codec's protobuf messages and encodes the Protocol messages it can encode; any
     * other message passes unchanged.
     */
    @ChannelHandler.Sharable
    private static final class ProtocolHandler extends ChannelHandlerAdapter {
        private final ProtocolCodec codec;

        private ProtocolHandler(final ProtocolCodec codec) {
            this.codec = codec;
        }

        @Override
        public void channelRead(final ChannelHandlerContext ctx, final Object msg) throws Exception {
            if (msg instanceof MessageLite && codec.canDecode(msg.getClass())) {
                ctx.fireChannelRead(codec.decode((MessageLite) msg));
            } else {
                ctx.fireChannelRead(msg);
            }
        }

        @Override
        public void write(final ChannelHandlerContext ctx, final Object msg, final ChannelPromise promise) throws Exception {
            if (msg instanceof Protocol && codec.canEncode(msg.getClass())) {
                ctx.write(codec.encode((Protocol) msg), promise);
            } else {
                ctx.write(msg, promise);
            }
        }
    }
}
