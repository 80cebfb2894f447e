/*
 * A track list actor for one schedule element, filled from that element's playlist and editable
 * only until its show starts. On construction it registers with the WebSocket adapter behind an
 * authenticator and attaches to the program controller; postStop removes the registration.
 * ScheduleState feedback for its own id drives it: PRE_START turns editing on and calls
 * updateLoad, START turns it off, POST_END stops the actor. ScheduleTracks messages clear the list
 * and add each track again, unless the schedule has reached START. Inserting or moving tracks
 * relative to current or next is refused.
 */
package com.belnovik.fluo.radio.schedule.actor;

import akka.actor.ActorRef;

import com.belnovik.actor.ActorMap;
import com.belnovik.actor.ActorPathUtil;
import com.belnovik.audio.control.AudioControl;
import com.belnovik.audio.control.actor.TrackListController;
import com.belnovik.audio.control.websocket.WebSocketAdapter;
import com.belnovik.fluo.radio.actor.Radio;
import com.belnovik.fluo.radio.actor.RadioPlaylist;
import com.belnovik.fluo.radio.schedule.ScheduleElement;
import com.belnovik.program.Program;
import com.belnovik.protocol.Protocol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Schedule playlist controller.
 *
 * <p>
 * A playlist that listens on and acts on {@link Program.Schedule} commands
 */
public class SchedulePlaylist extends TrackListController {

    private final String scheduleId;
    private final WebSocketAdapter webSocketAdapter;

    /**
     * Gates acts that arrive through onAct(Protocol.Act). The refill in onScheduleTracks calls the
     * TrackList overload directly and is not gated by this flag.
     */
    private boolean active = false;
    /**
     * Null until the first ScheduleState for this id arrives.
     */
    private Program.Schedule.State state;


    public SchedulePlaylist(ActorRef storage, ActorMap actors, String scheduleId,
                            WebSocketAdapter wsAdapter) {
        super(storage);

        this.scheduleId = scheduleId;
        this.webSocketAdapter = wsAdapter;

        ActorRef authenticator = Radio.authenticatorFor(context(), actors, self(), scheduleId);
        // The same URI is the key removed in postStop.
        wsAdapter.addController(ActorPathUtil.toUriWithoutUser(self()), authenticator);

        // Looks up the program controller by the same name that ScheduleManager uses.
        final ActorRef program = actors.get(Radio.idOf(self()), "programController");
        controlAttach(self(), program);
    }

    public void postStop() throws Exception {
        webSocketAdapter.removeController(ActorPathUtil.toUriWithoutUser(self()));
    }

    @Override
    protected void onFeedback(Protocol.Feedback feedback) {

        // Checked before the general Program.Schedule case, because ScheduleState also matches
        // that case.
        if (feedback instanceof Program.Schedule.ScheduleState)
            onScheduleState((Program.Schedule.ScheduleState) feedback);

        else if (feedback instanceof Program.Schedule)
            unhandled(feedback);

        else if (feedback instanceof Program.Breaks)
            unhandled(feedback);

        else super.onFeedback(feedback);
    }

    private void onScheduleState(Program.Schedule.ScheduleState scheduleState) {

        // States for other schedule ids are ignored here.
        if (scheduleId.equals(scheduleState.id)) {

            state = scheduleState.state;

            if (state.equals(Program.Schedule.State.PRE_START)) {
                active = true;
                updateLoad();
            }
            else if (state.equals(Program.Schedule.State.START))
                active = false;
            else if (state.equals(Program.Schedule.State.POST_END))
                context().stop(self());
        }
    }

    @Override
    public void onReceive(Object message) throws Exception {

        if (message instanceof RadioPlaylist.ListTracks)
            onListTracks();

        else if (message instanceof ScheduleTracks)
            onScheduleTracks((ScheduleTracks) message);

        else super.onReceive(message);
    }

    private void onListTracks() {

        List<AudioControl.TrackList.Added> tracks = new ArrayList<>();
        // Rebuilds Added entries from the scene's keys, with a null second argument, and replies
        // only to the sender.
        scene.keys().forEach(k ->
                tracks.add(new AudioControl.TrackList.Added(k, null, scene.uri(k), scene.source(k))));

        sender().tell(new RadioPlaylist.TracksListed(tracks), self());
    }

    private void onScheduleTracks(ScheduleTracks scheduleTracks) {

        // A mismatched id throws, so the failure goes to this actor's supervisor.
        if (!scheduleId.equals(scheduleTracks.id))
            throw new IllegalStateException("Schedule tracks from another schedule: " + scheduleTracks.id);

        // Relies on State declaration order: START and every constant declared after it block the
        // update.
        if (state != null && state.ordinal() >= Program.Schedule.State.START.ordinal()) {

            log.warning("Ignoring schedule tracks update. Schedule [{}] has started.", scheduleId);
            return;
        }

        log.debug("Updating schedule [{}] playlist..", scheduleId);

        // Clearing first makes the list match the element's playlist exactly, with no leftovers.
        onAct((AudioControl.TrackList) AudioControl.TrackList.Clear.SINGLETON);

        scheduleTracks.tracks.forEach(id -> {

            final AudioControl.TrackList.Source source = new AudioControl.TrackList.Source(
                    AudioControl.TrackList.SourceType.PLAYLIST, scheduleId);
            // Each track gets a fresh random key and a null base, and its source marks it as
            // coming from this schedule's playlist.
            final AudioControl.TrackList.Add add = new AudioControl.TrackList.Add(scene.randomKey(), null, id, source);

            onAct((AudioControl.TrackList) add);
        });

        log.debug("Schedule [{}] playlist updated. New playlist size: [{}]", scheduleId, scene.keys().size());
    }

    @Override
    protected void onAct(Protocol.Act act) {

        if (active)
            super.onAct(act);
    }

    /**
     * Empty bodies, so transport and sequence acts that reach these overloads have no effect.
     */
    protected void onAct(AudioControl.Transport act) {}

    protected void onAct(AudioControl.Sequence act) {}

    @Override
    protected void onAct(AudioControl.TrackList act) {

        if (act instanceof AudioControl.TrackList.Add) {

            final AudioControl.TrackList.Add add = (AudioControl.TrackList.Add) act;

            // Adds relative to current or next are dropped, as are such moves below.
            if (!"current".equals(add.base) && !"next".equals(add.base))
                super.onAct(act);
        }
        else if (act instanceof AudioControl.TrackList.Move) {

            final AudioControl.TrackList.Move move = (AudioControl.TrackList.Move) act;

            if (!"current".equals(move.base) && !"next".equals(move.base))
                super.onAct(act);
        }
        else super.onAct(act);
    }

    @Override
    protected void load(String uri) {

        // Nothing loads until some state for this schedule has been received.
        if (state != null)
            super.load(uri);
    }

    public static final class ScheduleTracks {

        public final String id;
        public final List<String> tracks;

        public ScheduleTracks(ScheduleElement element) {
            this.id = element.getId();
            // unmodifiableList wraps the element's list without copying it, so later changes to
            // that list show through.
            this.tracks = Collections.unmodifiableList(element.getPlaylist());
        }
    }
}
