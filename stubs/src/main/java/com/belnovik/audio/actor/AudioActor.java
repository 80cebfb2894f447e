// Replacement for the maker's platform library class com.belnovik.audio.actor.AudioActor: only the members Fluo calls.
package com.belnovik.audio.actor;

import akka.actor.ActorRef;
import akka.actor.Terminated;
import akka.actor.UntypedActor;
import akka.event.Logging;
import akka.event.LoggingAdapter;

import com.belnovik.audio.AudioProtocol;
import com.belnovik.audio.AudioTimeUnit;
import com.belnovik.audio.AudioUtils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the audio graph: a source is attached to a drain under an optional tag, and the drain
 * pulls packets from its sources. The stream is 44.1 kHz 16-bit signed little-endian stereo PCM.
 * The flow: the source sends the drain an AudioAttach (the drain answers AudioAttached), the
 * drain sends Pull(n) and the source answers with n Packets of PACKET_SIZE bytes; AudioDetach
 * (answered by AudioDetached) ends the link. A processor is both, with designs that handle its links.
 */
public abstract class AudioActor extends UntypedActor {

    /**
     * Bytes of one packet: 10 ms, 441 stereo frames.
     */
    public static final int PACKET_SIZE = (int) AudioTimeUnit.MILLISECONDS.toBytes(10);

    protected final LoggingAdapter log = Logging.getLogger(context().system(), this);

    /**
     * Attaches source to drain: the drain receives an AudioAttach from the source.
     */
    public static void attach(ActorRef source, ActorRef drain) {
        attach(source, drain, null);
    }

    public static void attach(ActorRef source, ActorRef drain, String tag) {
        drain.tell(new AudioProtocol.AudioLink.AudioAttach(tag), source);
    }

    public static void detach(ActorRef source, ActorRef drain) {
        detach(source, drain, null);
    }

    public static void detach(ActorRef source, ActorRef drain, String tag) {
        drain.tell(new AudioProtocol.AudioLink.AudioDetach(tag), source);
    }

    @Override
    public void onReceive(Object message) throws Exception {
        unhandled(message);
    }

    /**
     * A packet of silence.
     */
    protected static AudioProtocol.Flow.Packet silence() {
        return new AudioProtocol.Flow.Packet(Unpooled.wrappedBuffer(new byte[PACKET_SIZE]), true);
    }

    /**
     * The samples of a packet, both channels interleaved.
     */
    protected static short[] samples(AudioProtocol.Flow.Packet packet) {
        ByteBuf data = packet.data;
        short[] samples = new short[data.readableBytes() / 2];
        for (int i = 0; i < samples.length; i++)
            samples[i] = Short.reverseBytes(data.getShort(data.readerIndex() + 2 * i));
        return samples;
    }

    /**
     * Sums the packets, each scaled by its gain, clipped to 16 bits.
     */
    protected static AudioProtocol.Flow.Packet sum(List<AudioProtocol.Flow.Packet> packets, double[] gains) {
        double[] sum = new double[PACKET_SIZE / 2];
        boolean silence = true;
        for (int k = 0; k < packets.size(); k++) {
            short[] samples = samples(packets.get(k));
            if (samples.length > sum.length) sum = Arrays.copyOf(sum, samples.length);
            for (int i = 0; i < samples.length; i++) sum[i] += samples[i] * gains[k];
            silence &= packets.get(k).silence;
        }
        ByteBuf data = Unpooled.buffer(sum.length * 2);
        for (double value : sum) data.writeShort(Short.reverseBytes(AudioUtils.clipCheck(value)));
        return new AudioProtocol.Flow.Packet(data, silence);
    }

    /**
     * How a processor handles its links; the drain design handles the links of its inputs.
     */
    public static class ProcessorDesign {

        private final Processor processor;
        private ProcessorDrainDesign drainDesign;

        public ProcessorDesign(Processor processor) {
            this.processor = processor;
        }

        protected ProcessorDrainDesign makeDrainDesign() {
            return new ProcessorDrainDesign(this);
        }

        private ProcessorDrainDesign drainDesign() {
            if (drainDesign == null) drainDesign = makeDrainDesign();
            return drainDesign;
        }

        /**
         * Handles the attach and detach of sources that feed the processor: by default the sender
         * becomes, or stops being, an input of the processor.
         */
        public static class ProcessorDrainDesign {

            private final ProcessorDesign design;

            public ProcessorDrainDesign(ProcessorDesign design) {
                this.design = design;
            }

            protected void onAttach(AudioProtocol.AudioLink.AudioAttach attach) {
                design.processor.addInput(attach.tag);
            }

            protected void onDetach(AudioProtocol.AudioLink.AudioDetach detach) {
                design.processor.removeInput(design.processor.sender());
                design.processor.sender().tell(new AudioProtocol.AudioLink.AudioDetached(detach.tag), design.processor.self());
            }
        }
    }

    /**
     * An actor that is both a drain of its sources and a source for its drains. A pull from a
     * drain is passed on to every input; once each input has given a packet, the packets are mixed
     * into one that reaches onPacket, and emit passes it on to every drain that pulled. Without
     * inputs a pull is answered with silence.
     */
    public abstract static class Processor extends AudioActor {

        /**
         * Packets kept for a drain that pulls less than the others: one second.
         */
        private static final int MAX_QUEUE = 100;

