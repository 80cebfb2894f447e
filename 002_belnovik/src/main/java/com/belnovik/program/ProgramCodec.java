package com.belnovik.program;

import com.belnovik.protocol.ProtobufMapping;
import com.belnovik.protocol.Protocol;

/**
 * The protobuf form of Program messages sent to audio-control websocket clients, a
 * ProgramProtobuf.Member.
 */
public final class ProgramCodec {

    private static final ProtobufMapping MAPPING = new ProtobufMapping(Program.class);

    private ProgramCodec() {
    }

    public static ProgramProtobuf.Member encode(final Protocol message) {
        return ProgramProtobuf.Member.newBuilder()
                .setType(MAPPING.typeOf(message))
                .setBody(MAPPING.bodyOf(message))
                .build();
    }
}
