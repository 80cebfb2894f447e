/*
 * Every Netty callback here only sends a message to the actor, so channel, connected, pending and
 * retryTimeout are changed only inside onReceive. The constructor starts the first connect, and
 * its ChannelFuture comes back as a message. A close of the channel comes back as ChannelClosed,
 * which schedules RETRY. Frames decoded by the pipeline reach MessageBridgeChannelAdapter, which
 * tells this actor with itself as sender. That sender is how onMessage tells server Feedback apart
 * from Acts sent by the parent.
 */
package com.belnovik.websocket;

import akka.actor.ActorRef;
import akka.actor.UntypedActor;
import akka.event.Logging;
import akka.event.LoggingAdapter;

import com.belnovik.fluo.box.FluoBox;
import com.belnovik.io.endpoint.Connector;
import com.belnovik.io.endpoint.http.HttpProxyConfig;
import com.belnovik.io.endpoint.http.websocket.WebSocketConnector;
import com.belnovik.protocol.Protocol;
import com.belnovik.protocol.protobuf.NettyProtocolSetup;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerAppender;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.protobuf.ProtobufEncoder;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

import java.net.URI;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.concurrent.duration.FiniteDuration;

/**
 * Holds one client websocket to url and reconnects with growing delays. Acts are queued until the
 * server's Connected, server Feedback goes to the parent, and the parent is told CHANNEL_OPEN and
 * ChannelClosed.
 */
public class WebSocketConnectorAdapter extends UntypedActor implements FluoBox {

    /**
     * Sent to the parent on each successful connect, before the server's Connected arrives.
     */
    public static final String CHANNEL_OPEN ="CHANNEL_OPEN";

    /**
     * Self-message from the scheduler that triggers the next connect attempt.
     */
    private static final String RETRY = "RETRY";
    private static final long MAX_RETRY_TIMEOUT = 60; // max retry timeout is 60 seconds.
    private static final Logger LOGGER = LoggerFactory.getLogger(WebSocketConnectorAdapter.class);
    /**
     * Websocket subprotocol requested on each connect.
     */
    private static final String WS_PROTOCOL = "fluo-box";

    private static final NettyProtocolSetup SETUP = new NettyProtocolSetup(
            new FluoBoxManageCodec()
    );

    private static final ProtobufEncoder PROTOBUF_ENCODER = new ProtobufEncoder();

    private final LoggingAdapter log = Logging.getLogger(context().system(), this);
    /**
     * Kept as a field so the same listener instance can be removed before the actor closes a
     * channel itself.
     */
    private final GenericFutureListener<ChannelFuture> closeListener = (f) ->
        self().tell(new ChannelClosed(WebSocketConnector.closeStatus(f.channel())), self());

    /**
     * Acts received while not connected, written in arrival order once the server's Connected
     * arrives.
     */
    private final List<Protocol.Act> pending = new LinkedList<>();

    private final String url;
    private final WebSocketConnector connector;

    private Channel channel;
    private boolean connected;
    /**
     * Doubled after each scheduled retry and capped at MAX_RETRY_TIMEOUT: delays are 2, 4, 8, 16,
     * 32, 60, 60 seconds, afresh after each connection.
     */
    private long retryTimeout = 2; // retry timeout in seconds.

    public WebSocketConnectorAdapter(String url, Connector.Socket connector) {
        this.url = url;
        this.connector = new WebSocketConnector(connector, HttpProxyConfig.DEFAULT);
        // The outcome of this first attempt arrives later as a ChannelFuture message.
        reconnect();
    }

    @Override
    public void onReceive(Object msg) throws Exception {
        if (msg instanceof ChannelFuture)
            onConnected((ChannelFuture)msg);
        else if (RETRY.equals(msg))
            reconnect();
        else if (msg instanceof ChannelClosed)
            scheduleReconnect((ChannelClosed)msg);
        else if (msg instanceof FluoBox)
            onMessage((FluoBox)msg);
    }

    @Override
    public void postStop() throws Exception {
        if (channel == null)
            return;
        // The listener is removed before closing, so a stopped actor schedules no retry.
        channel.closeFuture().removeListener(closeListener);
        channel.close();
        channel = null;
    }

