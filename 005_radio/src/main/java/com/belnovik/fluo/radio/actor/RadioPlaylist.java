/*
 * Plays a radio playlist that follows a program schedule. Schedule feedback feeds a ScheduleModel.
 * When a schedule starts, the model asks that schedule's playlist actor to list its tracks. When a
 * schedule ends, it removes queued tracks tied to that schedule or to a producer. Listed tracks
 * are added with the scene's current top key as base, then the sequencer is lowered and the
 * lowered track is added back once Lowered arrives. While one of these multi-step switches runs,
 * the state is not NORMAL, so acts, listings and schedule ends wait in pendingMessages and are
 * re-sent to self when the state returns to NORMAL.
 */
package com.belnovik.fluo.radio.actor;

import static com.belnovik.audio.control.AudioControl.Sequence.State.ACTIVE;
import static com.belnovik.audio.control.AudioControl.TrackList.SourceType.PRODUCER;
import static com.belnovik.fluo.radio.actor.RadioPlaylist.State.ENDING;
import static com.belnovik.fluo.radio.actor.RadioPlaylist.State.NORMAL;
import static com.belnovik.fluo.radio.actor.RadioPlaylist.State.STARTING;
import static com.belnovik.program.Program.Schedule.State.END;
import static com.belnovik.program.Program.Schedule.State.START;

import akka.actor.ActorRef;
import akka.actor.Props;
import akka.event.Logging;
import akka.event.LoggingAdapter;

