// Replacement for the maker's platform library class com.belnovik.audio.control.actor.TrackSequencer: only the members Fluo calls.
package com.belnovik.audio.control.actor;

import static com.belnovik.audio.control.AudioControl.Sequence.State.ACTIVE;
import static com.belnovik.audio.control.AudioControl.Sequence.State.FALL_IDLE;
import static com.belnovik.audio.control.AudioControl.Sequence.State.FALL_SEMI_ACTIVE;
import static com.belnovik.audio.control.AudioControl.Sequence.State.IDLE;
import static com.belnovik.audio.control.AudioControl.Sequence.State.SEMI_ACTIVE;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.belnovik.audio.AudioProtocol;
import com.belnovik.audio.control.AudioControl;
import com.belnovik.audio.control.AudioControl.Sequence;
import com.belnovik.audio.control.AudioControl.Transport;
import com.belnovik.media.Media;
import com.belnovik.protocol.Protocol;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays raised tracks on decks built from the deck props, one deck per track, and crossfades
 * between them, following the Sequence states: IDLE (nothing), SEMI_ACTIVE (a current track),
 * ACTIVE (a current and a next track), FALL_IDLE (the current fading out) and FALL_SEMI_ACTIVE
 * (the current fading into the next). A deck is its input under its own tag, gets a Load of the
 * track's uri (with "?" and the params, if any) and a FlipPlay while it should sound, and its
 * track time counts the packets it plays. The current track falls at its out cue, or, with a
 * next track, the crossfade's time before its end, for the out cue's length or the crossfade
 * speed (without a next track: at its end, at once); the next track fades in for its in cue's
 * length or the same time. Raise, Fall (refused as Rejected when it names another state than the
 * current one), Lower (Lowered, or Rejected without a next track), Seek and Transport acts are
 * taken; Switched, Current and Next report the states, and a deck's DecodeError is reported with
 * the track's key and ends that track. The parent is a view from the start.
 */
public class TrackSequencer extends AudioController {

    private static final long PACKET_MS = 10;

    private final Props deckProps;

    protected AudioControl.Sequence.State state = IDLE;

    private final Map<String, Deck> decks = new HashMap<>();
    private Deck current;
    private Deck next;
    private int made;
    private long timeBeforeEnd;
    private long speed;
    private long fallLength;
    private long fallElapsed;
    private boolean playing = true;
    private double gain = 1;

    public TrackSequencer(Props deckProps) {
        this.deckProps = deckProps;
        views.add(context().parent());
        projectScene(context().parent());
    }

    @Override
    public void onReceive(Object message) throws Exception {
        if (message instanceof CrossFadeOptions) {
            timeBeforeEnd = ((CrossFadeOptions) message).timeBeforeEnd;
            speed = ((CrossFadeOptions) message).speed;
        } else if (message instanceof Protocol.Message) {
            onMessage((Protocol.Message) message);
        } else {
            super.onReceive(message);
        }
    }

    /**
     * A message of a deck; a deck's Loaded needs nothing more.
     */
    protected void onMessage(Protocol.Message message) {
        if (!(message instanceof Media.Storage.Loaded)) unhandled(message);
    }

    @Override
    protected void onAct(Protocol.Act act) {
        if (act instanceof Sequence.Raise) {
            onRaise((Sequence.Raise) act);
        } else if (act instanceof Sequence.Fall) {
            Sequence.State expected = ((Sequence.Fall) act).state();
            if (expected == null || expected == state) onFall();
            else respond(new Sequence.Rejected(act));
        } else if (act instanceof Sequence.Lower) {
            onLower(act);
        } else if (act instanceof Sequence.Seek) {
            onSeek((Sequence.Seek) act);
        } else if (act instanceof Transport.FlipPlay) {
            Boolean on = ((Transport.FlipPlay) act).on;
            playing = on == null ? !playing : on;
            play();
            respond(new Transport.PlayFlipped(playing));
        } else if (act instanceof Transport.SetGain) {
            gain = ((Transport.SetGain) act).value;
            respond(new Transport.GainSet(gain));
        } else {
            super.onAct(act);
        }
    }

    @Override
    protected void onFeedback(Protocol.Feedback feedback) {
        Deck deck = deckOf(sender());
        if (feedback instanceof AudioControl.DecodeError && deck != null) {
            deck.failed = true;
            respond(new AudioControl.DecodeError(((AudioControl.DecodeError) feedback).cause, deck.track.key));
        } else {
            super.onFeedback(feedback);
        }
    }

    /**
     * From IDLE the track starts as the current one; otherwise it is the next one, replacing any
     * next track, and after FALL_IDLE it fades in at once. A crossfade in progress ends first.
     */
    protected void onRaise(AudioControl.Sequence.Raise raise) {
        if (state == FALL_SEMI_ACTIVE) onFall();
        Deck deck = load(raise.track);
        if (state == IDLE) {
            current = deck;
            state = SEMI_ACTIVE;
            play();
            respond(new Sequence.Current(deck.track, deck.position));
        } else {
            if (next != null) stop(next);
            next = deck;
            if (state == SEMI_ACTIVE) {
                state = ACTIVE;
            } else if (state == FALL_IDLE) {
                state = FALL_SEMI_ACTIVE;
                next.fadeIn = next.inLength >= 0 ? next.inLength : fallLength;
                play();
            }
            respond(new Sequence.Next(deck.track, deck.position));
        }
        respond(new Sequence.Switched(state));
    }

    /**
     * Starts the fall of the current track, or ends a fall in progress at once.
     */
    protected void onFall() {
        fall(speed);
    }

