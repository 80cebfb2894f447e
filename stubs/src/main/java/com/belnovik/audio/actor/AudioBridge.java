// Replacement for the maker's platform library: the base that the classes AudioBridgeFadedDemixer and AudioBridgeMutedAdapter share.
package com.belnovik.audio.actor;

import akka.actor.ActorRef;
import akka.actor.Cancellable;

import com.belnovik.audio.AudioProtocol;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import scala.concurrent.duration.Duration;

/**
 * Bridge between the audio graph and an endpoint outside it, such as a WebRTC peer. Packets the
 * endpoint gives (told to the bridge with no sender) are queued, and answer the pulls of the drain
 * the bridge is attached to, silence when none is queued. In real time, every 10 ms, onTick owes
 * the endpoint a packet, handed over with toEndpoint.
 */
abstract class AudioBridge extends AudioActor {

    private static final String TICK = "tick";
    private static final long FRAMES_PER_PACKET = PACKET_SIZE / AudioProtocol.BYTES_PER_SAMPLE;
    /**
     * Endpoint packets kept for the drain: 200 ms; older ones are dropped.
     */
    private static final int MAX_QUEUE = 20;

    private final Consumer<AudioProtocol.Flow.Packet> endpoint;
    private final Deque<AudioProtocol.Flow.Packet> queue = new ArrayDeque<>();
    private final Cancellable ticks;
    private final long start = System.nanoTime();
    private long ticked;
    /**
     * The room's side that feeds the endpoint, once attached.
     */
    protected ActorRef source;

    AudioBridge(Consumer<AudioProtocol.Flow.Packet> endpoint) {
        this.endpoint = endpoint;
        ticks = context().system().scheduler().schedule(Duration.Zero(), Duration.create(10, TimeUnit.MILLISECONDS),
                self(), TICK, context().dispatcher(), self());
    }

    @Override
    public void onReceive(Object message) throws Exception {
        if (message instanceof AudioProtocol.AudioLink.AudioAttach) {
            source = sender();
            source.tell(new AudioProtocol.AudioLink.AudioAttached(((AudioProtocol.AudioLink.AudioAttach) message).tag), self());
        } else if (message instanceof AudioProtocol.AudioLink.AudioDetach) {
            sender().tell(new AudioProtocol.AudioLink.AudioDetached(((AudioProtocol.AudioLink.AudioDetach) message).tag), self());
            if (sender().equals(source)) source = null;
        } else if (message instanceof AudioProtocol.Flow.Pull) {
            for (int n = ((AudioProtocol.Flow.Pull) message).force; n > 0; n--)
                sender().tell(queue.isEmpty() ? silence() : queue.remove(), self());
        } else if (message instanceof AudioProtocol.Flow.Packet) {
            if (sender().equals(source)) {
                onSourcePacket((AudioProtocol.Flow.Packet) message);
            } else {
                onEndpointPacket((AudioProtocol.Flow.Packet) message);
                queue.add((AudioProtocol.Flow.Packet) message);
                if (queue.size() > MAX_QUEUE) queue.remove();
            }
        } else if (TICK.equals(message)) {
            long due = (System.nanoTime() - start) / 1000 * AudioProtocol.SAMPLE_RATE / 1_000_000 / FRAMES_PER_PACKET + 1;
            if (due > ticked) onTick((int) (due - ticked));
            ticked = due;
        } else if (!(message instanceof AudioProtocol.AudioLink.AudioAttached || message instanceof AudioProtocol.AudioLink.AudioDetached)) {
            unhandled(message);
        }
    }

    /**
     * The endpoint is owed this many packets.
     */
    protected abstract void onTick(int packets);

    /**
     * A packet the source gave after a pull.
     */
    protected void onSourcePacket(AudioProtocol.Flow.Packet packet) {
    }

    /**
     * A packet the endpoint gave, before it is queued for the drain.
     */
    protected void onEndpointPacket(AudioProtocol.Flow.Packet packet) {
    }

    protected void toEndpoint(AudioProtocol.Flow.Packet packet) {
        endpoint.accept(packet);
    }

    @Override
    public void postStop() {
        ticks.cancel();
    }
}
