/*
 * Runs the radio node in a child JVM through kernel.Main. Its manager URL points at a port where
 * nothing listens yet. Once the node's /endpoint answers, ManagerStandIn starts on that port over
 * a temporary copy of stubs/manager-data and three generated mp3 tracks. Start-up then polls the
 * crossfade endpoint until radio-1 reports progress 100, and every test shares that node. Tests
 * reach it by HTTP through post and request with the X-Auth-Token header, and by ControlSocket
 * websockets under /radios/radio-1/<controller> with a user and session query. Tests that flip
 * playlist toggles flip them back.
 */
package com.belnovik.fluo.radio.node;

import com.belnovik.audio.control.AudioControl;
import com.belnovik.auth.Authentication;
import com.belnovik.conference.Conference;
import com.belnovik.fluo.conference.websocket.WebRtcClient;
import com.belnovik.fluo.manager.ManagerStandIn;
import com.belnovik.media.TestMedia;
import com.belnovik.program.Program;
import com.belnovik.protocol.ProtobufMapping;

import io.netty.handler.codec.http.websocketx.WebSocketHandshakeException;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Scanner;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.util.FileSystemUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The radio node started as the README starts it (kernel.Main, in a JVM of its own) while the
 * manager stand-in is still down, then the stand-in on loopback with the radios of
 * stubs/manager-data and three tone tracks: registration, radio-1's control endpoint and its
 * audio-control websocket.
 */
public class RadioNodeTest {

    @ClassRule
    public static final TemporaryFolder TMP = new TemporaryFolder();

    private static final String TOKEN = "node-token";
    private static final String OWNER = "?user=owner&session=owner-session";
    private static final String PRODUCER = "?user=producer&session=producer-session";
    /**
     * Decodes program-view frame bodies into Program classes by their type name, for the schedule
     * test's untyped next.
     */
    private static final ProtobufMapping PROGRAM = new ProtobufMapping(Program.class);

    private static Process node;
    private static ManagerStandIn manager;
    private static File data;
    private static int port;
    /**
     * Port of the node's audio stream, which listeners read at path /1.
     */
    private static int streaming;
    private static String whileDown;

