// Replacement for the maker's platform library class com.belnovik.audio.control.websocket.WebSocketAdapter: only the members Fluo calls.
package com.belnovik.audio.control.websocket;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Props;
import akka.actor.UntypedActor;

import com.belnovik.audio.control.AudioControl;
import com.belnovik.audio.control.AudioControlProtobuf;
import com.belnovik.auth.Authentication;
import com.belnovik.io.endpoint.http.HttpEndpoint;
import com.belnovik.io.endpoint.http.HttpUtil;
import com.belnovik.io.endpoint.http.websocket.WebSocketRequestHandler;
import com.belnovik.protocol.Protocol;
import com.google.protobuf.GeneratedMessage;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio-control websocket, a request handler of the HttpEndpoint offered the upgrades that ask
 * for its subprotocol. A connection to a registered URI path gets its own actor, which sends
 * AudioControlAttach with the request URI (query included) as tag to the actor registered there,
 * then relays the client's acts to it and every other message it receives to the client, as
 * protobuf through the message coder (AudioControlProtobuf.Member inbound). An attach error closes
 * the websocket with the code of its UserException, or 1011; a path with nothing registered gets
 * 404.
 */
public class WebSocketAdapter extends WebSocketRequestHandler {

    private final ActorSystem system;
    private final MessageCoder coder;
    private final Map<URI, ActorRef> controllers = new ConcurrentHashMap<>();

    public WebSocketAdapter(ActorSystem system, MessageCoder coder, String protocol) {
        super(protocol);
        this.system = system;
        this.coder = coder;
    }

    /**
     * Connections to the URI's path attach to the controller, with the request URI as tag.
     */
    public void addController(URI uri, ActorRef controller) {
        controllers.put(uri, controller);
    }

    public void removeController(URI uri) {
        controllers.remove(uri);
    }

    @Override
    public boolean handle(ChannelHandlerContext ctx) throws Exception {
        FullHttpRequest request = HttpEndpoint.request(ctx);
        if (controller(request.uri()) == null) {
            HttpUtil.flushResponseAndClose(ctx, request, HttpResponseStatus.NOT_FOUND);
            return true;
        }
        return super.handle(ctx);
    }

    @Override
    protected boolean handleConnection(ChannelHandlerContext ctx) {
        String uri = HttpEndpoint.request(ctx).uri();
        ActorRef connection = system.actorOf(
                Props.create(Connection.class, ctx.channel(), controller(uri), uri, coder));
        ctx.pipeline().addAfter(ctx.name(), "audio-control", new Inbound(connection, coder));
        return true;
    }

    private ActorRef controller(String uri) {
        return controllers.get(URI.create(new QueryStringDecoder(uri).path()));
    }

    /**
     * Decodes each binary frame's content and tells it to the connection's actor.
     */
    private static final class Inbound extends ChannelHandlerAdapter {
        private final ActorRef connection;
        private final MessageCoder coder;

        private Inbound(ActorRef connection, MessageCoder coder) {
            this.connection = connection;
            this.coder = coder;
        }

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
            ByteBuf content = (ByteBuf) msg;
            try {
                Protocol message = coder.decode(AudioControlProtobuf.Member.parseFrom(new ByteBufInputStream(content)));
                if (message != null) {
                    connection.tell(message, ActorRef.noSender());
                }
            } finally {
                content.release();
            }
        }
    }

    /**
     * One websocket connection: attaches to the controller on start, stops when the channel
     * closes and closes the channel when it stops.
     */
    public static class Connection extends UntypedActor {
        private final Channel channel;
        private final ActorRef controller;
        private final String uri;
        private final MessageCoder coder;

        public Connection(Channel channel, ActorRef controller, String uri, MessageCoder coder) {
            this.channel = channel;
            this.controller = controller;
            this.uri = uri;
            this.coder = coder;
        }

        @Override
        public void preStart() {
            ActorRef self = self();
            ActorSystem system = context().system();
            channel.closeFuture().addListener(f -> system.stop(self));
            controller.tell(new AudioControl.AudioControlLink.AudioControlAttach(uri), self);
        }

        @Override
        public void postStop() {
            channel.close();
        }

        @Override
        public void onReceive(Object msg) {
            if (msg instanceof AudioControl.AudioControlLink.AudioControlAttachError) {
                Throwable cause = ((AudioControl.AudioControlLink.AudioControlAttachError) msg).cause;
                int code = cause instanceof Authentication.Users.UserException
                        ? ((Authentication.Users.UserException) cause).code : 1011;
                closeWebSocket(channel, code, cause.getMessage());
            } else if (msg instanceof Protocol.Act) {
                controller.tell(msg, self());
            } else if (msg instanceof Protocol) {
                GeneratedMessage encoded = coder.encode((Protocol) msg);
                if (encoded != null) {
                    channel.writeAndFlush(Unpooled.wrappedBuffer(encoded.toByteArray()));
                }
            } else {
                unhandled(msg);
            }
        }
    }
}
