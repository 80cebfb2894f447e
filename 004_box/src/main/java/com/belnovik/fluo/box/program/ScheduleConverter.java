/*
 * Builds the radio's ScheduleRS from the cached program schedules. schedule() expands them through
 * the inherited generate only when automation is enabled, sets how long the result stays valid,
 * and keeps it as currentSchedule. The periods method turns one schedule's recurrence rule into
 * concrete time windows. The event method turns each window into a ScheduleElement that holds
 * either a generated playlist or a relay URL, and order supplies the schedule's priority. While
 * building playlists, mediaItems reads currentSchedule, so an event that already existed keeps its
 * earlier tracks and only the extra duration is filled with new ones.
 */
package com.belnovik.fluo.box.program;

import com.belnovik.fluo.box.Cache;
import com.belnovik.fluo.box.FluoBox;
import com.belnovik.fluo.box.library.BlendPlaylistGenerator;
import com.belnovik.fluo.radio.schedule.ScheduleElement;
import com.belnovik.fluo.radio.schedule.ScheduleRS;
import com.belnovik.program.Program;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ScheduleConverter extends EventGenerator<ScheduleElement, FluoBox.Program.Schedule> {

    /**
     * Both durations are in seconds, like the expiresIn value sent to the radio.
     */
    private static final long ONE_DAY = 24 * 3600;
    private static final long FIVE_MINUTES = 5 * 60;

    /**
     * Upper limit on the number of tracks passed to each playlist generation call.
     */
    private static final int MAX_TRACKS = 500;

    private final Cache cache;
    private final BlendPlaylistGenerator generator;
    private final String stream;
    /**
     * Written by schedule() and read by mediaItems during the next generation; it is null until
     * the first call.
     */
    private ScheduleRS currentSchedule;

    public ScheduleConverter(ConflictResolver<ScheduleElement> conflictResolver,
                             Cache cache, BlendPlaylistGenerator generator,
                             String stream) {
        super(conflictResolver);
        this.cache = cache;
        this.generator = generator;
        this.stream = stream;
    }

    public ScheduleRS schedule() {
        ScheduleRS scheduleRS = new ScheduleRS();
        scheduleRS.setLastUpdated(new Date());
        scheduleRS.setInterruptMaster(false);

        List<ScheduleElement> events;
        if (cache.settings().automation) {
            events = generate(cache.schedules());
        } else {
            events = new ArrayList<>();
        }
        // The result is valid until five minutes before the latest event ends. For example, a last
        // end two hours away gives 7200 − 300 = 6900 s. An empty list keeps one full day. A last
        // end that is less than five minutes away, or already past, gives 86400 − 300 = 86100 s.
        long expiresIn = ONE_DAY;
        if (!events.isEmpty()) {
            ScheduleElement lastEvent = events.get(0);
            for (ScheduleElement event: events) {
                if (event.getEnd().getTime() > lastEvent.getEnd().getTime()) {
                    lastEvent = event;
                }
            }
            expiresIn = (lastEvent.getEnd().getTime() - System.currentTimeMillis()) / 1000;
            expiresIn = expiresIn - FIVE_MINUTES;
            if (expiresIn <= 0) {
                expiresIn = ONE_DAY - FIVE_MINUTES;
            }
        }
        scheduleRS.setExpiresIn((int) expiresIn);
        scheduleRS.setEvents(events);
        currentSchedule = scheduleRS;
        return scheduleRS;
    }

    public ScheduleRS currentSchedule() {
        return currentSchedule;
    }

    /**
     * msBound is in milliseconds. Every candidate window is handed to addPeriod together with a
     * bound running from now to now + msBound.
     */
    @Override
    protected List<Period> periods(FluoBox.Program.Schedule schedule, int msBound) {
        String timezone = cache.settings().timezone;
        long now = System.currentTimeMillis();
        Period bound = new Period(now, now + msBound, timezone);
        List<Period> periods = new ArrayList<>();

        Period period = new Period(schedule.starts, schedule.ends, timezone);
        if (FluoBox.Program.RecurrenceRepeat.NEVER.equals(schedule.recurrence.repeats)) {
            addPeriod(periods, period, bound);

        } else if (schedule.recurrence.repeatsEvery <= 0) {
            return periods;

        } else if (FluoBox.Program.RecurrenceRepeat.DAILY.equals(schedule.recurrence.repeats)) {
            if (FluoBox.Program.RecurrenceEnd.OCCURRENCES.equals(schedule.recurrence.endType)) {
                // The counter advances by repeatsEvery days up to endOccurrences. For example,
                // endOccurrences 5 with repeatsEvery 2 gives offsets 0, 2 and 4, which is three
                // periods.
                for (int i = 0; i < schedule.recurrence.endOccurrences; i += schedule.recurrence.repeatsEvery) {
                    addPeriod(periods, period.addDays(i), bound);
                }
            } else {
                int i = 0;
                while (true) {
                    Period newPeriod = period.addDays(i);
                    // The first occurrence that ends after endDate stops the series, and that
                    // occurrence is not added.
                    if (newPeriod.to > schedule.recurrence.endDate) {
                        break;
                    }
                    addPeriod(periods, newPeriod, bound);
                    i += schedule.recurrence.repeatsEvery;
                }
            }

        } else if (FluoBox.Program.RecurrenceRepeat.WEEKLY.equals(schedule.recurrence.repeats)) {
            if (FluoBox.Program.RecurrenceEnd.OCCURRENCES.equals(schedule.recurrence.endType)) {
                for (int i = 0; i < schedule.recurrence.endOccurrences; i += schedule.recurrence.repeatsEvery) {
                    Period newPeriod = period.addWeeks(i);
                    // Each listed weekday is reached by shifting the week's base period by day −
                    // weekDay. For example, with a base weekday of 3 and days {1, 5}, the offsets
                    // are −2 and +2 days.
                    int weekDay = Period.weekDay(newPeriod.from, timezone);
                    for (Integer day: schedule.recurrence.repeatsDays) {
                        addPeriod(periods, newPeriod.addDays(day - weekDay), bound);
                    }
                }
            } else {
                int i = 0;
                while (true) {
                    Period newPeriod = period.addWeeks(i);
                    if (newPeriod.to > schedule.recurrence.endDate) {
                        break;
                    }
                    int weekDay = Period.weekDay(newPeriod.from, timezone);
                    for (Integer day: schedule.recurrence.repeatsDays) {
                        addPeriod(periods, newPeriod.addDays(day - weekDay), bound);
                    }
                    i += schedule.recurrence.repeatsEvery;
                }
            }

        }
        return periods;
    }

    @Override
    protected ScheduleElement event(Period period, FluoBox.Program.Schedule schedule) {
        ScheduleElement element = new ScheduleElement();
        element.setStart(new Date(period.from));
        element.setEnd(new Date(period.to));
        element.setTitle(schedule.name);
        // Both the id and the producer id have the form key_starts, which elementFor later matches
        // against the previous schedule.
        String id = scheduleId(schedule);
        element.setId(id);
        element.setProducerId(id);
        // BLEND uses the option as the generator key, while TAG prefixes it with "tag:". Any other
        // type becomes a relay with an empty playlist, and the option is used as the stream URL.
        if (FluoBox.Program.SchedulePlaylistType.BLEND.equals(schedule.playlist.type)) {
            element.setType(Program.Schedule.ScheduleType.PLAYLIST.name());
            element.setPlaylist(mediaItems(schedule, schedule.playlist.option));

        } else if (FluoBox.Program.SchedulePlaylistType.TAG.equals(schedule.playlist.type)) {
            element.setType(Program.Schedule.ScheduleType.PLAYLIST.name());
            element.setPlaylist(mediaItems(schedule, "tag:" + schedule.playlist.option));

        } else {
            element.setType(Program.Schedule.ScheduleType.RELAY.name());
            element.setPlaylist(new ArrayList<>());
            element.setRelayUrl(schedule.playlist.option);
        }
        FluoBox.Manage.Settings settings = cache.settings();
        element.setCrossfadeSpeed(settings.crossfade.transitionTime);
        element.setCrossfadeTimeBeforeEnd(settings.crossfade.crossFadeOffset);
        element.setProject(stream);
        return element;
    }

    @Override
    protected int order(FluoBox.Program.Schedule item) {
        return item.order;
    }

    private List<String> mediaItems(FluoBox.Program.Schedule schedule, String key) {
        // The duration is in seconds and capped at one day.
        long duration = Math.min((schedule.ends - schedule.starts) / 1000, ONE_DAY);
        if (currentSchedule != null) {
            ScheduleElement prevElement = elementFor(schedule, currentSchedule);
            if (prevElement != null) {
                List<String> tracks = new ArrayList<>();
                if (prevElement.getPlaylist() != null) {
                    tracks.addAll(prevElement.getPlaylist());
                }
                // in seconds, like duration
                long prevDuration = (prevElement.getEnd().getTime() - prevElement.getStart().getTime()) / 1000;
                // Example: a 7200 s schedule whose previous element lasted 3600 s keeps the
                // earlier tracks and generates 3600 s more. If the previous element lasted as long
                // or longer, its tracks are reused unchanged.
                if (duration > prevDuration) {
                    tracks.addAll(generator.generate(key, duration - prevDuration, MAX_TRACKS).tracks);
                }
                return tracks;
            }
        }
        return generator.generate(key, duration, MAX_TRACKS).tracks;
    }

    private static String scheduleId(FluoBox.Program.Schedule schedule) {
        // Example: key "show:1" starting at 1000 gives "show_1_1000".
        return schedule.key.replace(":", "_") + "_" + schedule.starts;
    }

    private static ScheduleElement elementFor(FluoBox.Program.Schedule schedule, ScheduleRS prevSchedule) {
        String scheduleId = scheduleId(schedule);
        for (ScheduleElement e: prevSchedule.getEvents()) {
            if (scheduleId.equals(e.getId())) {
                return e;
            }
        }
        return null;
    }
}
