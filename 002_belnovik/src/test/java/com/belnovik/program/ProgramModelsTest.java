/*
 * Checks the Program break and schedule models through their update messages. The break model must
 * refuse an end for a break other than the running one and keep its state when it does. The
 * schedule model follows START and END states for one item, producer link flags, and the POST_END
 * step that forgets the item.
 */
package com.belnovik.program;

import org.junit.Test;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ProgramModelsTest {

    /**
     * Only id and mountName vary; the mount name is what the current link is matched against.
     */
    private static Program.Schedule.ScheduleItem item(String id, String mountName) {
        return new Program.Schedule.ScheduleItem(id, "title", null, 0, 0, 0, 0, "producer",
                Collections.emptyList(), mountName, "pass", 0, 0, null, "project", null, null);
    }

    @Test
    public void breaksModelEndsOnlyTheBreakThatStarted() {
        final Program.Breaks.Model model = new Program.Breaks.Model();
        final Program.Breaks.BreakStarted started = new Program.Breaks.BreakStarted(5_000, 1_000, "b1");
        model.update(started);
        try {
            model.update(new Program.Breaks.BreakEnded("other"));
            fail("a foreign break end was accepted");
        } catch (IllegalStateException expected) {
            assertSame(started, model.started());
        }
        model.update(new Program.Breaks.BreakEnded("b1"));
        assertNull(model.started());
        model.update(new Program.Breaks.BreakEnded("b1")); // no break is running: nothing to clear
        // A negative offset is clamped, so startsIn is 0 rather than -5.
        assertEquals(0, new Program.Breaks.NextBreak(1, -5).startsIn);
    }

    @Test
    public void scheduleModelFollowsStatesAndLinks() {
        final Program.Schedule.Model model = new Program.Schedule.Model();
        model.update(item("s1", "show1"));
        model.update(new Program.Schedule.ScheduleState("s1", Program.Schedule.State.START));
        assertEquals("s1", model.currentSchedule().id);
        // The URL's path "show1" matches the current item's mount name; the link is known but not
        // active until a ProducerLink turns it on.
        assertTrue(model.currentLink("http://127.0.0.1:8000/show1"));
        assertFalse(model.currentLinkIsActive());

        model.update(new Program.Schedule.ProducerLink("s1", true));
        assertTrue(model.isLinkOn() && model.currentLinkIsActive());
        model.update(new Program.Schedule.LinkMetadata("u", "t", "a", false));
        model.update(new Program.Schedule.ProducerLink("s1", false));
        assertFalse(model.isLinkOn());

        // END of another schedule leaves the current one; POST_END forgets the item.
        model.update(new Program.Schedule.ScheduleState("s2", Program.Schedule.State.END));
        assertEquals("s1", model.currentSchedule().id);
        model.update(new Program.Schedule.ScheduleState("s1", Program.Schedule.State.END));
        assertNull(model.currentSchedule());
        // END of s1 clears the current schedule but keeps the item; only POST_END removes it.
        model.update(new Program.Schedule.ScheduleState("s1", Program.Schedule.State.POST_END));
        assertNull(model.scheduleItem("s1"));
    }
}
