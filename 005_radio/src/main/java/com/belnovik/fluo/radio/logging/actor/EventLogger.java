/*
 * Turns playback, schedule, link, microphone and break feedback into Event records and posts them
 * in batches to a REST endpoint, all inside one Akka actor. onReceive routes feedback to the
 * nested Model, whose sub-models track the active playlist's sequence and transport, the schedule
 * and breaks; their callbacks call the log methods, which build events stamped with a schedule
 * item and append them to the events queue. Track events first ask the metadata actor for artist,
 * title and album: pendingMetadata maps a track id to the events waiting on it, and the READY key
 * holds them back until the response arrives. A self-sent message every ten seconds runs
 * reportEvents, which posts a prefix of ready events with retries and blocks further posts until
 * the outcome is piped back as a message.
 */
package com.belnovik.fluo.radio.logging.actor;

import akka.actor.ActorRef;
import akka.actor.Cancellable;
import akka.actor.Status;
import akka.actor.UntypedActor;
import akka.event.Logging;
import akka.event.LoggingAdapter;
import akka.pattern.Patterns;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.belnovik.actor.ActorMap;
import com.belnovik.actor.ActorPathUtil;
import com.belnovik.actor.ActorSelectionUtil;
import com.belnovik.audio.AudioTimeUnit;
import com.belnovik.audio.control.AudioControl;
import com.belnovik.audio.control.actor.AudioController;
import com.belnovik.fluo.radio.RadioConfiguration;
import com.belnovik.fluo.radio.actor.Radio;
import com.belnovik.fluo.radio.events.Event;
import com.belnovik.fluo.radio.events.ReportEventsRQ;
import com.belnovik.fluo.radio.media.actor.MetadataProvider;
import com.belnovik.media.Media;
import com.belnovik.program.Program;
import com.belnovik.protocol.Protocol;
import com.belnovik.spring.web.actor.REST;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.springframework.http.HttpMethod;
import org.springframework.http.RequestEntity;

import scala.concurrent.Future;
import scala.concurrent.duration.Duration;
import scala.concurrent.duration.FiniteDuration;

/**
 * Every field and model is read and written only from onReceive and the model callbacks it calls,
 * and REST outcomes come back as messages, so all state changes run one message at a time.
 */