import com.belnovik.actor.ActorPathUtil;
import com.belnovik.audio.control.AudioControl.Sequence;
import com.belnovik.audio.control.AudioControl.Sequence.Lower;
import com.belnovik.audio.control.AudioControl.TrackList;
import com.belnovik.audio.control.AudioControl.TrackList.Add;
import com.belnovik.audio.control.AudioControl.TrackList.Added;
import com.belnovik.audio.control.AudioControl.TrackList.Remove;
import com.belnovik.audio.control.actor.TrackSequencer;
import com.belnovik.fluo.radio.media.actor.MetadataProvider;
import com.belnovik.program.Program.Breaks;
import com.belnovik.program.Program.Schedule;
import com.belnovik.program.Program.Schedule.ScheduleItem;
import com.belnovik.program.Program.Schedule.ScheduleState;
import com.belnovik.protocol.Protocol.Act;
import com.belnovik.protocol.Protocol.Feedback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RadioPlaylist extends NormalizedPlaylistSequencer {

    private final LoggingAdapter log = Logging.getLogger(context().system(), this);

    /**
     * Read once when the class loads and defaults to true, so feedWithFirstLoaded returns false
     * unless the property is set to "false".
     */
    private static final boolean STRICT_FEED_ORDER = Boolean.parseBoolean(
            System.getProperty("fluo.playlist.radio.strictFeedOrder", "true")
    );

    /**
     * Schedule items of this type neither list tracks when they start nor remove tracks when they
     * end.
     */
    private static final String FILL = "fill";

    private final ScheduleModel schedule = new ScheduleModel();

    /**
     * Messages held back while state is not NORMAL, each kept with its own sender so that
     * replaying it to self keeps the original reply target.
     */
    private final List<PendingMessage> pendingMessages = new ArrayList<>();

    private State state = State.NORMAL;

    /**
     * Base key for every Add made during one STARTING switch; it is taken from scene.topKey() when
     * tracks are listed and cleared once the lowered track is added again.
     */
    private String base;

    /**
     * Sequencer source saved just before Lower is sent, so onLowered can add the lowered track
     * back with that source; it is reset together with base.
     */
    private TrackList.Source loweredNextSource;

    public RadioPlaylist(ActorRef storage, Props deckProps,
                         ActorRef meta, boolean normalize) {
        super(storage, deckProps, meta, normalize);
    }

    @Override
    protected void onFeedback(Feedback feedback) {
        // Schedule feedback goes to the model, which may start a listing or a removal; Breaks are
        // passed to unhandled and not to the parent.
        if (feedback instanceof Schedule) {
            schedule.update(feedback);
        } else if (feedback instanceof Breaks) {
            unhandled(feedback);
        } else {
            super.onFeedback(feedback);
        }
    }

    @Override
    protected void onAct(Act act) {
        // Any act that arrives during STARTING or ENDING is queued with the current sender and
        // handled only after switchState(NORMAL) replays it.
        if (!NORMAL.equals(state)) {
            pendingMessages.add(new PendingMessage(act, sender()));
        } else {
            super.onAct(act);
        }
    }

    @Override
    public void onReceive(Object message) throws Exception {
        if (message instanceof TracksListed) {
            onTracksListed((TracksListed) message);
        } else if (message instanceof PendingScheduleEnded) {
            // Arrives when a schedule end was held back during a switch and then replayed to self.
            schedule.onScheduleEnded((PendingScheduleEnded) message);
        } else if (message instanceof Sequence.Lowered) {
            onLowered((Sequence.Lowered) message);
        } else if (message instanceof Sequence.Rejected) {
            onRejected((Sequence.Rejected) message);
        } else {
            super.onReceive(message);
        }
    }

    @Override
    protected void dumpState() {
        super.dumpState();
        log.debug("State: [{}]", state);
        log.debug("Base-key: [{}]", base);
    }

    /**
     * Accepts a listing only when the sender's address-less path equals the active playlist URI;
     * if there is no current schedule or it has no playlist, that URI is null and every listing is
     * ignored with a warning.
     */
    private void onTracksListed(TracksListed listed) {
        log.debug("Tracks listed from [{}].", sender());

        // Only listed from current playlist.
        final String activePlaylist = schedule.activePlaylistUri();
        if (!sender().path().toStringWithoutAddress().equals(activePlaylist)) {
            log.warning("Listed tracks from non current playlist, current is [{}], ignoring..", activePlaylist);
            return;
        }

        // No any tracks can be added.
        if (listed.tracks.isEmpty()) {
            // An empty list returns before the state changes, so no lower is started and the state
            // stays as it was.
            return;
        }

        // If we are not in NORMAL state - save tracks to pending to process it later.
        if (!switchState(STARTING)) {
            // The listing keeps its original sender, so when it is replayed it passes the same
            // playlist check again against the schedule current at that time.
            pendingMessages.add(new PendingMessage(listed, sender()));
            return;
        }

        // If exist next swap - then cancel it
        final Added swap = scene.swap();
        if (swap != null) {
            log.debug("Canceling swap [{}]..", swap.key);
            onAct(new Remove(swap.key));
        }

        // Set base
        base = scene.topKey();
        log.debug("Base is [{}]", base);

        // Add listed tracks
        log.info("Adding ({}) tracks from [{}].", listed.tracks.size(), sender());
        listed.tracks.forEach(t -> {
            log.debug("Adding track [{}].", t.uri);
            onAct(new Add(t.key, base, t.uri, t.source));
        });

        // Now the next track should be lowered.
        log.debug("Lowering next.");
        // If the sequencer has no source here, onLowered falls back to a PILOT source.
        loweredNextSource = sequencerSource;
        onAct(Lower.SINGLETON);
    }

    /**
     * The lowered track is added back only in STARTING, under a fresh random key, the saved base
     * and the saved source; in ENDING the lowered track is dropped. Either way the state then
     * returns to NORMAL, which replays pending messages.
     */
    private void onLowered(Sequence.Lowered lowered) {
        // Exactly as expected.
        if (STARTING.equals(state)) {
            // Default source if none was saved.
            TrackList.Source source = loweredNextSource;
            if (source == null) {
                source = new TrackList.Source(TrackList.SourceType.PILOT, "defaultPilot");
            }
            // Add lowered track to stack.
            final String uri = MetadataProvider.extractTrackId(lowered.track);
            log.debug("Adding lowered track: [{}].",  uri);
            final Add add = new Add(scene.randomKey(), base, uri, source);
            onAct(add);

            // Reset base after adding base to the scene
            base = null;
            loweredNextSource = null;
        }
        switchState(NORMAL);
    }

    /**
     * A rejected Lower must still end STARTING or ENDING, or the state would stay non-NORMAL and
     * pending messages would never be replayed; rejections of other sequences change nothing.
     */
    private void onRejected(Sequence.Rejected rejected) {
        if (rejected.sequence.equals(Lower.SINGLETON)) {
            if (!NORMAL.equals(state)) {
                switchState(NORMAL);
            }
        }
    }

    /**
     * Moving to NORMAL always succeeds, but STARTING or ENDING can only be entered from NORMAL.
     * For example, in STARTING, switchState(ENDING) returns false and the caller queues its
     * message. The target is logged before the null check, so a null target is logged and then
     * throws.
     */
    private boolean switchState(State state) {
        log.debug("Switching to state: [{}].", state);
        if (state == null) {
            throw new NullPointerException("Switch to null state.");
        }
        if (!NORMAL.equals(state) && !NORMAL.equals(this.state)) {
            return false;
        }
        this.state = state;
        if (NORMAL.equals(this.state)) {
            // Telling self only puts the message in the mailbox, so replays are handled after this
            // message and in queued order; the list can be cleared at once, and anything held back
            // again is added to the cleared list later.
            pendingMessages.forEach(p -> self().tell(p.message, p.sender));
            pendingMessages.clear();
        }
        return true;
    }

    @Override
    protected boolean feedWithFirstLoaded() {
        return !STRICT_FEED_ORDER;
    }

    private void updateCrossFadeOptions(Schedule.ScheduleItem item) {
        try {
            // Sent through onReceive so the parent handles CrossFadeOptions like any other
            // incoming message; the checked exception is rethrown unchecked.
            onReceive(new TrackSequencer.CrossFadeOptions(item.crossfadeTimeBeforeEnd, item.crossfadeSpeed));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // Internal
    private class ScheduleModel extends Schedule.Model {

        @Override
        protected void onScheduleItem(ScheduleItem item) {
            super.onScheduleItem(item);
            final ScheduleItem current = currentSchedule();
            // Update options only for current schedule
            if (current != null && current.id.equals(item.id)) {
                updateCrossFadeOptions(item);
            }
        }

        @Override
        protected void onScheduleState(ScheduleState scheduleState) {
            final ScheduleItem item = scheduleItem(scheduleState.id);
            if (START.equals(scheduleState.state)) {
                onScheduleStarted(item);
            } else if (END.equals(scheduleState.state)) {
                onScheduleEnded(item);
            }
            super.onScheduleState(scheduleState);
        }

        private void onScheduleStarted(ScheduleItem item) {
            log.debug("Schedule [{}] started.", item.title);
            // Update cross-fade options on start.
            updateCrossFadeOptions(item);
            // List playlist tracks if schedule is not of type 'fill'.
            if (FILL.equals(item.type)) {
                return;
            }
            // Both sides use the address-less path form, so a schedule whose playlist is this
            // actor does not list its own tracks. Because the request is sent with self() as
            // sender, any reply comes back to this actor.
            final String self = self().path().toStringWithoutAddress();
            final String playlistUri = item.playlistUri == null
                    ? null
                    : ActorPathUtil.toUriWithUser(item.playlistUri);
            // Dont list tracks from itself
            if (playlistUri != null && !self.equals(playlistUri)) {
                log.debug("Listing tracks for schedule [{}].", item.id);
                context().actorSelection(playlistUri).tell(ListTracks.SINGLETON, self());
            }
        }

        /**
         * Entry point for a PendingScheduleEnded replayed from pendingMessages.
         */
        private void onScheduleEnded(PendingScheduleEnded pending) {
            onScheduleEnded(pending.item);
        }

        private void onScheduleEnded(ScheduleItem item) {
            log.info("Schedule with title [{}] ended, removing tracks.", item.title);

            if (FILL.equals(item.type)) {
                return;
            }
            if (!switchState(ENDING)) {
                // Add this request to pending
                pendingMessages.add(new PendingMessage(new PendingScheduleEnded(item), sender()));
                return;
            }
            // Remove all tracks in queue related to this schedule or to a producer.
            final List<String> keys = new ArrayList<>(scene.keys());
            for (String key : keys) {
                final TrackList.Source source = scene.source(key);
                // With item id "A", queued tracks whose source id is "A" or whose source type is
                // PRODUCER are removed, while tracks with any other source, or with no source,
                // stay.
                if (source != null && (item.id.equals(source.id) || PRODUCER.equals(source.type))) {
                    log.debug("Removing track with uri: [{}], source = ({}, {})", scene.uri(key),
                            source.id, source.type);
                    onAct(new Remove(key));
                }
            }
            // Lower sequence if next track belongs to schedule either is a producer
            boolean lowered = false;
            // The sequencer is lowered only when it is active, has a next track and its current
            // source matches the same rule as above; the state then stays ENDING until Lowered or
            // Rejected arrives.
            if (ACTIVE.equals(sequenceScene.state()) && sequenceScene.nextTrack() != null) {
                final TrackList.Source source = sequencerSource;
                if (source != null && (item.id.equals(source.id) || PRODUCER.equals(source.type))) {
                    log.debug("Lowering sequencer. Viewed next track: [{}].", sequenceScene.nextTrack().uri);
                    onAct(Lower.SINGLETON);
                    lowered = true;
                }
            }
            // When no Lower was sent there is no reply to wait for, so the state goes back to
            // NORMAL here.
            if (!lowered) {
                switchState(NORMAL);
            }
        }

        /**
         * Same URI form that onScheduleStarted uses when asking for a listing, so TracksListed
         * replies can be compared against it.
         */
        private String activePlaylistUri() {
            final ScheduleItem currentSchedule = currentSchedule();
            if (currentSchedule == null) {
                return null;
            }
            if (currentSchedule.playlistUri == null) {
                return null;
            }
            return ActorPathUtil.toUriWithUser(currentSchedule.playlistUri);
        }
    }

    // Internal
    private static final class PendingMessage {
        public final Object message;
        public final ActorRef sender;
        private PendingMessage(Object message, ActorRef sender) {
            this.message = message;
            this.sender = sender;
        }
    }

    /**
     * Wraps a schedule end so it can be queued and later replayed to self as an ordinary message.
     */
    public static final class PendingScheduleEnded {
        public final ScheduleItem item;
        public PendingScheduleEnded(ScheduleItem item) {
            this.item = item;
        }
    }

    /**
     * List all tracks in playlist.
     */
    public static final class ListTracks {
        public static final ListTracks SINGLETON = new ListTracks();
        private ListTracks() {
            // Only singleton allowed.
        }
    }

    /**
     * Tracks listed by a playlist.
     */
    public static final class TracksListed {
        public final List<Added> tracks;
        public TracksListed(List<Added> tracks) {
            // The list is wrapped in an unmodifiable view.
            this.tracks = Collections.unmodifiableList(tracks);
        }
    }

    /**
     * NORMAL accepts everything; STARTING lasts from adding listed tracks until the Lower reply;
     * ENDING lasts from removing a schedule's tracks until the Lower reply, or ends at once when
     * no lower is needed.
     */
    public enum State {
        NORMAL, STARTING, ENDING
    }

}
