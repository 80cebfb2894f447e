// Replacement for the maker's platform library class com.belnovik.audio.actor.AudioSplitter: only the members Fluo calls.
package com.belnovik.audio.actor;

import akka.actor.ActorRef;

/**
 * Copies the packets of its source to every attached drain; a drain that pulls less than the
 * others keeps at most one second of packets.
 */
public class AudioSplitter extends AudioActor.Processor {

    /**
     * Attaches the splitter to each drain in turn, in the order given.
     */
    public static void sequentialAttach(ActorRef splitter, AttachParams... params) {
        for (AttachParams param : params) attach(splitter, param.drain, param.tag);
    }

    /**
     * A drain to attach the splitter to, with an optional tag.
     */
    public static final class AttachParams {
        public final ActorRef drain;
        public final String tag;

        public AttachParams(ActorRef drain) {
            this(drain, null);
        }

        public AttachParams(ActorRef drain, String tag) {
            this.drain = drain;
            this.tag = tag;
        }
    }
}
