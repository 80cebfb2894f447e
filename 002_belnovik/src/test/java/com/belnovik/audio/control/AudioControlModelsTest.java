/*
 * Drives the AudioControl state models with their update messages and checks what they report. The
 * sequence model reads time from a clock lambda over the mutable field now, so the test moves time
 * by assigning it. The playlist model is checked on key order, the separate "next"/"current" swap
 * slots and its load limits. The transport model is checked on play and gain. One test checks that
 * a packet's buffer is read in its own byte order.
 */
package com.belnovik.audio.control;

import com.belnovik.audio.AudioProtocol;
import com.belnovik.media.Media;
import io.netty.buffer.Unpooled;
import org.junit.Test;

import java.nio.ByteOrder;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class AudioControlModelsTest {

    /**
     * Fake clock value in milliseconds, returned by the lambda passed to the sequence model.
     */
    private long now = 10_000;

    @Test
    public void sequenceModelCountsElapsedFromFeedbackAndIdleDropsTracks() {
        final AudioControl.Sequence.Model model = new AudioControl.Sequence.Model(() -> now);
        final Media.Track current = new Media.Track("a", "file:/a.mp3", 180_000L);
        final Media.Track next = new Media.Track("b", "file:/b.mp3", 200_000L);

        model.update(new AudioControl.Sequence.Switched(AudioControl.Sequence.State.ACTIVE));
        // Reported at now = 10000 with 2500 elapsed, so at now = 12000 the model gives 2500 + 2000
        // = 4500.
        model.update(new AudioControl.Sequence.Current(current, 2_500));
        model.update(new AudioControl.Sequence.Next(next, 1_000));
        now = 12_000;
        assertEquals("a", model.currentKey());
        assertEquals(4_500, model.currentElapsed());
        // Outside FALL_SEMI_ACTIVE the next track's elapsed stays as reported.
        assertEquals(1_000, model.nextElapsed());

        model.update(new AudioControl.Sequence.Switched(AudioControl.Sequence.State.FALL_SEMI_ACTIVE));
        assertTrue(model.falling());
        // While falling, the next track's elapsed also runs on the clock: 1000 + (12000 - 10000) =
        // 3000.
        assertEquals(3_000, model.nextElapsed());

        model.update(new AudioControl.Sequence.Switched(AudioControl.Sequence.State.SEMI_ACTIVE));
        // SEMI_ACTIVE drops the next track but keeps the current one; IDLE then drops both, and
        // elapsed reads -1.
        assertNull(model.nextKey());
        assertEquals("a", model.currentKey());

        model.update(new AudioControl.Sequence.Switched(AudioControl.Sequence.State.IDLE));
        assertNull(model.currentKey());
        assertEquals(-1, model.currentElapsed());
    }

    @Test
    public void playlistModelOrdersKeysAndHoldsSwapTracksApart() {
        final AudioControl.PlaylistSequence.Model model = new AudioControl.PlaylistSequence.Model();
        model.update(new AudioControl.TrackList.Added("a", null, "u:a", null));
        model.update(new AudioControl.TrackList.Added("c", null, "u:c", null));
        // The second argument places "b" before "c", while null appends, so the keys read a, b, c.
        model.update(new AudioControl.TrackList.Added("b", "c", "u:b", null));
        assertEquals(Arrays.asList("a", "b", "c"), model.keys());
        assertFalse("a duplicate uri is not loadable", model.canLoad(10, "u:a", null));
        // With 3 keys already held, a limit of 3 refuses a new uri.
        assertFalse("the list is full", model.canLoad(3, "u:d", null));

        model.update(new AudioControl.TrackList.Moved("a", null));
        assertEquals(Arrays.asList("b", "c", "a"), model.keys());

        // Moving onto "next" takes the track out of the list into the swap.
        model.update(new AudioControl.TrackList.Moved("c", AudioControl.PlaylistSequence.NEXT_KEY));
        // The swap track leaves the ordered keys but stays reachable through topKey and its uri.
        assertEquals(Arrays.asList("b", "a"), model.keys());
        assertEquals("c", model.topKey());
        assertEquals("u:c", model.uri("c"));
        // A limit of 0 still allows it, because "u:c" is already held in the swap.
        assertTrue(model.canLoad(0, "u:c", AudioControl.PlaylistSequence.CURRENT_KEY));
        // The swap track moves from "next" to "current" with its uri, and back into the list.
        model.update(new AudioControl.TrackList.Moved("c", AudioControl.PlaylistSequence.CURRENT_KEY));
        assertEquals("u:c", model.uri("c"));
        model.update(new AudioControl.TrackList.Moved("c", null));
        assertEquals(Arrays.asList("b", "a", "c"), model.keys());
        assertEquals("c", model.firstKey("u:c"));
        model.update(new AudioControl.TrackList.Moved("c", AudioControl.PlaylistSequence.NEXT_KEY));

        model.update(new AudioControl.TrackList.Removed("c"));
        // After the swap track is removed, topKey falls back to the first key of the list.
        assertEquals("b", model.topKey());

        model.update(new AudioControl.TrackList.AutoPlayFlipped(true));
        model.update(new AudioControl.TrackList.PilotFlipped(true));
        assertTrue(model.autoPlay() && model.pilotOn());
        // clear resets the flags as well as the keys.
        model.clear();
        assertFalse(model.autoPlay() || model.pilotOn());
        assertTrue(model.keys().isEmpty());
    }

    @Test
    public void littleEndianPacketIsReadInItsOwnOrder() {
        // The buffer is little-endian, and getShort follows the buffer's order, so the value 1000
        // reads back unchanged.
        final AudioProtocol.Flow.Packet packet = new AudioProtocol.Flow.Packet(
                Unpooled.buffer(2).order(ByteOrder.LITTLE_ENDIAN).writeShort(1000));
        assertEquals(1000, packet.data.getShort(0));
    }

    @Test
    public void transportModelFollowsPlayAndGain() {
        final AudioControl.Transport.Model model = new AudioControl.Transport.Model();
        assertFalse(model.paused());
        // A new model starts playing with gain 0.
        assertEquals(0, model.gain(), 0);
        model.update(new AudioControl.Transport.PlayFlipped(false));
        model.update(new AudioControl.Transport.GainSet(0.5));
        assertTrue(model.paused());
        assertEquals(0.5, model.gain(), 0);
        // A PlayFlipped that also names a source resumes play just as the one-argument form pauses
        // it.
        model.update(new AudioControl.Transport.PlayFlipped(true, "mic"));
        assertFalse(model.paused());
    }
}
