package com.belnovik.auth;

import com.belnovik.protocol.ProtobufMapping;
import com.belnovik.protocol.Protocol;

/**
 * The protobuf form of Authentication messages sent to audio-control websocket clients, an
 * AuthenticationProtobuf.Member.
 */
public final class AuthenticationCodec {

    private static final ProtobufMapping MAPPING = new ProtobufMapping(Authentication.class);

    private AuthenticationCodec() {
    }

    public static AuthenticationProtobuf.Member encode(final Protocol message) {
        return AuthenticationProtobuf.Member.newBuilder()
                .setType(MAPPING.typeOf(message))
                .setBody(MAPPING.bodyOf(message))
                .build();
    }
}
