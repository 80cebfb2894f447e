// Replacement for the maker's platform library class com.belnovik.audio.actor.AudioBridgeMutedAdapter: only the members Fluo calls.
package com.belnovik.audio.actor;

import com.belnovik.audio.AudioProtocol;

import java.util.function.Consumer;

/**
 * One-way bridge between a WebRTC peer and the audio graph: it passes the peer's audio on to its
 * drain and sends the peer silence.
 */
public class AudioBridgeMutedAdapter extends AudioBridge {

    public AudioBridgeMutedAdapter(Consumer<AudioProtocol.Flow.Packet> peer) {
        super(peer);
    }

    @Override
    protected void onTick(int packets) {
        for (; packets > 0; packets--) toEndpoint(silence());
    }
}
