// Replacement for the maker's platform library class com.belnovik.media.actor.TrackContainerFactory: only the members Fluo calls.
package com.belnovik.media.actor;

import akka.actor.UntypedActor;

/**
 * Gives track containers. A container factory actor answers "getContainer" with a
 * {@link Container}, and "containerExpired" with a fresh one. This one gives a plain HTTP
 * container at a fixed URL, with no token.
 */
public class TrackContainerFactory extends UntypedActor {

    private final String url;

    public TrackContainerFactory(String url) {
        this.url = url;
    }

    @Override
    public void onReceive(Object msg) throws Exception {
        if ("getContainer".equals(msg) || "containerExpired".equals(msg)) {
            sender().tell(new Container(url, null), self());
        } else {
            unhandled(msg);
        }
    }

    /**
     * Where tracks are downloaded from, and the token that authorises it.
     */
    public static class Container {
        public final String url;
        public final String authToken;

        public Container(String url, String authToken) {
            this.url = url;
            this.authToken = authToken;
        }
    }
}
