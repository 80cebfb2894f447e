/*
 * Combines break events that start at the same instant into one Interruption, then unwraps the
 * resolved elements into the plain list the resolver returns.
 */
package com.belnovik.fluo.box.program;

import com.belnovik.fluo.radio.interruptions.Interruption;
import com.belnovik.fluo.radio.interruptions.InterruptionItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BreaksConflictResolver extends ConflictResolver<Interruption> {

    @Override
    protected List<EventGenerator.Element<Interruption>> preResolve(List<EventGenerator.Element<Interruption>> elements) {
        return elements;
    }

    @Override
    protected List<Interruption> postResolve(List<EventGenerator.Element<Interruption>> elements) {
        List<Interruption> breaks = new ArrayList<>();
        elements.forEach(e -> breaks.add(e.event));
        return breaks;
    }

    @Override
    protected boolean hasConflict(EventGenerator.Element<Interruption> e1, EventGenerator.Element<Interruption> e2) {
        // Date.equals compares exact millisecond instants, so breaks one millisecond apart are
        // kept separate.
        return e1.event.getStart().equals(e2.event.getStart());
    }

    @Override
    protected EventGenerator.Element<Interruption> merge(EventGenerator.Element<Interruption> e1, EventGenerator.Element<Interruption> e2) {
        Interruption b1 = e1.event;
        Interruption b2 = e2.event;

        Interruption b = new Interruption();
        b.setStart(b1.getStart());
        // The merged break waits for the current track only if both did (true and false give
        // false), while it starts a new track if either asks for it.
        b.setWaitCurrentTrack(b1.isWaitCurrentTrack() && b2.isWaitCurrentTrack());

        int maxWait = b1.getMaxWait();
        if (b1.getMaxWait() < b2.getMaxWait()) {
            maxWait = b2.getMaxWait();
        }
        b.setMaxWait(maxWait);

        int maxDuration = b1.getMaxDuration();
        if (b1.getMaxDuration() < b2.getMaxDuration()) {
            maxDuration = b2.getMaxDuration();
        }
        b.setMaxDuration(maxDuration);

        b.setStartNewTrack(b1.isStartNewTrack() || b2.isStartNewTrack());

        // Both item lists are joined and re-sorted by InterruptionItem's natural ordering, so no
        // item from either break is dropped.
        List<InterruptionItem> items = new ArrayList<>(b1.getItems());
        items.addAll(b2.getItems());
        Collections.sort(items);
        b.setItems(items);

        // The result keeps the first element's order and time bounds.
        return new EventGenerator.Element<>(b, e1.order, e1.start, e1.end);
    }

}
