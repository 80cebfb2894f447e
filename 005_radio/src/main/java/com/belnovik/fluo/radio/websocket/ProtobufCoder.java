/*
 * Converts Protocol messages to and from protobuf GeneratedMessage objects for the websocket
 * MessageCoder, choosing a codec by runtime type. Encoding covers audio control, media, program
 * and authentication messages, but decoding only handles AudioControlProtobuf.Member.
 */
package com.belnovik.fluo.radio.websocket;

import com.google.protobuf.GeneratedMessage;
import com.belnovik.audio.control.AudioControl;
import com.belnovik.audio.control.AudioControlCodec;
import com.belnovik.audio.control.AudioControlProtobuf;
import com.belnovik.audio.control.websocket.MessageCoder;
import com.belnovik.auth.Authentication;
import com.belnovik.auth.AuthenticationCodec;
import com.belnovik.media.Media;
import com.belnovik.program.Program;
import com.belnovik.program.ProgramCodec;
import com.belnovik.protocol.Protocol;

public class ProtobufCoder implements MessageCoder {

    @Override public GeneratedMessage encode(Protocol msg) {
        // A class without the Protocol.Protobuf annotation gives null before any type check, so a
        // new message type needs both the annotation and a branch below.
        if (!isProtobuf(msg.getClass())){
            return null;
        } else if (msg instanceof AudioControl || msg instanceof Media) {
            return AudioControlCodec.encode(msg);
        } else if (msg instanceof Program){
            return ProgramCodec.encode(msg);
        } else if (msg instanceof Authentication){
            return AuthenticationCodec.encode(msg);
        }


        // An annotated type that matches no branch also gives null.
        return null;
    }

    @Override public Protocol decode(GeneratedMessage msg) {
        if (msg instanceof AudioControlProtobuf.Member) {
            return AudioControlCodec.decode(msg);
        } else {
            // Every other message type, null included, decodes to null.
            return null;
        }
    }

    private static boolean isProtobuf(Class<?> clasz) {
        return clasz.isAnnotationPresent(Protocol.Protobuf.class);
    }
}
