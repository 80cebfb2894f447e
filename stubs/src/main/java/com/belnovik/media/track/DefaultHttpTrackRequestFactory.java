// Replacement for the maker's platform library class com.belnovik.media.track.DefaultHttpTrackRequestFactory: only the members Fluo calls.
package com.belnovik.media.track;

import com.belnovik.media.actor.TrackContainerFactory;

import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.traffic.GlobalTrafficShapingHandler;

/**
 * Builds the HTTP request that downloads a track from a container.
 */
public class DefaultHttpTrackRequestFactory {

    private final GlobalTrafficShapingHandler shapingHandler;
    private final String key;

    public DefaultHttpTrackRequestFactory(GlobalTrafficShapingHandler shapingHandler, String key) {
        this.shapingHandler = shapingHandler;
        this.key = key;
    }

    /**
     * GET request for uri in the container, authorised by the container's token.
     */
    public HttpRequest request(String uri, TrackContainerFactory.Container container) {
        throw new UnsupportedOperationException("not built yet");
    }
}
