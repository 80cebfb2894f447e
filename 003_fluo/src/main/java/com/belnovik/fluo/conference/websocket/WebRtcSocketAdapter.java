/*
 * Routes WebSocket upgrade requests to registered rooms and bridges each accepted socket to a pair
 * of actors. handle looks up room options by request path and answers 404 when none match;
 * otherwise it stores the options and the full request URI on the context before the base handler
 * continues. handleConnection then appends protobuf decoding and encoding plus a
 * PeerChannelHandler. When that handler is added, it creates a ChannelAdapter actor that writes to
 * the socket and a WebRtcPeer actor under the room's context, so decoded frames flow to the peer
 * and the peer's replies go back out through the adapter.
 */
package com.belnovik.fluo.conference.websocket;

import akka.actor.ActorContext;
import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Props;
import akka.actor.UntypedActor;

import com.belnovik.audio.control.AudioControl;
import com.belnovik.auth.Authentication;
import com.belnovik.conference.ConferenceCodec;
import com.belnovik.fluo.conference.actor.RoomController;
import com.belnovik.fluo.conference.actor.WebRtcPeer;
import com.belnovik.io.endpoint.http.HttpEndpoint;
import com.belnovik.io.endpoint.http.HttpUtil;
import com.belnovik.io.endpoint.http.websocket.WebSocketRequestHandler;
import com.belnovik.protocol.Protocol;
import com.belnovik.protocol.protobuf.NettyProtocolSetup;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerAppender;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.util.AttributeKey;
import io.netty.util.concurrent.Future;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@SuppressWarnings("Convert2MethodRef")
public class WebRtcSocketAdapter extends WebSocketRequestHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(WebRtcSocketAdapter.class);
    private static final AttributeKey<RoomController.RoomOptions> ROOM_OPTIONS = AttributeKey.valueOf("room.options");
    private static final AttributeKey<String> REQUEST_URI = AttributeKey.valueOf("request.uri");
    private static final NettyProtocolSetup SETUP = new NettyProtocolSetup(ConferenceCodec.CODEC);
    private final ActorSystem system;
    /**
     * Keys must be path-only URIs, because handle drops the query string before the lookup.
     */
    private final Map<URI, RoomController.RoomOptions> roomOptions = new ConcurrentHashMap<>();


    public WebRtcSocketAdapter(ActorSystem system, String protocol) {
        super(protocol);
        this.system = system;
    }

    /**
     * A second registration for the same URI replaces the first and returns the replaced options;
     * otherwise null is returned.
     */
    public RoomController.RoomOptions addRoomOptions(URI uri, RoomController.RoomOptions options) {
        return roomOptions.put(uri, options);
    }

    public RoomController.RoomOptions removeRoomOptions(URI uri) {
        return roomOptions.remove(uri);
    }

    @Override
    public boolean handle(ChannelHandlerContext ctx) throws Exception {
        final FullHttpRequest request = HttpEndpoint.request(ctx);
        final URI uri = URI.create(request.uri());

        // Only the path is used, so a request for "/room/1?token=x" matches the key built from
        // "/room/1".
        final RoomController.RoomOptions options = roomOptions.get(URI.create(uri.getPath()));

        if (options == null) {
            // The room is unknown, so this replies 404 and closes the connection, returning true
            // so the request counts as handled.
            HttpUtil.flushResponseAndClose(ctx, request, HttpResponseStatus.NOT_FOUND);
            return true;
        }

        // The full URI, query included, is kept together with the options so that
        // PeerChannelHandler's constructor can read both later; they must be set before
        // super.handle runs.
        ctx.attr(REQUEST_URI).set(request.uri());
        ctx.attr(ROOM_OPTIONS).set(options);
        return super.handle(ctx);
    }

    @Override
    protected boolean handleConnection(ChannelHandlerContext ctx) {
        // The four handlers go right after this one, in order, so inbound frames are decoded and
        // processed before they reach the peer handler.
        ctx.pipeline().addAfter(
                ctx.name(),
                "handler",
                new ChannelHandlerAppender(new ChannelHandler[]{
                        SETUP.protobufDecoder,
                        NettyProtocolSetup.PROTOBUF_ENCODER,
                        SETUP.handler,
                        new PeerChannelHandler(ctx.channel(), system)
                }));
        return true;
    }

    /**
     * Per-connection bridge between the channel and the actors; it captures the room options and
     * request URI when it is constructed.
     */
    private static class PeerChannelHandler extends ChannelHandlerAdapter {
        private final ActorSystem system;
        private final RoomController.RoomOptions options;
        private final String uri;

        /**
         * Both refs stay null until handlerAdded runs.
         */
        private ActorRef channelAdapter;
        private ActorRef peer;

        private PeerChannelHandler(Channel channel, ActorSystem system) {
            this.system = system;
            this.options = channel.attr(ROOM_OPTIONS).get();
            this.uri = channel.attr(REQUEST_URI).get();
        }

        @Override
        public void handlerAdded(ChannelHandlerContext ctx) throws Exception {
            // Appending the channel id makes actor names unique per connection; the adapter is a
            // top-level actor of the system, while the peer is created under the context held by
            // the room options.
            String name = "peer-channel-adapter" + ctx.channel().id();
            channelAdapter = system.actorOf(Props.create(ChannelAdapter.class, ctx.channel()), name);
            String peerName = "peer-" + ctx.channel().id();
            peer = options.context.actorOf(Props.create(WebRtcPeer.class, channelAdapter, options, uri), peerName);
        }

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
            // Messages that arrive before the peer exists are dropped. Each message is sent with
            // the adapter as sender, so the peer's replies reach the socket, and it is not passed
            // further along the pipeline.
            if (peer != null) {
                peer.tell(msg, channelAdapter);
            }
        }
    }

    /**
     * Actor that writes the messages it receives to the netty channel and closes
     * the web socket on attach errors. It stops itself when the channel closes.
     */
    public static class ChannelAdapter extends UntypedActor implements Protocol {
        private final Channel channel;
        private final CloseListener closeListener;

        public ChannelAdapter(Channel channel) {
            this.channel = channel;
            // The actor's lifetime is tied to the channel: when the close future completes,
            // CloseListener stops this actor.
            this.channel.closeFuture().addListener(closeListener = new CloseListener(self(), context()));
        }

        @Override
        public void onReceive(Object message) throws Exception {
            // An attach error ends the session with a close frame; any other message is written
            // and flushed, and a failed write is only logged.
            if (message instanceof AudioControl.AudioControlLink.AudioControlAttachError)
                closeWebSocket((AudioControl.AudioControlLink.AudioControlAttachError) message);
            else
                channel.writeAndFlush(message).addListener(ChannelAdapter::onWrite);
        }

        private void closeWebSocket(AudioControl.AudioControlLink.AudioControlAttachError error) {
            // The close status defaults to 1011, a user error supplies its own code, and the
            // max-peers marker maps to 4003; the reason text is the cause's message.
            int status = 1011;
            if (error.cause instanceof Authentication.Users.UserException)
                status = ((Authentication.Users.UserException) error.cause).code;
            else if (RoomController.MAX_PEERS_REACHED.equals(error.cause))
                status = 4003;
            WebSocketRequestHandler.closeWebSocket(channel, status, error.cause.getMessage());
        }

        @Override
        public void postStop() throws Exception {
            // The listener is removed first, so closing the channel here does not ask to stop this
            // actor a second time.
            channel.closeFuture().removeListener(closeListener);
            channel.close();
        }

        private static void onWrite(Future f) {
            if (!f.isSuccess())
                LOGGER.error("Message write failed.", f.cause());
        }

        /**
         * Keeps the actor ref and context captured at construction, because the callback runs from
         * the channel's close future rather than inside message handling.
         */
        private static final class CloseListener implements ChannelFutureListener {
            private final ActorRef self;
            private final ActorContext ctx;

            private CloseListener(ActorRef self, ActorContext ctx) {
                this.self = self;
                this.ctx = ctx;
            }

            @Override
            public void operationComplete(ChannelFuture future) throws Exception {
                ctx.stop(self);
            }
        }
    }
}
