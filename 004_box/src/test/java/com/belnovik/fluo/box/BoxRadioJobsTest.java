/*
 * Starts a box inside the test JVM through BoxJobsTest.Node and checks the radio it hosts:
 * playback of the default blend, metadata lookup, play reports, crossfade and blend changes,
 * program pushes, play-now relaying, and switching off. start() sets the ports and paths as system
 * properties before startup. It waits for the settings endpoint, sends the library metadata
 * straight to the data actor, sets the default blend over HTTP and then sends an activation to the
 * core. The tests watch the radio by attaching TestKit views to controllers found in the ActorMap
 * and through the box's HTTP API. They run in name order on one radio, so z, which switches it off
 * and deactivates it, must run last.
 */
package com.belnovik.fluo.box;

import akka.actor.ActorIdentity;
import akka.actor.ActorRef;
import akka.actor.ActorSelection;
import akka.actor.ActorSystem;
import akka.actor.Identify;
import akka.actor.PoisonPill;
import akka.testkit.javadsl.TestKit;

import com.belnovik.actor.ActorMap;
import com.belnovik.audio.control.AudioControl.Sequence;
import com.belnovik.audio.control.AudioControl.TrackList;
import com.belnovik.audio.control.actor.AudioController;
import com.belnovik.fluo.Constants;
import com.belnovik.fluo.box.actor.FluoBoxCore;
import com.belnovik.fluo.radio.actor.spring.ConfigurationRegistry;
import com.belnovik.fluo.radio.media.actor.MetadataProvider.MetadataResponse;
import com.belnovik.media.Media;
import com.belnovik.media.TestMedia;
import com.belnovik.program.Program;
import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static com.belnovik.fluo.box.BoxJobsTest.await;
import static com.belnovik.fluo.box.BoxJobsTest.call;
import static com.belnovik.fluo.box.BoxJobsTest.freePort;
import static com.belnovik.fluo.box.BoxJobsTest.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The radio the box hosts (radio-1 of the box started as Main starts it, on free loopback ports):
 * the test puts three-second tone tracks in the box's media folder and their metadata in its
 * library (g1, g2 tagged rock, g3 jazz, g4 with cue points), makes rock the default blend and
 * delivers the state of a successful activation to the core. The last test switches it off.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BoxRadioJobsTest {

    /**
     * Temporary root holding media/tracks and the db folder.
     */
    private static File dir;
    private static BoxJobsTest.Node node;
    private static ActorSystem system;
    private static ActorMap actors;
    private static int fluoPort;
    private static int streamingPort;

    @BeforeClass
    public static void start() throws Exception {
        dir = Files.createTempDirectory("box-radio").toFile();
        for (String track : new String[] {"g1", "g2", "g3", "g4"}) {
            TestMedia.mp3(new File(dir, "media/tracks/" + track + ".mp3"), 3);
        }
        // Properties must be set before Node is built; the fluo and streaming ports are kept for
        // direct calls to the radio.
        System.setProperty("http.port", Integer.toString(freePort()));
        System.setProperty("fluo.port", Integer.toString(fluoPort = freePort()));
        System.setProperty("streaming.port", Integer.toString(streamingPort = freePort()));
        System.setProperty("com.belnovik.fluo.box.db.path", dir + "/db");
        System.setProperty("com.belnovik.media.app.root", dir.getPath());
        node = new BoxJobsTest.Node();
        node.startup();
        await(() -> call("GET", "/api/manage/settings", null).statusCode() == 200);
        system = node.bean(ActorSystem.class);
        actors = node.bean(ActorMap.class);
        // g4 gets cue points and a loudness of -9.0, which test a reads back through the radio's
        // MetadataProvider.
        actors.get(FluoBoxCore.DATA_PATH).tell(new FluoBox.Library.MetadataListed(Cache.DEFAULT_LIBRARY, Arrays.asList(
                track("g1", "One", "Rock", null, null), track("g2", "Two", "Rock", null, null), track("g3", "Three", "Jazz", null, null),
                track("g4", "Four", "Other", new FluoBox.Library.CuePoints(500L, 100L, 2500L, 400L), -9.0)), true), ActorRef.noSender());
        // The blend tag:rock is expected to select g1 and g2, which test a's first-track check
        // relies on.
        await(() -> call("POST", "/api/library/blend/default/tag:rock", null).statusCode() == 200);
        node.core().tell(new FluoBox.Manage.Activated(new FluoBox.Manage.Activation("licence", null)), ActorRef.noSender());
    }

    @AfterClass
    public static void stop() {
        node.shutdown();
    }

    @Test
    public void aRadio1LoadsTheBoxSettingsPlaysTheDefaultBlendWithItsMetadataAndReportsItsPlays() throws Exception {
        TestKit view = view("defaultPlaylist");
        // Only g1 or g2 may start, since the default blend is rock.
        assertTrue(next(view, Sequence.Current.class, c -> true).track.uri.matches("g[12]"));
        // The radio's configuration for id "1" must use the same next-track URL as the box's
        // parameters.
        assertEquals(node.bean(FluoBoxCore.BoxParams.class).config.getNextTrackUrl(),
                node.bean(ConfigurationRegistry.class).get("1").getNextTrackUrl());
        // readNBytes blocks until it has all bytes or reaches the end, so a full 16000 shows the
        // stream is live and did not close early.
        try (InputStream listener = new URL("http://127.0.0.1:" + streamingPort + "/1").openStream()) {
            assertEquals(16000, listener.readNBytes(16000).length);
        }

        // The box's metadata as the radio reads it, and a track the box does not know
        TestKit probe = new TestKit(system);
        actors.get("1", "MetadataProvider").tell(new Media.Storage.Load("g4"), probe.getRef());
        MetadataResponse g4 = probe.expectMsgClass(MetadataResponse.class);
        // From CuePoints(500, 100, 2500, 400), in is 500 and outLength is 400; the duration of 3
        // comes back as the string "3".
        assertEquals(Arrays.asList("g4", "Four", "3", 500L, 400L, -9.0), Arrays.asList(g4.metadata.key, g4.metadata.title,
                g4.metadata.duration, g4.metadata.cuePoints.in, g4.metadata.cuePoints.outLength, g4.metadata.loudness));
        actors.get("1", "MetadataProvider").tell(new Media.Storage.Load("g9"), probe.getRef());
        // g9 is not in the library, so the reply must be an unsuccessful response, allowed ten
        // seconds.
        assertFalse(probe.expectMsgClass(Duration.ofSeconds(10), MetadataResponse.class).success());

        // Its events logger posts on its ten-second tick, sent here
        ActorSelection events = system.actorSelection("/user/radios/radio-1/events");
        // The tick is sent again on each poll until the track report has an entry.
        await(() -> {
            events.tell("update", ActorRef.noSender());
            return json(call("GET", "/api/events/report/tracks?n=5", null)).size() > 0;
        });
        JsonNode report = json(call("GET", "/api/events/report/tracks?n=1", null)).get(0);
        // The reported title must match whichever of g1 or g2 was played.
        assertEquals(report.get("trackId").asText().equals("g1") ? "One" : "Two", report.get("title").asText());
    }

    @Test
    public void bCrossfadeSettingsAndANewDefaultBlendReachThePlayingRadio() throws Exception {
        assertEquals(200, call("PUT", "/api/manage/settings/crossfade", "{\"transitionTime\":300,\"crossFadeOffset\":1000}").statusCode());
        TestKit view = view("defaultPlaylist");
        // Messages are skipped until the attach's projection ends, so the next Current is a later
        // take-over.
        next(view, TrackList.Projected.class, p -> true);
        // With the options, a track is 300 ms in when it takes over (at once without them)
        next(view, Sequence.Current.class, c -> Math.abs(c.elapsed - 300) <= 50);

        assertEquals(200, call("POST", "/api/library/blend/default/tag:jazz", null).statusCode());
        // After the default blend changes to jazz, only g3 may be queued.
        await(() -> queued().equals(Set.of("g3")));
    }

    @Test
    public void cScheduleAndBreakChangesArePushedWithTheTrustedToken() throws Exception {
        // A wrong token must be refused before any push is checked.
        assertEquals(401, endpoint("schedule", "{}", "wrong"));
        TestKit program = view("programController");
        // Whole seconds plus one hour; for example, a time of 12:00:00.750 gives 13:00:00.000.
        long starts = System.currentTimeMillis() / 1000 * 1000 + 3600000;
        call("POST", "/api/program/schedule", "{\"name\":\"Evening\",\"order\":-1,\"playlist\":{\"type\":\"TAG\",\"option\":\"jazz\","
                + "\"shuffle\":true},\"starts\":" + starts + ",\"ends\":" + (starts + 3600000) + ",\"recurrence\":{\"repeats\":\"NEVER\","
                + "\"repeatsEvery\":1,\"repeatsDays\":[],\"endType\":\"OCCURRENCES\",\"endOccurrences\":1,\"endDate\":0},\"record\":false}");
        // The controller must receive the new item with exactly this start.
        assertEquals(starts, next(program, Program.Schedule.ScheduleItem.class, i -> i.title.equals("Evening")).start);

        // The break is set 30 minutes ahead on a whole minute. The slot uses Calendar's day of
        // week and minutes since midnight; for example, 14:47 becomes 15:17, giving minutes 917.
        Calendar at = Calendar.getInstance();
        at.add(Calendar.MINUTE, 30);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        // In this template the first %s is an optional key field, then periodFrom, the slot day
        // and its minute; periodTo is two days after starts.
        String brk = "{%s\"name\":\"News\",\"order\":-1,\"breakPlaylist\":{\"shuffle\":false,\"playCount\":1,\"tracks\":[\"g3\"]},"
                + "\"breakSchedule\":{\"periodFrom\":%d,\"periodTo\":" + (starts + 172800000) + ",\"slots\":[{\"day\":%d,\"minutes\":[%d]}]},"
                + "\"breakOptions\":{\"enabled\":true,\"canBreak\":true,\"changeTrack\":false,\"timeToWait\":0,\"maxDuration\":1,\"priority\":1}}";
        int day = at.get(Calendar.DAY_OF_WEEK), minutes = at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE);
        call("POST", "/api/program/break", String.format(brk, "", 0, day, minutes));
        next(program, Program.Breaks.NextBreak.class, b -> b.start == at.getTimeInMillis());

        // A schedule and a break edited from past the next 24 hours into them are pushed too
        String late = "{%s\"name\":\"Late\",\"order\":-1,\"playlist\":{\"type\":\"TAG\",\"option\":\"jazz\",\"shuffle\":true},\"starts\":%d,"
                + "\"ends\":%d,\"recurrence\":{\"repeats\":\"NEVER\",\"repeatsEvery\":1,\"repeatsDays\":[],\"endType\":\"OCCURRENCES\","
                + "\"endOccurrences\":1,\"endDate\":0},\"record\":false}";
        // Created a day after starts (86400000 ms), ending 25 h after, then edited to one to two
        // hours after starts; the push must follow the edit.
        String key = json(call("POST", "/api/program/schedule", String.format(late, "", starts + 86400000, starts + 90000000))).get("key").asText();
        call("PUT", "/api/program/schedule/" + key, String.format(late, "\"key\":\"" + key + "\",", starts + 3600000, starts + 7200000));
        assertEquals(starts + 3600000, next(program, Program.Schedule.ScheduleItem.class, i -> i.title.equals("Late")).start);
        // Twenty minutes ahead now. The day is recomputed because the shift can cross midnight;
        // the break is first created with periodFrom a day ahead and then edited to periodFrom 0.
        at.add(Calendar.MINUTE, -10);
        day = at.get(Calendar.DAY_OF_WEEK);
        minutes = at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE);
        key = json(call("POST", "/api/program/break", String.format(brk, "", starts + 86400000, day, minutes))).get("key").asText();
        call("PUT", "/api/program/break/" + key, String.format(brk, "\"key\":\"" + key + "\",", 0, day, minutes));
        next(program, Program.Breaks.NextBreak.class, b -> b.start == at.getTimeInMillis());
    }

    @Test
    public void dPlayNowRelaysTheStreamUntilStopNow() throws Exception {
        // 1600 bytes every 100 ms, or 16000 bytes/s, keeps the upstream response running for a
        // long time; pulls counts connections to it.
        byte[] mp3 = Files.readAllBytes(TestMedia.mp3(new File(dir, "live.mp3"), 20).toPath());
        AtomicInteger pulls = new AtomicInteger();
        HttpServer upstream = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool stops a slow response from blocking other requests to the upstream.
        upstream.setExecutor(Executors.newCachedThreadPool());
        upstream.createContext("/live", exchange -> {
            pulls.incrementAndGet();
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, mp3.length);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int at = 0; at < mp3.length; at += 1600) {
                    out.write(mp3, at, Math.min(1600, mp3.length - at));
                    Thread.sleep(100);
                }
            } catch (Exception e) {
                // the relay went away
            }
        });
        upstream.start();
        try {
            String live = "http://127.0.0.1:" + upstream.getAddress().getPort() + "/live";
            TestKit program = view("programController");
            assertEquals(live, json(call("POST", "/api/program/playNow", "{\"uri\":\"" + live + "\"}")).get("uri").asText());
            assertEquals(live, json(call("GET", "/api/program/nowPlaying", null)).get("uri").asText());
            // The connected link gives the play-now schedule id; pulls above zero shows the relay
            // actually fetched the upstream.
            String id = next(program, Program.Schedule.ProducerLink.class, l -> l.connected).scheduleId;
            assertTrue(id, id.startsWith("playNow_") && pulls.get() > 0);

            assertEquals(live, json(call("POST", "/api/program/stopNow", null)).get("uri").asText());
            // stopNow must end that same schedule with POST_END, after which nowPlaying has a null
            // uri.
            next(program, Program.Schedule.ScheduleState.class, s -> s.id.equals(id) && s.state == Program.Schedule.State.POST_END);
            assertTrue(json(call("GET", "/api/program/nowPlaying", null)).get("uri").isNull());
        } finally {
            // Stopped in finally so the upstream port is released even when an assertion fails.
            upstream.stop(0);
        }
    }

    @Test
    public void zSwitchTurnsTheRadioOffAndOnAControllerStoppedOtherwiseRestartsAndDeactivationStopsIt() throws Exception {
        // Kept to tell a restarted radio from the running one.
        ActorRef playlist = actors.get("1", "defaultPlaylist");
        // Switch toggles the radio; the first call turns it off.
        assertFalse(json(call("POST", "/api/manage/radio/switch", null)).get("on").asBoolean());
        // On again at once: the new controller starts once the stopped one is gone
        assertTrue(json(call("POST", "/api/manage/radio/switch", null)).get("on").asBoolean());
        ActorRef restarted = playing(playlist);
        // Stopping /user/radios directly, not through the switch, should be followed by a restart
        // while the radio is on.
        system.actorSelection("/user/radios").tell(PoisonPill.getInstance(), ActorRef.noSender());
        playing(restarted);

        // Once the controller has stopped, its endpoint is gone
        TestKit probe = new TestKit(system);
        system.actorSelection("/user/radios").tell(new Identify(0), probe.getRef());
        // Identify returns the current controller so it can be watched before deactivation.
        ActorRef controller = probe.watch(probe.expectMsgClass(ActorIdentity.class).getActorRef().get());
        node.core().tell(FluoBoxCore.DEACTIVATED, ActorRef.noSender());
        probe.expectTerminated(Duration.ofSeconds(10), controller);
        // After termination the radio endpoint must answer 404 even with the trusted token.
        await(() -> endpoint("crossfade", "{\"timeBeforeEnd\":0,\"speed\":0}", Constants.TRUSTED_CLIENT_TOKEN) == 404);
        assertFalse(json(call("GET", "/api/manage/radio/status", null)).get("on").asBoolean());
        // After deactivation the switch cannot turn the radio back on.
        assertFalse(json(call("POST", "/api/manage/radio/switch", null)).get("on").asBoolean());
    }

    // -- helpers

    private static FluoBox.Library.TrackMetadata track(String guid, String title, String tag, FluoBox.Library.CuePoints cues,
            Double loudness) {
        // Every track is 3 s long with a single tag; its key is "k-" plus the guid, not the guid
        // itself.
        return new FluoBox.Library.TrackMetadata(guid, null, "Album", "Artist", title, 3, List.of(tag), cues, loudness, null,
                1L, null, null, null, "k-" + guid);
    }

    /**
     * A view of radio-1's controller registered under the name, once the radio has registered it.
     */
    private static TestKit view(String name) {
        // Radio actors register asynchronously, so the name may be missing at first.
        await(() -> actors.get("1", name) != null);
        TestKit view = new TestKit(system);
        // Attaching makes the controller send its messages to the view's probe.
        AudioController.controlAttach(view.getRef(), actors.get("1", name));
        return view;
    }

    /**
     * The playlist of a new radio-1 instead of the given one, once it plays.
     */
    private static ActorRef playing(ActorRef before) {
        // Waits for a playlist other than before, then for it to report a current track.
        await(() -> actors.get("1", "defaultPlaylist") != null && !actors.get("1", "defaultPlaylist").equals(before));
        assertNotNull(next(view("defaultPlaylist"), Sequence.Current.class, c -> true).track);
        return actors.get("1", "defaultPlaylist");
    }

    /**
     * The next message of the type that passes the test, each within ten seconds.
     */
    private static <T> T next(TestKit view, Class<T> type, Predicate<T> test) {
        while (true) {
            // Messages of other types, or that fail the test, are dropped; each wait is ten
            // seconds, so the whole call may take longer.
            Object message = view.expectMsgClass(Duration.ofSeconds(10), Object.class);
            if (type.isInstance(message) && test.test(type.cast(message))) return type.cast(message);
        }
    }

    /**
     * The uris of the tracks queued in radio-1's playlist, from a fresh view's projection.
     */
    private static Set<String> queued() {
        TestKit view = view("defaultPlaylist");
        Set<String> uris = new HashSet<>();
        // m starts as null, so the first pass only reads; Added uris are collected until the
        // projection's end marker, compared by reference.
        for (Object m = null; m != TrackList.Projected.SINGLETON; m = view.expectMsgClass(Object.class)) {
            if (m instanceof TrackList.Added) uris.add(((TrackList.Added) m).uri);
        }
        return uris;
    }

    /**
     * POSTs the JSON body to the radio's /endpoint/instances/radio-1/path on fluo.port; the status.
     */
    private static int endpoint(String path, String body, String token) throws Exception {
        // The body is discarded; only the status matters.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + fluoPort
                + "/endpoint/instances/radio-1/" + path)).POST(HttpRequest.BodyPublishers.ofString(body))
                .header("Content-Type", "application/json").header("X-Auth-Token", token).build(),
                HttpResponse.BodyHandlers.discarding()).statusCode();
    }
}
