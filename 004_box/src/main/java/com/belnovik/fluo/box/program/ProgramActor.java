/*
 * Keeps a remote radio service's schedule, interruption list and crossfade settings in step with
 * local program and settings changes. Events arrive through the "ProgramTopic" and "SettingsTopic"
 * subscriptions or as direct asks. Schedule and break events are first tested with the converters,
 * and only changes that produce generated elements trigger a push. Each push POSTs the full
 * current state, not a delta, through a child REST agent with retries, and the outcome is piped
 * back to this actor only for logging. The nowPlaying field swaps the whole schedule for a single
 * relay element and suppresses event-driven pushes until it is cleared.
 */
package com.belnovik.fluo.box.program;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Props;
import akka.actor.Status;
import akka.actor.UntypedActor;
import akka.event.Logging;
import akka.event.LoggingAdapter;
import akka.pattern.Patterns;

import com.belnovik.actor.spring.AkkaSpring;
import com.belnovik.akka.util.PubSubEventBus;
import com.belnovik.audio.control.actor.TrackSequencer;
import com.belnovik.fluo.Constants;
import com.belnovik.fluo.box.Cache;
import com.belnovik.fluo.box.FluoBox;
import com.belnovik.fluo.box.actor.FluoBoxCore;
import com.belnovik.fluo.radio.interruptions.InterruptionsRS;
import com.belnovik.fluo.radio.schedule.ScheduleElement;
import com.belnovik.fluo.radio.schedule.ScheduleRS;
import com.belnovik.spring.web.actor.REST;
import com.belnovik.spring.web.actor.RestAgent;

import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.RequestEntity;
import org.springframework.stereotype.Component;

import scala.concurrent.Future;

/**
 * Prototype scope makes Spring build a fresh instance on every lookup, which Akka needs because
 * each actor incarnation must get its own object.
 */
@Scope("prototype")
@Component
public class ProgramActor extends UntypedActor implements FluoBox.Program {

    /**
     * 86,400; used as the expiry in seconds of an empty interruption list.
     */
    private static final long DAY_SECONDS = TimeUnit.DAYS.toSeconds(1);
    /**
     * Retry count and timeout handed to every REST.RetryFuture this actor creates; TIMEOUT is
     * 30,000.
     */
    private static final int RETRY_ATTEMPTS = 3;
    private static final int TIMEOUT = 30 * 1000;

    /**
     * Shared by every outgoing request and wrapped read-only, so no request can alter the token
     * header for the others.
     */
    private static final HttpHeaders HEADERS;

    static {
        HttpHeaders headers = new HttpHeaders();
        headers.set("X-Auth-Token", Constants.TRUSTED_CLIENT_TOKEN);
        HEADERS = HttpHeaders.readOnlyHttpHeaders(headers);
    }

    /**
     * Built once from params.radioUrl by plain concatenation, so a radioUrl ending in a slash
     * yields a doubled slash.
     */
    private final URI postScheduleUrl;
    private final URI postBreaksUrl;
    private final URI postCrossfadeUrl;

    private final LoggingAdapter log;
    private final ActorRef rest;

    private final ScheduleConverter scheduleConverter;
    private final BreaksConverter breaksConverter;

    private final Cache cache;

    private final FluoBoxCore.BoxParams params;

    /**
     * Stream URI forced by PlayNow, or null when the normal schedule applies; while set,
     * currentSchedule returns a relay schedule and shouldPush always answers false.
     */
    private String nowPlaying;

    /**
     * Toggled by currentSchedule each time an empty PLAYLIST element is emitted; it decides
     * whether that schedule carries the short 120-second expiry.
     */
    private boolean emptyPlaylistSent;

    @Autowired
    public ProgramActor(ScheduleConverter scheduleConverter,
                        BreaksConverter breaksConverter,
                        Cache cache,
                        FluoBoxCore.BoxParams params) {
        this.log = Logging.getLogger(context().system(), this);
        this.scheduleConverter = scheduleConverter;
        this.breaksConverter = breaksConverter;
        this.cache = cache;
        this.params = params;
        // A single child named "rest" performs all HTTP calls; the fixed name keeps it unique
        // under this actor.
        this.rest = context().actorOf(RestAgent.props(context().system()), "rest");

        // Subscribing in the constructor means program events and settings changes reach this
        // actor from its creation, with no extra start message.
        PubSubEventBus bus = PubSubEventBus.bus(context().system());
        bus.subscribe(self(), "ProgramTopic");
        bus.subscribe(self(), "SettingsTopic");

        postScheduleUrl = URI.create(params.radioUrl + "/schedule");
        postBreaksUrl = URI.create(params.radioUrl + "/interruptions");
        postCrossfadeUrl = URI.create(params.radioUrl + "/crossfade");
    }

