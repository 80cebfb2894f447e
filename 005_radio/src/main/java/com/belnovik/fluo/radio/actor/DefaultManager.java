/*
 * Polls a REST endpoint on a self-adjusting timer and turns each changed response into timed
 * events that the actor sends to itself. A Media.Storage.Load message sets the URI and starts the
 * first GET. The outcome is piped back as a T, a RestResult or a Status.Failure. A response
 * schedules the next poll from its own expiry; if its last-updated time differs from the stored
 * one, all pending events are cancelled and the subclass's handleUpdate events are scheduled
 * instead. A failure reschedules the poll with a backoff interval.
 */
package com.belnovik.fluo.radio.actor;

import akka.actor.ActorRef;
import akka.actor.Cancellable;
import akka.actor.Status;
import akka.actor.UntypedActor;
import akka.event.Logging;
import akka.event.LoggingAdapter;
import akka.pattern.Patterns;

import com.belnovik.fluo.Constants;
import com.belnovik.media.Media;
import com.belnovik.spring.web.actor.REST;

import java.lang.reflect.ParameterizedType;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

import org.apache.commons.math3.util.FastMath;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.RequestEntity;
import org.springframework.web.client.HttpClientErrorException;

import scala.concurrent.Future;
import scala.concurrent.duration.Duration;

public abstract class DefaultManager<T> extends UntypedActor {

  public static final String SERVER_VERSION_REQUEST_HEADER = "RJ-Server-Version";

  protected final LoggingAdapter log = Logging.getLogger(context().system(), this);

  private static final String LOAD = "load";
  /**
   * Intervals are in milliseconds: a 2-minute cap on the backoff, a 5-second floor for every poll,
   * and a 30-second request timeout.
   */
  private static final int MAX_UPDATE_INTERVAL = 2 * 60 * 1000;
  private static final int MIN_UPDATE_INTERVAL = 5 * 1000;
  private static final int TIMEOUT = 30 * 1000;

  private static final HttpHeaders REQUEST_HEADERS;

  static {
    REQUEST_HEADERS = new HttpHeaders();
    REQUEST_HEADERS.add(SERVER_VERSION_REQUEST_HEADER, Constants.SERVER_VERSION);
  }

  private ActorRef restAgent;

  /**
   * Starts at 0, so the first response with a non-zero last-updated time always schedules events.
   */
  private long lastUpdated = 0;

  /**
   * Set only by a Media.Storage.Load; the timer-driven "load" path reuses it, so a Load must
   * arrive before any "load" message.
   */
  private String loadUri;

  /**
   * Holds the timers for the events of the latest update only, so the next changed update can
   * cancel them all.
   */
  private final Scheduler<DelayedEvent> scheduler = new Scheduler<>();

  private Cancellable updateTask;

  /**
   * Reset to the minimum after any successful response or any non-client failure, and doubled
   * after each client error.
   */
  private int updateInterval = MIN_UPDATE_INTERVAL;

  /**
   * Envelope used when an event is sent to self, so onReceive can route it to onEvent and not
   * confuse it with other message types.
   */
  public static class Event {
    public final DelayedEvent delayedEvent;

    public Event(DelayedEvent delayedEvent) {
      this.delayedEvent = delayedEvent;
    }
  }

  /**
   * Adapts a payload to Delayed: the subclass gives the delay in milliseconds for the payload, and
   * getDelay(TimeUnit) converts it to the requested unit.
   */
  public static abstract class DelayedEvent<E> implements Delayed {

    private E event;

    public DelayedEvent(E event) {
      this.event = event;
    }

    public E getEvent() {
      return event;
    }

    @Override
    public long getDelay(TimeUnit unit) {
      return unit.convert(getDelay(event), TimeUnit.MILLISECONDS);
    }

    public abstract long getDelay(E event);

    @Override
    public int compareTo(Delayed o) {
      // Gives -1, 0 or 1 from the sign of the millisecond difference; for example, 300 ms against
      // 1000 ms yields -1.
      return (int) FastMath
          .round(FastMath.signum(getDelay(TimeUnit.MILLISECONDS) - o.getDelay(TimeUnit.MILLISECONDS)));
    }
  }

  /**
   * Runs inside the actor and uses its context and self, so it must only be used from the actor's
   * own message handling.
   */
  private class Scheduler<E extends DelayedEvent> {

    private List<Cancellable> scheduledEvents = new ArrayList<>();

    public void schedule(E delayed) {
      scheduleEvent(delayed.getDelay(TimeUnit.MILLISECONDS), new Event(delayed));
    }

    public void scheduleAll(Collection<? extends E> c) {
      c.forEach(this::schedule);
    }

    public void clear() {
      scheduledEvents.forEach(Cancellable::cancel);
      scheduledEvents.clear();
    }

    private void scheduleEvent(long msDelay, Event event) {
      // A positive delay goes through the system scheduler and is tracked. A zero or negative
      // delay means the event is already due, so it is told to self at once and is not tracked,
      // which means clear cannot cancel it.
      if (msDelay > 0) {
        Cancellable c = context().system().scheduler().scheduleOnce(
            Duration.create(msDelay, TimeUnit.MILLISECONDS),
            self(), event,
            context().dispatcher(), self()
        );
        scheduledEvents.add(c);
      } else {
        self().tell(event, self());

      }
    }
  }