    /**
     * A fall lasts the out cue's length, or the given time.
     */
    private void fall(long length) {
        if (state == SEMI_ACTIVE || state == ACTIVE) {
            Media.CuePoints cues = current.track.cuePoints;
            fallLength = cues != null && cues.out.length >= 0 ? cues.out.length : length;
            fallElapsed = 0;
            if (state == ACTIVE) {
                state = FALL_SEMI_ACTIVE;
                next.fadeIn = next.inLength >= 0 ? next.inLength : fallLength;
            } else {
                state = FALL_IDLE;
            }
            play();
            respond(new Sequence.Switched(state));
        } else if (state == FALL_IDLE) {
            stop(current);
            current = null;
            state = IDLE;
            respond(new Sequence.Switched(state));
        } else if (state == FALL_SEMI_ACTIVE) {
            stop(current);
            current = next;
            next = null;
            state = SEMI_ACTIVE;
            play();
            respond(new Sequence.Current(current.track, current.position));
            respond(new Sequence.Switched(state));
        }
    }

    private void onLower(Protocol.Act lower) {
        if (state != ACTIVE) {
            respond(new Sequence.Rejected(lower));
            return;
        }
        Media.Track track = next.track;
        stop(next);
        next = null;
        state = SEMI_ACTIVE;
        respond(new Sequence.Lowered(track));
        respond(new Sequence.Switched(state));
    }

    private void onSeek(Sequence.Seek seek) {
        Deck deck = current != null && current.track.key.equals(seek.key) ? current
                : next != null && next.track.key.equals(seek.key) ? next : null;
        if (deck == null) return;
        deck.actor.tell(seek, self());
        deck.position = seek.target;
        respond(deck == current ? new Sequence.Current(deck.track, deck.position) : new Sequence.Next(deck.track, deck.position));
    }

    /**
     * Each deck's packet counts to its track time while it plays and is scaled by its gain; then
     * the states move on.
     */
    @Override
    protected AudioProtocol.Flow.Packet mix(List<String> tags, List<AudioProtocol.Flow.Packet> packets) {
        double[] gains = new double[packets.size()];
        for (int i = 0; i < gains.length; i++) {
            Deck deck = decks.get(tags.get(i));
            if (deck == null) continue;
            if (!packets.get(i).silence) {
                deck.position += PACKET_MS;
                deck.played += PACKET_MS;
            }
            gains[i] = gain * gainOf(deck);
        }
        if (playing && state.isFall()) fallElapsed += PACKET_MS;
        AudioProtocol.Flow.Packet mixed = sum(packets, gains);
        if (playing) advance();
        return mixed;
    }

    /**
     * The transport first, so that a view that follows both sees the tracks once.
     */
    @Override
    protected void projectScene(ActorRef view) {
        view.tell(new Transport.PlayFlipped(playing), self());
        view.tell(new Transport.GainSet(gain), self());
        view.tell(new Sequence.Switched(state), self());
        if (current != null) view.tell(new Sequence.Current(current.track, current.position), self());
        if (next != null) view.tell(new Sequence.Next(next.track, next.position), self());
    }

    private void advance() {
        if (state.isFall()) {
            if (fallElapsed >= fallLength) onFall();
        } else if (state == ACTIVE && current.position >= outStart(current, timeBeforeEnd)) {
            onFall();
        } else if (state == SEMI_ACTIVE && current.position >= outStart(current, 0)) {
            fall(0);
        }
    }

    /**
     * Where the track falls: its out cue, or the given time before its end; at once after a
     * decode error, never when its duration is not known.
     */
    private static long outStart(Deck deck, long beforeEnd) {
        Media.CuePoints cues = deck.track.cuePoints;
        if (deck.failed) return 0;
        if (cues != null && cues.out.start >= 0) return cues.out.start;
        return deck.track.duration >= 0 ? deck.track.duration - beforeEnd : Long.MAX_VALUE;
    }

    private double gainOf(Deck deck) {
        double gain = deck.fadeIn > 0 ? Math.min(1, deck.played / (double) deck.fadeIn) : 1;
        if (deck == current && state.isFall())
            gain *= fallLength > 0 ? Math.max(0, 1 - fallElapsed / (double) fallLength) : 0;
        return gain;
    }

    private Deck load(Media.Track track) {
        String tag = "deck-" + ++made;
        Deck deck = new Deck(context().actorOf(deckProps, tag), track);
        decks.put(tag, deck);
        attach(deck.actor, self(), tag);
        deck.actor.tell(new Media.Storage.Load(track.params == null ? track.uri : track.uri + "?" + track.params), self());
        if (track.cuePoints != null && track.cuePoints.in.start > 0) {
            deck.actor.tell(new Sequence.Seek(track.key, track.cuePoints.in.start), self());
            deck.position = track.cuePoints.in.start;
        }
        return deck;
    }

    private void stop(Deck deck) {
        decks.values().remove(deck);
        context().stop(deck.actor);
    }

    /**
     * Tells each deck whether to sound: the current one, and the next one while it fades in.
     */
    private void play() {
        for (Deck deck : decks.values()) {
            boolean on = playing && (deck == current || deck == next && state == FALL_SEMI_ACTIVE);
            if (on != deck.playing) {
                deck.playing = on;
                deck.actor.tell(new Transport.FlipPlay(on), self());
            }
        }
    }

    private Deck deckOf(ActorRef actor) {
        for (Deck deck : decks.values())
            if (deck.actor.equals(actor)) return deck;
        return null;
    }

    private static final class Deck {
        final ActorRef actor;
        final Media.Track track;
        final long inLength;
        long position;
        long played;
        long fadeIn;
        boolean playing;
        boolean failed;

        Deck(ActorRef actor, Media.Track track) {
            this.actor = actor;
            this.track = track;
            this.inLength = track.cuePoints == null ? -1 : track.cuePoints.in.length;
            this.fadeIn = Math.max(0, inLength);
        }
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