    /**
     * ListNextSchedules and ListNextBreaks are matched by equals against their singletons, which
     * their private constructors make the only instances. REST.RestResult and Status.Failure are
     * the piped outcomes of this actor's own pushes.
     */
    @Override
    public void onReceive(Object msg) throws Exception {
        if (msg instanceof FluoBox.Program) {
            onProgram((FluoBox.Program) msg);
        } else if (ListNextSchedules.SINGLETON.equals(msg)) {
            onListNextSchedules();
        } else if (ListNextBreaks.SINGLETON.equals(msg)) {
            onListNextBreaks();
        } else if (msg instanceof FluoBox.Manage.CrossfadeOptionsUpdated) {
            onCrossFadeOptionsChanged((FluoBox.Manage.CrossfadeOptionsUpdated) msg);
        } else if (msg instanceof FluoBox.Manage.AutomationSet) {
            onAutomationChanged();
        } else if (msg instanceof REST.RestResult) {
            onRestResult((REST.RestResult) msg);
        } else if (msg instanceof Status.Failure) {
            onFailure(((Status.Failure) msg).cause());
        } else {
            unhandled(msg);
        }
    }

    /**
     * Created and deleted items are treated alike: either way the only question is whether the
     * item yields anything in what the converters generate.
     */
    private void onProgram(FluoBox.Program program) {
        if (program instanceof FluoBox.Program.ScheduleCreated) {
            onScheduleUpdate(((FluoBox.Program.ScheduleCreated) program).schedule);
        } else if (program instanceof FluoBox.Program.ScheduleDeleted) {
            onScheduleUpdate(((FluoBox.Program.ScheduleDeleted) program).schedule);
        } else if (program instanceof FluoBox.Program.ScheduleUpdated) {
            onScheduleUpdated((FluoBox.Program.ScheduleUpdated) program);
        } else if (program instanceof FluoBox.Program.BreakCreated) {
            onBreakUpdate(((FluoBox.Program.BreakCreated) program).item);
        } else if (program instanceof FluoBox.Program.BreakDeleted) {
            onBreakUpdate(((FluoBox.Program.BreakDeleted) program).item);
        } else if (program instanceof FluoBox.Program.BreakUpdated) {
            onBreakUpdated((FluoBox.Program.BreakUpdated) program);
        } else if (program instanceof FluoBox.Program.PlayNow) {
            playNow((FluoBox.Program.PlayNow) program);
        } else if (FluoBox.Program.ReadNowPlaying.SINGLETON.equals(program)) {
            readNowPlaying();
        } else if (program instanceof FluoBox.Program.StopNow) {
            stopNow();
        } else {
            unhandled(program);
        }
    }

    /**
     * Pushes when the pre-update version, when present, or the new version produces elements, so
     * a schedule moved into or out of the window is pushed. The push itself always sends the whole
     * current schedule.
     */
    private void onScheduleUpdated(FluoBox.Program.ScheduleUpdated updated) {
        if (updated.original != null && shouldPush(updated.original)) {
            pushSchedule();
        } else {
            onScheduleUpdate(updated.schedule);
        }
    }

    private void onScheduleUpdate(FluoBox.Program.Schedule schedule) {
        if (shouldPush(schedule)) {
            pushSchedule();
        }
    }

    /**
     * Same rule as onScheduleUpdated, applied to breaks and the interruption list.
     */
    private void onBreakUpdated(FluoBox.Program.BreakUpdated updated) {
        if (updated.original != null && shouldPush(updated.original)) {
            pushBreaks();
        } else {
            onBreakUpdate(updated.item);
        }
    }

    private void onBreakUpdate(FluoBox.Program.Break item) {
        if (shouldPush(item)) {
            pushBreaks();
        }
    }

    /**
     * Sent regardless of automation or nowPlaying; only the offset and transition time are copied
     * into the sequencer's options type.
     */
    private void onCrossFadeOptionsChanged(FluoBox.Manage.CrossfadeOptionsUpdated updated) {
        log.debug("Cross fade options changed. Pushing options..");
        TrackSequencer.CrossFadeOptions options = new TrackSequencer.CrossFadeOptions(
                updated.options.crossFadeOffset,
                updated.options.transitionTime);

        RequestEntity<TrackSequencer.CrossFadeOptions> entity =
                new RequestEntity<>(options, HEADERS, HttpMethod.POST, postCrossfadeUrl);
        REST.RestQuery query = new REST.RestQuery(entity, String.class);
        Future<Object> future = REST.RetryFuture.create(rest, query, RETRY_ATTEMPTS, context().system(),
                TIMEOUT);
        Patterns.pipe(future, context().dispatcher()).to(self());
    }

