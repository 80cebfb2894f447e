/*
 * Converts AudioControl and Media messages to and from the AudioControlProtobuf.Member wrapper:
 * encode asks one shared mapping for the message's type tag and body, and decode casts the
 * incoming message and hands its type and body back to that same mapping.
 */
package com.belnovik.audio.control;

import com.belnovik.media.Media;
import com.belnovik.protocol.ProtobufMapping;
import com.belnovik.protocol.Protocol;
import com.google.protobuf.GeneratedMessage;

/**
 * The protobuf form of AudioControl and Media messages on the audio-control websocket, an
 * AudioControlProtobuf.Member.
 */
public final class AudioControlCodec {

    private static final ProtobufMapping MAPPING = new ProtobufMapping(AudioControl.class, Media.class);

    private AudioControlCodec() {
    }

    public static AudioControlProtobuf.Member encode(final Protocol message) {
        return AudioControlProtobuf.Member.newBuilder()
                .setType(MAPPING.typeOf(message))
                .setBody(MAPPING.bodyOf(message))
                .build();
    }

    /**
     * The cast throws ClassCastException for any message that is not an
     * AudioControlProtobuf.Member.
     */
    public static Protocol decode(final GeneratedMessage message) {
        final AudioControlProtobuf.Member member = (AudioControlProtobuf.Member) message;
        return MAPPING.decode(member.getType(), member.getBody());
    }
}
