/*
 * Keeps the break schedule for one radio and tells the parent actor when breaks are due. Each
 * schedule update goes through handleUpdate, which drops interruptions whose start has passed,
 * preloads the media of the first remaining one, and rebuilds the queue of upcoming start times.
 * It then returns one delayed event per interruption, and onEvent forwards each event's
 * Interruption to the parent. Every update and every BreakEnded message announces the head of that
 * queue as a NextBreak, or -1 when the queue is empty. The constructor sends itself a Load for the
 * configured interruptions URL as the first request.
 */
package com.belnovik.fluo.radio.breaks.actor;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Props;

import com.belnovik.actor.ActorMap;
import com.belnovik.actor.spring.AkkaSpring;
import com.belnovik.fluo.radio.RadioConfiguration;
import com.belnovik.fluo.radio.actor.DefaultManager;
import com.belnovik.fluo.radio.actor.Radio;
import com.belnovik.fluo.radio.actor.spring.ConfigurationRegistry;
import com.belnovik.fluo.radio.actor.spring.RestAgentFactory;
import com.belnovik.fluo.radio.actor.spring.StorageFactory;
import com.belnovik.fluo.radio.interruptions.Interruption;
import com.belnovik.fluo.radio.interruptions.InterruptionItem;
import com.belnovik.fluo.radio.interruptions.InterruptionsRS;
import com.belnovik.media.Media;
import com.belnovik.program.Program;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Scope("prototype")
@Component
public class BreakManager extends DefaultManager<InterruptionsRS> implements Program.Breaks
{
	/*********************************************************************************************
	 * FIELDS
	 *********************************************************************************************/
	private final ActorRef storage;
	/**
	 * Start times in epoch milliseconds, in the order of the filtered response; announcing a break
	 * removes its entry.
	 */
	private final List<Long> nextBreaks = new ArrayList<>();
	private final ActorRef metadata;

	/*********************************************************************************************
	 * CONSTRUCTION
	 *********************************************************************************************/
	@Autowired
	public BreakManager(final RestAgentFactory.RestAgentBean rest, final StorageFactory.StorageBean storage, final ConfigurationRegistry registry, final ActorMap actors)
	{
		super(rest.get());
		this.storage = storage.storage();
		this.metadata = actors.get(self(), "MetadataProvider");

		// The configuration is found by the radio id derived from this actor's own reference.
		RadioConfiguration config = registry.get(Radio.idOf(self()));

		// Initial request
		self().tell(new Media.Storage.Load(config.getInterruptionsUrl()), self());
	}

	@Override
	public void onReceive(Object message) throws Exception
	{
		if (message instanceof Program.Breaks.BreakEnded)
		{
			onBreakEnded();
		}
		else
		{
			super.onReceive(message);
		}
	}

	/*********************************************************************************************
	 * RECEPTION
	 *********************************************************************************************/
	private void onBreakEnded()
	{
		notifyNextBreak();
	}

	private void notifyNextBreak()
	{
		if (!nextBreaks.isEmpty())
		{
			// Each announcement removes the head, so the queue only shrinks. For example, an
			// update with starts [t1, t2] announces t1 and leaves [t2]; the first BreakEnded
			// announces t2, and the next one announces -1.
			long start = nextBreaks.remove(0);
			// The delay is only logged and can be negative if the start has already passed.
			long delay = start - System.currentTimeMillis();
			log.debug("Next interruption is scheduled in [{}] seconds.", TimeUnit.SECONDS.convert(delay, TimeUnit.MILLISECONDS));
			log.debug("Next interruption start time: [{}].", new Date(start));
			context()
				.parent()
				.tell(new Program.Breaks.NextBreak(start), self());
		}
		else
		{
			// -1 tells the parent that no break is scheduled.
			context()
				.parent()
				.tell(new Program.Breaks.NextBreak(-1), self());
		}
	}

	/*********************************************************************************************
	 * HANDLING
	 *********************************************************************************************/
	@Override
	public long getExpiresIn(InterruptionsRS item)
	{
		// The response gives the expiry in seconds; this converts it to milliseconds.
		return item.getExpiresIn() * 1000;
	}

	@Override
	protected long lastUpdatedTime(InterruptionsRS rs)
	{
		return rs.getLastUpdated()
			.getTime() * 1000;
	}

	@Override
	protected void onEvent(DefaultManager.DelayedEvent delayed)
	{
		// The cast relies on every delayed event being a DelayedBreak built in handleUpdate.
		Interruption inter = (Interruption) delayed.getEvent();

		// Send to parent
		context().parent()
			.tell(inter, self());
	}

	@Override
	protected List<DefaultManager.DelayedEvent> handleUpdate(InterruptionsRS rs)
	{
		// Make a copy of the list
		List<Interruption> newBreaks = new ArrayList<>();
		newBreaks.addAll(rs.getInterruptions());

		// Drop interruptions that already started
		Iterator<Interruption> interIterator = newBreaks.iterator();
		while (interIterator.hasNext())
		{
			Interruption next = interIterator.next();
			// Only starts strictly earlier than the current time are removed; a start equal to now
			// stays.
			if (next.getStart()
				.getTime() < System.currentTimeMillis())
			{
				interIterator.remove();
			}
		}

		log.debug("Interruption queue has been updated.");
		if (newBreaks.size() == 0)
		{
			log.debug("There are no interruptions scheduled.");
			nextBreaks.clear();
			notifyNextBreak();
		}
		else
		{
			// Obtain and load
			Interruption inter = newBreaks.get(0);

			// Load audio for quick startup
			for (InterruptionItem item : inter.getItems())
			{
				// Only the first remaining interruption's items are preloaded, and each media is
				// sent to both storage and metadata.
				storage.tell(new Media.Storage.Load(item.getMedia()), self());
				metadata.tell(new Media.Storage.Load(item.getMedia()), self());
			}

			// Notify
			nextBreaks.clear();
			// The queue is cleared first, so start times from an earlier update are dropped.
			newBreaks.forEach(i -> nextBreaks.add(i.getStart()
				.getTime()));
			notifyNextBreak();
		}

		List<DefaultManager.DelayedEvent> events = new ArrayList<>(newBreaks.size());
		// One delayed event per remaining interruption; an empty list when none remain.
		newBreaks.forEach(i -> events.add(new DelayedBreak(i)));
		return events;
	}

	/**********************************************************************************************
	 * DELAYED EVENT
	 *********************************************************************************************/
	private static class DelayedBreak extends DefaultManager.DelayedEvent<Interruption>
	{
		public DelayedBreak(Interruption event)
		{ super(event); }

		@Override
		public long getDelay(Interruption event)
		{
			// Milliseconds until the start, read at the time this is called.
			return event.getStart()
				.getTime() - System.currentTimeMillis();
		}
	}

	// Props
	public static Props props(ActorSystem system)
	{
		return AkkaSpring.get(system)
			.props(BreakManager.class);
	}
}
