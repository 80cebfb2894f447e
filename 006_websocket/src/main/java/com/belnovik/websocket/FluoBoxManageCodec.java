/*
 * Adapts the manage-protobuf codec to ProtocolCodec for NettyProtocolSetup, delegating encoding,
 * both decodes, the protocol name and the prototype message to the static members of the
 * same-named class in the fluo.box.manage package.
 */
package com.belnovik.websocket;

import com.google.protobuf.MessageLite;
import com.belnovik.fluo.box.FluoBox;
import com.belnovik.fluo.box.manage.FluoBoxManageProtobuf;
import com.belnovik.protocol.Protocol;
import com.belnovik.protocol.protobuf.ProtocolCodec;

import java.io.IOException;
import java.io.InputStream;

public class FluoBoxManageCodec implements ProtocolCodec {
    @Override
    public boolean canEncode(Class<?> aClass) {
        // A FluoBox type without the Protocol.Protobuf annotation is supported but not encodable.
        return supports(aClass) && aClass.isAnnotationPresent(Protocol.Protobuf.class);
    }

    @Override
    public boolean canDecode(Class<?> aClass) {
        // Decoding is decided on the generated protobuf Member classes, not on FluoBox types.
        return FluoBoxManageProtobuf.Member.class.isAssignableFrom(aClass);
    }

    @Override
    public boolean supports(Class<?> aClass) {
        return FluoBox.class.isAssignableFrom(aClass);
    }

    @Override
    public MessageLite encode(Protocol protocol) {
        return com.belnovik.fluo.box.manage.FluoBoxManageCodec.encode(protocol);
    }

    @Override
    public Protocol decode(InputStream inputStream) throws IOException {
        return com.belnovik.fluo.box.manage.FluoBoxManageCodec.decode(inputStream);
    }

    @Override
    public Protocol decode(MessageLite messageLite) {
        return com.belnovik.fluo.box.manage.FluoBoxManageCodec.decode(messageLite);
    }

    @Override
    public String protocolName() {
        return com.belnovik.fluo.box.manage.FluoBoxManageCodec.PROTOCOL_NAME;
    }

    @Override
    public MessageLite prototype() {
        return com.belnovik.fluo.box.manage.FluoBoxManageCodec.PROTOTYPE;
    }
}
