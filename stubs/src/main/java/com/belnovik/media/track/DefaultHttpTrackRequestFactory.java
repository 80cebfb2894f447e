// Replacement for the maker's platform library class com.belnovik.media.track.DefaultHttpTrackRequestFactory: only the members Fluo calls.
package com.belnovik.media.track;

import com.belnovik.media.actor.TrackContainerFactory;

import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.traffic.GlobalTrafficShapingHandler;

/**
 * Builds the HTTP request that downloads a track from a container, and gives the traffic shaper
 * (null for none) its download goes through. The media key is carried as given: media files are
 * plain MP3.
 */
public class DefaultHttpTrackRequestFactory {

    private final GlobalTrafficShapingHandler shapingHandler;
    private final String key;

    public DefaultHttpTrackRequestFactory(GlobalTrafficShapingHandler shapingHandler, String key) {
        this.shapingHandler = shapingHandler;
        this.key = key;
    }

    /**
     * GET request for container.url + "/" + uri, with X-Auth-Token set to the container's token
     * when it has one.
     */
    public HttpRequest request(String uri, TrackContainerFactory.Container container) {
        HttpRequest request = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, container.url + "/" + uri);
        if (container.authToken != null) {
            request.headers().set("X-Auth-Token", container.authToken);
        }
        return request;
    }

    public GlobalTrafficShapingHandler shapingHandler() {
        return shapingHandler;
    }
}
