/*
 * Runs a TestRadio end to end over real sockets, each test setting up a playlist or schedule and
 * then acting as listener and as source through raw HTTP on the streaming port. What a listener
 * hears is decoded into a string with one tone letter per 100 ms, plus the ICY titles it received
 * in order. The helpers share the radio and port fields, and port is set only in play, so play
 * must run before push, title or a Listener. Link sources push MP3 from a background thread at
 * playback speed.
 */
package com.belnovik.fluo.radio.actor;

import akka.actor.ActorRef;
import akka.testkit.javadsl.TestKit;

import com.belnovik.audio.control.AudioControl;
import com.belnovik.fluo.radio.link.LinkMountPointRegistry;
import com.belnovik.fluo.radio.schedule.ScheduleElement;
import com.belnovik.fluo.radio.schedule.ScheduleRS;
import com.belnovik.program.Program;
import com.belnovik.streaming.context.StreamingContext;
import com.belnovik.streaming.mountpoint.DefaultHttpMountPoint;
import com.belnovik.streaming.mountpoint.MountPoint;

import de.sciss.jump3r.lowlevel.LameEncoder;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.local.LocalAddress;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioFormat;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The streaming jobs of a radio built by RadioController: what it plays reaches listeners of
 * /r1 as MP3 with its title, and links take the broadcast over. The playlist plays a 440 Hz
 * track; link sources push 1320 Hz MP3 made with jump3r in real time.
 */
public class RadioStreamingTest {

    /**
     * Gives each test a fresh directory for the TestRadio's files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private TestRadio radio;
    /**
     * Stays 0 until play reads the radio's streaming port after start.
     */
    private int port;

    @Before
    public void make() throws Exception {
        radio = new TestRadio(tmp.getRoot());
    }

    @After
    public void close() {
        // Runs after every test, failed ones included, so each test starts with a fresh radio.
        radio.close();
    }

    @Test
    public void aListenerDecodesWhatTheRadioPlaysInItsFormatWithTheTrackTitle() throws Exception {
        // Set before play so that the check passed to tones can demand these values of every
        // decoded frame header.
        radio.config.setAudioSampleRate(32000);
        radio.config.setAudioChannels(1);
        radio.config.setAudioBitRate(96000);
        play(10);
        Listener listener = new Listener("/r1");
        Thread.sleep(3000);
        listener.socket.close();
        listener.join();
        String tones = tones(listener.audio.toByteArray(), header ->
                header.frequency() == 32000 && header.mode() == Header.SINGLE_CHANNEL && header.bitrate() == 96000);
        // Only quiet or unknown windows may come before the tone, and at least ten L windows (a
        // second of 440 Hz) must end it, with nothing else heard.
        assertTrue(tones, tones.matches("[-?]*L{10,}"));
        // The Listener keeps only non-empty metadata blocks, so one entry means the title arrived
        // once in the three seconds.
        assertEquals(List.of("StreamTitle='artist - title-t1';"), listener.titles);
    }

    @Test
    public void aMasterLinkTakesOverWithItsTitleAndThePlaylistReturns() throws Exception {
        play(30);
        Listener listener = new Listener("/r1");
        // Lets the playlist sound first so that the pattern below finds L before the master's H.
        Thread.sleep(1500);
        // A wrong password gets 401, and push then returns without streaming anything.
        assertEquals(401, push("/r1-master", "wrong", mp3(1)));
        assertEquals(200, push("/r1-master", "master", mp3(4)));
        assertEquals(200, title("/r1-master", "master", "Live Show"));
        // Covers the four seconds of master audio plus time for the playlist to return and give
        // ten L windows.
        Thread.sleep(9000);
        listener.socket.close();
        listener.join();
        String tones = tones(listener.audio.toByteArray(), header -> true);
        assertTrue(tones, tones.matches("[-?]*L+.*H{10,}.*L{10,}"));
        // An artist-less title stands alone
        assertEquals(List.of("StreamTitle='artist - title-t1';", "StreamTitle='Live Show';", "StreamTitle='artist - title-t1';"),
                listener.titles);
    }

