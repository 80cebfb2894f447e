package com.belnovik.fluo.box;

import com.belnovik.protocol.ProtobufMapping;
import com.belnovik.protocol.Protocol;
import com.google.protobuf.MessageLite;

/**
 * The protobuf form of FluoBox messages, a FluoBoxProtobuf.Member, in which the box keeps its
 * data in MapDB. Every FluoBox type is carried, with or without @Protobuf.
 */
public final class FluoBoxCodec {

    public static final MessageLite PROTOTYPE = FluoBoxProtobuf.Member.getDefaultInstance();

    private static final ProtobufMapping MAPPING = new ProtobufMapping(FluoBox.class);

    private FluoBoxCodec() {
    }

    public static FluoBoxProtobuf.Member encode(final FluoBox message) {
        return FluoBoxProtobuf.Member.newBuilder()
                .setType(MAPPING.typeOf(message))
                .setBody(MAPPING.bodyOf(message))
                .build();
    }

    public static Protocol decode(final MessageLite message) {
        final FluoBoxProtobuf.Member member = (FluoBoxProtobuf.Member) message;
        return MAPPING.decode(member.getType(), member.getBody());
    }
}
