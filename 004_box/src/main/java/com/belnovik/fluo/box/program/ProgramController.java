/*
 * Exposes the program over HTTP under /api/program by turning each request into an Akka ask and
 * answering asynchronously. Break and schedule CRUD go to the data actor, while playNow, stopNow
 * and nowPlaying go to the program actor. Both actors are looked up by key in the ActorMap on each
 * request, and a missing actor yields an UnavailableException. Each reply is handed to DataResult
 * with a static mapper that casts it and extracts the payload, turning a null item into a
 * bad-request or not-found exception. setActors and setDispatcher must be called before the first
 * request is served.
 */
package com.belnovik.fluo.box.program;

import akka.actor.ActorRef;
import akka.pattern.Patterns;

import com.belnovik.actor.ActorMap;
import com.belnovik.fluo.box.FluoBox;
import com.belnovik.fluo.box.spring.DataResult;
import com.belnovik.fluo.box.spring.HttpExceptions;

import java.util.Collection;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.request.async.DeferredResult;

import scala.concurrent.ExecutionContext;
import scala.concurrent.Future;

/**
 * Implementing FluoBox.Program brings its nested message and model types into scope, so Break,
 * Schedule, CreateBreak and the rest are used unqualified.
 */
@Controller
@RequestMapping("/api/program")
public class ProgramController implements FluoBox.Program {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProgramController.class);

    /**
     * Passed to Patterns.ask, where it is read as milliseconds: 30 seconds per request.
     */
    private static final int TIMEOUT = 30 * 1000;

    /**
     * Runs DataResult's completion work; like actors, it must be set before requests arrive.
     */
    private ExecutionContext dispatcher;

    private ActorMap actors;

    public void setActors(ActorMap actors) {
        this.actors = actors;
    }

    public void setDispatcher(ExecutionContext ec) {
        this.dispatcher = ec;
    }

    @RequestMapping(value = "/break",
            method = RequestMethod.GET,
            produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public DeferredResult<Collection<Break>> getBreaks() {
        Future<Object> ask = Patterns.ask(data(), ListBreaks.SINGLETON, TIMEOUT);
        return result(ask, ProgramController::fromBreaksListed).deferred;
    }

    @RequestMapping(value = "/break",
            method = RequestMethod.POST,
            consumes = MediaType.APPLICATION_JSON_VALUE,
            produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public DeferredResult<Break> createBreak(@RequestBody Break breakItem) {
        Future<Object> ask = Patterns.ask(data(), new CreateBreak(breakItem), TIMEOUT);
        return result(ask, ProgramController::fromBreakCreated).deferred;
    }

    @RequestMapping(value = "/break/{key}",
            method = RequestMethod.GET,
            produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public DeferredResult<Break> getBreak(@PathVariable String key) {
        Future<Object> ask = Patterns.ask(data(), new ReadBreak(key), TIMEOUT);
        return result(ask, ProgramController::fromBreakRead).deferred;
    }

    @RequestMapping(value = "/break/{key}",
            method = RequestMethod.PUT,
            consumes = MediaType.APPLICATION_JSON_VALUE,
            produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public DeferredResult<Break> updateBreak(@PathVariable String key, @RequestBody Break breakItem) {
        // The path key must equal the body's key; a body with a null key also fails, because
        // key.equals(null) is false. The check runs before any ask, so nothing reaches the actor.
        if (!key.equals(breakItem.key)) {
            throw HttpExceptions.BadRequestException.SINGLETON;
        }
        Future<Object> ask = Patterns.ask(data(), new UpdateBreak(breakItem), TIMEOUT);
        return result(ask, ProgramController::fromBreakUpdated).deferred;
    }

    @RequestMapping(value = "/break/{key}",
            method = RequestMethod.DELETE)
    @ResponseBody
    public DeferredResult<String> deleteBreak(@PathVariable String key) {
        Future<Object> ask = Patterns.ask(data(), new DeleteBreak(key), TIMEOUT);
        return result(ask, ProgramController::fromBreakDeleted).deferred;
    }

    @RequestMapping(value = "/schedule",
            method = RequestMethod.GET,
            produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public DeferredResult<Collection<Schedule>> getSchedules() {
        Future<Object> ask = Patterns.ask(data(), ListSchedules.SINGLETON, TIMEOUT);
        return result(ask, ProgramController::fromSchedulesListed).deferred;
    }

    @RequestMapping(value = "/schedule",
            method = RequestMethod.POST,
            consumes = MediaType.APPLICATION_JSON_VALUE,
            produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public DeferredResult<Schedule> createSchedule(@RequestBody Schedule schedule) {
        Future<Object> ask = Patterns.ask(data(), new CreateSchedule(schedule), TIMEOUT);
        return result(ask, ProgramController::fromScheduleCreated).deferred;
    }

    @RequestMapping(value = "/schedule/{key}",
            method = RequestMethod.GET,
            produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public DeferredResult<Schedule> getSchedule(@PathVariable String key) {
        Future<Object> ask = Patterns.ask(data(), new ReadSchedule(key), TIMEOUT);
        return result(ask, ProgramController::fromScheduleRead).deferred;
    }

    @RequestMapping(value = "/schedule/{key}",
            method = RequestMethod.PUT,
            consumes = MediaType.APPLICATION_JSON_VALUE,
            produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public DeferredResult<Schedule> updateSchedule(@PathVariable String key, @RequestBody Schedule schedule) {
        if (!key.equals(schedule.key)) {
            throw HttpExceptions.BadRequestException.SINGLETON;
        }
        Future<Object> ask = Patterns.ask(data(), new UpdateSchedule(schedule), TIMEOUT);
        return result(ask, ProgramController::fromScheduleUpdated).deferred;
    }

    @RequestMapping(value = "/schedule/{key}",
            method = RequestMethod.DELETE)
    @ResponseBody
    public DeferredResult<String> deleteSchedule(@PathVariable String key) {
        Future<Object> ask = Patterns.ask(data(), new DeleteSchedule(key), TIMEOUT);
        return result(ask, ProgramController::fromScheduleDeleted).deferred;
    }

    @RequestMapping(value = "/playNow",
            method = RequestMethod.POST,
            consumes = MediaType.APPLICATION_JSON_VALUE,
            produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public DeferredResult<NowPlaying> playNow(@RequestBody PlayNow playNow) {
        // The request body is sent as-is; ProgramActor stores its uri, pushes the relay schedule
        // and replies with NowPlaying.
        Future<Object> ask = Patterns.ask(program(), playNow, TIMEOUT);
        return result(ask, ProgramController::fromNowPlaying).deferred;
    }

    @RequestMapping(value = "/stopNow",
            method = RequestMethod.POST,
            produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public DeferredResult<NowStopped> stopNow() {
        // Answered with NowStopped, whose stream is null when nothing was playing.
        Future<Object> ask = Patterns.ask(program(), StopNow.SINGLETON, TIMEOUT);
        return result(ask, ProgramController::fromNowStopped).deferred;
    }

    @RequestMapping(value = "/nowPlaying",
            method = RequestMethod.GET,
            produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public DeferredResult<NowPlaying> nowPlaying() {
        Future<Object> ask = Patterns.ask(program(), ReadNowPlaying.SINGLETON, TIMEOUT);
        return result(ask, ProgramController::fromNowPlaying).deferred;
    }

    /**
     * Looked up on every call rather than cached, so an actor registered after startup is found;
     * absence becomes UnavailableException.
     */
    private ActorRef data() throws HttpExceptions.UnavailableException {
        ActorRef data = actors.get("fluo.box.data.path");
        if (data == null) {
            throw HttpExceptions.UnavailableException.SINGLETON;
        }
        return data;
    }

    private ActorRef program() throws HttpExceptions.UnavailableException {
        ActorRef program = actors.get("fluo.box.program.path");
        if (program == null) {
            throw HttpExceptions.UnavailableException.SINGLETON;
        }
        return program;
    }

    /**
     * Each endpoint exposes only the deferred field of the DataResult built here.
     */
    private <T> DataResult<T> result(Future<Object> future, Function<Object, T> mapper) {
        return new DataResult<>(future, mapper, dispatcher, LOGGER);
    }

    private static Collection<Break> fromBreaksListed(Object listed) {
        return ((BreaksListed) listed).items;
    }

    /**
     * A create reply without an item is reported as a bad request.
     */
    private static Break fromBreakCreated(Object created) {
        Break item = ((BreakCreated) created).item;
        if (item == null) {
            throw HttpExceptions.BadRequestException.SINGLETON;
        }
        return item;
    }

    /**
     * A read or update reply with a null item is reported as not found.
     */
    private static Break fromBreakRead(Object read) {
        Break item = ((BreakRead) read).item;
        if (item == null) {
            throw HttpExceptions.NotFoundException.SINGLETON;
        }
        return item;
    }

    private static Break fromBreakUpdated(Object updated) {
        Break item = ((BreakUpdated) updated).item;
        if (item == null) {
            throw HttpExceptions.NotFoundException.SINGLETON;
        }
        return item;
    }

    /**
     * Delete replies only echo the key, which becomes the response body.
     */
    private static String fromBreakDeleted(Object deleted) {
        return ((BreakDeleted) deleted).key;
    }

    private static Collection<Schedule> fromSchedulesListed(Object listed) {
        return ((SchedulesListed) listed).schedules;
    }

    private static Schedule fromScheduleCreated(Object created) {
        Schedule item = ((ScheduleCreated) created).schedule;
        if (item == null) {
            throw HttpExceptions.BadRequestException.SINGLETON;
        }
        return item;
    }

    private static Schedule fromScheduleRead(Object read) {
        Schedule item = ((ScheduleRead) read).schedule;
        if (item == null) {
            throw HttpExceptions.NotFoundException.SINGLETON;
        }
        return item;
    }

    private static Schedule fromScheduleUpdated(Object updated) {
        Schedule item = ((ScheduleUpdated) updated).schedule;
        if (item == null) {
            throw HttpExceptions.NotFoundException.SINGLETON;
        }
        return item;
    }

    private static String fromScheduleDeleted(Object deleted) {
        return ((ScheduleDeleted) deleted).key;
    }

    /**
     * The program actor's replies already are response types, so these mappers only cast.
     */
    private static NowPlaying fromNowPlaying(Object nowPlaying) {
        return (NowPlaying) nowPlaying;
    }

    private static NowStopped fromNowStopped(Object nowStopped) {
        return (NowStopped) nowStopped;
    }
}
