// Replacement for the maker's platform library class com.belnovik.audio.actor.DynamicSource: only the members Fluo calls.
package com.belnovik.audio.actor;

import com.belnovik.streaming.context.StreamingContext;

/**
 * A deck that plays a track whose uri is either the path of a source actor or "mp://" plus a
 * mount path of the streaming context. A stream that fails is reported as a DecodeError.
 */
public class DynamicSource extends AudioActor {

    private final StreamingContext streamingContext;

    public DynamicSource() {
        this(null);
    }

    public DynamicSource(StreamingContext streamingContext) {
        this.streamingContext = streamingContext;
    }
}
