// Replacement for the maker's platform library class com.belnovik.streaming.mountpoint.MountPoint: only the members Fluo calls.
package com.belnovik.streaming.mountpoint;

import com.belnovik.streaming.connection.StreamingConnection;

import java.net.URI;

/**
 * A path of the streaming context that one source feeds and listeners read.
 */
public abstract class MountPoint {

    private final URI uri;

    protected MountPoint(String path) {
        this.uri = URI.create(path);
    }

    public URI getUri() {
        return uri;
    }

    /**
     * Returns null while no source is connected.
     */
    public StreamingConnection getSource() {
        throw new UnsupportedOperationException("not built yet");
    }
}
