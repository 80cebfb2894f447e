/*
 * Exposes GET /api/events/report/tracks, which asks the event actor either for recent tracks or
 * for tracks in a time range. The reply comes back asynchronously through a DeferredResult built
 * by DataResult from the ask future, the mapper, the dispatcher and the logger. The actor is
 * looked up by key in the ActorMap on every request, and a missing actor raises
 * UnavailableException. Both setters must run before any request, because event() and result() use
 * those fields directly.
 */
package com.belnovik.fluo.box.events;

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
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.request.async.DeferredResult;

import scala.concurrent.ExecutionContext;
import scala.concurrent.Future;

@Controller
@RequestMapping("/api/events")
public class EventsController implements FluoBox.Events {

    private static final Logger LOGGER = LoggerFactory.getLogger(EventsController.class);
    /**
     * Ask timeout in milliseconds, which is 30 seconds.
     */
    private static final int TIMEOUT = 30000;

    private ExecutionContext dispatcher;
    private ActorMap actors;

    public void setActors(ActorMap actors) {
        this.actors = actors;
    }

    public void setDispatcher(ExecutionContext ec) {
        this.dispatcher = ec;
    }

    /**
     * Handles requests without both from and to; n defaults to 10 tracks.
     */
    @RequestMapping(value = "/report/tracks", method = RequestMethod.GET,
            produces = "application/json")
    @ResponseBody
    public DeferredResult<Collection<Report>> listTracks(
            @RequestParam(defaultValue = "10") int n
    ) {
        Future<Object> ask = Patterns.ask(event(), new ListTracks(n), TIMEOUT);
        return result(ask, EventsController::fromReportsListed).deferred;
    }

    /**
     * Declaring params from and to makes Spring route requests carrying both to this more specific
     * overload rather than the n variant.
     */
    @RequestMapping(value = "/report/tracks", method = RequestMethod.GET,
            params = {"from", "to"}, produces = "application/json")
    @ResponseBody
    public DeferredResult<Collection<Report>> listTracks(
            @RequestParam long from,
            @RequestParam long to
    ) {
        Future<Object> ask = Patterns.ask(event(), new ListTracksPeriod(from, to), TIMEOUT);
        return result(ask, EventsController::fromReportsListed).deferred;
    }

    private ActorRef event() throws HttpExceptions.UnavailableException {
        // Looked up on each request, so an actor registered after startup is found, and one that
        // is gone yields unavailable rather than a stale reference.
        ActorRef event = actors.get("fluo.box.event.path");
        if (event == null)
            throw HttpExceptions.UnavailableException.SINGLETON;
        return event;
    }

    private <T> DataResult<T> result(
            Future<Object> future,
            Function<Object, T> mapper
    ) {
        return new DataResult<>(future, mapper, dispatcher, LOGGER);
    }

    /**
     * The cast expects a ReportsListed reply, which EventsActor sends for both list queries.
     */
    private static Collection<Report> fromReportsListed(Object o) {
        return ((ReportsListed) o).reports;
    }
}
