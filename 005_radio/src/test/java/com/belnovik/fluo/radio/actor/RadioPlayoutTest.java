/*
 * Builds a TestRadio in a temporary folder for each test and checks its playout: playlist order
 * and crossfades, the pilot feed, schedule splicing, breaks, the reset when no user is active,
 * event logging, and controller restarts and failed fetches. Tests watch the radio through TestKit
 * views of its actors and through what TestRadio's server records, namely hits per path and posted
 * event batches. next, current and nextTrack skip unwanted messages on a view, logged asks the
 * events actor to post, and tracks reads a fresh projection of the playlist.
 */
package com.belnovik.fluo.radio.actor;

import akka.actor.ActorIdentity;
import akka.actor.ActorRef;
import akka.actor.ActorSelection;
import akka.actor.Identify;
import akka.actor.Status;
import akka.actor.SupervisorStrategy;
import akka.event.Logging;
import akka.testkit.javadsl.TestKit;

import com.belnovik.actor.ActorPathUtil;
import com.belnovik.audio.control.AudioControl.Microphone;
import com.belnovik.audio.control.AudioControl.Sequence;
import com.belnovik.audio.control.AudioControl.TrackList;
import com.belnovik.audio.control.AudioControl.Transport;
import com.belnovik.audio.control.actor.TrackSequencer;
import com.belnovik.auth.Authentication;
import com.belnovik.fluo.Constants;
import com.belnovik.fluo.conference.websocket.WebRtcSocketAdapter;
import com.belnovik.fluo.radio.actor.auth.UsersController;
import com.belnovik.fluo.radio.interruptions.Interruption;
import com.belnovik.fluo.radio.interruptions.InterruptionItem;
import com.belnovik.fluo.radio.interruptions.InterruptionsRS;
import com.belnovik.fluo.radio.media.actor.MetadataProvider;
import com.belnovik.fluo.radio.schedule.ScheduleElement;
import com.belnovik.fluo.radio.schedule.ScheduleRS;
import com.belnovik.media.Media;
import com.belnovik.program.Program;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpVersion;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The playout jobs of a radio built by RadioController, against a loopback test server.
 */
