// Replacement for the maker's platform library class com.belnovik.audio.actor.ClockedAudioDrain: only the members Fluo calls.
package com.belnovik.audio.actor;

import akka.actor.ActorRef;
import akka.actor.Cancellable;
import akka.actor.Terminated;

import com.belnovik.audio.AudioProtocol;

import java.util.concurrent.TimeUnit;

import scala.concurrent.duration.Duration;

/**
 * The end of an audio chain: pulls from its source in real time, so it is the clock of the chain.
 * Every 10 ms it pulls the packets due since the source attached; the packets are dropped.
 */
public class ClockedAudioDrain extends AudioActor {

    private static final String TICK = "tick";
    private static final long FRAMES_PER_PACKET = PACKET_SIZE / AudioProtocol.BYTES_PER_SAMPLE;

    private ActorRef source;
    private Cancellable ticks;
    private long start;
    private long pulled;

    @Override
    public void onReceive(Object message) throws Exception {
        if (message instanceof AudioProtocol.AudioLink.AudioAttach) {
            source = sender();
            context().watch(source);
            source.tell(new AudioProtocol.AudioLink.AudioAttached(((AudioProtocol.AudioLink.AudioAttach) message).tag), self());
            start = System.nanoTime();
            pulled = 0;
            if (ticks == null) {
                ticks = context().system().scheduler().schedule(Duration.Zero(), Duration.create(10, TimeUnit.MILLISECONDS),
                        self(), TICK, context().dispatcher(), self());
            }
        } else if (message instanceof AudioProtocol.AudioLink.AudioDetach) {
            sender().tell(new AudioProtocol.AudioLink.AudioDetached(((AudioProtocol.AudioLink.AudioDetach) message).tag), self());
            if (sender().equals(source)) source = null;
        } else if (message instanceof Terminated) {
            if (((Terminated) message).actor().equals(source)) source = null;
        } else if (TICK.equals(message)) {
            onTick();
        } else if (!(message instanceof AudioProtocol.Flow.Packet)) {
            unhandled(message);
        }
    }

    private void onTick() {
        if (source == null) return;
        long micros = (System.nanoTime() - start) / 1000;
        long due = micros * AudioProtocol.SAMPLE_RATE / 1_000_000 / FRAMES_PER_PACKET + 1;
        if (due > pulled) {
            source.tell(new AudioProtocol.Flow.Pull((int) (due - pulled)), self());
            pulled = due;
        }
    }

    @Override
    public void postStop() {
        if (ticks != null) ticks.cancel();
    }
}