        private final Map<ActorRef, Input> inputs = new LinkedHashMap<>();
        private final Map<ActorRef, Output> outputs = new LinkedHashMap<>();
        private ProcessorDesign design;
        // Packets asked of the inputs and not emitted yet
        private int pending;

        protected Design makeDesign() {
            return new Design(this);
        }

        @Override
        public void onReceive(Object message) throws Exception {
            if (message instanceof AudioProtocol.AudioLink.AudioAttach) {
                design().drainDesign().onAttach((AudioProtocol.AudioLink.AudioAttach) message);
            } else if (message instanceof AudioProtocol.AudioLink.AudioDetach) {
                design().drainDesign().onDetach((AudioProtocol.AudioLink.AudioDetach) message);
            } else if (message instanceof AudioProtocol.AudioLink.AudioAttached) {
                output(sender());
            } else if (message instanceof AudioProtocol.AudioLink.AudioDetached) {
                outputs.remove(sender());
            } else if (message instanceof AudioProtocol.Flow.Pull) {
                onPull(((AudioProtocol.Flow.Pull) message).force);
            } else if (message instanceof AudioProtocol.Flow.Packet) {
                onInputPacket((AudioProtocol.Flow.Packet) message);
            } else if (message instanceof Terminated) {
                outputs.remove(((Terminated) message).actor());
                removeInput(((Terminated) message).actor());
            } else {
                unhandled(message);
            }
        }

        /**
         * A packet pulled in, mixed from every input; passed on by default.
         */
        protected void onPacket(AudioProtocol.Flow.Packet packet) {
            emit(packet);
        }

        /**
         * Passes a packet on to every drain, as far as each has pulled.
         */
        protected void emit(AudioProtocol.Flow.Packet packet) {
            pending = Math.max(0, pending - 1);
            for (Map.Entry<ActorRef, Output> output : outputs.entrySet()) {
                Deque<AudioProtocol.Flow.Packet> queue = output.getValue().queue;
                queue.add(new AudioProtocol.Flow.Packet(packet.data.duplicate(), packet.silence));
                if (queue.size() > MAX_QUEUE) queue.remove();
                flush(output.getKey(), output.getValue());
            }
        }

        /**
         * Mixes one packet of each input, tags in the same order: a single packet is passed as it
         * is, several are summed.
         */
        protected AudioProtocol.Flow.Packet mix(List<String> tags, List<AudioProtocol.Flow.Packet> packets) {
            if (packets.size() == 1) return packets.get(0);
            double[] gains = new double[packets.size()];
            Arrays.fill(gains, 1);
            return sum(packets, gains);
        }

        private ProcessorDesign design() {
            if (design == null) design = makeDesign();
            return design;
        }

        private Output output(ActorRef drain) {
            Output output = outputs.get(drain);
            if (output == null) {
                outputs.put(drain, output = new Output());
                context().watch(drain);
            }
            return output;
        }

        private void addInput(String tag) {
            ActorRef source = sender();
            inputs.put(source, new Input(tag));
            context().watch(source);
            source.tell(new AudioProtocol.AudioLink.AudioAttached(tag), self());
            // A new input owes the packets still pending from the others
            if (pending > 0) source.tell(new AudioProtocol.Flow.Pull(pending), self());
        }

        private void removeInput(ActorRef source) {
            if (inputs.remove(source) == null) return;
            if (inputs.isEmpty()) {
                for (int i = pending; i > 0; i--) onPacket(silence());
            } else {
                mixReady();
            }
        }

        private void onPull(int force) {
            Output output = output(sender());
            output.owed += force;
            flush(sender(), output);
            // Packets still pending reach this drain too, so only the rest is pulled
            if (output.owed > pending) {
                int more = output.owed - pending;
                pending += more;
                if (inputs.isEmpty()) {
                    for (int i = 0; i < more; i++) onPacket(silence());
                } else {
                    inputs.keySet().forEach(input -> input.tell(new AudioProtocol.Flow.Pull(more), self()));
                }
            }
        }

        private void onInputPacket(AudioProtocol.Flow.Packet packet) {
            Input input = inputs.get(sender());
            if (input == null) return;
            input.queue.add(packet);
            mixReady();
        }

        private void mixReady() {
            while (!inputs.isEmpty() && inputs.values().stream().noneMatch(input -> input.queue.isEmpty())) {
                List<String> tags = new ArrayList<>();
                List<AudioProtocol.Flow.Packet> packets = new ArrayList<>();
                inputs.values().forEach(input -> {
                    tags.add(input.tag);
                    packets.add(input.queue.remove());
                });
                onPacket(mix(tags, packets));
            }
        }

        private void flush(ActorRef drain, Output output) {
            while (output.owed > 0 && !output.queue.isEmpty()) {
                drain.tell(output.queue.remove(), self());
                output.owed--;
            }
        }

        private static final class Input {
            final String tag;
            final Deque<AudioProtocol.Flow.Packet> queue = new ArrayDeque<>();

            Input(String tag) {
                this.tag = tag;
            }
        }

        private static final class Output {
            final Deque<AudioProtocol.Flow.Packet> queue = new ArrayDeque<>();
            int owed;
        }

        /**
         * The design of a processor, built from the processor it belongs to.
         */
        public static class Design extends ProcessorDesign {

            public Design(Processor processor) {
                super(processor);
            }
        }
    }
}
