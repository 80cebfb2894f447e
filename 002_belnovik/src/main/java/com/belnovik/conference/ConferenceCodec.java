/*
 * Encodes Conference messages into the ConferenceProtobuf.Member wrapper and decodes them back,
 * through the single shared instance CODEC. Both directions rest on one mapping over the
 * Conference class: encode takes the type tag and body from it, and decode either parses a Member
 * from a stream or takes an already parsed one, then asks the mapping for the message. prototype
 * gives the default Member, the type that incoming bytes are parsed as.
 */
package com.belnovik.conference;

import com.belnovik.protocol.ProtobufMapping;
import com.belnovik.protocol.Protocol;
import com.belnovik.protocol.protobuf.ProtocolCodec;
import com.google.protobuf.MessageLite;

import java.io.IOException;
import java.io.InputStream;

/**
 * The protobuf form of Conference messages, a ConferenceProtobuf.Member, for WebRTC signalling
 * over websockets and for data channels. Only @Protobuf messages are encoded.
 */
public final class ConferenceCodec implements ProtocolCodec {

    private static final ProtobufMapping MAPPING = new ProtobufMapping(Conference.class);

    public static final ConferenceCodec CODEC = new ConferenceCodec();

    private ConferenceCodec() {
    }

    @Override
    public boolean canEncode(final Class<?> type) {
        // A type carried by the mapping but lacking @Protobuf gives true from supports yet false
        // here.
        return supports(type) && type.isAnnotationPresent(Protocol.Protobuf.class);
    }

    @Override
    public boolean canDecode(final Class<?> type) {
        // Decoding is chosen by the wire type, any Member class or subclass, not by the Conference
        // type inside it.
        return ConferenceProtobuf.Member.class.isAssignableFrom(type);
    }

    @Override
    public boolean supports(final Class<?> type) {
        return MAPPING.carries(type);
    }

    @Override
    public ConferenceProtobuf.Member encode(final Protocol message) {
        return ConferenceProtobuf.Member.newBuilder()
                .setType(MAPPING.typeOf(message))
                .setBody(MAPPING.bodyOf(message))
                .build();
    }

    @Override
    public Protocol decode(final InputStream input) throws IOException {
        // parseFrom reads the stream to its end as one Member, so the stream must hold exactly one
        // message.
        return decode(ConferenceProtobuf.Member.parseFrom(input));
    }

    @Override
    public Protocol decode(final MessageLite message) {
        final ConferenceProtobuf.Member member = (ConferenceProtobuf.Member) message;
        return MAPPING.decode(member.getType(), member.getBody());
    }

    @Override
    public String protocolName() {
        return "conference";
    }

    @Override
    public MessageLite prototype() {
        return ConferenceProtobuf.Member.getDefaultInstance();
    }
}
