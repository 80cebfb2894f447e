// Replacement for the maker's platform library interface com.belnovik.protocol.protobuf.ProtocolCodec: only the members Fluo calls.
package com.belnovik.protocol.protobuf;

import com.belnovik.protocol.Protocol;
import com.google.protobuf.MessageLite;

import java.io.IOException;
import java.io.InputStream;

/**
 * A protocol's protobuf codec as a Netty pipeline uses it: which classes it encodes and decodes,
 * the conversions both ways, and the prototype that parses its wire messages.
 */
public interface ProtocolCodec {

    /** Whether messages of this class are written by encode. */
    boolean canEncode(Class<?> type);

    /** Whether protobuf messages of this class are read by decode. */
    boolean canDecode(Class<?> type);

    /** Whether this class belongs to the codec's protocol. */
    boolean supports(Class<?> type);

    MessageLite encode(Protocol message);

    /** Reads one whole protobuf message from the stream. */
    Protocol decode(InputStream input) throws IOException;

    Protocol decode(MessageLite message);

    /** The name under which the protocol is negotiated, e.g. as a websocket subprotocol. */
    String protocolName();

    MessageLite prototype();
}
