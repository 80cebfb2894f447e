// Replacement for the maker's platform library class com.belnovik.audio.control.actor.TrackSequencer: only the members Fluo calls.
package com.belnovik.audio.control.actor;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.belnovik.audio.control.AudioControl;
import com.belnovik.protocol.Protocol;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Plays raised tracks on two decks built from the deck props and crossfades between them,
 * following the Sequence states. It reports Switched, Current and Next, and answers Lower with
 * Lowered or Rejected.
 */
public class TrackSequencer extends AudioController {

    private final Props deckProps;

    protected AudioControl.Sequence.State state = AudioControl.Sequence.State.IDLE;

    public TrackSequencer(Props deckProps) {
        this.deckProps = deckProps;
    }

    protected void onMessage(Protocol.Message message) {
        throw new UnsupportedOperationException("not built yet");
    }

    protected void onRaise(AudioControl.Sequence.Raise raise) {
        throw new UnsupportedOperationException("not built yet");
    }

    protected void onFall() {
        throw new UnsupportedOperationException("not built yet");
    }

    @Override
    protected void projectScene(ActorRef view) {
        throw new UnsupportedOperationException("not built yet");
    }

    /**
     * When a crossfade starts, in milliseconds before the end of the current track, and how long
     * it lasts. Sent as a message and, between box and radio, as JSON.
     */
    public static final class CrossFadeOptions {
        public final long timeBeforeEnd;
        public final long speed;

        @JsonCreator
        public CrossFadeOptions(@JsonProperty("timeBeforeEnd") long timeBeforeEnd,
                                @JsonProperty("speed") long speed) {
            this.timeBeforeEnd = timeBeforeEnd;
            this.speed = speed;
        }
    }
}
