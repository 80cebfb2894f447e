/*
 * Turns source items into scheduled events for the 24 hours from now. A subclass's periods lists
 * an item's time spans and event builds one event for each. Each event is wrapped in an Element
 * with the item's order and the span's bounds before the ConflictResolver sorts and merges them.
 * Period is an immutable span that shifts by calendar fields in a named timezone.
 */
package com.belnovik.fluo.box.program;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.jetbrains.annotations.NotNull;

public abstract class EventGenerator<T, P> {

    /**
     * This is 86,400,000 ms, passed to periods as the look-ahead window.
     */
    private final static int MS_BOUND = 24 * 60 * 60 * 1000; // 24 hours

    private final ConflictResolver<T> conflictResolver;

    public EventGenerator(ConflictResolver<T> conflictResolver) {
        this.conflictResolver = conflictResolver;
    }

    public List<T> generate(Map<String, P> map) {
        return generate(map.values());
    }

    /**
     * Elements from all items are pooled before resolving, so events of different items can
     * conflict and merge.
     */
    public List<T> generate(Collection<P> collection) {
        List<Element<T>> elements = new ArrayList<>();
        for (P item : collection) {
            elements.addAll(elements(item));
        }
        return conflictResolver.resolve(elements);
    }

    public List<T> generate(P item) {
        return conflictResolver.resolve(elements(item));
    }

    private List<Element<T>> elements(P item) {
        List<Element<T>> elements = new ArrayList<>();
        List<Period> periods = periods(item, MS_BOUND);
        for (Period p : periods) {
            Element<T> element = new Element<>(event(p, item), order(item), p.from, p.to);
            elements.add(element);
        }
        return elements;
    }

    protected boolean isInBound(Period p, Period bound) {
        // Periods that merely touch, such as one ending exactly at bound.from, do not count. A
        // zero-length period is in bound only when bound.from <= from < bound.to, so a bound
        // starting now excludes times already passed.
        if (p.from == bound.from) { // Equal from.
            return true;
        } else if ((p.from < bound.to && p.from > bound.from) ||  // Periods overlap.
            (p.to > bound.from && p.to < bound.to) ||
            (bound.to > p.from && bound.to < p.to) ||
            (bound.from > p.from && bound.from < p.to)) {
            return true;
        }
        return false;
    }

    protected void addPeriod(List<Period> periods, Period p, Period bound) {
        if (isInBound(p, bound)) {
            periods.add(p);
        }
    }

    protected abstract List<Period> periods(P item, int msBound);

    protected abstract T event(Period p, P item);

    /**
     * Sort priority of the item's events; negative orders sort first, otherwise higher orders come first.
     */
    protected abstract int order(P item);

    protected static class Element<T> implements Comparable<Element<T>> {

        final T event;
        final int order;
        final long start;
        final long end;

        protected Element(T event, int order, long start, long end) {
            this.event = event;
            this.order = order;
            this.start = start;
            this.end = end;
        }

        @Override
        public int compareTo(@NotNull Element<T> o) {
            if (order < 0 && o.order < 0) {
                return new Date(start).compareTo(new Date(o.start));
            } else if (order < 0) {
                return -1;
            } else if (o.order < 0) {
                return 1;
            } else if (order < o.order) {
                return 1;
            } else if (order > o.order) {
                return -1;
            }
            return new Date(start).compareTo(new Date(o.start));
        }

    }

    public final static class Period {

        public final long from;
        public final long to;
        public final String timezone;

        public Period(long from, long to, String timezone) {
            // Zero-length periods are allowed; only a reversed span throws.
            if (from > to) {
                throw new IllegalStateException("Invalid period.");
            }
            this.from = from;
            this.to = to;
            this.timezone = timezone;
        }

        public long duration() {
            return to - from;
        }

        public Period addMinutes(int minutes) {
            return add(Calendar.MINUTE, minutes);
        }

        public Period addDays(int days) {
            return add(Calendar.DATE, days);
        }

        public Period addWeeks(int weeks) {
            return add(Calendar.WEEK_OF_YEAR, weeks);
        }

        private Period add(int field, int amount) {
            // Both ends are shifted separately in the period's zone, or the default zone when it
            // is null, so adding a day keeps the wall-clock time across a daylight-saving change
            // rather than adding exactly 24 hours.
            TimeZone tz = timezone == null ? TimeZone.getDefault() : TimeZone.getTimeZone(timezone);
            Calendar calendar = Calendar.getInstance(tz);
            calendar.setTimeInMillis(this.from);
            calendar.add(field, amount);
            long from = calendar.getTimeInMillis();
            calendar.setTimeInMillis(this.to);
            calendar.add(field, amount);
            long to = calendar.getTimeInMillis();
            return new Period(from, to, timezone);
        }

        /**
         * Returns the Calendar.DAY_OF_WEEK value of the instant in the given zone, 1 for Sunday
         * through 7 for Saturday.
         */
        public static  int weekDay(long time, String timezone) {
            TimeZone tz = timezone == null ? TimeZone.getDefault() : TimeZone.getTimeZone(timezone);
            Calendar calendar = Calendar.getInstance(tz);
            calendar.setTimeInMillis(time);
            return calendar.get(Calendar.DAY_OF_WEEK);
        }

    }

}
