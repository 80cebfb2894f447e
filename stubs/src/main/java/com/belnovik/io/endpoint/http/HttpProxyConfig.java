// Replacement for the maker's platform library class com.belnovik.io.endpoint.http.HttpProxyConfig: only the members Fluo calls.
package com.belnovik.io.endpoint.http;

/**
 * Proxy settings for outgoing HTTP connections.
 */
public final class HttpProxyConfig {

    /**
     * The default settings: direct connections, no proxy.
     */
    public static final HttpProxyConfig DEFAULT = new HttpProxyConfig();

    private HttpProxyConfig() {
    }
}
