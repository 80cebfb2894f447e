// Replacement for the maker's platform library interface com.belnovik.audio.control.websocket.MessageCoder: only the members Fluo calls.
package com.belnovik.audio.control.websocket;

import com.belnovik.protocol.Protocol;
import com.google.protobuf.GeneratedMessage;

/**
 * Turns the messages of an audio-control websocket into protobuf messages and back. Either
 * direction returns null for a message it does not carry.
 */
public interface MessageCoder {

    GeneratedMessage encode(Protocol message);

    Protocol decode(GeneratedMessage message);
}
