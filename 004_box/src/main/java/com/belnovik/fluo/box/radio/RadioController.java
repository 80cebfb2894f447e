/*
 * Serves the radio client under api/radio: configuration, the next tracks, track metadata, the
 * schedule, interruptions, user authentication and event logging. Most endpoints ask an Akka
 * actor, found in ActorMap under a path key, with a 30 s timeout. They wrap the future in a
 * DataResult whose mapper converts the actor's reply, and return its deferred result. The setters
 * must supply actors and the dispatcher before any such request is served. The external logger is
 * optional. Metadata and authentication are answered directly from the cache.
 */
package com.belnovik.fluo.box.radio;

import akka.actor.ActorRef;
import akka.pattern.Patterns;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.belnovik.actor.ActorMap;
import com.belnovik.fluo.box.Cache;
import com.belnovik.fluo.box.FluoBox;
import com.belnovik.fluo.box.actor.FluoBoxCore;
import com.belnovik.fluo.box.program.ProgramActor;
import com.belnovik.fluo.box.spring.DataResult;
import com.belnovik.fluo.box.spring.ExternalLoggerBean;
import com.belnovik.fluo.box.spring.HttpExceptions;
import com.belnovik.fluo.box.util.TokenUtil;
import com.belnovik.fluo.radio.RadioConfiguration;
import com.belnovik.fluo.radio.events.Event;
import com.belnovik.fluo.radio.events.ReportEventsRQ;
import com.belnovik.fluo.radio.interruptions.InterruptionsRS;
import com.belnovik.fluo.radio.schedule.ScheduleRS;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.request.async.DeferredResult;

import scala.concurrent.ExecutionContext;
import scala.concurrent.Future;

@Controller
@RequestMapping("api/radio")
public class RadioController implements FluoBox {

