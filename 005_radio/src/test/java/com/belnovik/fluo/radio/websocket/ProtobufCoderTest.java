/*
 * Checks ProtobufCoder in both directions. A feedback object is encoded to a protobuf
 * GeneratedMessage and decoded again, and every field must survive. Feedback from the program and
 * authentication catalogues must encode as those catalogues' Member messages.
 */
package com.belnovik.fluo.radio.websocket;

import com.belnovik.audio.control.AudioControl;
import com.belnovik.auth.Authentication;
import com.belnovik.auth.AuthenticationProtobuf;
import com.belnovik.media.Media;
import com.belnovik.program.Program;
import com.belnovik.program.ProgramProtobuf;
import com.google.protobuf.GeneratedMessage;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class ProtobufCoderTest {

    private final ProtobufCoder coder = new ProtobufCoder();

    @Test
    public void anAudioControlFeedbackComesBackWithItsMediaTrack() {
        // The track has key, URI and a 180000 duration but no cue points, and 1500 is the elapsed
        // value expected back on the decoded Current.
        final GeneratedMessage encoded = coder.encode(
                new AudioControl.Sequence.Current(new Media.Track("track-1", "http://media/track-1.mp3", 180000L), 1500L));

        final AudioControl.Sequence.Current current = (AudioControl.Sequence.Current) coder.decode(encoded);

        assertEquals("track-1", current.track.key);
        assertEquals("http://media/track-1.mp3", current.track.uri);
        assertEquals(180000L, current.track.duration);
        // The track was built without cue points, so after the round trip this field must still be
        // null rather than an empty list.
        assertNull(current.track.cuePoints);
        assertEquals(1500L, current.elapsed);
    }

    @Test
    public void programAndAuthenticationFeedbackGoOutAsTheirCataloguesMembers() {
        // The casts show the result type: a program feedback encodes as a ProgramProtobuf.Member
        // and a user feedback as an AuthenticationProtobuf.Member.
        final ProgramProtobuf.Member program = (ProgramProtobuf.Member) coder.encode(new Program.Schedule.Master(true));
        final AuthenticationProtobuf.Member user = (AuthenticationProtobuf.Member) coder.encode(new Authentication.Users.UserLeft("user-1"));

        // The type string is the class path below the catalogue, so Program.Schedule.Master gives
        // "Schedule.Master".
        assertEquals("Schedule.Master", program.getType());
        assertEquals("Users.UserLeft", user.getType());
    }
}
