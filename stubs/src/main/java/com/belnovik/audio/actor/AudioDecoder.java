// Replacement for the maker's platform library class com.belnovik.audio.actor.AudioDecoder: only the members Fluo calls.
package com.belnovik.audio.actor;

import com.belnovik.media.Media;

import java.io.File;

/**
 * A deck that decodes a media file under the root, decrypting it when a key is given, into the
 * stream's PCM format. Each sample passes through filter.
 */
public class AudioDecoder extends AudioActor {

    private final File root;
    private final String encryptionKey;

    public AudioDecoder(File root) {
        this(root, null);
    }

    public AudioDecoder(File root, String encryptionKey) {
        this.root = root;
        this.encryptionKey = encryptionKey;
    }

    protected void onLoad(Media.Storage.Load load) throws Exception {
        throw new UnsupportedOperationException("not built yet");
    }

    /**
     * Returns the sample unchanged.
     */
    protected short filter(short value) {
        return value;
    }
}
