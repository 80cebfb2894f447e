// Replacement for the maker's platform library class com.belnovik.media.actor.image.ImageDownloader: only the members Fluo calls.
package com.belnovik.media.actor.image;

import akka.actor.UntypedActor;

import com.belnovik.media.Media;

import java.io.File;

import org.springframework.http.HttpHeaders;

/**
 * Actor that downloads images into a root directory. It answers Media.Storage.Load.
 */
public class ImageDownloader extends UntypedActor {

    private final File root;

    public ImageDownloader(File root) {
        this.root = root;
    }

    @Override
    public void onReceive(Object message) throws Exception {
        throw new UnsupportedOperationException("not built yet");
    }

    /**
     * The request that fetches the image of load.
     */
    protected ImageQuery createQuery(Media.Storage.Load load) {
        throw new UnsupportedOperationException("not built yet");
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
