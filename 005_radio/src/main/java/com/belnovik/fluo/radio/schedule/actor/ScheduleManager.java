/*
 * Turns each fetched schedule response into timed events and schedule items for the radio's
 * program controller. handleUpdate sends the interrupt and metadata flags, queues one delayed
 * event per ScheduleEvent.Type for each new future element, refreshes known ones, and returns the
 * pending list. onEvent takes each fired event, records its type as the element's state and tells
 * the program controller. elementCache, scheduleStates and eventHolder are shared by both paths;
 * an element leaves the cache when its POST_END fires, or at once if it is cancelled before it has
 * started.
 */
package com.belnovik.fluo.radio.schedule.actor;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Props;

import com.belnovik.actor.ActorMap;
import com.belnovik.actor.ActorPathUtil;
import com.belnovik.actor.spring.AkkaSpring;
import com.belnovik.audio.control.websocket.WebSocketAdapter;
import com.belnovik.fluo.radio.actor.DefaultManager;
import com.belnovik.fluo.radio.actor.Radio;
import com.belnovik.fluo.radio.actor.spring.ConfigurationRegistry;
import com.belnovik.fluo.radio.actor.spring.RestAgentFactory;
import com.belnovik.fluo.radio.actor.spring.StorageFactory;
import com.belnovik.fluo.radio.schedule.ScheduleElement;
import com.belnovik.fluo.radio.schedule.ScheduleEvent;
import com.belnovik.fluo.radio.schedule.ScheduleRS;
import com.belnovik.media.Media;
import com.belnovik.program.Program;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Scope("prototype")
@Component
public class ScheduleManager
        extends DefaultManager<ScheduleRS>
        implements Program.Schedule {

    /**
     * Pending events for cached elements; the same list object is returned from every update.
     * Entries leave it when they fire or are cancelled, and removeScheduleEvents expects every
     * entry to be a DelayedScheduleEvent.
     */
    private List<DelayedEvent> eventHolder = new ArrayList<>();

    /**
     * Keyed by element id; known entries are updated in place with copyFrom rather than replaced.
     */
    private final Map<String, ScheduleElement> elementCache = new HashMap<>();

    /**
     * Last fired event type per element id; a missing key means no event has fired yet.
     */
    private final Map<String, ScheduleEvent.Type> scheduleStates = new HashMap<>();

    private final ActorRef storage;
    private final ActorMap actors;
    private final WebSocketAdapter webSocketAdapter;
    private final ActorRef program;

    @Autowired
    public ScheduleManager(RestAgentFactory.RestAgentBean rest, StorageFactory.StorageBean storage,
                           ActorMap actors, WebSocketAdapter webSocketAdapter,
                           ConfigurationRegistry confRegistry) {
        super(rest.get());
        this.storage = storage.storage();
        this.actors = actors;
        this.webSocketAdapter = webSocketAdapter;
        this.program = actors.get(Radio.idOf(self()), "programController");

        // The first load is sent as a message to itself, so it is handled after construction ends.
        self().tell(new Media.Storage.Load(confRegistry.get(Radio.idOf(self())).getScheduleUrl()), self());
    }


    @Override
    public long getExpiresIn(ScheduleRS item) {
        // Seconds to milliseconds: 300 becomes 300000.
        return item.getExpiresIn() * 1000L;
    }

    @Override
    protected long lastUpdatedTime(ScheduleRS rs) {
        return rs.getLastUpdated().getTime() * 1000L;
    }


    @Override
    protected List<DelayedEvent> handleUpdate(ScheduleRS rs) {

        // Both flags are sent on every update, before any items.
        program.tell(new CanInterruptMaster(rs.isInterruptMaster()), self());

        program.tell(new ScheduleMetadataUpdate(rs.getMeta()), self());

        List<ScheduleElement> newSchedule = rs.getEvents();

        log.debug("Program Schedule Changed. Updating..");
        log.debug("New schedule size: [{}].", newSchedule.size());

        Set<String> scheduledIds = new HashSet<>();
       // Elements that have already ended are skipped and not added to scheduledIds, so a cached
       // one is handled as cancelled below.
       for (ScheduleElement element : newSchedule) {
            if (element.getEnd().after(new Date())) {
                scheduledIds.add(element.getId());
                log.info("Submitting events for schedule element:\n{}", element);
                if (!elementCache.containsKey(element.getId())) {
                    log.debug("The event is new.");
                   // One event per Type constant, each with its own delay from getDelayFor.
                   for (ScheduleEvent.Type type : ScheduleEvent.Type.values())
                       eventHolder.add(new DelayedScheduleEvent(new ScheduleEvent(element, type)));
                    elementCache.put(element.getId(), element);
                } else {
                    log.debug("The event exists, updating.");
                    elementCache.get(element.getId()).copyFrom(element);
                }
               // An item is sent for each future element, new or updated.
               program.tell(createScheduleItem(element), self());
            }
       }

        // Elements missing from the new schedule are cancelled
        Iterator<String> iterator = elementCache.keySet().iterator();
        while (iterator.hasNext()) {
            String id = iterator.next();
            if (!scheduledIds.contains(id)) {
                final ScheduleElement cancelled = elementCache.get(id);
                log.info("A Schedule element was cancelled:\n{}", cancelled);
                // Both start and end are set to now minus seven days (604800000 ms).
                long end = System.currentTimeMillis() - TimeUnit.MILLISECONDS.convert(7L, TimeUnit.DAYS);
                cancelled.setEnd(new Date(end));
                cancelled.setStart(new Date(end));
                final ScheduleEvent.Type state = scheduleStates.get(id);
                // Only elements with no fired event, or only PRE_START, are dropped at once.
                // Started ones stay cached, so their remaining events still fire.
                if (state == null || state.ordinal() == ScheduleEvent.Type.PRE_START.ordinal()) {
                    removeScheduleEvents(id);
                    iterator.remove();
                }
            }
        }

        log.info("Event queue updated.");

        return eventHolder;

    }

    @Override
    protected void onEvent(DelayedEvent delayed) {
        final ScheduleEvent event = (ScheduleEvent) delayed.getEvent();
        // Requires a Program.Schedule.State constant for every ScheduleEvent.Type name; otherwise
        // valueOf throws IllegalArgumentException.
        final Program.Schedule.State state = Program.Schedule.State.valueOf(event.getType().name());
        final ScheduleElement element = event.getElement();
        log.debug("Event triggered. Type: [{}]. Program Title: [{}]", state, element.getTitle());

        eventHolder.remove(delayed);
        scheduleStates.put(element.getId(), event.getType());

        program.tell(new ScheduleState(element.getId(), state), self());
        // POST_END is the point at which an element's cache entry and state are dropped.
        if (ScheduleEvent.Type.POST_END.equals(event.getType())) {
            log.info("All events for schedule with title [{}] were triggered, removing from cache...",
                        element.getTitle());
            elementCache.remove(element.getId());
            scheduleStates.remove(element.getId());
        }
    }

    private ScheduleItem createScheduleItem(ScheduleElement element) {
        // The relative fields are time left from now. A start 60000 ms ahead gives 60000, and it
        // turns negative once started.
        final long now = System.currentTimeMillis();
        return new ScheduleItem(
                    element.getId(), element.getTitle(), element.getDescription(),
                    element.getStart().getTime(), element.getStart().getTime() - now,
                    element.getEnd().getTime(), element.getEnd().getTime() - now,
                    element.getProducerId(), element.getHosts(),
                    element.getMountName(), element.getMountPass(),
                    element.getCrossfadeTimeBeforeEnd(), element.getCrossfadeSpeed(),
                    element.getRelayUrl(), element.getProject(),
                    element.getType(),
                    playlistUri(element));
    }

    private String playlistUri(ScheduleElement element) {
        if (hasPlaylist(element))
            return ActorPathUtil
                .toUriWithoutUser(schedulePlaylistFor(element))
                .toString();
        else
            return null;
    }

    private ActorRef schedulePlaylistFor(ScheduleElement element) {

        // One child per element, named by id; later updates reuse it.
        String playlistName =  element.getId() + "-playlist";
        ActorRef playlist = getContext().getChild(playlistName);

        if (playlist == null) {
            final Props props = Props.create(
                    SchedulePlaylist.class, storage, actors, element.getId(), webSocketAdapter);
            playlist = context().actorOf(props, playlistName);
        }
        // Tracks are sent on every call, so the child always gets the element's current playlist.
        playlist.tell(new SchedulePlaylist.ScheduleTracks(element), self());
        return playlist;
    }

    private void removeScheduleEvents(String id) {
        Iterator<DelayedEvent> iter = eventHolder.iterator();
        while (iter.hasNext()) {
            DelayedScheduleEvent event = (DelayedScheduleEvent) iter.next();
            // POST_END events are kept, so a cancelled element that had reached PRE_START still
            // gets its POST_END state sent when that event fires.
            if (!ScheduleEvent.Type.POST_END.equals(event.getEvent().getType())) {
                final ScheduleElement element = event.getEvent().getElement();
                if (element.getId().equals(id))
                    iter.remove();
            }
        }
        scheduleStates.remove(id);
    }

    private static boolean hasPlaylist(ScheduleElement element) {
        // Case-insensitive match on three types; any other type gets a null playlist URI and no
        // child actor.
        return Program.Schedule.ScheduleType.SHOW.name().equalsIgnoreCase(element.getType())
                || Program.Schedule.ScheduleType.PLAYLIST.name().equalsIgnoreCase(element.getType())
                || Program.Schedule.ScheduleType.AUTO_PILOT.name().equalsIgnoreCase(element.getType());
    }

    private static class DelayedScheduleEvent extends DelayedEvent<ScheduleEvent> {

        public DelayedScheduleEvent(ScheduleEvent event) {
            super(event);
        }

        @Override
        public long getDelay(ScheduleEvent event) {
            return ScheduleEvent.Type.getDelayFor(event);
        }
    }

    /**
     * Built through Spring so the constructor dependencies are injected; prototype scope gives
     * each actor its own bean.
     */
    public static Props props(ActorSystem system) {
        return AkkaSpring.get(system).props(ScheduleManager.class);
    }
}
