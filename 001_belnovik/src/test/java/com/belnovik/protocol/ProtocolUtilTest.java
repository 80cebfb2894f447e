/*
 * Checks that catalogue constructors refuse bad arguments with IllegalArgumentException and an
 * exact message. It also checks that ProtocolUtil.toLevelResource turns acts the box sends into
 * FluoBoxManage forms scoped to a level, which carry the level and convert back, and that it
 * returns null for acts it does not map.
 */
package com.belnovik.protocol;

import com.belnovik.fluo.box.FluoBox;
import com.belnovik.fluo.box.manage.FluoBoxManage;
import org.junit.Test;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ProtocolUtilTest {

    /**
     * Fails unless construction throws an IllegalArgumentException with exactly this message;
     * exceptions of any other type propagate and fail the test on their own.
     */
    private static void assertRefused(Runnable construction, String message) {
        try {
            construction.run();
            fail("accepted: " + message);
        } catch (IllegalArgumentException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void catalogueConstructorsRefuseWhatCheckArgForbids() {
        assertRefused(() -> new FluoBox.Library.Blend("k", null, 0, Collections.emptyList()), "Name cannot be null.");
        // The arguments 10 and then 5 are refused, while the Schedule below refuses 20 then 10 and
        // accepts 20 and 20.
        assertRefused(() -> new FluoBox.Program.BreakSchedule(10, 5, Collections.emptyList()), "Invalid schedule.");
        assertRefused(() -> new FluoBox.Program.SchedulePlaylist(FluoBox.Program.SchedulePlaylistType.STREAM, "not a url", false),
                "Malformed url.");

        // Built from the first constant of each enum and not passed to assertRefused, so its
        // construction must succeed for the checks below to run.
        final FluoBox.Program.ScheduleRecurrence recurrence = new FluoBox.Program.ScheduleRecurrence(
                FluoBox.Program.RecurrenceRepeat.values()[0], 1, Collections.emptyList(),
                FluoBox.Program.RecurrenceEnd.values()[0], 0, 0);
        final FluoBox.Program.SchedulePlaylist playlist = new FluoBox.Program.SchedulePlaylist(
                FluoBox.Program.SchedulePlaylistType.STREAM, "http://127.0.0.1:8000/live", false);
        assertRefused(() -> new FluoBox.Program.Schedule("k", "show", playlist, 20, 10, recurrence), "Invalid schedule.");
        // ends equal to starts is accepted, and a BLEND option needs no url.
        new FluoBox.Program.Schedule("k", "show", playlist, 20, 20, recurrence);
        new FluoBox.Program.SchedulePlaylist(FluoBox.Program.SchedulePlaylistType.BLEND, "any blend", false);
    }

    @Test
    public void actsTheBoxSendsBecomeLevelScopedAndBack() {
        final FluoBox.Sync.LibrarySync library = new FluoBox.Sync.LibrarySync("lib", 42);
        final FluoBoxManage.Control.LevelResource metadata =
                (FluoBoxManage.Control.LevelResource) ProtocolUtil.toLevelResource(new FluoBox.Library.ListMetadata(library), "level-1");
        assertEquals("level-1", metadata.level());
        // assertSame shows that toFluoBox hands back the very LibrarySync object it was given, not
        // an equal copy.
        assertSame(library, ((FluoBox.Library.ListMetadata) metadata.toFluoBox()).library);

        final FluoBox.Sync.Status status = new FluoBox.Sync.Status("stream", 7, null, null, null);
        final FluoBoxManage.Proxy.UpdateLevelStatus update =
                (FluoBoxManage.Proxy.UpdateLevelStatus) ProtocolUtil.toLevelResource(new FluoBox.Sync.UpdateStatus(status), "level-1");
        // UpdateStatus maps to UpdateLevelStatus, which holds the same Status instance.
        assertSame(status, update.status);

        // The list requests always merge.
        assertTrue(((FluoBoxManage.Control.ListLevelSchedules)
                ProtocolUtil.toLevelResource(FluoBox.Program.ListSchedules.SINGLETON, "level-1")).merge);

        // Each of these acts maps to a level resource that carries the level and converts back to
        // an act of the same class; singletons and a LogEvents with an empty list are both
        // covered.
        for (Protocol.Act act : new Protocol.Act[]{FluoBox.Program.ListBreaks.SINGLETON, FluoBox.Library.ListBlends.SINGLETON,
                FluoBox.Library.ListTrackLists.SINGLETON, FluoBox.Manage.ReadSettings.SINGLETON, FluoBox.Manage.ReadProfile.SINGLETON,
                FluoBox.Manage.GetLicenseStatus.SINGLETON, FluoBox.Manage.ReadLatestVersion.SINGLETON,
                new FluoBox.Events.LogEvents(Collections.emptyList())}) {
            final FluoBoxManage.Control.LevelResource resource = (FluoBoxManage.Control.LevelResource) ProtocolUtil.toLevelResource(act, "level-1");
            assertEquals("level-1", resource.level());
            assertSame(act.getClass(), resource.toFluoBox().getClass());
        }

        // Acts the box never sends are not mapped.
        assertNull(ProtocolUtil.toLevelResource(new FluoBox.Library.ReadBlend("k"), "level-1"));
    }
}
