/*
 * Adapts the generic conflict resolver to schedule elements, where two elements conflict only when
 * their start and end times match exactly. preResolve cuts every element at each start or end time
 * of any element that falls strictly inside it, so overlapping elements become pieces with
 * identical bounds that hasConflict can match. merge picks which of two such pieces survives.
 * postResolve folds the surviving pieces back into their events, setting or widening each event's
 * start and end and rewriting its id to the new start.
 */
package com.belnovik.fluo.box.program;

import com.belnovik.fluo.radio.schedule.ScheduleElement;
import com.belnovik.program.Program;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class ScheduleConflictResolver extends ConflictResolver<ScheduleElement> {

    @Override
    protected List<EventGenerator.Element<ScheduleElement>> preResolve(List<EventGenerator.Element<ScheduleElement>> list) {
        // Collects each distinct start and end time of the input, in milliseconds, deduplicated
        // through contains.
        List<Long> timestamps = new ArrayList<>();
        for (EventGenerator.Element<ScheduleElement> element : list) {
            long start = element.event.getStart().getTime();
            long end = element.event.getEnd().getTime();
            if (!timestamps.contains(start)) {
                timestamps.add(start);
            }
            if (!timestamps.contains(end)) {
                timestamps.add(end);
            }
        }
        // Ascending order means the first timestamp found inside a piece is the earliest one, so
        // its left half never needs another scan.
        Collections.sort(timestamps);
        List<EventGenerator.Element<ScheduleElement>> result = new ArrayList<>();
        // Example: A 10–20 and B 15–30 give timestamps 10, 15, 20, 30. A splits at 15 into 10–15
        // and 15–20. B splits at 20 into 15–20 and 20–30. The two 15–20 pieces then have identical
        // bounds.
        for (EventGenerator.Element<ScheduleElement> element: list) {
            result.add(element);
            EventGenerator.Element<ScheduleElement> last = element;
            boolean loop;
            do {
                loop = false;
                for (long timestamp: timestamps) {
                    if (isBetween(timestamp, last)) {
                        EventGenerator.Element<ScheduleElement>[] split = split(last, timestamp);
                        // Drops the piece being split so that only its two halves stay in the
                        // result.
                        result.remove(last);
                        result.add(split[0]);
                        result.add(last = split[1]);
                        loop = true;
                        // Rescans from the smallest timestamp, now against the right half held in
                        // last. The loop ends when no timestamp lies strictly inside that half.
                        break;
                    }
                }
            } while (loop);
        }
        return result;
    }

    /**
     * Pieces of the same event are merged by result.contains. The first piece found sets the
     * event's bounds, and later pieces only move the start earlier or the end later. The event
     * then spans from its earliest to its latest surviving piece, including any gap between them.
     * Null entries are skipped.
     */
    @Override
    protected List<ScheduleElement> postResolve(List<EventGenerator.Element<ScheduleElement>> list) {
        List<ScheduleElement> result = new ArrayList<>();
        for (EventGenerator.Element<ScheduleElement> e: list) {
            if (e == null) {
                continue;
            }

            if (result.contains(e.event)) {
                if (e.start < e.event.getStart().getTime()) {
                    setStart(e.event, e.start);
                }
                if (e.end > e.event.getEnd().getTime()) {
                    e.event.setEnd(new Date(e.end));
                }
            } else {
                setStart(e.event, e.start);
                e.event.setEnd(new Date(e.end));
                result.add(e.event);
            }
        }
        return result;
    }

    @Override
    protected boolean hasConflict(EventGenerator.Element<ScheduleElement> e1, EventGenerator.Element<ScheduleElement> e2) {
        return e1.start == e2.start && e1.end == e2.end;
    }

    @Override
    protected EventGenerator.Element<ScheduleElement> merge(EventGenerator.Element<ScheduleElement> e1, EventGenerator.Element<ScheduleElement> e2) {
        // With equal order, the earlier start wins; on the same start, e2 wins only if it is a
        // RELAY. A negative order beats any other order; otherwise the higher order wins.
        if (e1.order == e2.order) {
            if (e1.start == e2.start) {
                // The event type is compared by enum name, because ScheduleElement holds its type
                // as a string.
                if (Program.Schedule.ScheduleType.RELAY.name().equals(e2.event.getType())) {
                    return e2;
                }
                return e1;
            }
            return e1.start < e2.start ? e1 : e2;
        }
        if (e1.order < 0) {
            return e1;
        }
        if (e2.order < 0) {
            return e2;
        }
        return e1.order > e2.order ? e1 : e2;
    }

    private EventGenerator.Element<ScheduleElement>[] split(EventGenerator.Element<ScheduleElement> element, long timestamp) {
        EventGenerator.Element<ScheduleElement> element1 = new EventGenerator.Element<>(element.event, element.order, element.start, timestamp);
        EventGenerator.Element<ScheduleElement> element2 = new EventGenerator.Element<>(element.event, element.order, timestamp, element.end);
        return new EventGenerator.Element[]{element1, element2};
    }

    /**
     * Replaces the last '_'-separated segment of the id with the new start time, so the id keeps
     * the key_start shape. For example, id "a_b_1000" with time 2000 becomes "a_b_2000".
     */
    private void setStart(ScheduleElement element, long time) {
        element.setStart(new Date(time));
        String id = element.getId();
        String[] split = id.split("_");
        id = id.replace(split[split.length - 1], "" + time);
        element.setId(id);
    }

    /**
     * Both bounds are strict, so a timestamp equal to a piece's start or end never splits it. This
     * is what stops the split loop.
     */
    private boolean isBetween(long value, EventGenerator.Element element) {
        return value > element.start && value < element.end;
    }
}