    @BeforeClass
    public static void start() throws Exception {
        data = TMP.newFolder("manager");
        FileSystemUtils.copyRecursively(new File("stubs/manager-data/radios"), new File(data, "radios"));
        for (int i = 1; i <= 3; i++) {
            // The tracks are named track-1 to track-3, the names the playlist tests add.
            TestMedia.mp3(new File(data, "media/track-" + i + ".mp3"), 30);
        }
        int managerPort = freePort();
        port = freePort();
        streaming = freePort();
        // The child uses the test's own java binary and classpath, and its output and errors go to
        // node.log.
        node = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"),
                "-Dcom.belnovik.manager.url=http://127.0.0.1:" + managerPort, "-Dcom.belnovik.trusted.token=" + TOKEN,
                "-Dhttp.port=" + port, "-Dstreaming.port=" + streaming, "-Dcom.belnovik.stun.servers=" + WebRtcClient.STUN,
                "-Dcom.belnovik.media.app.root=" + TMP.newFolder("node"),
                "com.belnovik.kernel.Main", RadioNode.class.getName())
                .redirectErrorStream(true).redirectOutput(TMP.newFile("node.log")).start();
        // Answered once /endpoint is up, which is after the node's first registration attempt
        whileDown = untilAnswered("instances/radio-1/crossfade", "{\"timeBeforeEnd\":0,\"speed\":0}");
        manager = new ManagerStandIn(managerPort, data).start();
        // The retry registers the node and radio-1, which then loads
        for (int i = 0; i < 300 && !post("instances/radio-1/crossfade", "{\"timeBeforeEnd\":0,\"speed\":0}", TOKEN)
                .contains("\"progress\":100"); i++) {
            // At most 300 polls 200 ms apart, about a minute. If radio-1 never loads, the loop
            // ends without failing and the tests then fail.
            Thread.sleep(200);
        }
    }

    @AfterClass
    public static void stop() throws Exception {
        node.destroy();
        node.waitFor();
        manager.stop();
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Retries every 100 ms. A refused connection is ignored until the 301st try rethrows it, and a
     * non-200 answer is retried until the 301st try returns it.
     */
    private static String untilAnswered(String path, String body) throws Exception {
        for (int i = 0; ; i++) {
            try {
                String answer = post(path, body, TOKEN);
                // The last answer is returned even when it is not 200, so the caller's assertion
                // shows it.
                if (answer.startsWith("200 ") || i == 300) return answer;
            } catch (ConnectException e) {
                if (i == 300) throw e;
            }
            Thread.sleep(100);
        }
    }

    /**
     * POSTs the JSON body to /endpoint/path: the status, a space and the answer.
     */
    private static String post(String path, String body, String token) throws Exception {
        return request("http://127.0.0.1:" + port + "/endpoint/" + path, body, token);
    }

    private static String request(String url, String body, String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("X-Auth-Token", token);
        connection.setRequestMethod(url.contains("/endpoint/") ? "POST" : "GET");
        // A null body sends no content, as for restart.
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return status + " " + (in == null ? "" : new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }

    private static ControlSocket socket(String controller, String user) throws Exception {
        // user is a query string appended straight after the controller name.
        return new ControlSocket(port, "/radios/radio-1/" + controller + user);
    }

    /**
     * A schedule whose one FILL item, id, runs now with the producer.
     */
    private static String schedule(String id, String producer) {
        long now = System.currentTimeMillis();
        // The single event began a minute ago and ends an hour from now, so it is current when
        // pushed.
        return "{\"lastUpdated\":" + now + ",\"expiresIn\":60,\"events\":[{\"id\":\"" + id + "\",\"title\":\"Show\","
                + "\"description\":\"\",\"project\":\"1\",\"type\":\"FILL\",\"producerId\":\"" + producer + "\",\"start\":" + (now - 60000)
                + ",\"end\":" + (now + 3600000) + "}]}";
    }

    @Test
    public void registrationIsRetriedWhileTheManagerIsDownThenRadio1LoadsItsSettingsAndPlays() throws Exception {
        assertTrue(whileDown, whileDown.contains("Unknown instance."));
        ControlSocket owner = socket("playlist", OWNER);
        assertTrue(owner.next(AudioControl.Sequence.Current.class).track.uri.startsWith("track-"));
        owner.close();
        try (InputStream listener = new URL("http://127.0.0.1:" + streaming + "/1").openStream()) {
            // readNBytes blocks until 16000 bytes or end of stream, so a full count shows the
            // stream kept flowing.
            assertEquals(16000, listener.readNBytes(16000).length);
        }
    }

    @Test
    public void aRestartReloadsRadio1AndAWrongTokenIsRefused() throws Exception {
        assertEquals("200 {\"uri\":\"1\",\"progress\":100}", post("instances/restart?instance_name=radio-1", null, TOKEN));
        // A wrong token is answered 401 with an empty body.
        assertEquals("401 ", post("instances/restart?instance_name=radio-1", null, "wrong"));
    }

    @Test
    public void anUnchangedConfigurationKeepsRadio1AndAChangedOneRestartsIt() throws Exception {
        String settings = request("http://127.0.0.1:" + manager.port() + "/api/radio/settings/radio-1", null, TOKEN)
                .substring(4);
        // An unchanged configuration answers with uri "radio-1", while the changed one below
        // answers "1" after restarting the radio.
        assertEquals("200 {\"uri\":\"radio-1\",\"progress\":100}", post("instances/radio-1/configuration", settings, TOKEN));
        assertEquals("200 {\"uri\":\"1\",\"progress\":100}",
                post("instances/radio-1/configuration", settings.replace("\"master\"", "\"changed\""), TOKEN));
    }

    @Test
    public void aPushedScheduleReachesTheProgramView() throws Exception {
        ControlSocket program = socket("program", OWNER);
        // nanoTime makes the id unique, so a schedule pushed by an earlier test cannot match.
        String id = "show-" + System.nanoTime();
        assertEquals("200 {\"uri\":\"1\",\"progress\":100}", post("instances/radio-1/schedule", schedule(id, "someone"), TOKEN));
        program.next(m -> m.getType().equals("Schedule.ScheduleItem")
                && ((Program.Schedule.ScheduleItem) PROGRAM.decode(m.getType(), m.getBody())).id.equals(id));
        program.close();
    }

    @Test
    public void pushedInterruptionsAndCrossfadeOptionsAreTaken() throws Exception {
        assertEquals("200 {\"uri\":\"1\",\"progress\":100}", post("instances/radio-1/interruptions",
                "{\"lastUpdated\":" + System.currentTimeMillis() + ",\"expiresIn\":60,\"interruptions\":[]}", TOKEN));
        assertEquals("200 {\"uri\":\"1\",\"progress\":100}",
                post("instances/radio-1/crossfade", "{\"timeBeforeEnd\":4000,\"speed\":2000}", TOKEN));
    }

    @Test
    public void aRejectedUserIsClosedWithAccessDeniedAndAPathWithoutControllerIsNotFound() throws Exception {
        assertEquals(Authentication.Users.ACCESS_DENIED.code,
                socket("playlist", "?user=owner&session=guess").closed().code);
        try {
            socket("nothing", OWNER);
            // Reaching here means the handshake succeeded for a path with no controller.
            fail();
        } catch (WebSocketHandshakeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("404"));
        }
    }

    @Test
    public void webRtcClientsJoinTheMicrophonesAndTheLobbyOnThePathsOfTheirControlSockets() throws Exception {
        for (String room : new String[]{"microphones", "lobby"}) {
            ControlSocket control = socket(room, OWNER);
            try (WebRtcClient client = new WebRtcClient(port, "/radios/radio-1/" + room, "owner")) {
                String id = client.join();
                // The control socket reports the mic under the id the client got on joining.
                control.next(AudioControl.Microphone.MicAdded.class, m -> m.id.equals(id));
                assertEquals(id, client.next(Conference.User.Joined.class).user);
            }
            // The client is closed by try-with-resources by now, so its mic is removed.
            control.next(AudioControl.Microphone.MicRemoved.class);
            control.close();
        }
    }

    @Test
    public void aProducerActsOnlyWhileTheScheduleMakesThemTheActiveProducer() throws Exception {
        // The schedule names "someone", not the producer user, so the producer's adds should be
        // ignored.
        post("instances/radio-1/schedule", schedule("show-p", "someone"), TOKEN);
        ControlSocket producer = socket("playlist", PRODUCER);
        producer.next(AudioControl.TrackList.Projected.class);
        producer.send(new AudioControl.TrackList.Add("p-1", null, "track-3"));
        // No Added for p-1 within one second counts as the act being refused.
        assertFalse(producer.sees(AudioControl.TrackList.Added.class, a -> a.key.equals("p-1"), 1000));

        // Now the schedule makes this user the active producer, and the add goes through with
        // source type PRODUCER.
        post("instances/radio-1/schedule", schedule("show-p", "producer"), TOKEN);
        producer.send(new AudioControl.TrackList.Add("p-2", null, "track-3"));
        AudioControl.TrackList.Added added = producer.next(AudioControl.TrackList.Added.class, a -> a.key.equals("p-2"));
        assertEquals(AudioControl.TrackList.SourceType.PRODUCER, added.source.type);
        producer.close();
    }

    @Test
    public void theOwnerAddsMovesAndRemovesPlaylistTracks() throws Exception {
        ControlSocket owner = socket("playlist", OWNER);
        // Without auto play the tracks stay in the list
        boolean autoPlay = owner.next(AudioControl.TrackList.AutoPlayFlipped.class).autoPlay;
        if (autoPlay) owner.send(AudioControl.TrackList.FlipAutoPlay.SINGLETON);
        owner.send(new AudioControl.TrackList.Add("o-1", null, "track-1"));
        // o-2 is added after o-1, its base.
        owner.send(new AudioControl.TrackList.Add("o-2", "o-1", "track-2"));
        owner.next(AudioControl.TrackList.Added.class, a -> a.key.equals("o-2"));
        // A null base moves o-2, and the Moved reply reports the null base.
        owner.send(new AudioControl.TrackList.Move("o-2", null));
        owner.next(AudioControl.TrackList.Moved.class, m -> m.key.equals("o-2") && m.base == null);
        owner.send(new AudioControl.TrackList.Remove("o-1"));
        owner.next(AudioControl.TrackList.Removed.class, r -> r.key.equals("o-1"));
        // Auto play is restored because the other tests share this node.
        if (autoPlay) owner.send(AudioControl.TrackList.FlipAutoPlay.SINGLETON);
        owner.close();
    }

    @Test
    public void theOwnerFlipsAutoPlayAndPilot() throws Exception {
        ControlSocket owner = socket("playlist", OWNER);
        owner.next(AudioControl.TrackList.Projected.class);
        owner.send(AudioControl.TrackList.FlipAutoPlay.SINGLETON);
        boolean autoPlay = owner.next(AudioControl.TrackList.AutoPlayFlipped.class).autoPlay;
        owner.send(AudioControl.TrackList.FlipAutoPlay.SINGLETON);
        // Two flips in a row report opposite states and leave the setting as it was.
        assertEquals(!autoPlay, owner.next(AudioControl.TrackList.AutoPlayFlipped.class).autoPlay);
        owner.send(AudioControl.TrackList.FlipPilot.SINGLETON);
        boolean pilot = owner.next(AudioControl.TrackList.PilotFlipped.class).pilotOn;
        owner.send(AudioControl.TrackList.FlipPilot.SINGLETON);
        assertEquals(!pilot, owner.next(AudioControl.TrackList.PilotFlipped.class).pilotOn);
        owner.close();
    }

    @Test
    public void theOwnerSeeksInTheCurrentTrackAndFalls() throws Exception {
        ControlSocket owner = socket("playlist", OWNER);
        String key = owner.next(AudioControl.Sequence.Current.class).track.key;
        owner.send(new AudioControl.Sequence.Seek(key, 20000));
        // Once the seek applies, the current track's elapsed time is at least 20000.
        owner.next(AudioControl.Sequence.Current.class, c -> c.track.key.equals(key) && c.elapsed >= 20000);
        owner.send(AudioControl.Sequence.Fall.SINGLETON);
        // After Fall, a Switched frame must report a fall state.
        owner.next(AudioControl.Sequence.Switched.class, s -> s.state.isFall());
        owner.close();
    }

    @Test
    public void theOwnerSeesProgramAndUsersFeedback() throws Exception {
        ControlSocket program = socket("program", OWNER);
        program.next("Schedule.Playlist");
        ControlSocket users = socket("users", OWNER);
        // The first Users frame on the users socket must be Users.Producer.
        assertEquals("Users.Producer", users.next(m -> m.getType().startsWith("Users.")).getType());
        program.close();
        users.close();
    }

    @Test
    public void theRadiosEventsAreLoggedWithTheStandIn() throws Exception {
        File log = new File(data, "radios/radio-1/events.log");
        for (int i = 0; i < 150 && !log.isFile(); i++) {
            Thread.sleep(100);
        }
        // radioId "1" is the same id the endpoint answers carry as uri.
        assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("\"radioId\":\"1\""));
    }
}