public class EventLogger extends UntypedActor
        implements AudioControl.Sequence, AudioControl.Transport, Program.Schedule {

    private final LoggingAdapter log = Logging.getLogger(context().system(), this);

    /**
     * Indented output also makes the request body readable when it is logged after a post succeeds
     * or fails.
     */
    private static final ObjectMapper MAPPER =
            new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);
    /**
     * Both limits are handed unchanged to REST.RetryFuture.create for each post.
     */
    private static final int MAX_RETRIES = 3;
    private static final int TIMEOUT = 30000;

    /**
     * Keys of the detail maps that track, link and interruption events carry.
     */
    private static final String ARTIST = "artist";
    private static final String TITLE = "title";
    private static final String ALBUM = "album";
    private static final String TRACK_ID = "trackId";
    private static final String TRACK_DURATION = "trackDuration";
    private static final String START_TM = "started";
    private static final String BREAK_ID = "breakId";
    /**
     * Marker key: its presence, whatever its value, keeps an event out of reports until metadata
     * arrives.
     */
    private static final String READY = "is_ready";

    /**
     * Initial capacity and soft bound of the queue: logEvent clears only when the size is already
     * above 500, so the queue can hold 501 events and the 502nd add empties it before adding.
     */
    private static final int EVENT_QUEUE_SIZE = 500;
    /**
     * The batch loop keeps adding while the batch holds 5 or fewer, so one post carries up to 6
     * events.
     */
    private static final int REPORT_THRESHOLD = 5;
    private static final String PERIODIC_UPDATE = "update";
    private static final FiniteDuration UPDATE_INTERVAL =
            Duration.create(10, TimeUnit.SECONDS);
    /**
     * Logged but unreported events in the order they were logged; reportEvents takes them from the
     * front.
     */
    private final List<Event> events = new ArrayList<>(EVENT_QUEUE_SIZE);
    /**
     * Track id to the events waiting for that track's metadata; the entry is removed when a
     * response for that id comes back.
     */
    private final Map<String, List<Event>> pendingMetadata = new HashMap<>();
    private final String radioId;
    private final String reportUrl;
    private final ActorRef rest;
    private final ActorRef metadata;
    private final ActorMap actors;
    private final Cancellable periodicUpdate;

    private Model model = new Model();
    /**
     * True from sending a post until its RestResult or Status.Failure is handled, so at most one
     * post is in flight.
     */
    private boolean pendingRequest = false;

    public EventLogger(RadioConfiguration config,
            ActorRef rest, ActorRef metadata, ActorMap actors) {
        this.radioId = config.getRadioId();
        this.reportUrl = config.getEventLogUrl();
        this.rest = rest;
        this.metadata = metadata;
        this.actors = actors;
        // The first tick comes one interval after construction and then every interval after that;
        // it is sent with no sender and cancelled in postStop.
        this.periodicUpdate = context().system().scheduler()
                .schedule(UPDATE_INTERVAL, UPDATE_INTERVAL, self(), PERIODIC_UPDATE,
                        context().system().dispatcher(), null);
    }

    @SuppressWarnings ("unchecked")
    @Override
    public void onReceive(Object msg) throws Exception {
        // Schedule, sequence, transport and break feedback arrive as Protocol.Feedback and reach
        // the sub-models through Model.update; the timer tick is matched by string equality.
        if (msg instanceof AudioControl.AudioControlLink.AudioControlAttached) {
            onAudioControlAttached((AudioControl.AudioControlLink.AudioControlAttached) msg);
        } else if (msg instanceof REST.RestResult) {
            onRestResult((REST.RestResult) msg);
        } else if (msg instanceof Status.Failure) {
            // Failures of the piped post future arrive here as Status.Failure.
            onFailure(((Status.Failure) msg).cause());
        } else if (msg instanceof MetadataProvider.MetadataResponse) {
            onMetadataResponse((MetadataProvider.MetadataResponse) msg);
        } else if (msg instanceof AudioControl.Microphone.MicSwitched) {
            logMicSwitched((AudioControl.Microphone.MicSwitched) msg);
        } else if (msg instanceof ActorSelectionUtil.SelectionResolved) {
            model.onSelectionResolved((ActorSelectionUtil.SelectionResolved) msg);
        } else if (msg instanceof Protocol.Feedback) {
            model.update((Protocol.Feedback) msg);
        } else if (PERIODIC_UPDATE.equals(msg)) {
            reportEvents();
        } else {
            unhandled(msg);
        }
    }

    @Override
    public void postStop() throws Exception {
        periodicUpdate.cancel();
    }

    /**
     * Matches the attaching actor first by URI against the schedule's active playlist and then by
     * tag against the break attach tag. Setting activePlaylist is what lets SequenceModel and
     * TransportModel accept that actor's feedback. An attach that matches neither is ignored.
     */
    private void onAudioControlAttached(AudioControl.AudioControlLink.AudioControlAttached attached) {
        String uri = ActorPathUtil.toUriWithoutUser(sender()).toString();
        if (uri.equals(model.schedule.activePlaylist())) {
            model.activePlaylist = sender();
        } else if (attached.tag != null && attached.tag.equals(model.breaks.pendingAttachTag)) {
            model.breaks.playlist = sender();
        }
    }

    /**
     * Any other query type throws. The posted events were already taken off the queue, so a
     * success only logs the body and clears pendingRequest so the next tick can post.
     */
    private void onRestResult(REST.RestResult restResult) throws JsonProcessingException {
        if (!(restResult.query instanceof EventPostQuery)) {
            throw new RuntimeException("Unexpected rest result for a non EventPostQuery.");
        }

        final EventPostQuery query = (EventPostQuery) restResult.query;
        String json = new String((byte[]) query.request.getBody());
        log.info("Successfully, posted events.\n{}", json);
        pendingRequest = false;
    }

    /**
     * The failed query is pulled from either exception type; any other cause throws. Events in a
     * failed post are logged with it and are not put back on the queue, and clearing
     * pendingRequest lets the next batch go out.
     */
    private void onFailure(Throwable cause) {
        EventPostQuery query;
        if (cause instanceof REST.RestException) {
            final REST.RestQuery restQuery = ((REST.RestException) cause).query;
            if (!(restQuery instanceof EventPostQuery)) {
                throw new RuntimeException("Unexpected RestQuery failure.");
            }
            query = (EventPostQuery) restQuery;
        } else if (cause instanceof REST.RetryTimeoutException) {
            final REST.RestQuery restQuery = (REST.RestQuery) ((REST.RetryTimeoutException) cause).message;
            if (!(restQuery instanceof EventPostQuery)) {
                throw new RuntimeException("Unexpected RestQuery failure.");
            }
            query = (EventPostQuery) restQuery;
        } else {
            throw new RuntimeException("Unexpected failure cause.", cause);
        }
        String json = new String((byte[]) query.request.getBody());

        log.error(cause, "Failed to post events.\n{}", json);
        pendingRequest = false;
    }

    /**
     * On success the three metadata fields are written into each waiting event. READY is removed
     * even on failure, so those events are reported without artist, title or album.
     */
    private void onMetadataResponse(MetadataProvider.MetadataResponse response) {
        List<Event> events = pendingMetadata.remove(response.trackId);
        if (events == null) {
            // Reached when no entry exists for the id, for example the second of two responses for
            // the same track: each requestMetadata call sends its own request, but the first
            // response removes the entry and readies every event under that id.
            log.warning("Got metadata for unknown events: [{}}.", response.trackId);
            return;
        }

        events.forEach(e -> {
            Map<String, String> details = (Map<String, String>) e.getDetails();
            if (response.success()) {
                details.put(ARTIST, response.metadata.artist);
                details.put(TITLE, response.metadata.title);
                details.put(ALBUM, response.metadata.album);
            }
            details.remove(READY);
        });
    }

    private void logMicSwitched(AudioControl.Microphone.MicSwitched switched) {
        // Passing a null item leaves the producer and schedule ids empty; the boolean details are
        // not a map, so ready() treats the event as reportable at once.
        Event event = generateEvent(Event.Type.MIC_STATE, null);
        event.setDetails(switched.enabled);
        logEvent(event);
    }

    /**
     * Only START and END states produce events; any other state is ignored. The item is looked up
     * by the state's id rather than taken from the current schedule.
     */
    private void logScheduleState(Program.Schedule.ScheduleState scheduleState) {
        final Event.Type type;

        if (Program.Schedule.State.END.equals(scheduleState.state)) {
            type = Event.Type.PROGRAM_END;
        } else if (Program.Schedule.State.START.equals(scheduleState.state)) {
            type = Event.Type.PROGRAM_START;
        } else {
            return;
        }

        Event event = generateEvent(type, model.schedule.scheduleItem(scheduleState.id));
        logEvent(event);
    }

    private void logMasterLinkState(boolean started) {
        final Event.Type type = (started)
                ? Event.Type.MASTER_LINK_BROADCAST_START
                : Event.Type.MASTER_LINK_BROADCAST_STOP;
        logEvent(generateEvent(type));
    }

    private void logLinkState(String schId, boolean started) {
        final Event.Type type = (started)
                ? Event.Type.LINK_BROADCAST_START
                : Event.Type.LINK_BROADCAST_STOP;
        logEvent(generateEvent(type, model.schedule.scheduleItem(schId)));
    }

    /**
     * A null track yields no event and returns null, so the caller's start field stays null and no
     * stop is logged for it later. The event is queued but held back by requestMetadata until the
     * metadata response arrives.
     */
    private Event logTrackStart(Media.Track track) {
        if (track == null) {
            return null;
        }

        Event event = generateEvent(Event.Type.TRACK_START);
        String trackId = MetadataProvider.extractTrackId(track);
        Map<String, Object> details = new HashMap<>();
        details.put(TRACK_ID, trackId);
        details.put(TRACK_DURATION, track.duration);

        event.setDetails(details);
        requestMetadata(track, event);
        return logEvent(event);
    }

    /**
     * The stop copies the start's track id, duration, timestamp and any metadata it already has.
     * If the title is still missing and a track id exists, it asks again through a Track built
     * from the id, so this stop waits too. Link start events carry no track id and so never
     * trigger a new request here.
     */
    private void logTrackStop(Event start) {
        Event event = generateEvent(Event.Type.TRACK_STOP);
        @SuppressWarnings ("unchecked")
        Map<String, Object> other = (Map<String, Object>) start.getDetails();
        String trackId = (String) other.get(TRACK_ID);
        Map<String, Object> details = new HashMap<>();
        details.put(TRACK_ID, trackId);
        if (other.containsKey(ARTIST)) {
            details.put(ARTIST, other.get(ARTIST));
        }
        if (other.containsKey(TITLE)) {
            details.put(TITLE, other.get(TITLE));
        }
        if (other.containsKey(ALBUM)) {
            details.put(ALBUM, other.get(ALBUM));
        }
        details.put(START_TM, start.getTimestamp());
        details.put(TRACK_DURATION, other.get(TRACK_DURATION));
        event.setDetails(details);

        if (details.get(TITLE) == null && trackId != null) {
            requestMetadata(new Media.Track("", trackId, 0L), event);
        }
        logEvent(event);
    }

    /**
     * One event per break track, logged when that track ends and carrying its start time in
     * milliseconds and the break id; it waits for metadata like a track start.
     */
    private Event logInterruptionStop(Media.Track track, long started, String breakId) {
        Event event = generateEvent(Event.Type.INTERRUPTION_STOP);
        Map<String, Object> details = new HashMap<>();
        event.setDetails(details);
        String trackId = MetadataProvider.extractTrackId(track);
        details.put(BREAK_ID, breakId);
        details.put(TRACK_ID, trackId);
        details.put(TRACK_DURATION, track.duration);
        details.put(START_TM, started);

        requestMetadata(track, event);
        return logEvent(event);
    }

    private Event generateEvent(Event.Type type) {
        // Stamps the event with whatever schedule item is current at the moment it is logged.
        return generateEvent(type, model.schedule.currentSchedule());
    }

    private Event generateEvent(Event.Type type, Program.Schedule.ScheduleItem item) {
        Event event = new Event();
        event.setType(type);
        // The timestamp is the creation time, and a null item leaves both producer id and schedule
        // id null.
        event.setTimestamp(new Date());
        event.setRadioId(radioId);
        event.setProducerId(item == null ? null : item.producerId);
        event.setScheduleId(item == null ? null : item.id);
        return event;
    }

    private Event logEvent(Event event) {
        if (events.size() > EVENT_QUEUE_SIZE) {
            log.warning("Event queue is full and will be cleared.");
            events.clear();
        }

        events.add(event);
        return event;
    }

    /**
     * Nothing is sent while the queue is empty or a post is in flight. The loop stops at the first
     * event that is not ready, so order is kept: with a queue of ready A, waiting B and ready C,
     * only A is posted, and C waits behind B until B's metadata arrives.
     */
    private void reportEvents() {
        if (events.isEmpty()) {
            return;
        }

        if (pendingRequest) {
            return;
        }

        List<Event> eventUpdate = new ArrayList<>();
        Iterator<Event> iterator = events.iterator();
        while (iterator.hasNext() && eventUpdate.size() <= REPORT_THRESHOLD) {
            Event event = iterator.next();
            if (!ready(event)) {
                break;
            }

            eventUpdate.add(event);
            // Removing through the iterator takes the event off the queue, so it is never posted
            // twice whatever the outcome.
            iterator.remove();
        }

        if (eventUpdate.isEmpty()) {
            return;
        }

        // The batch is serialized into the request body here, so clearing eventUpdate afterwards
        // does not change what is sent.
        EventPostQuery query = new EventPostQuery(reportUrl, new ReportEventsRQ(eventUpdate));
        Future<Object> future = REST.RetryFuture.create(
                rest, query, MAX_RETRIES, context().system(), TIMEOUT);
        // The outcome comes back as a message, so pendingRequest is reset on the actor's own
        // thread.
        Patterns.pipe(future, context().dispatcher()).to(self());
        pendingRequest = true;
        eventUpdate.clear();
    }

    /**
     * A metadata request is sent on every call, even if the id is already pending, and the event
     * joins that id's list. The event's details must already be a mutable map, because READY is
     * written into them.
     */
    private void requestMetadata(Media.Track track, Event event) {
        String trackId = MetadataProvider.extractTrackId(track);
        metadata.tell(track, self());
        List<Event> events = pendingMetadata.get(trackId);
        if (events == null) {
            pendingMetadata.put(trackId, events = new ArrayList<>());
        }

        events.add(event);
        // Hold the event back from reporting until its metadata arrives.
        @SuppressWarnings ("unchecked")
        Map<String, Object> details = (Map<String, Object>) event.getDetails();
        details.put(READY, false);
    }

    /**
     * Holds one sub-model for each feedback stream; the two sequence models share one clock, and
     * activePlaylist is the actor whose sequence and transport feedback is accepted.
     */
    private class Model implements Protocol.Model {
        final Protocol.Clock clock = AudioTimeUnit.clock();
        SequenceModel sequence = new SequenceModel(clock);
        TransportModel transport = new TransportModel();
        ScheduleModel schedule = new ScheduleModel();
        BreakModel breaks = new BreakModel();
        BreakSequenceModel breaksSequence = new BreakSequenceModel(clock);
        ActorRef activePlaylist = null;

        @Override
        public void update(Protocol.Feedback feedback) {
            if (feedback instanceof AudioControl.Sequence) {
                // Sequence feedback from the break playlist goes to breaksSequence, and all other
                // sequence feedback goes to the playlist model, which ignores senders other than
                // activePlaylist.
                if (sender().equals(breaks.playlist)) {
                    breaksSequence.update(feedback);
                } else {
                    sequence.update(feedback);
                }
            } else if (feedback instanceof AudioControl.Transport) {
                transport.update(feedback);
            } else if (feedback instanceof Program.Schedule) {
                schedule.update(feedback);
            } else if (feedback instanceof Program.Breaks) {
                breaks.update(feedback);
            }
        }

        /**
         * The selection was started in onPlaylist. Only a successful resolution of the current
         * active playlist leads to an attach, whose reply arrives as AudioControlAttached; a stale
         * or failed one is logged as an error.
         */
        private void onSelectionResolved(ActorSelectionUtil.SelectionResolved resolved) {
            String akkaURI = ActorPathUtil.toUriWithUser(schedule.activePlaylist());
            if (resolved.success && resolved.path.equals(akkaURI)) {
                AudioController.controlAttach(self(), sender());
            } else {
                log.error("Failed to resolve active playlist: [{}]", resolved.path);
            }
        }

        /**
         * Track events are logged only while the playlist is what is being played: any connected
         * master, active link, relay schedule, pause or missing sequence state blocks them.
         */
        private boolean sequencerActive() {
            boolean active = true;

            if (schedule.masterConnected()) {
                active = false;
            } else if (schedule.currentLinkIsActive()) {
                active = false;
            } else if (schedule.hasRelay()) {
                active = false;
            } else if (transport.paused()) {
                active = false;
            } else if (sequence.state() == null) {
                active = false;
            }

            return active;
        }

        /**
         * Pairs logged start events with their stops: currentStartEvent is the playing track's
         * start, and nextStartEvent is the next track's start logged early.
         */
        private class SequenceModel extends AudioControl.Sequence.Model {
            Event currentStartEvent = null;
            /**
             * Set while the state is FALL_SEMI_ACTIVE; when the current track changes it becomes
             * the current event instead of logging a second start.
             */
            Event nextStartEvent = null;

            public SequenceModel(Protocol.Clock clock) {
                super(clock);
            }

            @Override
            public void update(Protocol.Feedback feedback) {
                if (sender().equals(activePlaylist)) {
                    super.update(feedback);
                }
            }

            @Override
            protected void onCurrent(AudioControl.Sequence.Current current) {
                // The key is compared before and after the update, so repeated feedback for the
                // same track logs nothing.
                String lastKey = currentKey();
                super.onCurrent(current);
                if (!Objects.equals(lastKey, currentKey())) {
                    startCurrent();
                }
            }

            @Override
            protected void onSwitched(AudioControl.Sequence.Switched switched) {
                super.onSwitched(switched);
                startNext();
            }

            /**
             * Closes both open starts with stop events and forgets them, so a later start begins
             * fresh.
             */
            private void stopSequencer() {
                if (currentStartEvent != null) {
                    logTrackStop(currentStartEvent);
                }

                if (nextStartEvent != null) {
                    logTrackStop(nextStartEvent);
                }

                nextStartEvent = null;
                currentStartEvent = null;
            }

            public void startSequencer() {
                if (!sequencerActive()) {
                    return;
                }

                startCurrent();
                startNext();
            }

            /**
             * On a track change it closes the previous start and then takes the pending next event
             * if one exists. Example: A is playing and B was logged as next; the change logs A's
             * stop, makes B's event current and logs no new start.
             */
            private void startCurrent() {
                if (!sequencerActive()) {
                    return;
                }

                if (currentStartEvent != null) {
                    logTrackStop(currentStartEvent);
                }

                if (nextStartEvent != null) {
                    currentStartEvent = nextStartEvent;
                    nextStartEvent = null;
                } else {
                    currentStartEvent = logTrackStart(sequence.currentTrack());
                }
            }

            private void startNext() {
                if (!sequencerActive()) {
                    return;
                }

                // Only one early next event is kept at a time.
                if (nextStartEvent != null) {
                    return;
                }

                if (AudioControl.Sequence.State.FALL_SEMI_ACTIVE.equals(sequence.state())) {
                    nextStartEvent = logTrackStart(sequence.nextTrack());
                }
            }
        }

        /**
         * Pausing closes open track events and resuming starts them again; feedback from senders
         * other than the active playlist is dropped.
         */
        private class TransportModel extends AudioControl.Transport.Model {
            @Override
            public void update(Protocol.Feedback feedback) {
                if (sender().equals(activePlaylist)) {
                    super.update(feedback);
                }
            }

            @Override
            protected void onPlayFlipped(AudioControl.Transport.PlayFlipped flipped) {
                super.onPlayFlipped(flipped);

                if (paused()) {
                    sequence.stopSequencer();
                } else {
                    sequence.startSequencer();
                }
            }
        }

        private class ScheduleModel extends Program.Schedule.Model {
            /**
             * Schedule type that marks a relay item.
             */
            private static final String RELAY = "RELAY";
            Event linkStartEvent = null;
            Event masterTrackEvent = null;
            /**
             * Last link metadata of each kind; onMaster or onProducerLink replays it once on
             * connect and then clears it.
             */
            Program.Schedule.LinkMetadata lastMasterMeta = null;
            Program.Schedule.LinkMetadata lastProducerMeta = null;

            private boolean hasRelay() {
                return currentSchedule() != null && RELAY.equals(currentSchedule().type);
            }

            @Override
            protected void onScheduleState(Program.Schedule.ScheduleState scheduleState) {
                super.onScheduleState(scheduleState);
                logScheduleState(scheduleState);

                if (hasRelay()) {
                    sequence.stopSequencer();
                }
            }

            @Override
            protected void onMaster(Program.Schedule.Master master) {
                super.onMaster(master);
                logMasterLinkState(masterConnected());
                if (masterConnected()) {
                    stopLink();
                    sequence.stopSequencer();
                    if (lastMasterMeta != null) {
                        onLinkMetadata(lastMasterMeta);
                    }
                } else {
                    stopMasterLink();
                    sequence.startSequencer();
                }

                lastMasterMeta = null;
            }

            @Override
            protected void onProducerLink(Program.Schedule.ProducerLink link) {
                super.onProducerLink(link);
                logLinkState(link.scheduleId, link.connected);
                if (link.connected && isCurrentSchedule(link.scheduleId)) {
                    sequence.stopSequencer();
                    if (lastProducerMeta != null) {
                        onLinkMetadata(lastProducerMeta);
                    }
                } else {
                    stopLink();
                    sequence.startSequencer();
                }

                lastProducerMeta = null;
            }

            @Override
            protected void onPlaylist(Program.Schedule.Playlist playlist) {
                super.onPlaylist(playlist);

                if (activePlaylist != null) {
                    AudioController.controlDetach(self(), activePlaylist);
                }

                ActorSelectionUtil.resolveSelection(context(), ActorPathUtil.toUriWithUser(playlist.uri), self());
                activePlaylist = null;
                sequence = new SequenceModel(clock);
                transport = new TransportModel();
            }

            @Override
            protected void onLinkMetadata(Program.Schedule.LinkMetadata metadata) {
                super.onLinkMetadata(metadata);

                Event event = generateEvent(Event.Type.TRACK_START);
                Map<String, Object> details = new HashMap<>();
                details.put(ARTIST, metadata.artist);
                details.put(TITLE, metadata.title);
                event.setDetails(details);

                if (metadata.master) {
                    lastMasterMeta = metadata;
                } else {
                    lastProducerMeta = metadata;
                }

                if (metadata.master && masterConnected()) {
                    stopMasterLink();
                    masterTrackEvent = event;
                    logEvent(event);
                }

                if (masterConnected()) {
                    return;
                }

                boolean link = currentLink(metadata.uri) && currentLinkIsActive();
                boolean relay = currentRelay(metadata.uri) && hasRelay();
                if (link || relay) {
                    stopLink();
                    linkStartEvent = event;
                    logEvent(event);
                }
            }

            private boolean isCurrentSchedule(String schId) {
                return currentSchedule() != null && currentSchedule().id.equals(schId);
            }

            /**
             * Logs the stop for the open master track, if any, and forgets it.
             */
            private void stopMasterLink() {
                if (masterTrackEvent != null) {
                    logTrackStop(masterTrackEvent);
                }

                masterTrackEvent = null;
            }

            /**
             * Same as stopMasterLink, for the open link or relay track.
             */
            private void stopLink() {
                if (linkStartEvent != null) {
                    logTrackStop(linkStartEvent);
                }

                linkStartEvent = null;
            }
        }

        /**
         * Each break attaches to the radio's breaks actor with the break id as tag;
         * onAudioControlAttached matches that tag to set playlist, and a fresh BreakSequenceModel
         * drops the previous break's state.
         */
        private class BreakModel extends Program.Breaks.Model {
            String pendingAttachTag;
            ActorRef playlist = null;

            @Override
            protected void onBreakStarted(Program.Breaks.BreakStarted started) {
                super.onBreakStarted(started);

                ActorRef breaks = actors.get(Radio.idOf(self()), "breaks");
                log.info("Attaching to [{}]-[{}]", started.id, sender());
                pendingAttachTag = started.id;
                AudioController.controlAttach(self(), breaks, pendingAttachTag);
                breaksSequence = new BreakSequenceModel(clock);
            }

            @Override
            protected void onBreakEnded(Program.Breaks.BreakEnded ended) {
                super.onBreakEnded(ended);
                pendingAttachTag = null;
                playlist = null;
                if (breaksSequence.started != null) {
                    logInterruptionStop(
                            breaksSequence.started, breaksSequence.startTimestamp, ended.id);
                }
            }
        }

        /**
         * Keeps the playing break track and its start time in milliseconds, and logs an
         * interruption stop each time the track changes.
         */
        private class BreakSequenceModel extends AudioControl.Sequence.Model {
            Media.Track started;
            long startTimestamp = 0;

            public BreakSequenceModel(Protocol.Clock clock) {
                super(clock);
            }

            @Override
            protected void onCurrent(AudioControl.Sequence.Current current) {
                Media.Track lastTrack = currentTrack();
                String lastKey = currentKey();
                super.onCurrent(current);
                if (!Objects.equals(lastKey, currentKey())) {
                    if (lastTrack != null) {
                        // The track that just ended is closed using the id of the break that the
                        // break model reports as started.
                        logInterruptionStop(lastTrack, startTimestamp, breaks.started().id);
                        started = null;
                        startTimestamp = 0;
                    }

                    if (currentTrack() != null) {
                        started = currentTrack();
                        startTimestamp = System.currentTimeMillis();
                    }
                }
            }
        }
    }

    /**
     * Posts the batch as JSON bytes to reportUrl and expects a String reply. A serialization error
     * is rethrown unchecked, and URI.create rejects a malformed URL, so either failure throws out
     * of reportEvents.
     */
    private static final class EventPostQuery extends REST.RestQuery {
        public EventPostQuery(String reportUrl, ReportEventsRQ rq) {
            super(new RequestEntity(
                    toBytes(rq), HttpMethod.POST, URI.create(reportUrl)), String.class);
        }

        private static byte[] toBytes(ReportEventsRQ rq) {
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                MAPPER.writeValue(baos, rq);
                return baos.toByteArray();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    // Events still waiting for metadata carry the READY marker.
    static private boolean ready(Event e) {
        Object details = e.getDetails();
        // Details that are null or not a map, such as a mic switch's flag, count as ready. Only the
        // presence of READY matters, not its value.
        return !(details instanceof Map) || !((Map<?, ?>) details).containsKey(READY);
    }
}
