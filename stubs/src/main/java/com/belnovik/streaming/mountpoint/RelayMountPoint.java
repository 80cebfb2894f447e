// Replacement for the maker's platform library class com.belnovik.streaming.mountpoint.RelayMountPoint: only the members Fluo calls.
package com.belnovik.streaming.mountpoint;

import java.net.URI;

/**
 * A mount point fed by pulling an external stream from one of its source URIs.
 */
public class RelayMountPoint extends MountPoint {

    private final String[] sourceUris;

    public RelayMountPoint(String path, String[] sourceUris) {
        super(path);
        this.sourceUris = sourceUris;
    }

    /**
     * The source URI being relayed.
     */
    public URI getSourceUri() {
        throw new UnsupportedOperationException("not built yet");
    }
}
