package com.belnovik.fluo.radio.node;

import com.belnovik.audio.control.AudioControlCodec;
import com.belnovik.audio.control.AudioControlProtobuf;
import com.belnovik.io.endpoint.Connector;
import com.belnovik.io.endpoint.http.websocket.WebSocketConnector;
import com.belnovik.protocol.Protocol;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;
import io.netty.util.ReferenceCountUtil;

import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import static org.junit.Assert.assertNotNull;

/**
 * A client of the node's audio-control websocket: acts go out as AudioControl members, and every
 * frame that comes in is kept as a member (all catalogues share its form), read by type name.
 */
final class ControlSocket {

    private static final Connector.Socket SOCKET = new Connector.Socket();

    final Channel channel;
    private final BlockingQueue<AudioControlProtobuf.Member> frames = new LinkedBlockingQueue<>();

    ControlSocket(int port, String path) throws Exception {
        channel = new WebSocketConnector(SOCKET, null).connect(URI.create("ws://127.0.0.1:" + port + path),
                "audio-control", new ChannelHandlerAdapter() {
                    @Override
                    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
                        try {
                            frames.add(AudioControlProtobuf.Member.parseFrom(new ByteBufInputStream((ByteBuf) msg)));
                        } finally {
                            ReferenceCountUtil.release(msg);
                        }
                    }
                }).sync().channel();
    }

    void send(Protocol act) {
        channel.writeAndFlush(Unpooled.wrappedBuffer(AudioControlCodec.encode(act).toByteArray()));
    }

    /**
     * Skips frames up to the first whose type name is type, and returns it.
     */
    AudioControlProtobuf.Member next(String type) throws InterruptedException {
        return next(member -> member.getType().equals(type));
    }

    AudioControlProtobuf.Member next(Predicate<AudioControlProtobuf.Member> match) throws InterruptedException {
        AudioControlProtobuf.Member member = within(match, 20000);
        assertNotNull("no such frame", member);
        return member;
    }

    /**
     * The first frame within the time that matches, or null.
     */
    private AudioControlProtobuf.Member within(Predicate<AudioControlProtobuf.Member> match, long millis)
            throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        AudioControlProtobuf.Member member;
        do {
            member = frames.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
        } while (member != null && !match.test(member));
        return member;
    }

    /**
     * The next frame of the AudioControl type (named by its class) that matches, decoded.
     */
    <T extends Protocol> T next(Class<T> type, Predicate<T> match) throws InterruptedException {
        return type.cast(AudioControlCodec.decode(next(member(type, match))));
    }

    <T extends Protocol> T next(Class<T> type) throws InterruptedException {
        return next(type, any -> true);
    }

    /**
     * Whether a frame of the type that matches comes within the time.
     */
    <T extends Protocol> boolean sees(Class<T> type, Predicate<T> match, long millis) throws InterruptedException {
        return within(member(type, match), millis) != null;
    }

    private static <T extends Protocol> Predicate<AudioControlProtobuf.Member> member(Class<T> type, Predicate<T> match) {
        String name = type.getEnclosingClass().getSimpleName() + "." + type.getSimpleName();
        return member -> member.getType().equals(name) && match.test(type.cast(AudioControlCodec.decode(member)));
    }

    WebSocketConnector.WebSocketCloseStatus closed() {
        channel.closeFuture().awaitUninterruptibly(10, TimeUnit.SECONDS);
        return WebSocketConnector.closeStatus(channel);
    }

    void close() {
        channel.close().syncUninterruptibly();
    }
}
