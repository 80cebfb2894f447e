/*
 * Checks that the radio responses put their lists in natural order once set: schedule elements by
 * start time, interruptions by start time, and each interruption's items by descending priority.
 * The helpers build elements and items with just the fields the ordering reads.
 */
package com.belnovik.fluo.radio;

import com.belnovik.fluo.radio.interruptions.Interruption;
import com.belnovik.fluo.radio.interruptions.InterruptionItem;
import com.belnovik.fluo.radio.interruptions.InterruptionsRS;
import com.belnovik.fluo.radio.schedule.ScheduleElement;
import com.belnovik.fluo.radio.schedule.ScheduleRS;
import org.junit.Test;

import java.util.Arrays;
import java.util.Date;

import static org.junit.Assert.assertEquals;

public class RadioResponsesOrderTest {

    /**
     * Each element lasts 1000 ms from its start; only start drives the order.
     */
    private static ScheduleElement element(String id, long start) {
        final ScheduleElement element = new ScheduleElement();
        element.setId(id);
        element.setStart(new Date(start));
        element.setEnd(new Date(start + 1000));
        return element;
    }

    private static InterruptionItem item(String media, int priority) {
        final InterruptionItem item = new InterruptionItem();
        item.setMedia(media);
        item.setPriority(priority);
        return item;
    }

    @Test
    public void scheduleElementsRunEarliestFirst() {
        final ScheduleRS rs = new ScheduleRS();
        // Set out of order (3000, 1000, 2000); read back as early, middle, late.
        rs.setEvents(Arrays.asList(element("late", 3000), element("early", 1000), element("middle", 2000)));
        assertEquals("early", rs.getEvents().get(0).getId());
        assertEquals("late", rs.getEvents().get(2).getId());
    }

    @Test
    public void interruptionsRunEarliestFirstWithTheirItemsByPriority() {
        final Interruption later = new Interruption();
        later.setStart(new Date(5000));
        final Interruption sooner = new Interruption();
        sooner.setStart(new Date(1000));
        // Priorities 1, 5, 1: "high" moves first, and the two priority-1 items keep their given
        // order, "low" before "low-too".
        sooner.setItems(Arrays.asList(item("low", 1), item("high", 5), item("low-too", 1)));

        final InterruptionsRS rs = new InterruptionsRS();
        rs.setInterruptions(Arrays.asList(later, sooner));
        // sooner (start 1000) comes ahead of later (start 5000) even though it was set second.
        assertEquals(sooner, rs.getInterruptions().get(0));
        // The items are sorted in place within the interruption, so reading them through sooner
        // shows the new order.
        assertEquals(Arrays.asList("high", "low", "low-too"),
                Arrays.asList(sooner.getItems().get(0).getMedia(), sooner.getItems().get(1).getMedia(), sooner.getItems().get(2).getMedia()));
    }
}