    /**
     * nowPlaying is set before pushSchedule so that currentSchedule builds the relay schedule. The
     * reply is sent at once and does not wait for the POST.
     */
    private void playNow(FluoBox.Program.PlayNow playNow) {
        log.debug("Force pushing schedule with stream [{}]", playNow.uri);
        this.nowPlaying = playNow.uri;
        pushSchedule();
        sender().tell(new FluoBox.Program.NowPlaying(nowPlaying), self());
    }

    private void readNowPlaying() {
        sender().tell(new FluoBox.Program.NowPlaying(nowPlaying), self());
    }

    /**
     * With no stream playing, replies NowStopped(null) and sends nothing; otherwise nowPlaying is
     * cleared before the push so the regular schedule goes out, and the reply names the stopped
     * stream.
     */
    private void stopNow() {
        if (nowPlaying == null) {
            sender().tell(new FluoBox.Program.NowStopped(null), self());
            return;
        }

        String prevStream = nowPlaying;
        nowPlaying = null;
        log.debug("Pushing current schedules after stream stop..");
        pushSchedule();
        sender().tell(new FluoBox.Program.NowStopped(prevStream), self());
    }

    /**
     * Builds a one-element RELAY schedule covering 180 days from now, whose id is "playNow_"
     * followed by the current millisecond. Crossfade timing is read from the cached settings at
     * call time.
     */
    private ScheduleRS relaySchedule(String uri) {
        ScheduleElement element = new ScheduleElement();
        Date now = new Date();
        Date end = new Date(now.getTime() + TimeUnit.DAYS.toMillis(180));
        element.setStart(now);
        element.setEnd(end);
        element.setTitle(uri);
        String id = "playNow_" + now.getTime();
        element.setId(id);
        element.setProducerId(id);
        element.setType(com.belnovik.program.Program.Schedule.ScheduleType.RELAY.name());
        element.setPlaylist(new ArrayList<>());
        element.setRelayUrl(uri);
        FluoBox.Manage.Settings settings = cache.settings();
        element.setCrossfadeSpeed(settings.crossfade.transitionTime);
        element.setCrossfadeTimeBeforeEnd(settings.crossfade.crossFadeOffset);
        element.setProject(params.stream);

        List<ScheduleElement> events = new ArrayList<>(1);
        events.add(element);

        ScheduleRS rs = new ScheduleRS();
        rs.setLastUpdated(now);
        rs.setInterruptMaster(false);
        // Seconds left until end, less 300: 180 days is 15,552,000 s, so expiresIn is about
        // 15,551,700, and integer division drops any part second elapsed since now was taken.
        rs.setExpiresIn((int) ((end.getTime() - System.currentTimeMillis()) / 1000 - 300));
        rs.setEvents(events);
        return rs;
    }

    /**
     * Uses currentSchedule, so a listing also flips emptyPlaylistSent just as a push would.
     */
    private void onListNextSchedules() {
        sender().tell(new NextSchedulesListed(currentSchedule()), self());
    }

    /**
     * With automation off the reply is an empty list, matching what pushBreaks sends.
     */
    private void onListNextBreaks() {
        final NextBreaksListed breaks;
        if (!cache.settings().automation) {
            breaks = new NextBreaksListed(emptyInterruptions());
        } else {
            breaks = new NextBreaksListed(breaksConverter.interruptions());
        }
        sender().tell(breaks, self());
    }

    /**
     * Pushes both documents whichever way automation was switched; pushBreaks sends an empty list
     * when it is off, while the schedule comes from the converter either way.
     */
    private void onAutomationChanged() {
        boolean automation = cache.settings().automation;
        log.debug("Automation is {}.", automation ? "enabled" : "disabled");
        log.debug("Pushing current schedules & breaks..");
        pushSchedule();
        pushBreaks();
    }

    /**
     * Only logs; no retry is made here beyond the attempts RetryFuture already made.
     */
    private void onRestResult(REST.RestResult result) {
        log.debug("Successful request to [{}]", result.query.uri());
    }

    /**
     * Only REST failures are expected here; any other cause is rethrown, leaving it to this
     * actor's supervisor.
     */
    private void onFailure(Throwable cause) {
        final REST.RestQuery query;
        if (cause instanceof REST.RestException) {
            query = ((REST.RestException) cause).query;
        } else if (cause instanceof REST.RetryTimeoutException) {
            // The timeout carries the message that was being retried, which for this actor is the
            // RestQuery built by a push.
            query = (REST.RestQuery) ((REST.RetryTimeoutException) cause).message;
        } else {
            throw new RuntimeException("Unexpected failure cause.", cause);
        }
        log.error(cause, "Request failed [{}]", query.uri());
    }

