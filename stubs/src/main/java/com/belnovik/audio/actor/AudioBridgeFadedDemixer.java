// Replacement for the maker's platform library class com.belnovik.audio.actor.AudioBridgeFadedDemixer: only the members Fluo calls.
package com.belnovik.audio.actor;

import com.belnovik.audio.AudioProtocol;

import java.util.Collections;
import java.util.function.Consumer;

/**
 * Full-duplex bridge between a WebRTC peer and the audio graph: it passes the peer's audio on to
 * its drain, and pulls the room's mix from its source in real time for the peer. So that the peer
 * does not hear its own voice back, the mix is faded down to a tenth while the peer's audio peaks
 * above -30 dBFS, at once, and faded back up within about 200 ms after it falls below.
 */
public class AudioBridgeFadedDemixer extends AudioBridge {

    private static final int VOICE = 1000;
    private static final double FADED = 0.1, RELEASE = 0.05;

    private boolean voice;
    private double gain = 1;

    public AudioBridgeFadedDemixer(Consumer<AudioProtocol.Flow.Packet> peer) {
        super(peer);
    }

    @Override
    protected void onTick(int packets) {
        if (source != null) source.tell(new AudioProtocol.Flow.Pull(packets), self());
    }

    @Override
    protected void onEndpointPacket(AudioProtocol.Flow.Packet packet) {
        int peak = 0;
        for (short sample : samples(packet)) peak = Math.max(peak, Math.abs(sample));
        voice = peak > VOICE;
    }

    @Override
    protected void onSourcePacket(AudioProtocol.Flow.Packet packet) {
        double target = voice ? FADED : 1;
        gain = target < gain ? target : gain + (target - gain) * RELEASE;
        toEndpoint(gain == 1 ? packet : sum(Collections.singletonList(packet), new double[] {gain}));
    }
}