    @Test
    public void aProducerMountIsOpenFromPreStartToPostEndForItsPasswordOnly() throws Exception {
        schedule("p1", "SHOW", "show", "pass", null);
        play(30);
        TestKit program = radio.view("program");
        // The mount appears once the item's start, a second after the poll, draws near.
        program.awaitCond(Duration.ofSeconds(5), () -> mount("/show") != null);
        assertEquals(401, push("/show", "wrong", mp3(1)));
        assertEquals(200, push("/show", "pass", mp3(8)));
        // A second source on the mount is refused while the first, eight seconds long, is still
        // streaming.
        assertEquals(403, push("/show", "pass", mp3(1)));
        linkConnected(program, "p1");
        Listener listener = new Listener("/r1");
        assertEquals(200, title("/show", "pass", "Guest - Talk"));
        Thread.sleep(3000);
        listener.socket.close();
        listener.join();
        // Ten H in a row is one second of the pushed 1320 Hz tone.
        assertTrue(tones(listener.audio.toByteArray(), header -> true).contains("HHHHHHHHHH"));
        assertEquals(List.of("StreamTitle='Guest - Talk';"), listener.titles);

        // Taken off the schedule once started, the item runs to its POST_END at once
        radio.actor("").tell(TestRadio.updated(new ScheduleRS(), 3000), ActorRef.noSender());
        // An empty schedule response removes the item, and its mount must disappear within five
        // seconds.
        program.awaitCond(Duration.ofSeconds(5), () -> mount("/show") == null);
        assertEquals(404, push("/show", "pass", mp3(1)));
    }

    @Test
    public void aRelayItemPullsItsUrlWithItsTitle() throws Exception {
        // A second streaming server on an ephemeral port acts as the upstream that the relay item
        // pulls from.
        StreamingContext upstream = new StreamingContext(event -> { }, "127.0.0.1", 0, new LocalAddress("upstream"));
        try {
            upstream.addMountPoint(new DefaultHttpMountPoint("/live", "source", "up"));
            assertEquals(200, push(upstream.port(), "/live", "up", mp3(12)));
            // A mount name without producer push details still makes a relay
            schedule("s1", "RELAY", "show", null, "http://127.0.0.1:" + upstream.port() + "/live");
            play(30);
            linkConnected(radio.view("program"), "s1");
            Listener listener = new Listener("/r1");
            assertEquals(200, title(upstream.port(), "/live", "up", "Far - Away"));
            Thread.sleep(4000);
            listener.socket.close();
            listener.join();
            assertTrue(tones(listener.audio.toByteArray(), header -> true).contains("HHHHHHHHHH"));
            // Only requires the relayed title to appear among those heard, not to be the only one.
            assertTrue(listener.titles.toString(), listener.titles.contains("StreamTitle='Far - Away';"));
        } finally {
            upstream.close();
        }
    }

    @Test
    public void aProducerLinkThatEndsIsStoppedInTheLogAndThePlaylistStartsAgain() throws Exception {
        schedule("p1", "SHOW", "show", "pass", null);
        play(30);
        TestKit program = radio.view("program");
        program.awaitCond(Duration.ofSeconds(5), () -> mount("/show") != null);
        // Three seconds of audio, so the link ends soon after it connects.
        assertEquals(200, push("/show", "pass", mp3(3)));
        linkConnected(program, "p1");
        assertEquals(200, title("/show", "pass", "Guest - Talk"));
        // Waits for the link's disconnected event, which follows the push thread closing its
        // socket.
        RadioPlayoutTest.next(program, Program.Schedule.ProducerLink.class, link -> !link.connected);
        // Polls the log until its event types contain the sequence, then checks that the sequence
        // comes last.
        String logged = RadioPlayoutTest.types(RadioPlayoutTest.logged(radio,
                got -> RadioPlayoutTest.types(got).contains("LINK_BROADCAST_STOP TRACK_STOP TRACK_START")));
        assertTrue(logged, logged.endsWith("LINK_BROADCAST_STOP TRACK_STOP TRACK_START"));
    }

    @Test
    public void aMountPointAskedForByAFullUriGoesAtItsRelease() throws Exception {
        StreamingContext context = new StreamingContext(event -> { }, "127.0.0.1", 0, new LocalAddress("registry"));
        try {
            LinkMountPointRegistry registry = new LinkMountPointRegistry(context);
            // The mount is asked for by a full URI, yet it must be gone from the context under its
            // path alone.
            registry.release(registry.push(URI.create("http://127.0.0.1/show"), "pass"));
            assertNull(context.getMountPoint(URI.create("/show")));
        } finally {
            context.close();
        }
    }

    private MountPoint mount(String path) {
        // Null while no mount point exists at that path.
        return radio.streaming.getMountPoint(URI.create(path));
    }

    /**
     * Has the radio's schedule give one element, from a second to an hour after the poll.
     */
    private void schedule(String id, String type, String mountName, String mountPass, String relayUrl) {
        // The supplier runs at each poll, so start and end are computed relative to that poll.
        radio.schedule = () -> {
            ScheduleElement element = new ScheduleElement();
            element.setId(id);
            element.setTitle(id);
            element.setType(type);
            element.setStart(new Date(System.currentTimeMillis() + 1000));
            element.setEnd(new Date(System.currentTimeMillis() + 3600000));
            element.setProducerId("u1");
            element.setMountName(mountName);
            element.setMountPass(mountPass);
            element.setRelayUrl(relayUrl);
            ScheduleRS rs = TestRadio.updated(new ScheduleRS(), 2000);
            rs.setEvents(Collections.singletonList(element));
            return rs;
        };
    }

