package com.belnovik.audio.control.actor;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Props;
import akka.testkit.javadsl.TestKit;

import com.belnovik.audio.AudioProtocol;
import com.belnovik.audio.actor.AudioActor;
import com.belnovik.audio.actor.AudioDecoder;
import com.belnovik.audio.actor.DynamicSource;
import com.belnovik.audio.control.AudioControl;
import com.belnovik.audio.control.AudioControl.Sequence;
import com.belnovik.audio.control.AudioControl.Sequence.State;
import com.belnovik.audio.control.AudioControl.Transport;
import com.belnovik.media.Media;
import com.belnovik.media.TestMedia;

import io.netty.buffer.Unpooled;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The track sequencer on AudioDecoder decks of 1 s MP3 tones, pulled packet by packet faster than
 * real time, as a drain would.
 */
public class TrackSequencerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ActorSystem system;
    private TestKit parent;
    private TestKit drain;
    private ActorRef sequencer;

    @Before
    public void start() throws Exception {
        TestMedia.mp3(tmp.newFile("a.mp3"), 1);
        TestMedia.mp3(tmp.newFile("b.mp3"), 1);
        system = ActorSystem.create("sequencer");
        parent = new TestKit(system);
        drain = new TestKit(system);
        sequencer = parent.childActorOf(Props.create(TrackSequencer.class, Props.create(AudioDecoder.class, tmp.getRoot())));
        parent.expectMsgClass(Transport.PlayFlipped.class);
        parent.expectMsgClass(Transport.GainSet.class);
        expect(new Sequence.Switched(State.IDLE));
    }

    @After
    public void stop() {
        TestKit.shutdownActorSystem(system);
    }

    private static Media.Track track(String key, String uri, Media.CuePoints cues) {
        return new Media.Track(key, uri, 1000, cues);
    }

    private void raise(String key) {
        sequencer.tell(new Sequence.Raise(track(key, key, null)), parent.getRef());
    }

    /**
     * Pulls packets one at a time and gives the RMS of each.
     */
    private double[] pull(int packets) {
        double[] rms = new double[packets];
        for (int i = 0; i < packets; i++) {
            sequencer.tell(new AudioProtocol.Flow.Pull(1), drain.getRef());
            AudioProtocol.Flow.Packet packet = drain.expectMsgClass(AudioProtocol.Flow.Packet.class);
            double sum = 0;
            for (int k = 0; k < AudioActor.PACKET_SIZE / 2; k++) {
                double s = Short.reverseBytes(packet.data.getShort(2 * k));
                sum += s * s;
            }
            rms[i] = Math.sqrt(sum / (AudioActor.PACKET_SIZE / 2));
        }
        return rms;
    }

    private static int sounding(double[] rms) {
        int n = 0;
        for (double r : rms) if (r > 500) n++;
        return n;
    }

    /**
     * Expects feedback of the same type and, for Switched, the same state.
     */
    private <T> T expect(T feedback) {
        @SuppressWarnings("unchecked")
        T got = (T) parent.expectMsgClass(Duration.ofSeconds(5), feedback.getClass());
        if (feedback instanceof Sequence.Switched) assertEquals(((Sequence.Switched) feedback).state, ((Sequence.Switched) got).state);
        return got;
    }

    @Test
    public void tracksPlayInTurnAndCrossfadeByTimeBeforeEndAndSpeed() {
        sequencer.tell(new TrackSequencer.CrossFadeOptions(300, 200), ActorRef.noSender());
        raise("a");
        raise("b");
        assertEquals("a", expect(new Sequence.Current(null, 0)).track.key);
        expect(new Sequence.Switched(State.SEMI_ACTIVE));
        assertEquals("b", expect(new Sequence.Next(null, 0)).track.key);
        expect(new Sequence.Switched(State.ACTIVE));
        // a plays 700 ms, fades into b for 200 ms, and b plays to its end at 1700 ms; the first
        // 50 ms of each file are the encoder's silence
        assertEquals(165, sounding(pull(200)), 3);
        expect(new Sequence.Switched(State.FALL_SEMI_ACTIVE));
        Sequence.Current current = expect(new Sequence.Current(null, 0));
        assertEquals("b", current.track.key);
        assertEquals(200, current.elapsed, 20);
        expect(new Sequence.Switched(State.SEMI_ACTIVE));
        expect(new Sequence.Switched(State.FALL_IDLE));
        expect(new Sequence.Switched(State.IDLE));

        // Without a crossfade the tracks play back to back
        sequencer.tell(new TrackSequencer.CrossFadeOptions(0, 0), ActorRef.noSender());
        raise("a");
        raise("b");
        assertEquals(190, sounding(pull(230)), 3);
    }

    @Test
    public void cuePointsPlaceTheStartAndTheFall() {
        Media.CuePoints cues = new Media.CuePoints(new Media.CuePoint(500, 0), new Media.CuePoint(800, 100));
        sequencer.tell(new Sequence.Raise(track("a", "a", cues)), parent.getRef());
        assertEquals(500, expect(new Sequence.Current(null, 0)).elapsed);
        // from 500 ms to the out cue at 800 ms, then a 100 ms fade
        assertEquals(40, sounding(pull(60)), 2);
    }

    @Test
    public void lowerSeekFallAndTransportActs() {
        raise("a");
        sequencer.tell(Sequence.Lower.SINGLETON, parent.getRef());
        sequencer.tell(new Sequence.Fall(State.ACTIVE), parent.getRef());
        raise("b");
        sequencer.tell(Sequence.Lower.SINGLETON, parent.getRef());
        expect(new Sequence.Current(null, 0));
        expect(new Sequence.Switched(State.SEMI_ACTIVE));
        assertEquals(Sequence.Lower.SINGLETON, expect(new Sequence.Rejected(null)).sequence);
        assertTrue(expect(new Sequence.Rejected(null)).sequence instanceof Sequence.Fall);
        expect(new Sequence.Next(null, 0));
        expect(new Sequence.Switched(State.ACTIVE));
        assertEquals("b", expect(new Sequence.Lowered(null)).track.key);
        expect(new Sequence.Switched(State.SEMI_ACTIVE));

        double[] full = pull(20);
        sequencer.tell(new Transport.SetGain(0.5), parent.getRef());
        sequencer.tell(new Transport.FlipPlay(), parent.getRef());
        assertEquals(0, sounding(pull(50)));
        sequencer.tell(new Transport.FlipPlay(true), parent.getRef());
        assertEquals(0.5, pull(20)[10] / full[10], 0.05);
        sequencer.tell(new Sequence.Seek("a", 900), parent.getRef());
        assertEquals(10, sounding(pull(30)), 2);
        expect(new Transport.GainSet(0));
        assertEquals(false, expect(new Transport.PlayFlipped(false)).on);
        assertEquals(true, expect(new Transport.PlayFlipped(false)).on);
        assertEquals(900, expect(new Sequence.Current(null, 0)).elapsed);
        expect(new Sequence.Switched(State.FALL_IDLE));
    }

    @Test
    public void aDeckThatCannotDecodeIsReportedByKeyAndEndsItsTrack() {
        sequencer.tell(new Sequence.Raise(track("gone", "missing", null)), parent.getRef());
        expect(new Sequence.Current(null, 0));
        expect(new Sequence.Switched(State.SEMI_ACTIVE));
        assertEquals("gone", expect(new AudioControl.DecodeError(null, null)).uri);
        pull(3);
        expect(new Sequence.Switched(State.FALL_IDLE));
    }

    @Test
    public void aDynamicSourcePlaysTheActorAtItsUriAndReportsOneThatIsMissing() {
        ActorRef decks = parent.childActorOf(Props.create(TrackSequencer.class, Props.create(DynamicSource.class)));
        TestKit source = new TestKit(system);
        decks.tell(new Sequence.Raise(new Media.Track("s", source.getRef().path().toString(), -1)), parent.getRef());
        source.expectMsgClass(AudioProtocol.AudioLink.AudioAttached.class);
        decks.tell(new AudioProtocol.Flow.Pull(1), drain.getRef());
        source.expectMsgClass(AudioProtocol.Flow.Pull.class);
        source.reply(new AudioProtocol.Flow.Packet(Unpooled.wrappedBuffer(new byte[AudioActor.PACKET_SIZE]), true));
        assertFalse(drain.expectMsgClass(AudioProtocol.Flow.Packet.class).silence);

        decks.tell(new Sequence.Raise(new Media.Track("t", "akka://sequencer/user/none", -1)), parent.getRef());
        Object m;
        do m = parent.expectMsgClass(Duration.ofSeconds(5), Object.class);
        while (!(m instanceof AudioControl.DecodeError && "t".equals(((AudioControl.DecodeError) m).uri)));
    }
}
