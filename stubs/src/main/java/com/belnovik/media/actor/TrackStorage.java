// Replacement for the maker's platform library class com.belnovik.media.actor.TrackStorage: only the members Fluo calls.
package com.belnovik.media.actor;

import akka.actor.UntypedActor;

import java.io.File;

/**
 * Actor that downloads tracks from its providers into a root directory kept under a space limit.
 * It answers Media.Storage.Load and takes SpaceLimiter.UpdateSpaceLimit.
 */
public class TrackStorage extends UntypedActor {

    private final File root;
    private final ProviderConfiguration primary;
    private final ProviderConfiguration secondary;
    private int spaceLimit;

    /**
     * spaceLimit is in GiB; secondary may be null.
     */
    public TrackStorage(File root, int spaceLimit, ProviderConfiguration primary,
            ProviderConfiguration secondary) {
        this.root = root;
        this.spaceLimit = spaceLimit;
        this.primary = primary;
        this.secondary = secondary;
    }

    @Override
    public void onReceive(Object message) throws Exception {
        throw new UnsupportedOperationException("not built yet");
    }

    /**
     * Duration in milliseconds of the downloaded file; ext is the extension with its leading dot.
     */
    protected long mediaDuration(String filePath, String ext) {
        throw new UnsupportedOperationException("not built yet");
    }
}