    private void onConnected(ChannelFuture future) {
        // Any channel still held from an earlier attempt is closed and forgotten before the new
        // one is taken.
        if (channel != null) {
            channel.close();
            channel.closeFuture().removeListener(closeListener);
            channel = null;
        }
        if (future.isSuccess()) {
            log.debug("Established connection to: [{}]", url);
            channel = future.channel();
            // A successful connect resets the backoff, so the next failure waits 2 seconds again.
            retryTimeout = 2;
            channel.closeFuture().addListener(closeListener);
            context().parent().tell(CHANNEL_OPEN, self());
        } else {
            log.warning("Failed to connect: {}", future.cause().getMessage());
            // A failed connect takes the same path as a close with unknown status, so the parent
            // also receives ChannelClosed with null status.
            scheduleReconnect(new ChannelClosed(null));
        }
    }

    private void reconnect() {
        if (channel != null) {
            channel.close();
            channel.closeFuture().removeListener(closeListener);
            channel = null;
        }
        connector.connect(URI.create(url), WS_PROTOCOL,
                new ChannelHandlerAppender(
                        // protobuf decoder. incoming bytes to FluoBox.
                        SETUP.protobufDecoder,
                        // protobuf encoder. outgoing Feedback to bytes.
                        PROTOBUF_ENCODER,
                        // protocol handler. decodes FluoBox.Manage.Member messages.
                        SETUP.handler,
                        //local channel protocol handler. bridges Feedback messages to actor.
                        new MessageBridgeChannelAdapter(self())
                )
        ).addListener(future -> self().tell(future, self()));
    }

    private void onMessage(FluoBox message) {
        // Self as sender marks a message that came from the server through
        // MessageBridgeChannelAdapter.
        if (sender().equals(self()) && message instanceof Protocol.Feedback) {
            // The server takes Acts only after its Connected: pending Acts are written, then
            // flushed once, when it arrives.
            if (message instanceof Sync.Connected) {
                connected = true;
                pending.forEach(act->channel.write(act));
                pending.clear();
                channel.flush();
            }
            // Connected itself is also passed to the parent, after the queued Acts are flushed.
            context().parent().tell(message, self());
        } else if (message instanceof Protocol.Act) {
            Protocol.Act act = (Protocol.Act) message;
            // connected is checked first, so channel is not dereferenced while it may be null;
            // pending is kept across reconnects until the next Connected.
            if (!connected || !channel.isActive()) {
                pending.add(act);
            } else {
                channel.writeAndFlush(act).addListener(WebSocketConnectorAdapter::onWrite);
            }
        } else {
            log.debug("Received unexpected message type: [{}]", message.getClass());
            unhandled(message);
        }
    }

    private void scheduleReconnect(ChannelClosed closed) {
        connected = false;
        WebSocketConnector.WebSocketCloseStatus status = closed.status;
        if (status != null)
            log.debug("Connection closed. {} - {}", status.reason, status.code);
        else
            log.debug("Connection closed for unknown reason.");

        log.debug("Will retry to connect in {} ..", retryTimeout);
        // The delay used is the value before doubling; when 32 doubles to 64 it is clamped to 60.
        FiniteDuration duration = FiniteDuration.create(retryTimeout, TimeUnit.SECONDS);
        context().system().scheduler().scheduleOnce(duration, self(), RETRY, context().dispatcher(), self());
        retryTimeout = retryTimeout*2;

        if (retryTimeout >= MAX_RETRY_TIMEOUT) // limit to max timeout
            retryTimeout = MAX_RETRY_TIMEOUT;

        // The parent hears of every close, including each failed connect attempt.
        context().parent().tell(closed, self());
    }

    private static void onWrite(Future f) {
        if (!f.isSuccess()) {
            LOGGER.error("Message write failed.", f.cause());
        }
    }

    /**
     * Last pipeline handler on the client side; forwards each decoded message to the actor.
     */
    private static final class MessageBridgeChannelAdapter extends ChannelHandlerAdapter {

        private final ActorRef ref;

        private MessageBridgeChannelAdapter(ActorRef ref) {
            this.ref = ref;
        }

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
            // Using ref as sender is what makes onMessage treat the message as coming from the
            // server.
            ref.tell(msg, ref);
        }
    }

    /**
     * status is null when the connection attempt itself failed.
     */
    public static final class ChannelClosed {
        public final WebSocketConnector.WebSocketCloseStatus status;
        public ChannelClosed(WebSocketConnector.WebSocketCloseStatus status) {
            this.status = status;
        }
    }
}
