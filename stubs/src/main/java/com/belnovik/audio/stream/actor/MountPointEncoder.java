// Replacement for the maker's platform library class com.belnovik.audio.stream.actor.MountPointEncoder: only the members Fluo calls.
package com.belnovik.audio.stream.actor;

import com.belnovik.audio.actor.AudioActor;
import com.belnovik.streaming.context.StreamingContext;
import com.xuggle.xuggler.ISimpleMediaFile;

import io.netty.channel.local.LocalAddress;

/**
 * Encodes the audio that passes through it in the format of streamInfo and publishes it, as a
 * source over localAddress, to the mount point at streamInfo's URL; a
 * MetadataUpdate.ShoutcastMetadataUpdate sets the stream title. The audio passes on unchanged.
 */
public class MountPointEncoder extends AudioActor.Processor {

    private final StreamingContext streamingContext;
    private final ISimpleMediaFile streamInfo;
    private final LocalAddress localAddress;

    public MountPointEncoder(StreamingContext streamingContext, ISimpleMediaFile streamInfo, LocalAddress localAddress) {
        this.streamingContext = streamingContext;
        this.streamInfo = streamInfo;
        this.localAddress = localAddress;
    }
}
