// Replacement for the maker's platform library class com.belnovik.streaming.mountpoint.RelayMountPoint: only the members Fluo calls.
package com.belnovik.streaming.mountpoint;

import java.net.URI;

/**
 * A mount point fed by pulling an external stream from one of its source URIs: the streaming
 * context pulls the current one, and moves on to the next each time a pull fails or ends.
 */
public class RelayMountPoint extends MountPoint {

    private final String[] sourceUris;
    private volatile int current;

    public RelayMountPoint(String path, String[] sourceUris) {
        super(path);
        this.sourceUris = sourceUris;
    }

    /**
     * The source URI being relayed.
     */
    public URI getSourceUri() {
        return URI.create(sourceUris[current]);
    }

    /**
     * Moves on to the next source URI, after the last back to the first.
     */
    public void nextSourceUri() {
        current = (current + 1) % sourceUris.length;
    }
}
