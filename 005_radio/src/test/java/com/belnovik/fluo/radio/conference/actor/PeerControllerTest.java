/*
 * Tests PeerController's microphone chain end to end, with small actors around it. Setup creates
 * the controller under a Parent that forwards everything to a probe. It attaches a program Source
 * as the mic source, then reads the RoomOptions the controller sends its parent to find the mixer
 * where a peer Source joins under tag "p1". Output runs through a Tap into a ClockedAudioDrain,
 * which pulls it. The Tap writes the last sample and the byte count into atomics that the tests
 * poll, and the tests change the Sources' sample values through atomics while the chain runs.
 */
package com.belnovik.fluo.radio.conference.actor;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Props;
import akka.actor.UntypedActor;
import akka.testkit.javadsl.TestKit;

import com.belnovik.audio.AudioProtocol;
import com.belnovik.audio.actor.AudioActor;
import com.belnovik.audio.actor.ClockedAudioDrain;
import com.belnovik.audio.control.AudioControl;
import com.belnovik.audio.control.actor.AudioController;
import com.belnovik.fluo.conference.actor.RoomController;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The microphone chain of PeerController on the audio framework: program source and peer mixed,
 * clocked by a ClockedAudioDrain.
 */
public class PeerControllerTest {

    private ActorSystem system;
    private TestKit view, parent;
    private ActorRef peerController, programSource;
    /**
     * program and peer hold the constant sample each Source writes, and last holds the first
     * sample of the latest packet through the Tap. They are atomics because the test thread writes
     * or reads them while actors use them.
     */
    private final AtomicInteger program = new AtomicInteger(), peer = new AtomicInteger(), last = new AtomicInteger();
    private final AtomicLong bytes = new AtomicLong();

    @Before
    public void chain() {
        system = ActorSystem.create();
        parent = new TestKit(system);
        // Parent first sends the child's ActorRef to the probe, so the expectMsgClass(ActorRef)
        // below receives the controller and nothing else.
        system.actorOf(Props.create(Parent.class, Props.create(PeerController.class, true, 4), parent.getRef()));
        peerController = parent.expectMsgClass(ActorRef.class);
        // The program source attaches as the mic source, which builds the mic chain
        programSource = system.actorOf(Props.create(Source.class, program));
        AudioActor.attach(programSource, peerController);
        // Attaching the mic source builds the chain and announces it to the parent as RoomOptions;
        // its drain is the mixer that peers attach to.
        ActorRef micMixer = parent.expectMsgClass(RoomController.RoomOptions.class).drain;
        // The tag "p1" is what SetGain and FlipPlay address in the gain test.
        AudioActor.attach(system.actorOf(Props.create(Source.class, peer)), micMixer, "p1");
        ActorRef tap = system.actorOf(Props.create(Tap.class, last, bytes));
        AudioActor.attach(peerController, tap);
        // Nothing flows until this drain is attached, since it pulls through the tap and the
        // controller.
        AudioActor.attach(tap, system.actorOf(Props.create(ClockedAudioDrain.class)));
        view = new TestKit(system);
        AudioController.controlAttach(view.getRef(), peerController);
        // The attach confirmation is consumed here, so a test's first expectMsgClass on the view
        // receives a control reply.
        view.expectMsgClass(AudioControl.AudioControlLink.AudioControlAttached.class);
    }

    @After
    public void shutdown() {
        TestKit.shutdownActorSystem(system);
    }

    @Test
    public void theChainDeliversPcmAtTheRealTimeRate() throws InterruptedException {
        // Waiting for the first bytes keeps start-up latency out of the measured interval.
        view.awaitCond(() -> bytes.get() > 0);
        long b0 = bytes.get(), t0 = System.nanoTime();
        Thread.sleep(1000);
        double rate = (bytes.get() - b0) / ((System.nanoTime() - t0) / 1e9);
        // The byte rate must be within 10% of the expected bytes per second, so a ratio of 0.95
        // passes and 0.85 fails.
        assertEquals(1, rate / (AudioProtocol.SAMPLE_RATE * AudioProtocol.BYTES_PER_SAMPLE), 0.1);
    }

