/*
 * Builds the interruption schedule for the next 24 hours from the cached breaks. periods turns
 * each enabled break's weekday slots into start instants for today and tomorrow in the configured
 * timezone. event builds an Interruption with playlist media for each instant, and the conflict
 * resolver merges breaks that start together.
 */
package com.belnovik.fluo.box.program;

import com.belnovik.fluo.box.Cache;
import com.belnovik.fluo.box.FluoBox;
import com.belnovik.fluo.radio.interruptions.Interruption;
import com.belnovik.fluo.radio.interruptions.InterruptionItem;
import com.belnovik.fluo.radio.interruptions.InterruptionsRS;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

public class BreaksConverter extends EventGenerator<Interruption, FluoBox.Program.Break> {

    private final static Random RANDOM = new Random();

    private final Cache cache;

    public BreaksConverter(ConflictResolver<Interruption> conflictResolver, Cache cache) {
        super(conflictResolver);
        this.cache = cache;
    }

    /**
     * Each call rebuilds the list from the cache, with an expiry of 300 and the current time as
     * the last update.
     */
    public InterruptionsRS interruptions() {
        InterruptionsRS interruptionsRS = new InterruptionsRS();
        interruptionsRS.setExpiresIn(300);
        interruptionsRS.setLastUpdated(new Date());
        interruptionsRS.setInterruptions(generate(cache.breaks()));
        return interruptionsRS;
    }

    /**
     * Each media entry becomes its own item carrying the break's priority; an empty playlist
     * yields no items.
     */
    private static List<InterruptionItem> interruptionItems(FluoBox.Program.Break b) {
        List<InterruptionItem> items = new ArrayList<>();
        for (String mediaItem : extractMedia(b)) {
            InterruptionItem item = new InterruptionItem();
            item.setPriority(b.breakOptions.priority);
            item.setMedia(mediaItem);
            items.add(item);
        }
        return items;
    }

    private static List<String> extractMedia(FluoBox.Program.Break b) {
        List<String> media = new ArrayList<>();
        // A play count of one picks a single random track and ignores the shuffle flag.
        if (b.breakPlaylist.playCount == 1) {
            if (!b.breakPlaylist.tracks.isEmpty()) {
                media.add(b.breakPlaylist.tracks.get(RANDOM.nextInt(b.breakPlaylist.tracks.size())));
            }
        } else {
            int count = b.breakPlaylist.playCount;
            // A count above the track total, or zero or below, means every track. The first count
            // tracks are taken in list order and shuffle reorders only those, so A, B, C, D with
            // count 2 gives A and B in some order.
            if (count > b.breakPlaylist.tracks.size() || count <= 0) {
                count = b.breakPlaylist.tracks.size();
            }
            for (int i = 0; i < count; i++) {
                media.add(b.breakPlaylist.tracks.get(i));
            }
            if (b.breakPlaylist.shuffle) {
                Collections.shuffle(media);
            }
        }
        return media;
    }

    @Override
    protected List<Period> periods(FluoBox.Program.Break item, int msBound) {
        final String timezone = cache.settings().timezone;

        long now = System.currentTimeMillis();
        final Period bound = new Period(now, now + msBound, timezone);

        List<Period> periods = new ArrayList<>();
        final Period breakPeriod = new Period(item.breakSchedule.periodFrom, item.breakSchedule.periodTo, timezone);

        // A disabled break, or a schedule period that does not overlap the next 24 hours, yields
        // no periods.
        if (!item.breakOptions.enabled || !isInBound(breakPeriod, bound)) {
            return periods;
        }

        TimeZone tz = timezone == null ? TimeZone.getDefault() : TimeZone.getTimeZone(timezone);
        Calendar calendar = Calendar.getInstance(tz);
        // Midnight today in the configured zone, or the default zone when none is set, anchors the
        // slots; fromDay and toDay are the DAY_OF_WEEK values of today and tomorrow that slots.day
        // is compared with.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long today = calendar.getTimeInMillis();
        int fromDay = calendar.get(Calendar.DAY_OF_WEEK);
        calendar.add(Calendar.DATE, 1);
        int toDay = calendar.get(Calendar.DAY_OF_WEEK);

        for (FluoBox.Program.DaySlots slots : item.breakSchedule.slots) {
            if (fromDay == slots.day || toDay == slots.day) {
                // Slots are minute offsets from midnight held as zero-length periods, moved one
                // day for tomorrow's weekday. At 10:00, a 540-minute slot gives 09:00, which is
                // dropped today but kept tomorrow, while 660 minutes tomorrow lies past the
                // 24-hour bound.
                Period period = new Period(today, today, timezone);
                if (toDay == slots.day) {
                    period = period.addDays(1);
                }
                for (int minutes : slots.minutes) {
                    Period p = period.addMinutes(minutes);
                    // Slot times outside the schedule period are dropped. addPeriod also drops times
                    // that have already passed today.
                    if (p.from >= breakPeriod.from && p.from <= breakPeriod.to) {
                        addPeriod(periods, p, bound);
                    }
                }
            }
        }

        return periods;
    }

    @Override
    protected Interruption event(Period p, FluoBox.Program.Break item) {
        Interruption b = new Interruption();

        // The wait and duration options are cast to int, and a break whose canBreak is false waits
        // for the current track.
        b.setMaxWait((int)item.breakOptions.timeToWait);
        b.setStart(new Date(p.from));
        b.setMaxDuration((int)item.breakOptions.maxDuration);
        b.setStartNewTrack(item.breakOptions.changeTrack);
        b.setWaitCurrentTrack(!item.breakOptions.canBreak);
        b.setItems(interruptionItems(item));

        return b;
    }

    @Override
    protected int order(FluoBox.Program.Break item) {
        return 0; // Always 0, we will merge/override in conflict resolver.
    }

}
