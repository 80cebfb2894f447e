// Replacement for the maker's platform library class com.belnovik.io.endpoint.http.HttpClient: only the members Fluo calls.
package com.belnovik.io.endpoint.http;

/**
 * Netty HTTP client, a Spring bean that the track downloader uses.
 */
public class HttpClient {
}
