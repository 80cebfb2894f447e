/*
 * Upgrades an HTTP request to a websocket only when the abstract controller lookup returns an
 * actor for the request path, and answers 404 otherwise. handle stores that actor on the channel
 * before the superclass handling runs. handleConnection then appends protobuf decoding and
 * encoding, the protocol handler and a BoxViewChannelHandler, which reads the stored actor back.
 * That handler creates one ChannelAdapter actor per channel. The actor sends a Connect built from
 * the query string to the controller, passes client Acts to it, and writes the controller's
 * replies to the channel. It closes the websocket with a status code when the controller dies or
 * refuses the connect.
 */
package com.belnovik.websocket;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Props;
import akka.actor.SupervisorStrategy;
import akka.actor.Terminated;
import akka.actor.UntypedActor;
import akka.event.Logging;
import akka.event.LoggingAdapter;

import com.belnovik.fluo.box.FluoBox;
import com.belnovik.io.endpoint.http.HttpEndpoint;
import com.belnovik.io.endpoint.http.HttpUtil;
import com.belnovik.io.endpoint.http.websocket.WebSocketRequestHandler;
import com.belnovik.protocol.Protocol;
import com.belnovik.protocol.protobuf.NettyProtocolSetup;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerAppender;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.protobuf.ProtobufEncoder;
import io.netty.util.AttributeKey;
import io.netty.util.concurrent.Future;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

public abstract class DefaultWebSocketAdapter extends WebSocketRequestHandler {