    @Test
    public void peerGainsAndMutesChangeTheMix() {
        // program is still 0, so the mix seen at the tap is the peer alone.
        peer.set(1000);
        awaitMix(1000);
        peerController.tell(new AudioControl.Transport.SetGain(0.5, "p1"), ActorRef.noSender());
        assertEquals("p1", view.expectMsgClass(AudioControl.Transport.GainSet.class).tag);
        // A gain of 0.5 halves the peer's 1000 to 500.
        awaitMix(500);
        peerController.tell(new AudioControl.Transport.FlipPlay("p1", false), ActorRef.noSender());
        assertEquals(false, view.expectMsgClass(AudioControl.Transport.PlayFlipped.class).on);
        awaitMix(0);
        // FlipPlay without a flag turns p1 back on, and the earlier 0.5 gain still applies, so the
        // mix returns to 500.
        peerController.tell(new AudioControl.Transport.FlipPlay("p1"), ActorRef.noSender());
        assertEquals(true, view.expectMsgClass(AudioControl.Transport.PlayFlipped.class).on);
        awaitMix(500);
    }

    @Test
    public void theCompressorDucksTheProgramWhileTheSidechainIsLoud() {
        peerController.tell(new AudioControl.Microphone.SetThreshold(5), ActorRef.noSender());
        // The reply reports -20 for the argument 5, checked with no tolerance.
        assertEquals(-20, view.expectMsgClass(AudioControl.Microphone.ThresholdSet.class).value, 0);
        program.set(8000);
        awaitMix(8000);
        peer.set(16000);
        // Unreduced, 8000 plus 16000 would reach 24000. A value in [16000, 20000) means the
        // program contributes less than 4000 while the peer is loud.
        view.awaitCond(() -> last.get() >= 16000 && last.get() < 16000 + 4000);
        peer.set(0);
        // Once the peer is silent, the program must come back to between 7900 and 8000.
        view.awaitCond(() -> last.get() > 7900 && last.get() <= 8000);
    }

    @Test
    public void detachingTheMicSourceLeavesTheChainRunningOnSilence() {
        program.set(8000);
        awaitMix(8000);
        AudioActor.detach(programSource, peerController);
        awaitMix(0);
        long before = bytes.get();
        // After the detach, more than ten packets must still pass the tap while the mix reads 0.
        view.awaitCond(() -> bytes.get() > before + 10 * AudioActor.PACKET_SIZE);
    }

    @Test
    public void aMicSourceThatDetachesAndAttachesAgainGetsANewChain() {
        program.set(8000);
        AudioActor.detach(programSource, peerController);
        AudioActor.attach(programSource, peerController);
        // Attaching again builds a new chain, announced with a fresh RoomOptions that is consumed
        // here.
        parent.expectMsgClass(RoomController.RoomOptions.class);
        awaitMix(8000);
    }

    private void awaitMix(int value) {
        // Exact equality works because every sample a Source sends has the same value.
        view.awaitCond(Duration.ofSeconds(2), () -> last.get() == value);
    }

    /** Creates the controller as its child, which sends its RoomOptions to the parent. */
    public static class Parent extends UntypedActor {
        private final ActorRef probe;

        public Parent(Props child, ActorRef probe) {
            this.probe = probe;
            // The child is named "microphones", and its ref goes to the probe with the Parent as
            // sender.
            probe.tell(context().actorOf(child, "microphones"), self());
        }

        @Override
        public void onReceive(Object message) {
            // Forwarding with the original sender lets the probe see who sent each message.
            probe.tell(message, sender());
        }
    }

    /** Answers each pull with packets of one constant sample value. */
    public static class Source extends AudioActor {
        private final AtomicInteger value;

        public Source(AtomicInteger value) {
            this.value = value;
        }

        @Override
        public void onReceive(Object message) {
            // Only Pull is answered, with as many packets as its force asks for.
            if (!(message instanceof AudioProtocol.Flow.Pull)) return;
            for (int n = 0; n < ((AudioProtocol.Flow.Pull) message).force; n++) {
                // Each packet is PACKET_SIZE bytes of 16-bit samples; reverseBytes before the
                // big-endian writeShort puts them in little-endian order.
                ByteBuf data = Unpooled.buffer(PACKET_SIZE);
                while (data.isWritable()) data.writeShort(Short.reverseBytes((short) value.get()));
                sender().tell(new AudioProtocol.Flow.Packet(data), self());
            }
        }
    }

    /** Passes packets on, keeping the last sample and the bytes passed. */
    public static class Tap extends AudioActor.Processor {
        private final AtomicInteger last;
        private final AtomicLong bytes;

        public Tap(AtomicInteger last, AtomicLong bytes) {
            this.last = last;
            this.bytes = bytes;
        }

        @Override
        protected void onPacket(AudioProtocol.Flow.Packet packet) {
            // Because the Sources send constant samples, the first sample stands for the whole
            // packet.
            last.set(samples(packet)[0]);
            bytes.addAndGet(packet.data.readableBytes());
            // The packet is passed on so the drain receives audio and keeps pulling.
            emit(packet);
        }
    }
}
