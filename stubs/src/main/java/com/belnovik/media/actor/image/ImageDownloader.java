// Replacement for the maker's platform library class com.belnovik.media.actor.image.ImageDownloader: only the members Fluo calls.
package com.belnovik.media.actor.image;

import akka.actor.ActorRef;
import akka.actor.UntypedActor;

import com.belnovik.media.Media;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.springframework.http.HttpHeaders;

/**
 * Actor that downloads images into a root directory. It answers Media.Storage.Load with Loaded
 * 100 once the image of its query is stored as root/keyOf(uri), or with LoadError.
 */
public class ImageDownloader extends UntypedActor {

    private final File root;
    private final HttpClient client = HttpClient.newHttpClient();

    public ImageDownloader(File root) {
        this.root = root;
    }

    @Override
    public void preStart() throws Exception {
        root.mkdirs();
    }

    @Override
    public void onReceive(Object message) throws Exception {
        if (message instanceof Media.Storage.Load) {
            download(createQuery((Media.Storage.Load) message));
        } else {
            unhandled(message);
        }
    }

    /**
     * The request that fetches the image of load.
     */
    protected ImageQuery createQuery(Media.Storage.Load load) {
        return new ImageQuery(load, load.uri, new HttpHeaders());
    }

    /**
     * Header values that are null are left out.
     */
    private void download(ImageQuery query) {
        String uri = query.load.uri;
        File file = new File(root, Media.Storage.Util.keyOf(uri));
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(query.uri));
        query.headers.forEach((name, values) -> values.stream().filter(v -> v != null).forEach(v -> request.header(name, v)));
        ActorRef requester = sender();
        ActorRef self = self();
        client.sendAsync(request.build(), info -> info.statusCode() == 200
                ? HttpResponse.BodySubscribers.ofFile(file.toPath())
                : HttpResponse.BodySubscribers.replacing(null)).whenComplete((response, e) -> {
                    if (e == null && response.statusCode() == 200) {
                        requester.tell(new Media.Storage.Loaded(uri, 100), self);
                    } else {
                        if (e != null) {
                            file.delete();
                        }
                        requester.tell(new Media.Storage.LoadError(e != null ? e
                                : new IOException("HTTP " + response.statusCode()), uri), self);
                    }
                });
    }

    /**
     * An image request: the Load it answers, the URL to fetch and the request headers.
     */
    public static final class ImageQuery {
        public final Media.Storage.Load load;
        public final String uri;
        public final HttpHeaders headers;

        public ImageQuery(Media.Storage.Load load, String uri, HttpHeaders headers) {
            this.load = load;
            this.uri = uri;
            this.headers = headers;
        }
    }
}