  public DefaultManager(ActorRef restAgent) {
    this.restAgent = restAgent;
  }

  /**
   * A response can arrive either as a bare T or wrapped in a RestResult, and both end in
   * onResponse; the T check uses the runtime type argument from getObjectType.
   */
  @Override
  public void onReceive(Object message) throws Exception {
    if (LOAD.equals(message)) {
      onLoad();
    } else if (message instanceof Media.Storage.Load) {
      onLoad((Media.Storage.Load) message);
    } else if (getObjectType().isAssignableFrom(message.getClass())) {
      onResponse((T) message);
    } else if (message instanceof REST.RestResult) {
      onRestResult((REST.RestResult) message);
    } else if (message instanceof Status.Failure) {
      onFailure(((Status.Failure) message).cause());
    } else if (message instanceof Event) {
      onEvent(((Event) message).delayedEvent);
    } else {
      unhandled(message);
    }
  }

  @Override
  public void postStop() throws Exception {
    if (updateTask != null) updateTask.cancel();
  }

  private void onLoad() {
    // Each poll is a GET with the shared version header; the future's success or Status.Failure is
    // piped back to self and handled by onReceive.
    RequestEntity entity = new RequestEntity(null, REQUEST_HEADERS, HttpMethod.GET, URI.create(loadUri));
    REST.RestQuery query = new REST.RestQuery(entity, getObjectType());
    Future<Object> future = REST.RetryFuture.create(restAgent, query, 1, context().system(), TIMEOUT);
    Patterns.pipe(future, context().dispatcher()).to(self());
  }

  private void onLoad(Media.Storage.Load load) {
    // Stores the URI so that later timer-driven polls reuse it, then polls at once.
    loadUri = load.uri;
    log.debug("Loaded url: [{}].", load.uri);
    onLoad();
  }

  private void onRestResult(REST.RestResult restResult) {
    T response = (T) restResult.response.getBody();
    onResponse(response);
  }

  private void onFailure(Throwable cause) {
	  REST.RestQuery query;
    // Only these two causes carry the failed query. Any other cause is rethrown as a
    // RuntimeException and escapes onReceive.
    if (cause instanceof REST.RestException) {
      query = ((REST.RestException) cause).query;
    } else if (cause instanceof REST.RetryTimeoutException) {
      query = (REST.RestQuery) ((REST.RetryTimeoutException) cause).message;
    } else throw new RuntimeException("Unexpected failure cause.", cause);
    log.warning("Failed to get [{}] : [{}].", query.request.getUrl(), cause);

    // A wrapped 4xx client error doubles the delay up to the cap, giving retries after 10, 20, 40,
    // 80, then 120 s. Any other failure retries after 5 s.
    if (cause.getCause() instanceof HttpClientErrorException) {
      updateInterval = updateInterval * 2;
      if (updateInterval > MAX_UPDATE_INTERVAL)
        updateInterval = MAX_UPDATE_INTERVAL;
    } else {
      updateInterval = MIN_UPDATE_INTERVAL;
    }

    scheduleNextLoad(updateInterval);
  }

  private void onResponse(T response) {
    // The next poll follows the response's own expiry but never comes sooner than 5 s. For
    // example, 1200 ms gives 5000 ms and 60000 ms stays 60000 ms. It is scheduled before the
    // change check, so polling continues even when nothing changed.
    scheduleNextLoad(Math.max(MIN_UPDATE_INTERVAL, getExpiresIn(response)));
    long newLastUpdated = lastUpdatedTime(response);

    // Any difference triggers a reschedule, not only an increase. The old events are cancelled
    // first, so two generations of events never both stay pending.
    if (newLastUpdated != lastUpdated) {
      scheduler.clear();
      scheduler.scheduleAll(handleUpdate(response));

      lastUpdated = newLastUpdated;
    }
    updateInterval = MIN_UPDATE_INTERVAL;
  }

  private void scheduleNextLoad(long msDelay) {
    // Cancels the earlier poll so at most one "load" timer is pending at a time.
    if (updateTask != null) updateTask.cancel();
    updateTask = context().system().scheduler().scheduleOnce(
        Duration.create(msDelay, TimeUnit.MILLISECONDS),
        self(), LOAD,
        context().dispatcher(), self()
    );
    log.debug("Next schedule update in [{}]ms.", msDelay);
  }

  @SuppressWarnings("unchecked")
  private Class<T> getObjectType() {
    // Reads T from the generic superclass, so the concrete actor must extend DefaultManager
    // directly with a concrete class as its type argument.
    ParameterizedType pt = (ParameterizedType) getClass().getGenericSuperclass();
    return (Class<T>) pt.getActualTypeArguments()[0];
  }

  public abstract long getExpiresIn(T response);

  protected abstract long lastUpdatedTime(T response);

  protected abstract void onEvent(DelayedEvent delayedEvent);

  protected abstract List<DelayedEvent> handleUpdate(T response);
}