public class RadioPlayoutTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private TestRadio radio;

    @Before
    public void make() throws Exception {
        // Each test gets its own radio and folder. close() shuts the radio down after the test.
        radio = new TestRadio(tmp.getRoot());
    }

    @After
    public void close() {
        radio.close();
    }

    /**
     * The next message of the type that passes the test, within ten seconds.
     */
    static <T> T next(TestKit view, Class<T> type, Predicate<T> test) {
        while (true) {
            // Each message wait has a ten-second limit, so a steady stream of unwanted messages
            // can keep the loop running longer than ten seconds.
            Object message = view.expectMsgClass(Duration.ofSeconds(10), Object.class);
            // Messages of another type, or ones that fail the test, are dropped. Later calls on
            // the same view never see them.
            if (type.isInstance(message) && test.test(type.cast(message))) return type.cast(message);
        }
    }

    static Sequence.Current current(TestKit view, String key) {
        // The match is on the playlist key, such as k2, not on the track's uri.
        return next(view, Sequence.Current.class, c -> c.track.key.equals(key));
    }

    static Sequence.Next nextTrack(TestKit view, String key) {
        return next(view, Sequence.Next.class, n -> n.track.key.equals(key));
    }

    /**
     * A view of the playlist, which adds the tracks as k1, k2, ...: each once the one before is
     * fed, as feeding may follow the load order, up to the next track.
     */
    private TestKit playing(String... uris) {
        TestKit view = radio.view("playlist");
        for (int i = 0; i < uris.length; i++) {
            radio.actor("playlist").tell(new TrackList.Add("k" + (i + 1), null, uris[i]), view.getRef());
            // The first add waits until k1 is current, and the second until k2 is next. From the
            // third on, the tracks are added without waiting.
            if (i == 0) current(view, "k1");
            if (i == 1) nextTrack(view, "k2");
        }
        return view;
    }

    @Test
    public void tracksPlayInOrderWithCrossfadesAndAreLoggedWithTheirMetadata() throws Exception {
        for (String id : new String[]{"t1", "t2", "t3"}) radio.track(id, 1);
        radio.start();
        // The radio answers the options with Loaded. Waiting for that answer puts the options in
        // place before any track is added.
        radio.actor("").tell(new TrackSequencer.CrossFadeOptions(300, 300), radio.probe.getRef());
        radio.probe.expectMsgClass(Media.Storage.Loaded.class);
        TestKit view = playing("t1", "t2", "t3");
        // FALL_SEMI_ACTIVE is the crossfade starting, with k1 fading out.
        next(view, Sequence.Switched.class, s -> s.state == Sequence.State.FALL_SEMI_ACTIVE);
        // k2 becomes current with about 300 elapsed, the crossfade length, within 30.
        assertEquals(300, current(view, "k2").elapsed, 30);
        current(view, "k3");

        List<String> got = new ArrayList<>();
        logged(5).forEach(e -> got.add(e.get("type").asText() + " " + e.get("details").get("trackId").asText()
                + " " + e.get("details").get("title").asText()));
        // Each track starts before the one before it stops, because of the crossfade overlap.
        assertEquals("[TRACK_START t1 title-t1, TRACK_START t2 title-t2, TRACK_STOP t1 title-t1, "
                + "TRACK_START t3 title-t3, TRACK_STOP t2 title-t2]", got.toString());
        // t1's metadata was fetched once, although two events carry its title.
        assertEquals(1, radio.hits.get("/meta/t1").get());
    }

    /**
     * The events the logger posts once it holds the count, on its ten-second tick sent here.
     */
    private List<JsonNode> logged(int count) throws Exception {
        return logged(radio, got -> got.size() >= count);
    }

    /**
     * The events the radio posts, asked for every half second until they are enough or after
     * ten tries.
     */
    static List<JsonNode> logged(TestRadio radio, Predicate<List<JsonNode>> enough) throws Exception {
        List<JsonNode> got = new ArrayList<>();
        // There are at most ten rounds. Each sends update to the events actor and waits 500 ms for
        // a post, so a silent radio returns an incomplete list after about five seconds.
        for (int i = 0; !enough.test(got) && i < 10; i++) {
            radio.actor("events").tell("update", ActorRef.noSender());
            String posted = radio.posted.poll(500, TimeUnit.MILLISECONDS);
            // The events of each posted batch are appended in the order they were posted.
            if (posted != null) new ObjectMapper().readTree(posted).get("events").forEach(got::add);
        }
        return got;
    }

    static String types(List<JsonNode> events) {
        // For example, two events give "TRACK_START TRACK_STOP".
        return events.stream().map(e -> e.get("type").asText()).collect(Collectors.joining(" "));
    }

    /**
     * The uris of the playlist's tracks and of the next track, from a fresh view's projection,
     * once they are the expected ones or after three seconds: a track on its way to the sequencer
     * is in neither.
     */
    private Set<String> tracks(Set<String> expected) {
        Set<String> uris = new HashSet<>();
        // An empty result is always retried. A non-empty one that differs from the expected set is
        // retried only until three seconds have passed.
        for (long until = System.currentTimeMillis() + 3000; uris.isEmpty() || !uris.equals(expected) && System.currentTimeMillis() < until; ) {
            TestKit view = radio.view("playlist");
            uris.clear();
            // Projected ends the replay of the playlist's state. The uris from Added and Next
            // messages are gathered until it arrives.
            for (Object m = null; m != TrackList.Projected.SINGLETON; m = view.expectMsgClass(Object.class)) {
                if (m instanceof TrackList.Added) uris.add(((TrackList.Added) m).uri);
                if (m instanceof Sequence.Next) uris.add(((Sequence.Next) m).track.uri);
            }
        }
        return uris;
    }

    @Test
    public void thePilotFetchesTrackIdsAndKeepsThePlaylistFed() throws Exception {
        for (int i = 1; i <= 5; i++) radio.track("t" + i, 1);
        // The next-tracks reply lists five ids over two lines with a leading space. Only the first
        // four are awaited as pilot adds.
        radio.nextTracks = " t1 t2\nt3 t4 t5";
        radio.start();
        TestKit view = radio.view("playlist");
        List<String> added = new ArrayList<>();
        String first = null;
        // The loop runs until four pilot adds and the first current track have both been seen, in
        // whichever order they come.
        while (added.size() < 4 || first == null) {
            Object m = view.expectMsgClass(Duration.ofSeconds(10), Object.class);
            if (m instanceof TrackList.Added && ((TrackList.Added) m).source.type == TrackList.SourceType.PILOT)
                added.add(((TrackList.Added) m).uri);
            if (m instanceof Sequence.Current && first == null) first = ((Sequence.Current) m).track.uri;
        }
        assertEquals(Arrays.asList("t1", "t2", "t3", "t4"), added);
        // The first one loaded if the feed order is not strict
        assertTrue(added.contains(first));
        // A single fetch of /next gave all the added tracks.
        assertEquals(1, radio.hits.get("/next").get());
    }

    @Test
    public void scheduleStatesFireAndItsTracksAreSplicedInAtStartAndTakenOutAtEnd() throws Exception {
        for (String id : new String[]{"t2", "t3", "s1", "s2"}) radio.track(id, 1);
        // t1 is longer than the others, so it is still playing when the show starts.
        radio.track("t1", 6);
        radio.schedule = () -> {
            long now = System.currentTimeMillis();
            ScheduleElement show = new ScheduleElement();
            show.setId("s");
            show.setTitle("show");
            show.setType("PLAYLIST");
            // The times are built at each fetch: the show starts 2000 ms after the fetch and ends
            // 1500 ms after it starts.
            show.setStart(new Date(now + 2000));
            show.setEnd(new Date(now + 3500));
            show.setPlaylist(Arrays.asList("s1", "s2"));
            ScheduleRS rs = TestRadio.updated(new ScheduleRS(), now);
            rs.setEvents(Collections.singletonList(show));
            return rs;
        };
        radio.start();
        TestKit program = radio.view("program");
        TestKit view = playing("t1", "t2", "t3");

        List<Program.Schedule.State> states = new ArrayList<>();
        // States are collected until START, which shows up after PRE_START.
        while (!states.contains(Program.Schedule.State.START))
            states.add(next(program, Program.Schedule.ScheduleState.class, s -> s.id.equals("s")).state);
        // The listed tracks go in before the top of the list, and the lowered next track after them;
        // the one fed next may be any of them if the feed order is not strict
        for (String uri : new String[]{"s1", "s2", "t2"})
            assertEquals("k3", next(view, TrackList.Added.class, a -> a.uri.equals(uri)).base);
        Set<String> spliced = new HashSet<>(Arrays.asList("s1", "s2", "t2", "t3"));
        // While the show runs, the playlist and next track hold the spliced tracks together with
        // t2 and t3.
        assertEquals(spliced, tracks(spliced));

        while (!states.contains(Program.Schedule.State.END))
            states.add(next(program, Program.Schedule.ScheduleState.class, s -> s.id.equals("s")).state);
        assertEquals(Arrays.asList(Program.Schedule.State.PRE_START, Program.Schedule.State.START,
                Program.Schedule.State.PRE_END, Program.Schedule.State.END), states);
        Set<String> left = new HashSet<>(Arrays.asList("t2", "t3"));
        // After END only t2 and t3 are left.
        assertEquals(left, tracks(left));
        List<JsonNode> events = logged(3);
        assertEquals("TRACK_START PROGRAM_START PROGRAM_END", types(events));
        // The PROGRAM_START event carries the schedule id s.
        assertEquals("s", events.get(1).get("scheduleId").asText());
    }

    @Test
    public void breaksPlayEachAtItsTimeTheFirstAfterItsMaxWaitStartingANewTrack() throws Exception {
        radio.track("t1", 6);
        radio.track("t2", 4);
        radio.track("t3", 1);
        // b1 is the break track, and t1 is long enough to still be playing when the first break is
        // due.
        radio.track("b1", 1);
        // 1.5 s after the first poll, and a second one 3 s later
        AtomicLong at = new AtomicLong();
        radio.interruptions = () -> {
            // compareAndSet fixes the first break once, 1500 ms after the first poll, so later
            // polls return the same breaks.
            at.compareAndSet(0, System.currentTimeMillis() + 1500);
            long start = at.get();
            InterruptionsRS rs = TestRadio.updated(new InterruptionsRS(), start);
            rs.setInterruptions(Arrays.asList(interruption(start, true), interruption(start + 3000, false)));
            return rs;
        };
        radio.start();
        TestKit program = radio.view("program");
        TestKit view = playing("t1", "t2", "t3");

        long start = next(program, Program.Breaks.NextBreak.class, b -> b.start > 0).start;
        assertEquals(at.get(), start);
        Program.Breaks.BreakStarted started = next(program, Program.Breaks.BreakStarted.class, b -> true);
        // The first break waits on the current track for its maxWait, so it starts no earlier than
        // a second after its time.
        assertTrue(System.currentTimeMillis() >= start + 1000);
        // A break's id is its start time written as text.
        assertEquals(String.valueOf(start), started.id);
        // startNewTrack makes the program continue with k2 from its start, with under 100 elapsed.
        assertTrue(current(view, "k2").elapsed < 100);
        assertEquals(started.id, next(program, Program.Breaks.BreakEnded.class, b -> true).id);
        assertEquals(start + 3000, next(program, Program.Breaks.NextBreak.class, b -> true).start);
        Program.Breaks.BreakStarted second = next(program, Program.Breaks.BreakStarted.class, b -> true);
        assertEquals(String.valueOf(start + 3000), second.id);
        assertEquals(second.id, next(program, Program.Breaks.BreakEnded.class, b -> true).id);
        // The program plays on after the second break
        current(view, "k3");
        List<JsonNode> events = logged(7);
        // The two INTERRUPTION_STOP events belong to b1, one for each break, in the order the
        // breaks played.
        assertEquals("TRACK_START TRACK_START TRACK_STOP INTERRUPTION_STOP INTERRUPTION_STOP TRACK_START TRACK_STOP",
                types(events));
        assertEquals("b1", events.get(3).get("details").get("trackId").asText());
        assertEquals(started.id, events.get(3).get("details").get("breakId").asText());
        assertEquals(second.id, events.get(4).get("details").get("breakId").asText());
    }

    /**
     * A break of b1 at the time, waiting for the current track at most a second.
     */
    private static Interruption interruption(long start, boolean waitCurrentTrack) {
        InterruptionItem item = new InterruptionItem();
        item.setMedia("b1");
        Interruption interruption = new Interruption();
        interruption.setStart(new Date(start));
        interruption.setWaitCurrentTrack(waitCurrentTrack);
        interruption.setMaxWait(1);
        // A break that waits for the current track also starts a new track afterwards, and one
        // that does not wait does neither.
        interruption.setStartNewTrack(waitCurrentTrack);
        interruption.setItems(Collections.singletonList(item));
        return interruption;
    }

    @Test
    public void withNoActiveUserLeftThePlaylistIsResetAfterFiveSeconds() throws Exception {
        radio.start();
        TestKit view = radio.view("playlist");
        ActorRef playlist = radio.actor("playlist");
        // Pilot, autoplay, play and gain are each moved away from their defaults, so the reset can
        // be seen.
        for (Object act : new Object[]{TrackList.FlipPilot.SINGLETON, TrackList.FlipAutoPlay.SINGLETON,
                new Transport.FlipPlay(false), new Transport.SetGain(0.5)})
            playlist.tell(act, view.getRef());
        // Gain is the last act sent. Waiting for GainSet makes sure all four acts are applied
        // before the users change.
        next(view, Transport.GainSet.class, g -> g.value == 0.5);
        Authentication.Users.Producer producer = new Authentication.Users.Producer("p1", Authentication.Users.Role.PRODUCER);
        radio.actor("users").tell(new UsersController.ProducerConnection(producer, true), ActorRef.noSender());
        // The producer connects and then disconnects, which leaves no active user.
        radio.actor("users").tell(new UsersController.ProducerConnection(producer, false), ActorRef.noSender());

        // The pilot and the sequencer answer in any order
        Set<Object> reset = new HashSet<>();
        while (reset.size() < 4) {
            Object m = view.expectMsgClass(Duration.ofSeconds(10), Object.class);
            // The reset shows as pilot on, autoplay on, play on and gain 1. Answers are collected
            // by class, so a repeated answer counts once.
            if (m instanceof TrackList.PilotFlipped && ((TrackList.PilotFlipped) m).pilotOn
                    || m instanceof TrackList.AutoPlayFlipped && ((TrackList.AutoPlayFlipped) m).autoPlay
                    || m instanceof Transport.PlayFlipped && ((Transport.PlayFlipped) m).on
                    || m instanceof Transport.GainSet && ((Transport.GainSet) m).value == 1)
                reset.add(m.getClass());
        }
    }

    @Test
    public void aMicSwitchIsReportedAndAnUnknownTrackGetsAFailedLookup() throws Exception {
        radio.start();
        // MicSwitched is sent straight to the events actor and is logged as MIC_STATE with details
        // true.
        radio.actor("events").tell(new Microphone.MicSwitched("m1", true), ActorRef.noSender());
        List<JsonNode> events = logged(1);
        assertEquals("MIC_STATE", types(events));
        assertTrue(events.get(0).get("details").asBoolean());

        TestKit caller = new TestKit(radio.system);
        radio.actor("meta-provider").tell(new Media.Storage.Load("none"), caller.getRef());
        // The uri none is unknown, so its lookup answers with a MetadataResponse that does not
        // succeed.
        assertFalse(caller.expectMsgClass(MetadataProvider.MetadataResponse.class).success());
    }

    /**
     * Whether the controller still runs radio-1: the radio answers the crossfade options sent
     * through it with Loaded.
     */
    private boolean runsRadio1() {
        radio.system.actorSelection("/user/radios").tell(new RadioController.InstanceCrossFade("radio-1",
                new TrackSequencer.CrossFadeOptions(300, 300)), radio.probe.getRef());
        // Any answer other than Loaded counts as radio-1 not running.
        return radio.probe.expectMsgClass(Object.class) instanceof Media.Storage.Loaded;
    }

    @Test
    public void aFailedConfigurationFetchThatNoCallerWaitsOnKeepsTheRadios() throws Exception {
        radio.server.createContext("/settings/radio-2", exchange -> {
            // The settings of radio-2 answer 404 with no body, where -1 means no response body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        radio.start();
        TestKit errors = new TestKit(radio.system);
        // Error log events are routed to this probe, so the two failed fetches can be counted.
        radio.system.eventStream().subscribe(errors.getRef(), Logging.Error.class);
        // Both loads wait on the first fetch to fail, so none waits on the second
        for (int i = 0; i < 2; i++)
            radio.system.actorSelection("/user/radios").tell(new Media.Storage.Load("radio-2"), radio.probe.getRef());
        for (int i = 0; i < 2; i++) {
            // Each load gives one logged error and one Failure answer.
            next(errors, Logging.Error.class, e -> String.valueOf(e.message()).startsWith("Failed to get radio config"));
            radio.probe.expectMsgClass(Status.Failure.class);
        }
        assertTrue(runsRadio1());
    }

    @Test
    public void aRadioStartedWhileItsRestartWaitsOutTheBackoffIsStartedOnce() throws Exception {
        radio.start();
        ActorSelection radios = radio.system.actorSelection("/user/radios");
        // The first stop restarts the radio at once, the second one after five seconds
        radios.tell(new Media.Storage.Load("radio-1"), radio.probe.getRef());
        // radio-1 runs and answers Loaded before its actor is stopped.
        radio.probe.expectMsgClass(Duration.ofSeconds(10), Media.Storage.Loaded.class);
        TestKit warnings = new TestKit(radio.system);
        radio.system.eventStream().subscribe(warnings.getRef(), Logging.Warning.class);
        radio.system.stop(radio.actor(""));
        // The warning starting with "Actor [" marks the stop, and its time starts the backoff
        // clock.
        next(warnings, Logging.Warning.class, w -> String.valueOf(w.message()).startsWith("Actor ["));
        long stopped = System.currentTimeMillis();
        // The configuration arrives while the restart is still waiting out the backoff, and it is
        // answered with Loaded.
        radios.tell(new RadioController.InstanceConfiguration("radio-1", radio.config), radio.probe.getRef());
        radio.probe.expectMsgClass(Duration.ofSeconds(10), Media.Storage.Loaded.class);
        // The sleep lasts until six seconds after the stop, past the five-second backoff. For
        // example, a stop at T and 1000 ms spent since then sleeps 5000 ms.
        Thread.sleep(Math.max(0, stopped + 6000 - System.currentTimeMillis()));
        assertTrue(runsRadio1());
    }

    @Test
    public void aPushedBodyIsReadFromABufferWithRoomToSpare() throws Exception {
        FullHttpRequest request = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.POST, "/endpoint/instances/radio-1/crossfade",
                Unpooled.buffer(256).writeBytes("{\"timeBeforeEnd\":4000,\"speed\":2000}".getBytes(StandardCharsets.UTF_8)));
        // The interceptor needs the radio's token header and the JSON content type.
        request.headers().set("X-Auth-Token", Constants.TRUSTED_CLIENT_TOKEN).set(HttpHeaderNames.CONTENT_TYPE, "application/json");
        // The crossfade path for radio-1 is turned into an InstanceCrossFade that holds the parsed
        // options.
        Object crossFade = new RadioController.EndpointRequestInterceptor().intercept(request);
        assertEquals(4000, ((RadioController.InstanceCrossFade) crossFade).message.timeBeforeEnd);
    }

    @Test
    public void aStoppedRadioLeavesNoRoomOptionsOfItsLobbyBehind() throws Exception {
        radio.start();
        // The lobby's URI without the user part is the key its room options are stored under.
        URI lobby = ActorPathUtil.toUriWithoutUser(radio.actor("lobby"));
        // The radio has taken the lobby's room options once it answers a message sent after them
        ActorRef r1 = radio.actor("");
        r1.tell(new TrackSequencer.CrossFadeOptions(300, 300), radio.probe.getRef());
        radio.probe.expectMsgClass(Media.Storage.Loaded.class);
        radio.probe.watch(r1);
        // Identify finds the controller at /user/radios. Stopping it stops the radio, which the
        // probe watches until it ends.
        radio.system.actorSelection("/user/radios").tell(new Identify(""), radio.probe.getRef());
        radio.system.stop(radio.probe.expectMsgClass(ActorIdentity.class).getActorRef().get());
        radio.probe.expectTerminated(r1);
        // null means the stopped radio left no room options for the lobby.
        assertNull(radio.bean(WebRtcSocketAdapter.class).removeRoomOptions(lobby));
    }

    @Test
    public void thePilotSourceTakesASecondClearWhileItsFetchWaitsToRetry() throws Exception {
        radio.start();
        TestKit pilot = new TestKit(radio.system);
        // With the stopping strategy, a failing source stops instead of restarting, so the final
        // Loaded shows it survived.
        ActorRef source = pilot.childActorOf(Pilot.Source.props(radio.system), SupervisorStrategy.stoppingStrategy());
        source.tell(new Media.Storage.Load(radio.url + "/next"), pilot.getRef());
        pilot.expectMsgClass(Media.Storage.Loaded.class);
        // The empty list fails the fetch, which then waits to retry
        source.tell(new TrackList.Remove(null), pilot.getRef());
        source.tell(TrackList.Clear.SINGLETON, pilot.getRef());
        // The second Clear arrives while the fetch waits to retry.
        source.tell(TrackList.Clear.SINGLETON, pilot.getRef());
        source.tell(new Media.Storage.Load(radio.url + "/next"), pilot.getRef());
        pilot.expectMsgClass(Media.Storage.Loaded.class);
    }
}