    private static final Logger LOGGER = LoggerFactory.getLogger(RadioController.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Timeout in milliseconds for each actor ask.
     */
    private static final int TIMEOUT = 30 * 1000;

    private final Cache cache;
    private final FluoBoxCore.BoxParams params;

    /**
     * Set through the setters rather than the constructor; all are null until those are called.
     */
    private ExecutionContext dispatcher;
    private ActorMap actors;
    private ActorRef externalLogger;

    @Autowired
    public RadioController(Cache cache, FluoBoxCore.BoxParams params) {
        this.cache = cache;
        this.params = params;
    }

    public void setActors(ActorMap actors) {
        this.actors = actors;
    }

    public void setDispatcher(ExecutionContext ec) {
        this.dispatcher = ec;
    }

    public void setExternalLogger(ExternalLoggerBean bean) {
        this.externalLogger = bean.logger();
    }

    @RequestMapping(value = "/settings/{instance}", method = RequestMethod.GET, produces = { MediaType.APPLICATION_JSON_VALUE })
    @ResponseBody
    public RadioConfiguration getConfiguration(@PathVariable String instance) {
        return params.config;
    }

    @RequestMapping(value = "/library/next-track", method = RequestMethod.GET)
    @ResponseBody
    public DeferredResult<String> nextTracks() {
        // Each track id in the reply becomes one line of plain text, as done by
        // fromNextTracksListed.
        Future<Object> ask = Patterns.ask(library(), Library.ListNextTracks.SINGLETON, TIMEOUT);
        return result(ask, RadioController::fromNextTracksListed).deferred;
    }

    @RequestMapping(value = "/library/metadata/{uri}", method = RequestMethod.GET, produces = { MediaType.APPLICATION_JSON_VALUE })
    @ResponseBody
    public ResponseEntity metadata(@PathVariable String uri) throws JsonProcessingException {
        // Answered from the cache without asking any actor, so an unknown uri gives 404 at once.
        Library.TrackMetadata metadata = cache.metadata().get(uri);
        if (metadata == null) {
            return ResponseEntity.notFound().build();
        }
        // In the JSON names of the radio's TrackMetadata (002): the guid as id, the duration and
        // the cue points as cue_points.
        ObjectNode track = MAPPER.createObjectNode().put("id", metadata.guid).put("title", metadata.title)
                .put("artist", metadata.artist).put("album", metadata.album).put("duration", Integer.toString(metadata.durationsecs))
                .put("loudness", metadata.loudness).put("bpm", metadata.bpm);
        Library.CuePoints cues = metadata.cuePoints;
        // The cue_points object is written only when the metadata has cue points.
        if (cues != null) {
            track.putObject("cue_points").put("in_start", cues.in).put("in_duration", cues.inLength)
                    .put("out_start", cues.out).put("out_duration", cues.outLength);
        }
        // The single track is wrapped in a one-element JSON array.
        return ResponseEntity.ok(MAPPER.createArrayNode().add(track));
    }

    @RequestMapping(value = "/program/schedule", method = RequestMethod.GET, produces = { MediaType.APPLICATION_JSON_VALUE })
    @ResponseBody
    public DeferredResult<ScheduleRS> schedule() {
        Future<Object> ask = Patterns.ask(program(), ProgramActor.ListNextSchedules.SINGLETON, TIMEOUT);
        return result(ask, RadioController::fromNextScheduleListed).deferred;
    }

    @RequestMapping(value = "/program/interruptions", method = RequestMethod.GET, produces = { MediaType.APPLICATION_JSON_VALUE })
    @ResponseBody
    public DeferredResult<InterruptionsRS> interruptions() {
        Future<Object> ask = Patterns.ask(program(), ProgramActor.ListNextBreaks.SINGLETON, TIMEOUT);
        return result(ask, RadioController::fromNextBreaksListed).deferred;
    }

    @RequestMapping(value = "/users/authenticate", method = RequestMethod.GET)
    @ResponseBody
    public String authentication(
            @RequestParam String userid,
            @RequestParam String usersession) {

        // Answers with plain text: "owner" when the credentials pass the token check, and
        // "rejected" otherwise.
        if (!TokenUtil.checkCredentials(userid, usersession, cache.credentials())) {
            return "rejected";
        }
        return "owner";
    }

    @RequestMapping(value = "/events/log", method = RequestMethod.POST)
    @ResponseBody
    public DeferredResult<List<Events.Report>> logEvents(@RequestBody String rq) throws IOException {
        ReportEventsRQ reportEventsRQ = toReportEventsRQ(rq);
        // The external logger receives the request fire-and-forget with no sender. It is skipped
        // when no logger was set.
        if (externalLogger != null) {
            externalLogger.tell(reportEventsRQ, null);
        }
        Future<Object> ask = Patterns.ask(events(), new Events.LogEvents(convertToReports(reportEventsRQ)), TIMEOUT);
        return result(ask, RadioController::fromEventsLogged).deferred;
    }

    /**
     * Each actor lookup throws the shared UnavailableException when its path key has no actor in
     * the map.
     */
    private ActorRef library() throws HttpExceptions.UnavailableException {
        ActorRef library = actors.get("fluo.box.library.path");
        if (library == null) {
            throw HttpExceptions.UnavailableException.SINGLETON;
        }
        return library;
    }

    private ActorRef program() throws HttpExceptions.UnavailableException {
        ActorRef program = actors.get("fluo.box.program.path");
        if (program == null) {
            throw HttpExceptions.UnavailableException.SINGLETON;
        }
        return program;
    }

    private ActorRef events() throws HttpExceptions.UnavailableException {
        ActorRef events = actors.get("fluo.box.event.path");
        if (events == null) {
            throw HttpExceptions.UnavailableException.SINGLETON;
        }
        return events;
    }

    /**
     * Uses the dispatcher to run the reply mapper once the future completes.
     */
    private <T> DataResult<T> result(Future<Object> future, Function<Object, T> mapper) {
        return new DataResult<>(future, mapper, dispatcher, LOGGER);
    }

    private static ReportEventsRQ toReportEventsRQ(String rq) throws IOException {
        return MAPPER.readValue(rq, ReportEventsRQ.class);
    }

    /**
     * Only TRACK_STOP and INTERRUPTION_STOP events become reports, and all other event types are
     * dropped. Details are read from a string-keyed map, so each value must have the cast type.
     */
    private List<Events.Report> convertToReports(ReportEventsRQ rq) throws IOException {
        List<Events.Report> reports = new ArrayList<>();
        rq.getEvents().forEach(e -> {
            Map<String, Object> details = (Map<String, Object>) e.getDetails();
            if (Event.Type.TRACK_STOP.equals(e.getType())) {
                String artist = (String) details.get("artist");
                String title = (String) details.get("title");
                String album = (String) details.get("album");
                String trackId = (String) details.get("trackId");
                Integer trackDuration = (Integer) details.get("trackDuration");
                // A missing duration is reported as −1.
                if (trackDuration == null) {
                    trackDuration = -1;
                }
                // started must be present and be a Long, or the cast or unboxing throws. The stop
                // time comes from the event's own timestamp.
                long started = (Long) details.get("started");
                long stopped = e.getTimestamp().getTime();
                reports.add(Events.Report.track(trackId, artist, album, title, trackDuration, started, stopped));

            } else if (Event.Type.INTERRUPTION_STOP.equals(e.getType())) {
                String artist = (String) details.get("artist");
                String title = (String) details.get("title");
                String album = (String) details.get("album");
                String trackId = (String) details.get("trackId");
                String breakId = (String) details.get("breakId");
                Integer trackDuration = (Integer) details.get("trackDuration");
                if (trackDuration == null) {
                    trackDuration = -1;
                }
                long started = (Long) details.get("started");
                long stopped = e.getTimestamp().getTime();
                reports.add(Events.Report.interruption(trackId, breakId, artist, album, title, trackDuration, started, stopped));

            }
        });
        return reports;
    }

    private static String fromNextTracksListed(Object o) {
        Library.TracksListed listed = (Library.TracksListed) o;
        // An empty track list is answered as unavailable. Otherwise each id ends with a newline,
        // so ["a", "b"] gives "a\nb\n".
        if (listed.tracks.isEmpty()) {
            throw HttpExceptions.UnavailableException.SINGLETON;
        }
        String result = "";
        for (String id: listed.tracks) {
            result += id + "\n";
        }
        return result;
    }

    private static ScheduleRS fromNextScheduleListed(Object listed) {
        return ((ProgramActor.NextSchedulesListed) listed).rs;
    }

    private static InterruptionsRS fromNextBreaksListed(Object listed) {
        return ((ProgramActor.NextBreaksListed) listed).rs;
    }

    private static List<Events.Report> fromEventsLogged(Object o) {
        Events.EventsLogged logged = (Events.EventsLogged) o;
        // A null reply is answered as unavailable instead of failing on logged.log.
        if (logged == null) {
            throw HttpExceptions.UnavailableException.SINGLETON;
        }
        return logged.log.reports;
    }
}
