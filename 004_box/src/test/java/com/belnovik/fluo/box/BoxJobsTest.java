/*
 * Exercises the box's HTTP API end to end. start() runs a ManagerStandIn on stubs/manager-data,
 * writes an activation key file into a temp folder, sets the port and path system properties, and
 * starts one shared Node. Every test talks to that node through send or call. Some tests put state
 * in place by telling the data or core actor directly, then poll with await until the HTTP answers
 * catch up, because those messages are applied asynchronously. Tests run in name order, so the
 * restart test, whose name starts with z, runs last. One test starts a separate box JVM through
 * startBox.
 */
package com.belnovik.fluo.box;

import akka.actor.ActorRef;
import akka.actor.ActorSelection;
import akka.actor.ActorSystem;
import akka.testkit.javadsl.TestKit;

import com.belnovik.actor.ActorMap;
import com.belnovik.akka.util.PubSubEventBus;
import com.belnovik.fluo.box.actor.FluoBoxCore;
import com.belnovik.fluo.box.actor.LocalData;
import com.belnovik.fluo.box.program.BreaksConverter;
import com.belnovik.fluo.box.program.ScheduleConverter;
import com.belnovik.fluo.manager.ManagerStandIn;
import com.belnovik.fluo.radio.schedule.ScheduleElement;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The box's jobs over HTTP against the started box (Main's FluoBoxNode on a free loopback port) and
 * the manager stand-in with the shipped data folder. The restart test runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BoxJobsTest {

    /**
     * Parses responses, builds the expected JSON trees and reads request bodies into box types for
     * the converter test.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    /**
     * The admin:admin pair in URL-safe Base64, sent as X-Auth-Token by call() and also used as the
     * user session in the radio authenticate check.
     */
    private static final String ADMIN = token("admin", "admin");
    /**
     * Written to key.txt before the node starts. The manager refuses it, and tests read it back
     * from the Cache.
     */
    private static final String KEY = "123e4567-e89b-12d3-a456-426614174000";

    private static ManagerStandIn manager;
    private static File dir;
    /**
     * startNode() replaces this in the restart test, so helpers that read the node reach the new
     * one.
     */
    private static Node node;

    /** The box as Main starts it, with access to its Spring context for the state tests put in place. */
    public static final class Node extends FluoBoxNode {
        public <T> T bean(Class<T> type) {
            // Reads the Spring context held by FluoBoxNode, which lets tests reach Cache, the
            // converters, ActorSystem and ActorMap directly.
            return context.getBean(type);
        }

        public ActorSelection core() {
            // An ActorSelection resolves its path on each send, so the same selection keeps
            // reaching the core.
            return bean(ActorSystem.class).actorSelection("/user/fluo-box-core");
        }
    }

    /** The box as Main starts it in a JVM of its own, with the given -D settings, its output to log. */
    static Process startBox(File log, String... settings) throws Exception {
        // Uses this JVM's java binary and class path, so the child can load both the box and the
        // test classes.
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path")));
        command.addAll(List.of(settings));
        // The -D settings are placed before the main class, so they become system properties of
        // the child rather than arguments to Main.
        command.addAll(List.of("com.belnovik.kernel.Main", FluoBoxNode.class.getName()));
        // stderr is merged into stdout and both are written to the log file that the caller
        // searches afterwards.
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
    }

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the manager bind a free port. port() supplies that port to the key file and
        // to box.remote.manager.
        manager = new ManagerStandIn(0, new File("stubs/manager-data")).start();
        dir = Files.createTempDirectory("box").toFile();
        new File(dir, "activation").mkdirs();
        // key.txt carries the key and the manager address, and is read at startup from
        // activation.file.base.path.
        Files.writeString(new File(dir, "activation/key.txt").toPath(),
                "{\"key\":\"" + KEY + "\",\"url\":\"127.0.0.1:" + manager.port() + "\"}");
        // send() reads http.port back on every request, so a node restarted with the same
        // properties is reached on the same port.
        System.setProperty("http.port", Integer.toString(freePort()));
        System.setProperty("com.belnovik.fluo.box.db.path", dir + "/db");
        System.setProperty("com.belnovik.media.app.root", dir.getPath());
        System.setProperty("box.remote.manager", "127.0.0.1:" + manager.port());
        System.setProperty("com.belnovik.box.secure", "false");
        System.setProperty("activation.file.base.path", dir + "/activation");
        startNode();
    }

    private static void startNode() {
        node = new Node();
        node.startup();
        // A 200 from the settings endpoint with the admin token means the API is listening and
        // authentication works. await fails after ten seconds.
        await(() -> call("GET", "/api/manage/settings", null).statusCode() == 200);
    }

    @AfterClass
    public static void stop() {
        node.shutdown();
        manager.stop();
        System.clearProperty("activation.file.base.path");
    }

    @Test
    public void activationIsRefusedByTheManagerAndAMalformedKeyWithoutCallingIt() throws Exception {
        // The FileActivator's key.txt, tried at start, was refused: its activation is kept, no licence.
        await(() -> node.bean(Cache.class).activation() != null);
        // The refused key is still kept as the box's activation.
        assertEquals(KEY, node.bean(Cache.class).activation().key);
        assertEquals(404, call("GET", "/api/manage/license", null).statusCode());
        String activation = "{\"key\":\"%s\",\"url\":\"127.0.0.1:" + manager.port() + "\"}";
        // A key that is not a UUID gets 400, and the stored activation is unchanged.
        assertEquals(400, call("POST", "/api/manage/activate", String.format(activation, "not-a-uuid")).statusCode());
        assertEquals(KEY, node.bean(Cache.class).activation().key);
        String other = "00000000-0000-0000-0000-000000000001";
        // A well-formed key is stored even though the manager refuses it: the answer is 400, but
        // the activation now holds the new key and there is still no licence.
        assertEquals(400, call("POST", "/api/manage/activate", String.format(activation, other)).statusCode());
        assertEquals(other, node.bean(Cache.class).activation().key);
        assertEquals(404, call("GET", "/api/manage/license", null).statusCode());
    }

    @Test
    public void anUnreadableKeyFileAtStartIsLoggedOnceAndActivatesNothing() throws Exception {
        // A separate box with its own folder and JVM, so its failed start leaves the shared node
        // untouched.
        File box = Files.createTempDirectory("box-cut").toFile(), log = new File(box, "box.log");
        new File(box, "activation").mkdirs();
        // The key file is cut off inside the key string, so it is not valid JSON.
        Files.writeString(new File(box, "activation/key.txt").toPath(), "{\"key\":\"3f1c2b4a-5d6e-4f70");
        int port = freePort();
        // Every port is fresh and every path points into the new folder, so nothing is shared with
        // the node in this JVM.
        Process process = startBox(log, "-Dhttp.port=" + port, "-Dcom.belnovik.fluo.box.db.path=" + box + "/db",
                "-Dcom.belnovik.media.app.root=" + box, "-Djetty.webapp.home=" + box + "/web",
                "-Dactivation.file.base.path=" + box + "/activation", "-Dfluo.port=" + freePort(), "-Dstreaming.port=" + freePort());
        try {
            HttpRequest license = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/api/manage/license"))
                    .header("X-Auth-Token", ADMIN).build();
            // Once the box answers, then two seconds more for a failed read to be repeated
            for (long end = System.currentTimeMillis() + 30000; ; Thread.sleep(100)) {
                // Fails as soon as the child has died or thirty seconds have passed without a 404.
                assertTrue(process.isAlive() && System.currentTimeMillis() < end);
                try {
                    // 404 is the answer when there is no licence. Before the box listens, the send
                    // throws IOException and the loop retries after 100 ms.
                    if (HTTP.send(license, HttpResponse.BodyHandlers.ofString()).statusCode() == 404) break;
                } catch (IOException e) {
                    // not listening yet
                }
            }
            // Gives any repeated read of the key file time to reach the log.
            Thread.sleep(2000);
            // With limit -1, split keeps trailing empty pieces, so the number of pieces minus one
            // counts every occurrence, even one at the very end. For example, "a X" split on "X"
            // gives two pieces, which is one occurrence.
            assertEquals(1, Files.readString(log.toPath()).split("Could not read activation", -1).length - 1);
            assertEquals(404, HTTP.send(license, HttpResponse.BodyHandlers.ofString()).statusCode());
        } finally {
            // destroy is followed by waitFor, so the child has exited before the next test runs.
            process.destroy();
            process.waitFor();
        }
    }

    @Test
    public void credentialsTokenGuardsTheApiAndResetChangesIt() throws Exception {
        // The admin token logs in. A wrong password gets 401, and so does a guarded path called
        // with no token.
        assertEquals(200, call("POST", "/api/manage/auth/login", null).statusCode());
        assertEquals(401, send("POST", "/api/manage/auth/login", null, token("admin", "wrong")).statusCode());
        assertEquals(401, send("GET", "/api/manage/settings", null, null).statusCode());
        // After resetting to boss, the admin token stops working.
        assertEquals(200, call("PUT", "/api/manage/auth/reset", "{\"username\":\"boss\",\"password\":\"s3cret\"}").statusCode());
        assertEquals(401, call("POST", "/api/manage/auth/login", null).statusCode());
        String boss = token("boss", "s3cret");
        // Resetting back to admin:admin as boss restores the ADMIN token that every later test
        // relies on.
        assertEquals(200, send("PUT", "/api/manage/auth/reset", "{\"username\":\"admin\",\"password\":\"admin\"}", boss).statusCode());
        assertEquals(200, call("POST", "/api/manage/auth/login", null).statusCode());
    }

    @Test
    public void eventsLogBecomesReportsListedByCountAndPeriod() throws Exception {
        long now = System.currentTimeMillis();
        // One TRACK_STOP for a track that started 180 seconds before now, and one TRACK_START with
        // empty details.
        String log = "{\"events\":[{\"timestamp\":" + now + ",\"type\":\"TRACK_STOP\",\"details\":{\"trackId\":\"g9\","
                + "\"artist\":\"A\",\"title\":\"T\",\"trackDuration\":180,\"started\":" + (now - 180000) + "}},"
                + "{\"timestamp\":" + now + ",\"type\":\"TRACK_START\",\"details\":{}}]}";
        // Sent with no token, as radio callbacks are. The answer is a one-element array for the
        // two events.
        assertEquals(1, json(send("POST", "/api/radio/events/log", log, null)).size());
        // n=1 asks for the latest report, which is the g9 track.
        JsonNode last = json(call("GET", "/api/events/report/tracks?n=1", null));
        assertEquals("g9", last.get(0).get("trackId").asText());
        String period = "/api/events/report/tracks?from=%d&to=%d";
        // A period whose from and to both equal the track's start, now - 180000, finds the report.
        // The period from 0 to 1 ms finds none.
        assertEquals(1, json(call("GET", String.format(period, now - 180000, now - 180000), null)).size());
        assertEquals(0, json(call("GET", String.format(period, 0, 1), null)).size());
        // A from value that is not a number is refused with 400.
        assertEquals(400, call("GET", "/api/events/report/tracks?from=yesterday&to=1", null).statusCode());
    }

    @Test
    public void libraryBlendsTagsTrackListsAndMetadata() throws Exception {
        JsonNode blend = json(call("POST", "/api/library/blend", "{\"name\":\"Mix\",\"order\":3,\"elements\":[{\"tag\":\"Hip Hop/Rap\",\"weight\":1}]}"));
        String key = blend.get("key").asText();
        // The order comes back as -1 rather than the 3 that was sent.
        assertEquals(-1, blend.get("order").asInt());
        // The tag is stored as a key, for example "Hip Hop/Rap" becomes "hiphoprap", lowercased
        // with the space and slash removed.
        assertEquals("hiphoprap", json(call("GET", "/api/library/blend/" + key, null)).get("elements").get(0).get("tag").asText());
        String update = "{\"key\":\"%s\",\"name\":\"Mix 2\",\"order\":-1,\"elements\":[]}";
        assertEquals("Mix 2", json(call("PUT", "/api/library/blend/" + key, String.format(update, key))).get("name").asText());
        // A body whose key differs from the key in the path is refused with 400.
        assertEquals(400, call("PUT", "/api/library/blend/" + key, String.format(update, "other")).statusCode());
        // Setting the default answers with the blend's key as plain text. The default blend then
        // cannot be deleted, which gives 400.
        assertEquals(key, call("POST", "/api/library/blend/default/" + key, null).body());
        assertEquals(400, call("DELETE", "/api/library/blend/" + key, null).statusCode());
        assertEquals(404, call("POST", "/api/library/blend/default/missing", null).statusCode());

        String list = json(call("POST", "/api/library/trackList", "{\"name\":\"Mine\",\"order\":-1,\"tracks\":[\"t1\"]}")).get("key").asText();
        // Three lists: the new one plus two that exist before this test runs. One of them is the
        // blacklist, which refuses deletion further down.
        assertEquals(3, json(call("GET", "/api/library/trackList", null)).size());
        // The PUT replaces the tracks with t1 and t2. Adding t3 appends it, and removing t1 leaves
        // ["t2","t3"].
        call("PUT", "/api/library/trackList/" + list, "{\"key\":\"" + list + "\",\"name\":\"Mine\",\"order\":-1,\"tracks\":[\"t1\",\"t2\"]}");
        assertEquals(200, call("POST", "/api/library/trackList/" + list + "/t3", null).statusCode());
        assertEquals(200, call("DELETE", "/api/library/trackList/" + list + "/t1", null).statusCode());
        assertEquals("[\"t2\",\"t3\"]", json(call("GET", "/api/library/trackList/" + list, null)).get("tracks").toString());
        assertEquals(404, call("POST", "/api/library/trackList/missing/t1", null).statusCode());
        assertEquals(400, call("DELETE", "/api/library/trackList/blacklist", null).statusCode());
        assertEquals(200, call("DELETE", "/api/library/trackList/" + list, null).statusCode());

        // Metadata as the manager's sync delivers it to the data actor.
        data().tell(new FluoBox.Library.MetadataListed(Cache.DEFAULT_LIBRARY, Collections.singletonList(
                new FluoBox.Library.TrackMetadata("g1", null, "Al", "Ar", "Ti", 200, Collections.singletonList("Rock"),
                        null, null, null, 1L, null, null, null, "k1")), true), ActorRef.noSender());
        // The data actor applies the message asynchronously, so the test polls until the track
        // reads back.
        await(() -> call("GET", "/api/library/metadata/g1", null).statusCode() == 200);
        assertEquals("Ti", json(call("GET", "/api/library/metadata/g1", null)).get("title").asText());
        // The genre "Rock" of g1 shows up as the tag key "rock", and g1 is its only track.
        assertEquals("rock", json(call("GET", "/api/library/tag", null)).get(0).get("key").asText());
        assertEquals("[\"g1\"]", json(call("GET", "/api/library/tag/rock", null)).get("tracks").toString());
        assertEquals(404, call("GET", "/api/library/metadata/missing", null).statusCode());
    }

    @Test
    public void manageReadsWithoutManagerState() throws Exception {
        // Status and version answer without any manager state. Version comes from the build, here
        // the snapshot id.
        assertEquals("OK", call("GET", "/api/manage/status", null).body());
        assertEquals("1.0-SNAPSHOT", json(call("GET", "/api/manage/version", null)).get("id").asText());
        // Online stations are hidden until the manager's profile says otherwise.
        assertEquals(false, json(call("GET", "/api/manage/profile", null)).get("onlineStations").get("visible").asBoolean());
        assertEquals(404, call("GET", "/api/manage/latestVersion", null).statusCode());
        // No sync has run, so the state is INACTIVE and nothing has been downloaded.
        assertEquals("INACTIVE", json(call("GET", "/api/manage/sync/state", null)).get("state").asText());
        assertEquals(0, json(call("GET", "/api/manage/sync/state/media", null)).get("downloaded").asInt());
    }

    @Test
    public void manageSettingsUpdatesAndReset() throws Exception {
        // Each row pairs a settings section with a body. The PUT answer must equal the body as a
        // JSON tree, so field order is ignored.
        String[][] updates = {
                {"crossfade", "{\"transitionTime\":3000,\"crossFadeOffset\":4000}"},
                {"repeat", "{\"trackRepeat\":100,\"artistRepeat\":200}"},
                {"sync", "{\"remoteManager\":\"127.0.0.1:9\",\"scheduleType\":\"NEVER\",\"schedule\":null}"},
                {"storage", "{\"mediaSize\":5,\"reportSize\":6}"},
                {"network", "{\"downloadLimit\":512}"}};
        for (String[] update : updates) {
            assertEquals(JSON.readTree(update[1]), json(call("PUT", "/api/manage/settings/" + update[0], update[1])));
        }
        // The timezone and automation endpoints answer in plain text, not JSON.
        assertEquals("Europe/Paris", call("PUT", "/api/manage/settings/timezone", "{\"timezone\":\"Europe/Paris\"}").body());
        // disable=true answers false, the new automation flag. Without the parameter the request
        // is refused with 400.
        assertEquals("false", call("PUT", "/api/manage/settings/automation?disable=true", null).body());
        assertEquals(400, call("PUT", "/api/manage/settings/automation", null).statusCode());
        JsonNode settings = json(call("GET", "/api/manage/settings", null));
        assertEquals(512, settings.get("network").get("downloadLimit").asInt());
        assertEquals("NEVER", settings.get("sync").get("scheduleType").asText());
        assertEquals(false, settings.get("automation").asBoolean());

        // The reset puts every setting back: its listeners learn of each one that changed.
        TestKit listener = new TestKit(node.bean(ActorSystem.class));
        // Subscribes before the reset so no update is missed. The TestKit lives in the box's actor
        // system because the bus belongs to that system.
        PubSubEventBus.bus(node.bean(ActorSystem.class)).subscribe(listener.getRef(), LocalData.SETTINGS_TOPIC);
        JsonNode reset = json(call("POST", "/api/manage/settings/reset", null));
        // Automation, then crossfade, must be the next messages. fishForMessage then skips
        // anything for up to three seconds until the storage update, and the network update must
        // follow directly.
        listener.expectMsgClass(FluoBox.Manage.AutomationSet.class);
        listener.expectMsgClass(FluoBox.Manage.CrossfadeOptionsUpdated.class);
        listener.fishForMessage(scala.concurrent.duration.Duration.create(3, "s"), "storage",
                m -> m instanceof FluoBox.Manage.StorageOptionsUpdated);
        listener.expectMsgClass(FluoBox.Manage.NetworkOptionsUpdated.class);
        // The reset answer holds the defaults: automation on, a 2500 ms transition, and the
        // manager address set from box.remote.manager.
        assertEquals(true, reset.get("automation").asBoolean());
        assertEquals(2500, reset.get("crossfade").get("transitionTime").asInt());
        assertEquals("127.0.0.1:" + manager.port(), reset.get("sync").get("remoteManager").asText());
    }

    @Test
    public void presetChannelsListAndCloneFromTheManager() throws Exception {
        // Not visible in the profile until the manager says so.
        assertEquals(500, call("GET", "/api/manage/presetChannel", null).statusCode());
        // Nothing has been cloned yet, so the answer is 404.
        assertEquals(404, call("GET", "/api/manage/presetChannel/cloned", null).statusCode());
        FluoBox.Manage.MutableProfile profile = new FluoBox.Manage.MutableProfile();
        profile.onlineStations = new FluoBox.Manage.AccessRights(true, true, true);
        FluoBox.Manage.MutableSettings settings = new FluoBox.Manage.MutableSettings();
        settings.presetChannelRoot = "root-1";
        // Both updates go to the data actor and are applied asynchronously, so the list call is
        // polled until it answers 200.
        data().tell(new FluoBox.Manage.ProfileUpdated(profile.immutable()), ActorRef.noSender());
        data().tell(new FluoBox.Manage.SettingsUpdated(settings.immutable()), ActorRef.noSender());
        await(() -> call("GET", "/api/manage/presetChannel", null).statusCode() == 200);
        // The second entry of the manager's channel list is channel-2.
        assertEquals("channel-2", json(call("GET", "/api/manage/presetChannel", null)).get(1).get("key").asText());

        // Cloning answers with the channel's key, and the cloned endpoint then reports that key as
        // plain text.
        assertEquals("channel-1", json(call("GET", "/api/manage/presetChannel/channel-1/clone", null)).get("channel").asText());
        assertEquals("channel-1", call("GET", "/api/manage/presetChannel/cloned", null).body());
        // The clone brings in the manager's blends, and preset-blend-1 lists first.
        assertEquals("preset-blend-1", json(call("GET", "/api/library/blend", null)).get(0).get("key").asText());
        assertEquals(404, call("GET", "/api/manage/presetChannel/missing/clone", null).statusCode());
    }

    @Test
    public void programBreaksSchedulesAndPlayNow() throws Exception {
        long now = System.currentTimeMillis();
        // %s is empty on create and holds a key field on update, so one template serves both. The
        // break period runs until a day from now and has no slots.
        String brk = "{%s\"name\":\"News\",\"order\":-1,\"breakPlaylist\":{\"shuffle\":false,\"playCount\":1,\"tracks\":[\"n1\"]},"
                + "\"breakSchedule\":{\"periodFrom\":0,\"periodTo\":" + (now + 86400000) + ",\"slots\":[]},\"breakOptions\":"
                + "{\"enabled\":true,\"canBreak\":true,\"changeTrack\":false,\"timeToWait\":0,\"maxDuration\":1,\"priority\":1}}";
        String key = json(call("POST", "/api/program/break", String.format(brk, ""))).get("key").asText();
        assertEquals(1, json(call("GET", "/api/program/break", null)).size());
        assertEquals(200, call("PUT", "/api/program/break/" + key, String.format(brk, "\"key\":\"" + key + "\",")).statusCode());
        // A body key that differs from the path key gets 400.
        assertEquals(400, call("PUT", "/api/program/break/" + key, String.format(brk, "\"key\":\"other\",")).statusCode());
        // Delete answers with the removed key as plain text, and afterwards the break is gone
        // (404).
        assertEquals(key, call("DELETE", "/api/program/break/" + key, null).body());
        assertEquals(404, call("GET", "/api/program/break/" + key, null).statusCode());

        // A daily schedule that began yesterday recurs within the next 24 hours.
        long starts = now - 86400000 + 3600000;
        // starts is one hour past this moment yesterday, with a daily repeat ending after three
        // occurrences.
        String schedule = "{%s\"name\":\"Morning\",\"order\":-1,\"playlist\":{\"type\":\"TAG\",\"option\":\"rock\",\"shuffle\":true},"
                + "\"starts\":" + starts + ",\"ends\":" + (starts + 3600000) + ",\"recurrence\":{\"repeats\":\"DAILY\","
                + "\"repeatsEvery\":1,\"repeatsDays\":[],\"endType\":\"OCCURRENCES\",\"endOccurrences\":3,\"endDate\":0},\"record\":false}";
        key = json(call("POST", "/api/program/schedule", String.format(schedule, ""))).get("key").asText();
        assertEquals("Morning", json(call("GET", "/api/program/schedule/" + key, null)).get("name").asText());
        // The radio's schedule is fetched without a token and lists the upcoming events.
        JsonNode events = json(send("GET", "/api/radio/program/schedule", null, null)).get("events");
        assertEquals(1, events.size());
        // Worked example: with now = T, starts = T - 82800000, so the one event begins at starts +
        // 86400000 = T + 3600000, one hour from now.
        assertEquals(starts + 86400000, events.get(0).get("start").asLong());
        assertEquals(200, call("PUT", "/api/program/schedule/" + key, String.format(schedule, "\"key\":\"" + key + "\",")).statusCode());
        assertEquals(key, call("DELETE", "/api/program/schedule/" + key, null).body());
        assertEquals(0, json(call("GET", "/api/program/schedule", null)).size());

        // A uri that is not a URL gets 400.
        assertEquals(400, call("POST", "/api/program/playNow", "{\"uri\":\"not a url\"}").statusCode());
        String stream = "http://localhost:9/stream";
        assertEquals(stream, json(call("POST", "/api/program/playNow", "{\"uri\":\"" + stream + "\"}")).get("uri").asText());
        assertEquals(stream, json(call("GET", "/api/program/nowPlaying", null)).get("uri").asText());
        // While the stream plays, the radio schedule leads with a RELAY event.
        assertEquals("RELAY", json(send("GET", "/api/radio/program/schedule", null, null)).get("events").get(0).get("type").asText());
        // stopNow answers with the stream it stopped.
        assertEquals(stream, json(call("POST", "/api/program/stopNow", null)).get("uri").asText());
        // After stopNow the uri field is JSON null. A missing field would make get return null and
        // isNull throw instead.
        assertTrue(json(call("GET", "/api/program/nowPlaying", null)).get("uri").isNull());
    }

    @Test
    public void programConvertersKeepBreakSlotsInTheirPeriodAndLetARelayWinATie() throws Exception {
        // Slots 30 minutes and two hours ahead, in a break period that ends in an hour: only the first is kept.
        String zone = node.bean(Cache.class).settings().timezone;
        long period = System.currentTimeMillis() + 3600000;
        List<String> slots = new ArrayList<>();
        // Each slot is a day of week plus a minute of the day, taken after adding the offset, so
        // crossing midnight moves the day too. For example, 09:50 on a Sunday plus 30 minutes
        // gives day 1, minute 620.
        for (int minutes : new int[] {30, 120}) {
            // Uses the box's timezone, or this JVM's default when none is set.
            Calendar at = Calendar.getInstance(zone == null ? TimeZone.getDefault() : TimeZone.getTimeZone(zone));
            at.add(Calendar.MINUTE, minutes);
            slots.add("{\"day\":" + at.get(Calendar.DAY_OF_WEEK) + ",\"minutes\":["
                    + (at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE)) + "]}");
        }
        FluoBox.Program.Break brk = JSON.readValue("{\"name\":\"News\",\"order\":-1,\"breakPlaylist\":{\"shuffle\":false,\"playCount\":1,"
                + "\"tracks\":[\"n1\"]},\"breakSchedule\":{\"periodFrom\":0,\"periodTo\":" + period + ",\"slots\":[" + String.join(",", slots) + "]},"
                + "\"breakOptions\":{\"enabled\":true,\"canBreak\":true,\"changeTrack\":false,\"timeToWait\":0,\"maxDuration\":1,\"priority\":1}}",
                FluoBox.Program.Break.class);
        // generate is called on the converter bean directly, without storing the break or going
        // through HTTP.
        assertEquals(1, node.bean(BreaksConverter.class).generate(brk).size());

        // A playlist and a relay with the same order and hour: the relay plays.
        String schedule = "{\"key\":\"%s\",\"name\":\"%1$s\",\"order\":-1,\"playlist\":{\"type\":\"%s\",\"option\":\"%s\",\"shuffle\":true},"
                + "\"starts\":" + period + ",\"ends\":" + (period + 3600000) + ",\"recurrence\":{\"repeats\":\"NEVER\",\"repeatsEvery\":1,"
                + "\"repeatsDays\":[],\"endType\":\"OCCURRENCES\",\"endOccurrences\":1,\"endDate\":0},\"record\":false}";
        // %1$s reuses the key as the name. Both schedules start when the break period ends and
        // last one hour with no repeat.
        List<ScheduleElement> events = node.bean(ScheduleConverter.class).generate(List.of(
                JSON.readValue(String.format(schedule, "rock", "TAG", "rock"), FluoBox.Program.Schedule.class),
                JSON.readValue(String.format(schedule, "live", "STREAM", "http://localhost:9/live"), FluoBox.Program.Schedule.class)));
        assertEquals(1, events.size());
        // Only one event comes out for the tied pair, and it is the relay.
        assertEquals("RELAY", events.get(0).getType());
    }

    @Test
    public void radioCallbacksAnswerFromTheBox() throws Exception {
        // The settings for radio-1 carry radioId "1".
        assertEquals("1", json(send("GET", "/api/radio/settings/radio-1", null, null)).get("radioId").asText());
        // The admin token doubles as the session, and the admin answers as owner. Any other
        // session is rejected.
        assertEquals("owner", send("GET", "/api/radio/users/authenticate?userid=admin&usersession=" + ADMIN, null, null).body());
        assertEquals("rejected", send("GET", "/api/radio/users/authenticate?userid=admin&usersession=x", null, null).body());
        assertEquals(0, json(send("GET", "/api/radio/program/interruptions", null, null)).get("interruptions").size());
        assertEquals(404, send("GET", "/api/radio/library/metadata/missing", null, null).statusCode());
        data().tell(new FluoBox.Library.MetadataListed(Cache.DEFAULT_LIBRARY, Collections.singletonList(
                new FluoBox.Library.TrackMetadata("g2", null, null, "Ar2", "Jazz", 100, Collections.singletonList("Jazz"),
                        null, null, null, 1L, null, null, null, "k2")), true), ActorRef.noSender());
        await(() -> send("GET", "/api/radio/library/metadata/g2", null, null).statusCode() == 200);
        // The radio's metadata answer is an array, here holding the one track.
        assertEquals("Jazz", json(send("GET", "/api/radio/library/metadata/g2", null, null)).get(0).get("title").asText());
        // A "tag:" key makes the jazz tag the default blend, and g2 is its only track.
        call("POST", "/api/library/blend/default/tag:jazz", null);
        // Polls until next-track answers one or more lines, each "g2" followed by a newline.
        await(() -> send("GET", "/api/radio/library/next-track", null, null).body().matches("(g2\n)+"));
    }

    @Test
    public void radioStaysOffUntilActivated() throws Exception {
        // With no licence the radio is off, and switching it does not turn it on.
        assertEquals(false, json(call("GET", "/api/manage/radio/status", null)).get("on").asBoolean());
        assertEquals(false, json(call("POST", "/api/manage/radio/switch", null)).get("on").asBoolean());
        // The state a successful activation leaves, delivered to the core.
        ActorSelection core = node.core();
        // An Activation with a licence, delivered to the core as a successful activation would
        // leave it. The radio then turns on without being switched.
        core.tell(new FluoBox.Manage.Activated(new FluoBox.Manage.Activation("licence", null)), ActorRef.noSender());
        await(() -> json(call("GET", "/api/manage/radio/status", null)).get("on").asBoolean());
        // Switching the radio while it is on answers on=false.
        assertEquals(false, json(call("POST", "/api/manage/radio/switch", null)).get("on").asBoolean());
        // After DEACTIVATED the switch still answers false.
        core.tell(FluoBoxCore.DEACTIVATED, ActorRef.noSender());
        assertEquals(false, json(call("POST", "/api/manage/radio/switch", null)).get("on").asBoolean());
    }

    @Test
    public void zRestartKeepsDataAndChecksTheStoredLicence() throws Exception {
        // A new track list and a network limit, written through the API so the restart must keep
        // them.
        String list = json(call("POST", "/api/library/trackList", "{\"name\":\"Kept\",\"order\":-1,\"tracks\":[\"t1\"]}")).get("key").asText();
        call("PUT", "/api/manage/settings/network", "{\"downloadLimit\":64}");
        // A licence stored without a signature that verifies (no key is configured).
        Cache.Mutable cache = node.bean(Cache.Mutable.class);
        // The licence goes straight into the mutable cache, and commit() persists it so the
        // restarted node reads it back.
        cache.updateLicense(new FluoBox.Manage.BoxLicense("licence", "Name", 0, Long.MAX_VALUE, "c2lnbg==", true, null));
        cache.commit();
        // Restarting in this JVM keeps the same system properties, so the new node opens the same
        // db path and HTTP port.
        node.shutdown();
        startNode();
        assertEquals("Kept", json(call("GET", "/api/library/trackList/" + list, null)).get("name").asText());
        assertEquals(64, json(call("GET", "/api/manage/settings", null)).get("network").get("downloadLimit").asInt());
        // The stored licence is checked at start and reports valid false. The check may finish
        // after the API is up, hence await.
        await(() -> !json(call("GET", "/api/manage/license", null)).get("valid").asBoolean());
        assertEquals(false, json(call("GET", "/api/manage/radio/status", null)).get("on").asBoolean());
    }

    // -- helpers

    private static ActorRef data() {
        // Looks up the data actor registered in the box's ActorMap.
        return node.bean(ActorMap.class).get(FluoBoxCore.DATA_PATH);
    }

    public static int freePort() throws Exception {
        // Binding port 0 gets a free port from the operating system. The socket closes on return,
        // so the box can bind the port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static String token(String username, String password) {
        // URL-safe Base64 of "username:password", the form the box expects in X-Auth-Token.
        return Base64.getUrlEncoder().encodeToString((username + ":" + password).getBytes());
    }

    static HttpResponse<String> call(String method, String path, String body) throws Exception {
        // Always authenticates as admin. Use send with a null token for unauthenticated calls.
        return send(method, path, body, ADMIN);
    }

    static HttpResponse<String> send(String method, String path, String body, String token) throws Exception {
        // Every request goes to the current http.port with a JSON content type. A null body sends
        // no body.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + System.getProperty("http.port") + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .header("Content-Type", "application/json");
        // A null token omits the header entirely, which is how the radio callbacks and the 401
        // checks call.
        if (token != null) {
            request.header("X-Auth-Token", token);
        }
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    static JsonNode json(HttpResponse<String> response) throws Exception {
        // Any non-200 answer fails the test with the response body as the message.
        assertEquals(response.body(), 200, response.statusCode());
        return JSON.readTree(response.body());
    }

    /**
     * Unlike BooleanSupplier, a Check may throw checked exceptions, so lambdas can call send
     * directly.
     */
    interface Check {
        boolean holds() throws Exception;
    }

    static void await(Check check) {
        // Gives the condition ten seconds, checked every 50 ms.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!check.holds()) {
                assertTrue("Timed out.", System.currentTimeMillis() < end);
                Thread.sleep(50);
            }
        } catch (Exception e) {
            // Exceptions thrown by the check are wrapped in AssertionError. The timeout's
            // AssertionError is an Error rather than an Exception, so it passes through unwrapped.
            throw new AssertionError(e);
        }
    }
}
