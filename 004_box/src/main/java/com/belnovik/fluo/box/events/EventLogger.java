/*
 * Periodically reads up to five cached reports onward from a cursor and sends them to the target
 * actor as LogEvents, then waits for a ReportsPosted reply before starting the next round. A
 * one-shot timer sends a string message to self. The pending flag marks a batch in flight. The
 * reply moves the cursor when its key is positive and always restarts the timer. The constructor
 * arms the first timer, so the cycle starts on creation, and postStop cancels whichever timer is
 * still outstanding.
 */
package com.belnovik.fluo.box.events;

import akka.actor.ActorRef;
import akka.actor.Cancellable;
import akka.actor.UntypedActor;
import akka.event.Logging;
import akka.event.LoggingAdapter;

import com.belnovik.fluo.box.Cache;
import com.belnovik.fluo.box.FluoBox;

import java.util.List;
import java.util.concurrent.TimeUnit;

import scala.concurrent.duration.Duration;
import scala.concurrent.duration.FiniteDuration;

/**
 * Extract logged events from cache and post them to the target actor
 */
public class EventLogger extends UntypedActor {

	/**
	 * Message the timer delivers to this actor itself.
	 */
	private static final String SCHEDULED_POST = "scheduled_post";
	private static final int MAX_REPORTS_TO_POST = 5;
	private static final FiniteDuration POST_INTERVAL =
			Duration.create(10, TimeUnit.SECONDS);

	private final LoggingAdapter log = Logging.getLogger(context().system(), this);
	private final ActorRef target;
	private final Cache cache;
	private long last;
	/**
	 * True from sending a batch until ReportsPosted arrives; a tick that comes meanwhile returns
	 * without posting or rescheduling, so only the reply restarts the timer.
	 */
	private boolean pending;
	/**
	 * Cleared when the timer fires, so postStop only cancels a timer that has not yet run.
	 */
	private Cancellable postTask;

	public EventLogger(Cache cache, ActorRef target) {
		this.cache = cache;
		this.target = target;
		// The cursor starts at the cache's reportsPosted value, and list() reads onward from it.
		this.last = cache.syncData().reportsPosted;
		schedulePost();
	}

	@Override
	public void onReceive(Object msg) throws Exception {
		if (SCHEDULED_POST.equals(msg))
			onScheduledPost();
		else if (msg instanceof FluoBox.Events.ReportsPosted)
			onReportsPosted((FluoBox.Events.ReportsPosted) msg);
		else
			unhandled(msg);
	}

	private void onScheduledPost() {
		postTask = null;
		if (pending)
			return;

		List<FluoBox.Events.Report> toPost = cache.reports()
				.list(last, MAX_REPORTS_TO_POST, null);
		// Nothing new: poll again after the interval, leaving pending false.
		if (toPost.isEmpty()) {
			schedulePost();
			return;
		}

		target.tell(new FluoBox.Events.LogEvents(toPost), self());
		pending = true;
	}

	private void onReportsPosted(FluoBox.Events.ReportsPosted posted) {
		// A non-positive lastKey means the post failed; the cursor stays put, so the next tick
		// reads from the same position again.
		if (posted.lastKey > 0) {
			last = posted.lastKey;
			log.debug("Reports posted [{}].", last);
		} else
			log.warning("Failed to post reports.");

		// Rescheduling on failure as well keeps the cycle running.
		schedulePost();
		pending = false;
	}

	@Override
	public void postStop() throws Exception {
		if (postTask != null)
			postTask.cancel();
	}

	private void schedulePost() {
		postTask = context().system().scheduler().scheduleOnce(POST_INTERVAL,
				self(), SCHEDULED_POST, context().dispatcher(), self());
	}
}
