// Replacement for the maker's platform library class com.belnovik.audio.actor.AudioActor: only the members Fluo calls.
package com.belnovik.audio.actor;

import akka.actor.ActorRef;
import akka.actor.UntypedActor;
import akka.event.Logging;
import akka.event.LoggingAdapter;

import com.belnovik.audio.AudioProtocol;

/**
 * Base of the audio graph: a source is attached to a drain under an optional tag, and the drain
 * pulls packets from its sources. A processor is both, with designs that handle its links.
 */
public abstract class AudioActor extends UntypedActor {

    protected final LoggingAdapter log = Logging.getLogger(context().system(), this);

    /**
     * Attaches source to drain: the drain receives an AudioAttach from the source.
     */
    public static void attach(ActorRef source, ActorRef drain) {
        attach(source, drain, null);
    }

    public static void attach(ActorRef source, ActorRef drain, String tag) {
        throw new UnsupportedOperationException("not built yet");
    }

    public static void detach(ActorRef source, ActorRef drain) {
        detach(source, drain, null);
    }

    public static void detach(ActorRef source, ActorRef drain, String tag) {
        throw new UnsupportedOperationException("not built yet");
    }

    @Override
    public void onReceive(Object message) throws Exception {
        throw new UnsupportedOperationException("not built yet");
    }

    /**
     * How a processor handles its links; the drain design handles the links of its inputs.
     */
    public static class ProcessorDesign {

        private final Processor processor;

        public ProcessorDesign(Processor processor) {
            this.processor = processor;
        }

        protected ProcessorDrainDesign makeDrainDesign() {
            return new ProcessorDrainDesign(this);
        }

        /**
         * Handles the attach and detach of sources that feed the processor.
         */
        public static class ProcessorDrainDesign {

            private final ProcessorDesign design;

            public ProcessorDrainDesign(ProcessorDesign design) {
                this.design = design;
            }

            protected void onAttach(AudioProtocol.AudioLink.AudioAttach attach) {
                throw new UnsupportedOperationException("not built yet");
            }

            protected void onDetach(AudioProtocol.AudioLink.AudioDetach detach) {
                throw new UnsupportedOperationException("not built yet");
            }
        }
    }

    /**
     * An actor that is both a drain of its sources and a source for its drains: packets pulled in
     * reach onPacket, and emit passes packets on.
     */
    public abstract static class Processor extends AudioActor {

        protected Design makeDesign() {
            return new Design(this);
        }

        protected void onPacket(AudioProtocol.Flow.Packet packet) {
            throw new UnsupportedOperationException("not built yet");
        }

        protected void emit(AudioProtocol.Flow.Packet packet) {
            throw new UnsupportedOperationException("not built yet");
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
