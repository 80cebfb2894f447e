/*
 * Plays a short tone through a TrackSequencer whose decks are NormalizedAudioDecoder actors, once
 * with a loudness param and once without. level() raises the track, pulls packets one at a time
 * and measures the RMS of the 20th packet, which keeps the two runs at the same point in the
 * audio. The test expects the ratio of the two levels to be 2.
 */
package com.belnovik.fluo.radio.audio.actor;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Props;
import akka.testkit.javadsl.TestKit;

import com.belnovik.audio.AudioProtocol;
import com.belnovik.audio.actor.AudioActor;
import com.belnovik.audio.control.AudioControl.Sequence;
import com.belnovik.audio.control.actor.TrackSequencer;
import com.belnovik.media.Media;
import com.belnovik.media.TestMedia;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;

/**
 * Decks of NormalizedAudioDecoder under a track sequencer, which passes a track's params on in
 * the Load's uri.
 */
public class NormalizedAudioDecoderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final ActorSystem system = ActorSystem.create("decoder");

    @After
    public void stop() {
        TestKit.shutdownActorSystem(system);
    }

    /**
     * The RMS of the 20th packet of the track played alone.
     */
    private double level(String params) {
        // The parent probe owns the sequencer, which is made as its child.
        TestKit parent = new TestKit(system);
        TestKit drain = new TestKit(system);
        ActorRef sequencer = parent.childActorOf(Props.create(TrackSequencer.class,
                Props.create(NormalizedAudioDecoder.class, tmp.getRoot(), "MEDIA_KEY_PLACEHOLDER")));
        // Track id "a", 1000 ms. The decoder resolves it under the temporary folder, where the
        // test wrote a.mp3.
        sequencer.tell(new Sequence.Raise(new Media.Track("a", "a", 1000, null, params)), parent.getRef());
        AudioProtocol.Flow.Packet packet = null;
        for (int i = 0; i < 20; i++) {
            // Each Pull(1) asks for one packet, so the loop ends holding the 20th.
            sequencer.tell(new AudioProtocol.Flow.Pull(1), drain.getRef());
            packet = drain.expectMsgClass(AudioProtocol.Flow.Packet.class);
        }
        double sum = 0;
        // Each sample is 16-bit little-endian PCM, hence reverseBytes. PACKET_SIZE bytes give
        // PACKET_SIZE / 2 samples.
        for (int k = 0; k < AudioActor.PACKET_SIZE / 2; k++) sum += Math.pow(Short.reverseBytes(packet.data.getShort(2 * k)), 2);
        return Math.sqrt(sum / (AudioActor.PACKET_SIZE / 2));
    }

    @Test
    public void theLoudnessParamScalesTheTrackAboveTheBaseGain() throws Exception {
        TestMedia.mp3(tmp.newFile("a.mp3"), 0.5);
        // loudness -13 is 10 below the base loudness of -3: twice the level
        assertEquals(2, level("loudness=-13.0") / level(null), 0.05);
    }
}
