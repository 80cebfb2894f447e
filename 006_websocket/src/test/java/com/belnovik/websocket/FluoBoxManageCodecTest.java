/*
 * Builds a LevelScheduleCreated holding a schedule with a stream playlist, start and end values
 * and a recurrence. It encodes the object through FluoBoxManageCodec to raw bytes, decodes it from
 * a stream of those bytes, and expects the same level schedule back.
 */
package com.belnovik.websocket;

import com.belnovik.fluo.box.FluoBox;
import com.belnovik.fluo.box.manage.FluoBoxManage;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;

public class FluoBoxManageCodecTest {

    private final FluoBoxManageCodec codec = new FluoBoxManageCodec();

    @Test
    public void aManagerFeedbackComesBackFromItsBytes() throws IOException {
        final FluoBox.Program.Schedule schedule = new FluoBox.Program.Schedule("schedule-1", "Morning show",
                new FluoBox.Program.SchedulePlaylist(FluoBox.Program.SchedulePlaylistType.STREAM, "http://127.0.0.1:8000/live", false),
                1000L, 2000L,
                new FluoBox.Program.ScheduleRecurrence(FluoBox.Program.RecurrenceRepeat.values()[0], 1, Arrays.asList(1, 3, 5),
                        FluoBox.Program.RecurrenceEnd.values()[0], 0, 0L));
        final FluoBoxManage.Control.LevelSchedule levelSchedule = new FluoBoxManage.Control.LevelSchedule("level-1", schedule);

        // Going through toByteArray and a fresh input stream tests the full serialized form, not
        // only the message object.
        final byte[] bytes = codec.encode(new FluoBoxManage.Control.LevelScheduleCreated(levelSchedule)).toByteArray();
        final FluoBoxManage.Control.LevelScheduleCreated created =
                (FluoBoxManage.Control.LevelScheduleCreated) codec.decode(new ByteArrayInputStream(bytes));

        assertEquals(levelSchedule, created.schedule);
        assertEquals("schedule-1", created.schedule.schedule.key);
    }
}
