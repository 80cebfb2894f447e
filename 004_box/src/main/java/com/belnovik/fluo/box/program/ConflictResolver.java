/*
 * Sorts the generated elements, lets a subclass prepare them, merges each conflicting pair, and
 * hands the survivors to the subclass to unwrap.
 */
package com.belnovik.fluo.box.program;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public abstract class ConflictResolver<T> {

    protected List<T> resolve(List<EventGenerator.Element<T>> events) {
        // The caller's list is sorted in place and later stripped of merged entries, so it must be
        // mutable.
        Collections.sort(events);

        events = preResolve(events);

        for (int i = 0; i < events.size(); i++) {
            EventGenerator.Element<T> ei = events.get(i);
            for (int j = i + 1; j < events.size(); j++) {
                EventGenerator.Element<T> ej = events.get(j);
                if (hasConflict(ei, ej)) {
                    // The merge replaces the later element and blanks the earlier one, so when i
                    // reaches j the merged value is checked again. For example, A, B and C with
                    // equal starts end as one merge of all three at C's position.
                    EventGenerator.Element<T> merged = merge(ei, ej);
                    events.set(i, null); // Remove old elements.
                    events.set(j, merged);
                    break;
                }
            }
        }
        Iterator<EventGenerator.Element<T>> it = events.iterator();
        while (it.hasNext()) { // Remove null elements.
            EventGenerator.Element<T> e = it.next();
            if (e == null) {
                it.remove();
            }
        }

        return postResolve(events);
    }

    protected abstract List<EventGenerator.Element<T>> preResolve(List<EventGenerator.Element<T>> events);

    protected abstract List<T> postResolve(List<EventGenerator.Element<T>> events);

    protected abstract boolean hasConflict(EventGenerator.Element<T> e1, EventGenerator.Element<T> e2);

    protected abstract EventGenerator.Element<T> merge(EventGenerator.Element<T> e1, EventGenerator.Element<T> e2);

}
