package com.belnovik.fluo.box.manage;

import com.belnovik.fluo.box.FluoBox;
import com.belnovik.fluo.box.node.FluoBoxNode;
import com.belnovik.protocol.ProtobufMapping;
import com.belnovik.protocol.Protocol;
import com.google.protobuf.MessageLite;

import java.io.IOException;
import java.io.InputStream;

/**
 * The protobuf form of the messages between a box and its manager, a FluoBoxManageProtobuf.Member:
 * the FluoBox, FluoBoxManage and FluoBoxNode catalogues.
 */
public final class FluoBoxManageCodec {

    /** The websocket subprotocol of the box's connection to its manager. */
    public static final String PROTOCOL_NAME = "fluo-box";

    public static final MessageLite PROTOTYPE = FluoBoxManageProtobuf.Member.getDefaultInstance();

    private static final ProtobufMapping MAPPING =
            new ProtobufMapping(FluoBox.class, FluoBoxManage.class, FluoBoxNode.class);

    private FluoBoxManageCodec() {
    }

    public static FluoBoxManageProtobuf.Member encode(final Protocol message) {
        return FluoBoxManageProtobuf.Member.newBuilder()
                .setType(MAPPING.typeOf(message))
                .setBody(MAPPING.bodyOf(message))
                .build();
    }

    public static Protocol decode(final InputStream input) throws IOException {
        return decode(FluoBoxManageProtobuf.Member.parseFrom(input));
    }

    public static Protocol decode(final MessageLite message) {
        final FluoBoxManageProtobuf.Member member = (FluoBoxManageProtobuf.Member) message;
        return MAPPING.decode(member.getType(), member.getBody());
    }
}