    /**
     * Skips pushes while automation is off or a stream is forced. Otherwise pushes only when the
     * schedule generates at least one element.
     */
    private boolean shouldPush(FluoBox.Program.Schedule schedule) {
        if (!cache.settings().automation || nowPlaying != null) {
            return false;
        }
        return !scheduleConverter.generate(schedule).isEmpty();
    }

    private boolean shouldPush(FluoBox.Program.Break item) {
        if (!cache.settings().automation || nowPlaying != null) {
            return false;
        }
        return !breaksConverter.generate(item).isEmpty();
    }

    /**
     * The outcome is piped back as a message, so logging happens inside onReceive rather than on
     * the future's thread.
     */
    private void pushSchedule() {
        RequestEntity<ScheduleRS> entity =
                new RequestEntity<>(currentSchedule(), HEADERS, HttpMethod.POST, postScheduleUrl);
        REST.RestQuery query = new REST.RestQuery(entity, String.class);
        Future<Object> future = REST.RetryFuture.create(rest, query, RETRY_ATTEMPTS, context().system(),
                TIMEOUT);
        Patterns.pipe(future, context().dispatcher()).to(self());
    }

    /**
     * Trace for one empty PLAYLIST element over three calls: the first sets expiresIn to 120 and
     * sets the flag, the second keeps the converter's expiry and clears it, the third sets 120
     * again. Two empty elements in one call set 120 and leave the flag false. A schedule with no
     * empty playlist resets the flag.
     */
    private ScheduleRS currentSchedule() {
        if (nowPlaying != null) {
            return relaySchedule(nowPlaying);
        }

        ScheduleRS schedule = scheduleConverter.schedule();
        boolean empty = false;
        for (ScheduleElement e : schedule.getEvents()) {
            if (!com.belnovik.program.Program.Schedule.ScheduleType.PLAYLIST.name().equals(e.getType())
                    || !e.getPlaylist().isEmpty()) {
                continue;
            }
            empty = true;
            // The "-empty" suffix gives the element an id distinct from its non-empty form.
            e.setId(e.getId() + "-empty");
            if (!emptyPlaylistSent) {
                schedule.setExpiresIn(120);
                emptyPlaylistSent = true;
            } else {
                // Alternate the short expiration between consecutive
                // pushes of an empty PLAYLIST element.
                emptyPlaylistSent = false;
            }
        }
        if (!empty) {
            emptyPlaylistSent = false;
        }
        return schedule;
    }

    private void pushBreaks() {
        InterruptionsRS rs;
        if (cache.settings().automation) {
            rs = breaksConverter.interruptions();
        } else {
            rs = emptyInterruptions();
        }
        RequestEntity<InterruptionsRS> entity =
                new RequestEntity<>(rs, HEADERS, HttpMethod.POST, postBreaksUrl);
        REST.RestQuery query = new REST.RestQuery(entity, String.class);
        Future<Object> future = REST.RetryFuture.create(rest, query, RETRY_ATTEMPTS, context().system(),
                TIMEOUT);
        Patterns.pipe(future, context().dispatcher()).to(self());
    }

    /**
     * A fresh instance each call, timestamped now with a one-day expiry.
     */
    private static InterruptionsRS emptyInterruptions() {
        InterruptionsRS emptyInterruptions = new InterruptionsRS();
        emptyInterruptions.setLastUpdated(new Date());
        emptyInterruptions.setExpiresIn((int) DAY_SECONDS);
        emptyInterruptions.setInterruptions(new ArrayList<>());
        return emptyInterruptions;
    }

    /**
     * Props come from the Spring extension so the constructor's dependencies are injected.
     */
    public static Props props(ActorSystem system) {
        return AkkaSpring.get(system).props(ProgramActor.class);
    }

    /**
     * Ask message, answered with NextSchedulesListed holding the schedule as it would be pushed.
     */
    public static final class ListNextSchedules {

        public static final ListNextSchedules SINGLETON = new ListNextSchedules();

        private ListNextSchedules() {
        }
    }

    public static final class NextSchedulesListed {
        public final ScheduleRS rs;

        public NextSchedulesListed(ScheduleRS rs) {
            this.rs = rs;
        }
    }

    /**
     * Ask message, answered with NextBreaksListed.
     */
    public static final class ListNextBreaks {

        public static final ListNextBreaks SINGLETON = new ListNextBreaks();

        private ListNextBreaks() {
        }
    }

    public static final class NextBreaksListed {
        public final InterruptionsRS rs;

        public NextBreaksListed(InterruptionsRS rs) {
            this.rs = rs;
        }
    }
}
