// Replacement for the maker's platform library class com.belnovik.streaming.metadata.MetadataUpdate: only the members Fluo calls.
package com.belnovik.streaming.metadata;

/**
 * A metadata change sent to an encoder, which passes it on to the stream's listeners.
 */
public interface MetadataUpdate {

    /**
     * Sets the ICY StreamTitle of a stream.
     */
    final class ShoutcastMetadataUpdate implements MetadataUpdate {
        public final String title;

        public ShoutcastMetadataUpdate(String title) {
            this.title = title;
        }
    }
}
