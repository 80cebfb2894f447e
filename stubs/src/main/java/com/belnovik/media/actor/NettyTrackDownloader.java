// Replacement for the maker's platform library class com.belnovik.media.actor.NettyTrackDownloader: only the members Fluo calls.
package com.belnovik.media.actor;

import akka.actor.Props;

import com.belnovik.io.endpoint.http.HttpClient;
import com.belnovik.media.track.DefaultHttpTrackRequestFactory;

/**
 * Downloads tracks over HTTP with Netty.
 */
public class NettyTrackDownloader {

    /**
     * Props of a downloader that sends the requests the factory builds through client.
     */
    public static Props props(HttpClient client, DefaultHttpTrackRequestFactory requestFactory) {
        throw new UnsupportedOperationException("not built yet");
    }
}
