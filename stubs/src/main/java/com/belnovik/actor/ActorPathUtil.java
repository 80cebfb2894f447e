// Replacement for the maker's platform library class com.belnovik.actor.ActorPathUtil: only the members Fluo calls.
package com.belnovik.actor;

import akka.actor.ActorRef;

import java.net.URI;

/**
 * Converts between actor paths and the URIs that clients use, which lack the "/user" prefix.
 */
public final class ActorPathUtil {

    private static final String USER = "/user";

    private ActorPathUtil() {
    }

    /**
     * The path of ref without address and without the leading "/user", as a path-only URI.
     */
    public static URI toUriWithoutUser(ActorRef ref) {
        return URI.create(ref.path().toStringWithoutAddress().substring(USER.length()));
    }

    /**
     * The actor path for a URI path: "/user" followed by uri.
     */
    public static String toUriWithUser(String uri) {
        return USER + uri;
    }
}