    private void linkConnected(TestKit program, String id) {
        // Matches only the connect event of the given schedule item.
        RadioPlayoutTest.next(program, Program.Schedule.ProducerLink.class, link -> link.scheduleId.equals(id) && link.connected);
    }

    /**
     * Starts the radio playing a 440 Hz track of the given seconds, and waits for its mount point.
     */
    private void play(int seconds) throws Exception {
        // The track must exist before start so that the playlist can add it.
        radio.track("t1", seconds);
        radio.start();
        // Read only after start, as the context is created on port 0.
        port = radio.streaming.port();
        TestKit view = radio.view("playlist");
        // Sent from the view's TestKit so that replies and events reach it, and current can then
        // wait for k1 to play.
        radio.actor("playlist").tell(new AudioControl.TrackList.Add("k1", null, "t1"), view.getRef());
        RadioPlayoutTest.current(view, "k1");
        view.awaitCond(Duration.ofSeconds(10), () -> mount("/r1") != null);
    }

    /**
     * Pushes MP3 to a mount as user "source", in real time, and gives the status of the answer.
     */
    private int push(String mount, String password, byte[] mp3) throws IOException {
        return push(port, mount, password, mp3);
    }

    private static int push(int port, String mount, String password, byte[] mp3) throws IOException {
        // On success the socket is not closed here but handed to the thread, whose
        // try-with-resources closes it.
        Socket socket = new Socket("127.0.0.1", port);
        // The status is read before any audio is sent, so refused pushes send nothing.
        socket.getOutputStream().write(("PUT " + mount + " HTTP/1.1\r\nAuthorization: Basic " + credentials(password)
                + "\r\nContent-Type: audio/mpeg\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        int status = status(socket.getInputStream());
        if (status != 200) {
            socket.close();
            return status;
        }
        new Thread(() -> {
            try (socket; OutputStream out = socket.getOutputStream()) {
                // 1600 bytes every 100 ms is 16000 bytes a second, which is 128 kbit/s, the bit
                // rate of mp3, so for example mp3(4) of about 64000 bytes takes about four seconds
                // to send.
                for (int at = 0; at < mp3.length; at += 1600) {
                    out.write(mp3, at, Math.min(1600, mp3.length - at));
                    Thread.sleep(100);
                }
            } catch (Exception e) {
                // the mount point went away
            }
        }).start();
        return status;
    }

    /**
     * Sets the title of a mount as its source does.
     */
    private int title(String mount, String password, String song) throws IOException {
        return title(port, mount, password, song);
    }

    private static int title(int port, String mount, String password, String song) throws IOException {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            // The song is URL-encoded, so "Guest - Talk" travels as "Guest+-+Talk".
            socket.getOutputStream().write(("GET /admin/metadata?mode=updinfo&mount=" + mount + "&song="
                    + URLEncoder.encode(song, StandardCharsets.UTF_8) + " HTTP/1.0\r\nAuthorization: Basic "
                    + credentials(password) + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            return status(socket.getInputStream());
        }
    }

    private static String credentials(String password) {
        // HTTP Basic credentials for user "source": base64 of "source:" plus the password.
        return Base64.getEncoder().encodeToString(("source:" + password).getBytes(StandardCharsets.UTF_8));
    }

    private static int status(InputStream in) throws IOException {
        // For a status line such as "HTTP/1.1 200 OK", the second space-separated word gives 200.
        return Integer.parseInt(head(in).split(" ")[1]);
    }

    private static String head(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        while (!head.toString().endsWith("\r\n\r\n")) head.append((char) in.read());
        return head.toString();
    }

    /**
     * A 1320 Hz tone as MP3, 44.1 kHz stereo at 128 kbit/s.
     */
    private static byte[] mp3(int seconds) {
        // 44.1 kHz, 16-bit, two channels, signed, little-endian, which matches the bytes that tone
        // writes.
        LameEncoder encoder = new LameEncoder(new AudioFormat(44100, 16, 2, true, false), 128,
                LameEncoder.CHANNEL_MODE_STEREO, LameEncoder.QUALITY_LOW, false);
        // For example, four seconds is 176400 frames, or 705600 bytes of PCM.
        ByteBuf pcm = tone(1320, 0, seconds * 44100);
        byte[] in = new byte[pcm.readableBytes()];
        pcm.readBytes(in);
        ByteArrayOutputStream mp3 = new ByteArrayOutputStream();
        byte[] out = new byte[encoder.getMP3BufferSize()];
        // Feeds the PCM in pieces of the encoder's buffer size, the last piece possibly shorter;
        // encodeFinish then flushes the frames the encoder still holds.
        for (int at = 0; at < in.length; at += encoder.getPCMBufferSize()) {
            mp3.write(out, 0, encoder.encodeBuffer(in, at, Math.min(encoder.getPCMBufferSize(), in.length - at), out));
        }
        mp3.write(out, 0, encoder.encodeFinish(out));
        return mp3.toByteArray();
    }

    private static ByteBuf tone(double frequency, long from, int frames) {
        // Four bytes per frame: one 16-bit sample for each of two channels.
        ByteBuf pcm = Unpooled.buffer(frames * 4);
        for (long i = from; i < from + frames; i++) {
            // Amplitude 8000 of 32767; reverseBytes is needed because ByteBuf writes shorts
            // big-endian while the format is little-endian, and the same sample goes to both
            // channels.
            short sample = Short.reverseBytes((short) (8000 * Math.sin(2 * Math.PI * frequency * i / 44100)));
            pcm.writeShort(sample).writeShort(sample);
        }
        return pcm;
    }

    /**
     * The tone of each 100 ms of decoded MP3: L for about 440 Hz, H for about 1320 Hz, - for
     * quiet, ? for anything else; every frame header must pass the check.
     */
    private static String tones(byte[] mp3, java.util.function.Predicate<Header> check) throws Exception {
        Bitstream bitstream = new Bitstream(new ByteArrayInputStream(mp3));
        Decoder decoder = new Decoder();
        StringBuilder tones = new StringBuilder();
        // Sized on the first frame to a tenth of a second of samples: 3200 at 32 kHz, 4410 at 44.1
        // kHz.
        short[] window = new short[0];
        int filled = 0;
        for (Header header; (header = bitstream.readFrame()) != null; bitstream.closeFrame()) {
            assertTrue(check.test(header));
            SampleBuffer out = (SampleBuffer) decoder.decodeFrame(header, bitstream);
            if (window.length == 0) window = new short[out.getSampleFrequency() / 10];
            // Stepping by the channel count keeps the first channel only.
            for (int i = 0; i < out.getBufferLength(); i += out.getChannelCount()) {
                window[filled++] = out.getBuffer()[i];
                if (filled < window.length) continue;
                double energy = 0;
                int crossings = 0;
                // A tone of f Hz changes sign 2f times a second, or 0.2f times in 100 ms, so
                // multiplying the crossings by 5 gives f: 440 Hz makes 88 crossings, read as 440,
                // which falls in the L range of 300 to 600.
                for (int k = 1; k < window.length; k++) {
                    energy += window[k] * (double) window[k];
                    if ((window[k] >= 0) != (window[k - 1] >= 0)) crossings++;
                }
                int hertz = crossings * 5;
                // An RMS below 1000 counts as quiet; the 1320 Hz source tone at amplitude 8000 has
                // an RMS near 5657.
                tones.append(Math.sqrt(energy / window.length) < 1000 ? '-'
                        : hertz > 300 && hertz < 600 ? 'L' : hertz > 1100 && hertz < 1500 ? 'H' : '?');
                // A window left only partly filled at the end of the stream adds no letter.
                filled = 0;
            }
        }
        return tones.toString();
    }

    /**
     * Listens to a mount with ICY metadata, keeping the stream and the titles in order.
     */
    private final class Listener extends Thread {

        /**
         * Connects at construction using port, so a Listener can only be made after play.
         */
        final Socket socket = new Socket("127.0.0.1", port);
        final ByteArrayOutputStream audio = new ByteArrayOutputStream();
        /**
         * Titles are added on the listener thread and read by the test thread.
         */
        final List<String> titles = new CopyOnWriteArrayList<>();

        Listener(String mount) throws IOException {
            // Icy-MetaData: 1 asks the server to interleave metadata blocks with the audio, and
            // start runs only after the request is written.
            socket.getOutputStream().write(("GET " + mount + " HTTP/1.0\r\nIcy-MetaData: 1\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            start();
        }

        @Override
        public void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                String head = head(in);
                // The icy-metaint response header gives the count of audio bytes between metadata
                // blocks; (?s) lets the pattern match across header lines.
                byte[] chunk = new byte[Integer.parseInt(head.replaceAll("(?s).*icy-metaint: (\\d+).*", "$1"))];
                while (true) {
                    // When the test closes the socket, readFully throws an IOException, which ends
                    // the loop.
                    in.readFully(chunk);
                    audio.write(chunk);
                    // The length byte counts 16-byte units, so zero means no metadata; the NUL
                    // padding is stripped before the title is kept.
                    byte[] metadata = new byte[in.readUnsignedByte() * 16];
                    in.readFully(metadata);
                    String title = new String(metadata, StandardCharsets.UTF_8).replace("\0", "");
                    if (!title.isEmpty()) titles.add(title);
                }
            } catch (IOException e) {
                // closed by the test
            }
        }
    }
}
