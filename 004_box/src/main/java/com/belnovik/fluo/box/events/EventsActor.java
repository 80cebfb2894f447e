/*
 * Answers report queries and stores logged reports by calling the shared reports cache, replying
 * to the sender each time. Spring prototype scope makes every bean request through props() build a
 * fresh instance.
 */
package com.belnovik.fluo.box.events;

import akka.actor.ActorSystem;
import akka.actor.Props;
import akka.actor.UntypedActor;

import com.belnovik.actor.spring.AkkaSpring;
import com.belnovik.fluo.box.Cache;
import com.belnovik.fluo.box.FluoBox;
import com.belnovik.fluo.box.util.ReportsCache;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Scope("prototype")
@Component
public class EventsActor extends UntypedActor implements FluoBox.Events {

	private final ReportsCache reports;

	@Autowired
	public EventsActor(Cache cache) {
		this.reports = cache.reports();
	}

	@Override
	public void onReceive(Object msg) throws Exception {
		if (msg instanceof ListTracks)
			onListTracks((ListTracks) msg);
		else if (msg instanceof ListTracksPeriod)
			onListForPeriod((ListTracksPeriod) msg);
		else if (msg instanceof LogEvents)
			onLogEvents((LogEvents) msg);
		else
			unhandled(msg);
	}

	private void onListTracks(ListTracks list) {
		// Replies with the most recent tracks, as many as list.number asks for.
		sender().tell(new ReportsListed(reports.recentTracks(list.number)), self());
	}

	private void onListForPeriod(ListTracksPeriod list) {
		// from and to are passed unchanged as the bounds of the period.
		sender().tell(new ReportsListed(reports.tracks(list.from, list.to)), self());
	}

	private void onLogEvents(LogEvents log) {
		// The reply is sent only after put returns, and it wraps the original LogEvents message,
		// so EventLogger learns the outcome of its batch.
		reports.put(log.reports);
		sender().tell(new EventsLogged(log), self());
	}

	public static Props props(ActorSystem system) {
		return AkkaSpring.get(system).props(EventsActor.class);
	}
}
