// Replacement for the maker's platform library class com.belnovik.media.actor.NettyTrackDownloader: only the members Fluo calls.
package com.belnovik.media.actor;

import akka.actor.ActorRef;
import akka.actor.Props;
import akka.actor.UntypedActor;

import com.belnovik.io.endpoint.http.HttpClient;
import com.belnovik.media.Media;
import com.belnovik.media.track.DefaultHttpTrackRequestFactory;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpHeaderUtil;
import io.netty.handler.codec.http.HttpObject;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.LastHttpContent;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Downloads tracks over HTTP with Netty. For each TrackStorage.Download it writes the response
 * body to the download's file and tells the sender Loaded progress in steps of 10 %, then
 * Loaded 100 when the file is complete, or a LoadError.
 */
public class NettyTrackDownloader extends UntypedActor {

    private final HttpClient client;
    private final DefaultHttpTrackRequestFactory requestFactory;

    public NettyTrackDownloader(HttpClient client, DefaultHttpTrackRequestFactory requestFactory) {
        this.client = client;
        this.requestFactory = requestFactory;
    }

    /**
     * Props of a downloader that sends the requests the factory builds through client.
     */
    public static Props props(HttpClient client, DefaultHttpTrackRequestFactory requestFactory) {
        return Props.create(NettyTrackDownloader.class, client, requestFactory);
    }

    @Override
    public void onReceive(Object msg) throws Exception {
        if (msg instanceof TrackStorage.Download) {
            download((TrackStorage.Download) msg);
        } else {
            unhandled(msg);
        }
    }

    private void download(TrackStorage.Download download) {
        FileReceiver receiver = new FileReceiver(download, sender(), self());
        HttpRequest request;
        try {
            request = requestFactory.request(download.uri, download.container);
        } catch (RuntimeException e) {
            receiver.fail(e);
            return;
        }
        client.send(request, requestFactory.shapingHandler(), receiver).addListener((ChannelFutureListener) f -> {
            if (!f.isSuccess()) {
                receiver.fail(f.cause());
            }
        });
    }

    /**
     * Writes one response to the file and reports once: Loaded 100 or LoadError.
     */
    private static final class FileReceiver extends SimpleChannelInboundHandler<HttpObject> {
        private final TrackStorage.Download download;
        private final ActorRef storage;
        private final ActorRef downloader;
        private OutputStream out;
        private long length;
        private long received;
        private int reported;
        private boolean done;

        private FileReceiver(TrackStorage.Download download, ActorRef storage, ActorRef downloader) {
            this.download = download;
            this.storage = storage;
            this.downloader = downloader;
        }

        @Override
        protected void messageReceived(ChannelHandlerContext ctx, HttpObject msg) throws Exception {
            if (msg instanceof HttpResponse) {
                HttpResponse response = (HttpResponse) msg;
                if (!HttpResponseStatus.OK.equals(response.status())) {
                    fail(new IOException("HTTP " + response.status()));
                    ctx.close();
                    return;
                }
                length = HttpHeaderUtil.getContentLength(response, -1);
                out = new FileOutputStream(download.file);
            }
            if (msg instanceof HttpContent && out != null && !done) {
                ByteBuf content = ((HttpContent) msg).content();
                received += content.readableBytes();
                content.readBytes(out, content.readableBytes());
                if (msg instanceof LastHttpContent) {
                    out.close();
                    done = true;
                    storage.tell(new Media.Storage.Loaded(download.uri, 100), downloader);
                    ctx.close();
                } else if (length > 0 && received < length) {
                    int step = (int) (received * 10 / length * 10);
                    if (step > reported) {
                        reported = step;
                        storage.tell(new Media.Storage.Loaded(download.uri, reported), downloader);
                    }
                }
            }
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) throws Exception {
            fail(new IOException("Connection closed before the end of " + download.uri));
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
            fail(cause);
            ctx.close();
        }

        private void fail(Throwable cause) {
            if (done) {
                return;
            }
            done = true;
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // The storage deletes the file.
                }
            }
            storage.tell(new Media.Storage.LoadError(cause, download.uri), downloader);
        }
    }
}