    /**
     * ChannelAdapter matches these with equals, which Exception does not override, so the
     * controller must send these very instances as the ConnectError cause to get codes 5003 or
     * 4001; an equal-looking new Exception falls to 5000.
     */
    public static final Exception SERVICE_UNAVAILABLE = new Exception("Service unavailable");
    public static final Exception STREAM_NOT_FOUND = new Exception("Stream not found");
    public static final Exception ACCESS_DENIED = new Exception("Access denied.");

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultWebSocketAdapter.class);
    private static final ProtobufEncoder PROTOBUF_ENCODER = new ProtobufEncoder();
    /**
     * Carries the controller found by handle to the BoxViewChannelHandler constructor on the same
     * channel.
     */
    private static final AttributeKey<ActorRef> CONTROLLER = AttributeKey.valueOf("controller");

    /**
     * Static, so the same decoder and protocol handler instances go into every channel's pipeline.
     */
    private static final NettyProtocolSetup SETUP = new NettyProtocolSetup(
            new FluoBoxManageCodec()
    );

    private final ActorSystem system;

    public DefaultWebSocketAdapter(String protocol, ActorSystem system) {
        super(protocol);
        this.system = system;
    }

    @Override
    public boolean handle(ChannelHandlerContext ctx) throws Exception {
        final FullHttpRequest request = HttpEndpoint.request(ctx);
        final URI uri = URI.create(request.uri());
        // Only the path is used, so "/box?id=7&token=t" is looked up as "/box"; the query is read
        // later by ChannelAdapter.connectFrom.
        final ActorRef controller = controller(uri.getPath());

        // No websocket handlers are added for an unknown path; the 404 is flushed and the channel
        // closed.
        if (controller == null) {
            HttpUtil.flushResponseAndClose(ctx, request, HttpResponseStatus.NOT_FOUND);
            return true;
        }

        // Must be set before super.handle, because the BoxViewChannelHandler constructor reads
        // this attribute from the channel and would otherwise get no controller.
        ctx.attr(CONTROLLER).set(controller);
        return super.handle(ctx);
    }

    /**
     * Returns the actor serving the given path, or null to have the request rejected with 404.
     */
    protected abstract ActorRef controller(String path);

    @Override
    protected boolean handleConnection(ChannelHandlerContext ctx) {
        // The four handlers go in right after this one, in the order given, so inbound bytes are
        // decoded before BoxViewChannelHandler sees them.
        ctx.pipeline().addAfter(ctx.name(), "webSocketHandler", new ChannelHandlerAppender(
                        SETUP.protobufDecoder, // protobuf decoder. incoming bytes to FluoBox.
                        PROTOBUF_ENCODER, // protobuf encoder. outgoing Feedback to bytes.
                        SETUP.handler, // protocol handler. decodes FluoBox.Manage.Member messages.
                        new BoxViewChannelHandler(system, ctx.channel())
        ));
        return true;
    }

    public static class ChannelAdapter extends UntypedActor implements FluoBox.Sync {

        private final LoggingAdapter log = Logging.getLogger(context().system(), this);

        private final Channel channel;
        /**
         * Null until Connected arrives; then it is the sender of Connected, which can differ from
         * the controller passed to the constructor.
         */
        private ActorRef controller;

        public ChannelAdapter(Channel channel, ActorRef controller, String uri) {
            this.channel = channel;
            // Watching the creation-time controller lets its death close the socket even before
            // any Connected arrives.
            context().watch(controller);
            // Self as sender makes the controller's Connected or ConnectError reply come back to
            // this actor.
            controller.tell(connectFrom(uri), self());
        }

        @Override
        public SupervisorStrategy supervisorStrategy() {
            return SupervisorStrategy.stoppingStrategy();
        }

        @Override
        public void onReceive(Object msg) throws Exception {
            // After Connected two actors may be watched; death of the creation-time controller is
            // then ignored unless it is also the connected one.
            if (msg instanceof Terminated) {
                Terminated terminated = (Terminated)msg;
                // Before Connected the only actor watched is the controller given at creation.
                if (controller == null || terminated.actor().equals(controller))
                    closeWebSocket(channel, 5003,  "Service Unavailable");
            } else if (msg instanceof FluoBox.Sync.Connected) {
                log.debug("Connected: [{}].", channel.remoteAddress());
                controller = sender();
                context().watch(controller);
                // The client is also sent Connected, so it learns that Acts may now be sent.
                channel.writeAndFlush(msg).addListener(ChannelAdapter::onWrite);
            } else if (msg instanceof FluoBox.Sync.ConnectError) {
                FluoBox.Sync.ConnectError error = (FluoBox.Sync.ConnectError)msg;
                String errorMsg = error.cause.getMessage();
                log.debug("Connect error: [{}]", errorMsg);
                // The error is written to the client first, then the close code is chosen: 5003
                // for unavailable, 4001 for not found or denied, 5000 for any other cause.
                channel.writeAndFlush(error).addListener(ChannelAdapter::onWrite);
                if (SERVICE_UNAVAILABLE.equals(error.cause)) {
                    closeWebSocket(channel, 5003, errorMsg);
                } else if (STREAM_NOT_FOUND.equals(error.cause)) {
                    closeWebSocket(channel, 4001, errorMsg);
                } else if (ACCESS_DENIED.equals(error.cause)) {
                    closeWebSocket(channel, 4001, errorMsg);
                } else {
                    closeWebSocket(channel, 5000, errorMsg);
                }
            } else if (msg instanceof Protocol.Act) {
                // An Act before Connected fails this actor instead of being queued.
                if (controller == null)
                    throw new IllegalStateException("Received act ["+msg+"] before connected.");
                controller.tell(msg, self());
            } else {
                // Everything else, such as replies from the controller, goes straight to the
                // client through the pipeline's encoder.
                channel.writeAndFlush(msg).addListener(ChannelAdapter::onWrite);
            }
        }


        private static void onWrite(Future f) {
            if (!f.isSuccess()) {
                LOGGER.error("Message write failed.", f.cause());
            }
        }

        /**
         * For "/box?id=42&token=abc" this gives Connect("42", "abc"); a missing parameter yields
         * null from getFirst.
         */
        private static FluoBox.Sync.Connect connectFrom(String uri) {
            UriComponents components = UriComponentsBuilder.fromUriString(uri).build();
            String boxId = components.getQueryParams().getFirst("id");
            String token = components.getQueryParams().getFirst("token");
            return new FluoBox.Sync.Connect(boxId, token);
        }

    }

    /**
     * Last handler in the pipeline; ties the ChannelAdapter actor's lifetime to this handler's
     * presence in the pipeline.
     */
    private static final class BoxViewChannelHandler extends ChannelHandlerAdapter {

        private final ActorSystem system;
        private final ActorRef controller;
        private final String uri;

        private ActorRef channelAdapter;

        public BoxViewChannelHandler(ActorSystem system, Channel channel) {
            this.system = system;
            // Both values are read from the channel at construction, so handle must already have
            // set CONTROLLER.
            this.controller = channel.attr(CONTROLLER).get();
            this.uri = HttpEndpoint.request(channel).uri();
        }

        @Override
        public void handlerAdded(ChannelHandlerContext ctx) throws Exception {
            super.handlerAdded(ctx);

            // The channel id makes the actor name distinct per open channel.
            final String name = "ws-box-view-" + ctx.channel().id();

            channelAdapter = system.actorOf(
                    Props.create(
                            ChannelAdapter.class,
                            ctx.channel(),
                            controller,
                            uri
                    ),
                    name
            );
        }

        @Override
        public void handlerRemoved(ChannelHandlerContext ctx) throws Exception {
            super.handlerRemoved(ctx);
            // The null check covers removal before handlerAdded created the actor.
            if(channelAdapter!=null) {
                system.stop(channelAdapter);
            }
        }

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
            assert channelAdapter != null;
            if (msg instanceof Protocol.Act) {
                // The actor is told with its own ref as sender; any non-Act input throws so the
                // failure propagates through the pipeline.
                channelAdapter.tell(msg, channelAdapter);
            } else {
                throw new Exception("Unexpected message type: " + msg.getClass());
            }
        }
    }
}
