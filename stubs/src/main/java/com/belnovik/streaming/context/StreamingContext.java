// Replacement for the maker's platform library class com.belnovik.streaming.context.StreamingContext: only the members Fluo calls.
package com.belnovik.streaming.context;

import com.belnovik.streaming.connection.StreamingConnection;
import com.belnovik.streaming.metadata.MetadataUtil;
import com.belnovik.streaming.mountpoint.MountPoint;
import com.belnovik.streaming.mountpoint.RelayMountPoint;

import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.ServerChannel;
import io.netty.channel.local.LocalAddress;
import io.netty.channel.local.LocalServerChannel;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * The in-process streaming server: holds the mount points that sources publish to and listeners
 * read from, and reports mount point, connection and metadata events to its event bus. It speaks
 * Icecast-style HTTP on host:port and, for sources in the same process, on a local address. A
 * source pushes to a mount point with PUT or SOURCE and Basic auth that the mount point accepts,
 * and sets its title with GET /admin/metadata?mount=...&mode=updinfo&song=... under the same auth;
 * a listener GETs a mount point and gets the stream, with the title every METAINT bytes when it
 * sends "Icy-MetaData: 1". The source URI of a relay mount point is pulled from the time it is
 * added, and again, from the next URI, RETRY_SECONDS after each failure or end.
 */
public class StreamingContext {

    private static final String UNAUTHORIZED = "401 Unauthorized\r\nWWW-Authenticate: Basic realm=\"streaming\"";

    private static final int METAINT = 16000;
    private static final int RETRY_SECONDS = 5;

    private final EventBus eventBus;
    private final Map<String, MountPoint> mountPoints = new ConcurrentHashMap<>();
    private final EventLoopGroup group = new NioEventLoopGroup();
    private final Channel server;
    private final Channel localServer;

    public StreamingContext(EventBus eventBus, String host, int port, LocalAddress localAddress) throws InterruptedException {
        this.eventBus = eventBus;
        server = bind(NioServerSocketChannel.class, new InetSocketAddress(host, port));
        localServer = bind(LocalServerChannel.class, localAddress);
    }

    /**
     * Returns null when no mount point is registered under the URI's path.
     */
    public MountPoint getMountPoint(URI uri) {
        return mountPoints.get(uri.getPath());
    }

    public void addMountPoint(MountPoint mountPoint) throws StreamingComponentException {
        if (mountPoints.putIfAbsent(mountPoint.getUri().getPath(), mountPoint) != null) {
            throw new StreamingComponentException("Mount point exists: " + mountPoint.getUri());
        }
        eventBus.publish(new Event.MountPointEvent(mountPoint.getUri()));
        if (mountPoint instanceof RelayMountPoint) relay((RelayMountPoint) mountPoint);
    }

    /**
     * Removes the mount point and closes its source and listeners.
     */
    public void removeMountPoint(URI uri) throws StreamingComponentException {
        MountPoint mountPoint = mountPoints.remove(uri.getPath());
        if (mountPoint == null) throw new StreamingComponentException("No mount point: " + uri);
        mountPoint.close();
        eventBus.publish(new Event.MountPointEvent(mountPoint.getUri()));
    }

    /**
     * The port the context listens on (given as 0, a free one is picked).
     */
    public int port() {
        return ((InetSocketAddress) server.localAddress()).getPort();
    }

    /**
     * Stops listening and closes every connection.
     */
    public void close() {
        mountPoints.clear();
        server.close();
        localServer.close();
        group.shutdownGracefully();
    }

    private Channel bind(Class<? extends ServerChannel> type, SocketAddress address) throws InterruptedException {
        return new ServerBootstrap().group(group).channel(type).childHandler(new ChannelInitializer<Channel>() {
            @Override
            protected void initChannel(Channel channel) {
                channel.pipeline().addLast(new Peer());
            }
        }).bind(address).sync().channel();
    }

    private void relay(RelayMountPoint mountPoint) {
        URI uri = mountPoint.getSourceUri();
        int port = uri.getPort() < 0 ? 80 : uri.getPort();
        String path = uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
        String request = "GET " + path + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()) + " HTTP/1.0\r\n"
                + "Host: " + uri.getHost() + ":" + port + "\r\nIcy-MetaData: 1\r\n\r\n";
        new Bootstrap().group(group).channel(NioSocketChannel.class).handler(new Relay(mountPoint))
                .connect(uri.getHost(), port).addListener((ChannelFutureListener) future -> {
                    if (future.isSuccess()) future.channel().writeAndFlush(ascii(request));
                    else retry(mountPoint);
                });
    }

    private void retry(RelayMountPoint mountPoint) {
        if (mountPoints.get(mountPoint.getUri().getPath()) != mountPoint) return;
        mountPoint.nextSourceUri();
        group.schedule(() -> relay(mountPoint), RETRY_SECONDS, TimeUnit.SECONDS);
    }

    private void sourceConnected(MountPoint mountPoint, Channel channel) {
        mountPoint.setSource(new StreamingConnection(channel));
        eventBus.publish(new Event.ConnectionEvent(mountPoint.getUri(), Event.PeerType.SOURCE, Event.ConnectionEvent.State.CONNECTED));
    }

    private void sourceDisconnected(MountPoint mountPoint, Channel channel) {
        StreamingConnection source = mountPoint.getSource();
        if (source == null || source.getChannel() != channel) return;
        mountPoint.setSource(null);
        eventBus.publish(new Event.ConnectionEvent(mountPoint.getUri(), Event.PeerType.SOURCE, Event.ConnectionEvent.State.DISCONNECTED));
    }

    private static ByteBuf ascii(String text) {
        return Unpooled.copiedBuffer(text, StandardCharsets.ISO_8859_1);
    }

    /**
     * Answers with a status line, header lines and a body, and closes the connection.
     */
    private static void reply(ChannelHandlerContext ctx, String status, String body) {
        ctx.writeAndFlush(ascii("HTTP/1.0 " + status + "\r\n\r\n" + body)).addListener(ChannelFutureListener.CLOSE);
    }

    private static boolean authorized(MountPoint mountPoint, Map<String, String> headers) {
        String authorization = headers.getOrDefault("Authorization", "");
        if (!authorization.startsWith("Basic ")) return false;
        String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()),
                StandardCharsets.UTF_8).split(":", 2);
        return credentials.length == 2 && mountPoint.authenticate(credentials[0], credentials[1]);
    }

    /**
     * Reads the head of an HTTP message, its start line and headers; what follows is the body.
     */
    private abstract static class Exchange extends ChannelHandlerAdapter {

        private ByteBuf head = Unpooled.buffer();

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
            ByteBuf data = (ByteBuf) msg;
            try {
                if (head == null) {
                    onBody(ctx, data);
                    return;
                }
                head.writeBytes(data);
                int end = 3;
                while (end < head.writerIndex() && !(head.getByte(end) == '\n' && head.getByte(end - 1) == '\r'
                        && head.getByte(end - 2) == '\n' && head.getByte(end - 3) == '\r')) end++;
                if (end >= head.writerIndex()) return;
                String[] lines = head.toString(0, end - 3, StandardCharsets.ISO_8859_1).split("\r\n");
                Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                for (int i = 1; i < lines.length; i++) {
                    int colon = lines[i].indexOf(':');
                    if (colon > 0) headers.put(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
                }
                ByteBuf rest = head.slice(end + 1, head.writerIndex() - end - 1);
                head = null;
                onHead(ctx, lines[0].split(" "), headers);
                if (rest.isReadable() && ctx.channel().isOpen()) onBody(ctx, rest);
            } finally {
                data.release();
            }
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            ctx.close();
        }

        protected abstract void onHead(ChannelHandlerContext ctx, String[] start, Map<String, String> headers);

        protected abstract void onBody(ChannelHandlerContext ctx, ByteBuf data);
    }

    /**
     * A connection to the server: a source, a listener or a metadata update.
     */
    private final class Peer extends Exchange {

        private MountPoint mountPoint;
        private boolean source;
        private Listener listener;

        @Override
        protected void onHead(ChannelHandlerContext ctx, String[] start, Map<String, String> headers) {
            QueryStringDecoder query = new QueryStringDecoder(start[1]);
            if ("GET".equals(start[0]) && "/admin/metadata".equals(query.path())) {
                updateMetadata(ctx, query.parameters(), headers);
                return;
            }
            mountPoint = mountPoints.get(query.path());
            if (mountPoint == null) {
                reply(ctx, "404 Not Found", "");
            } else if ("PUT".equals(start[0]) || "SOURCE".equals(start[0])) {
                if (!authorized(mountPoint, headers)) {
                    reply(ctx, UNAUTHORIZED, "");
                } else if (mountPoint.getSource() != null) {
                    reply(ctx, "403 Mountpoint in use", "");
                } else {
                    if (headers.containsKey("Content-Type")) mountPoint.setContentType(headers.get("Content-Type"));
                    if ("100-continue".equalsIgnoreCase(headers.get("Expect"))) ctx.write(ascii("HTTP/1.1 100 Continue\r\n\r\n"));
                    ctx.writeAndFlush(ascii("HTTP/1.0 200 OK\r\n\r\n"));
                    source = true;
                    sourceConnected(mountPoint, ctx.channel());
                }
            } else if ("GET".equals(start[0])) {
                // The stream that other threads write reaches the channel after this head
                boolean icy = "1".equals(headers.get("Icy-MetaData"));
                listener = new Listener(ctx.channel(), mountPoint, icy);
                mountPoint.addListener(listener);
                ctx.writeAndFlush(ascii("HTTP/1.0 200 OK\r\nContent-Type: " + mountPoint.getContentType()
                        + "\r\nCache-Control: no-cache\r\n" + (icy ? "icy-metaint: " + METAINT + "\r\n" : "") + "\r\n"));
                eventBus.publish(new Event.ConnectionEvent(mountPoint.getUri(), Event.PeerType.LISTENER, Event.ConnectionEvent.State.CONNECTED));
            } else {
                reply(ctx, "405 Method Not Allowed", "");
            }
        }

        private void updateMetadata(ChannelHandlerContext ctx, Map<String, List<String>> parameters, Map<String, String> headers) {
            MountPoint target = mountPoints.get(parameters.getOrDefault("mount", List.of("")).get(0));
            if (target == null) {
                reply(ctx, "404 Not Found", "");
            } else if (!authorized(target, headers)) {
                reply(ctx, UNAUTHORIZED, "");
            } else if (!List.of("updinfo").equals(parameters.get("mode")) || !parameters.containsKey("song")) {
                reply(ctx, "400 Bad Request", "");
            } else {
                String metadata = MetadataUtil.icyMetadata(parameters.get("song").get(0));
                target.setMetadata(metadata);
                eventBus.publish(new Event.MetadataEvent(target.getUri(), metadata));
                reply(ctx, "200 OK\r\nContent-Type: text/xml", "<?xml version=\"1.0\"?>\n<iceresponse><message>"
                        + "Metadata update successful</message><return>1</return></iceresponse>\n");
            }
        }

        @Override
        protected void onBody(ChannelHandlerContext ctx, ByteBuf data) {
            if (source) mountPoint.write(data);
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) {
            if (listener != null) {
                mountPoint.removeListener(listener);
                eventBus.publish(new Event.ConnectionEvent(mountPoint.getUri(), Event.PeerType.LISTENER, Event.ConnectionEvent.State.DISCONNECTED));
            } else if (source) {
                sourceDisconnected(mountPoint, ctx.channel());
            }
        }
    }

    /**
     * The pull of a relay mount point's source URI; the stream's ICY metadata, when it has any,
     * becomes the mount point's metadata.
     */
    private final class Relay extends Exchange {

        private final RelayMountPoint mountPoint;
        private int metaint;
        // Stream bytes before the next metadata block, and the block being read
        private int left;
        private byte[] metadata;
        private int read;

        Relay(RelayMountPoint mountPoint) {
            this.mountPoint = mountPoint;
        }

        @Override
        protected void onHead(ChannelHandlerContext ctx, String[] start, Map<String, String> headers) {
            if (!"200".equals(start[1]) || mountPoints.get(mountPoint.getUri().getPath()) != mountPoint) {
                ctx.close();
                return;
            }
            metaint = left = Integer.parseInt(headers.getOrDefault("icy-metaint", "0"));
            if (headers.containsKey("Content-Type")) mountPoint.setContentType(headers.get("Content-Type"));
            sourceConnected(mountPoint, ctx.channel());
        }

        @Override
        protected void onBody(ChannelHandlerContext ctx, ByteBuf data) {
            while (data.isReadable()) {
                if (metaint == 0 || left > 0) {
                    int length = metaint == 0 ? data.readableBytes() : Math.min(left, data.readableBytes());
                    mountPoint.write(data.readSlice(length));
                    left -= length;
                } else if (metadata == null) {
                    metadata = new byte[data.readUnsignedByte() * 16];
                    read = 0;
                } else {
                    int length = Math.min(metadata.length - read, data.readableBytes());
                    data.readBytes(metadata, read, length);
                    read += length;
                }
                if (metadata != null && read == metadata.length) {
                    String text = new String(metadata, StandardCharsets.UTF_8).replace("\0", "").trim();
                    if (!text.isEmpty()) {
                        mountPoint.setMetadata(text);
                        eventBus.publish(new Event.MetadataEvent(mountPoint.getUri(), text));
                    }
                    metadata = null;
                    left = metaint;
                }
            }
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) {
            sourceDisconnected(mountPoint, ctx.channel());
            retry(mountPoint);
        }
    }

    /**
     * A listener connection; with ICY metadata, a metadata block follows every METAINT bytes of
     * the stream: the title when it changed since the last block, an empty block otherwise. While
     * the connection cannot take more, the stream skips it.
     */
    private static final class Listener implements MountPoint.Listener {

        private final Channel channel;
        private final MountPoint mountPoint;
        private final boolean icy;
        private int left = METAINT;
        private String sent;

        Listener(Channel channel, MountPoint mountPoint, boolean icy) {
            this.channel = channel;
            this.mountPoint = mountPoint;
            this.icy = icy;
        }

        @Override
        public void write(ByteBuf data) {
            if (!channel.isWritable()) return;
            for (int at = data.readerIndex(); at < data.writerIndex(); ) {
                int length = icy ? Math.min(left, data.writerIndex() - at) : data.writerIndex() - at;
                channel.write(data.slice(at, length).retain());
                at += length;
                if (icy && (left -= length) == 0) {
                    channel.write(metadataBlock());
                    left = METAINT;
                }
            }
            channel.flush();
        }

        private ByteBuf metadataBlock() {
            String metadata = mountPoint.getMetadata();
            if (metadata == null || metadata.equals(sent)) return Unpooled.wrappedBuffer(new byte[1]);
            sent = metadata;
            byte[] text = metadata.getBytes(StandardCharsets.UTF_8);
            int blocks = (text.length + 15) / 16;
            return Unpooled.buffer(1 + blocks * 16).writeByte(blocks).writeBytes(text).writeZero(blocks * 16 - text.length);
        }

        @Override
        public void close() {
            channel.close();
        }
    }

    /**
     * Receives every event of the context.
     */
    public interface EventBus {
        void publish(Event event);
    }

    /**
     * An event of the context; each kind carries the URI of its mount point.
     */
    public interface Event {

        enum PeerType {SOURCE, LISTENER}

        /**
         * A mount point was added or removed.
         */
        final class MountPointEvent implements Event {
            public final URI uri;

            public MountPointEvent(URI uri) {
                this.uri = uri;
            }
        }

        /**
         * A source or listener connected to or disconnected from a mount point.
         */
        final class ConnectionEvent implements Event {
            public final URI uri;
            public final PeerType type;
            public final State state;

            public enum State {CONNECTED, DISCONNECTED}

            public ConnectionEvent(URI uri, PeerType type, State state) {
                this.uri = uri;
                this.type = type;
                this.state = state;
            }
        }

        /**
         * A source sent stream metadata, in its raw ICY form (for example "StreamTitle='...';").
         */
        final class MetadataEvent implements Event {
            public final URI uri;
            public final String metadata;

            public MetadataEvent(URI uri, String metadata) {
                this.uri = uri;
                this.metadata = metadata;
            }
        }
    }
}
