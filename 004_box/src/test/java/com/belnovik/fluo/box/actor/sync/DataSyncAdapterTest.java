/*
 * Starts one whole box through BoxJobsTest.Node against a ManagerStandIn for the entire class, and
 * drives it through the box's HTTP API on loopback. start() first writes the box key and a licence
 * into a new database and closes it, copies stubs/manager-data into a folder the manager serves,
 * and sets the system properties the box reads, all before startup. Every test shares that box and
 * manager and begins by waiting for an ACTIVE sync state that has a lastSync. http sends requests
 * with the token header, state() reads manage/sync/state, and await polls a Check every 100 ms
 * until it holds or the time runs out.
 */
package com.belnovik.fluo.box.actor.sync;

import akka.actor.ActorRef;
import com.belnovik.fluo.box.BoxJobsTest;
import com.belnovik.fluo.box.Cache;
import com.belnovik.fluo.box.FluoBox;
import com.belnovik.fluo.box.actor.FluoBoxCore;
import com.belnovik.fluo.manager.ManagerStandIn;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.util.FileSystemUtils;

import static com.belnovik.fluo.box.BoxJobsTest.freePort;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The box (its Spring context and actors) syncing with the manager stand-in over a loopback
 * websocket. The box starts with a stored licence and key that the test puts in its database: the
 * licence is unsigned, so it stays invalid, and sync needs only that it is stored. The stand-in
 * answers every licence status with LicenseDisabled.
 */
public class DataSyncAdapterTest {

    /**
     * This is URL-safe Base64 of a user:password pair, sent as X-Auth-Token with every API
     * request.
     */
    private static final String TOKEN = Base64.getUrlEncoder().encodeToString("admin:admin".getBytes());
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static int managerPort;
    private static File data;
    private static ManagerStandIn manager;
    private static BoxJobsTest.Node box;

    @BeforeClass
    public static void start() throws Exception {
        // The manager port is chosen once, so that the reconnect test can start a new manager on
        // the same address the box already knows.
        managerPort = freePort();
        int httpPort = freePort();
        String db = Files.createTempDirectory("box").toString();
        Cache.Mutable cache = new Cache.Mutable(new FluoBoxCore.BoxParams(httpPort, db, "1", freePort(), ""));
        // The default localDatabase settings are copied into a mutable object, so only the key
        // changes.
        FluoBox.Manage.MutableSettings settings = new FluoBox.Manage.MutableSettings(cache.settings("localDatabase"));
        settings.key = "box-1";
        cache.updateSettings("localDatabase", settings.immutable());
        long now = System.currentTimeMillis();
        // The licence is valid for 3600000 ms, one hour from now.
        cache.updateLicense(new FluoBox.Manage.BoxLicense("licence-1", "Test", now, now + 3600000, "unsigned", false, null));
        // The commit comes before close, so the box finds the key and licence when it opens the
        // same database path.
        cache.commit();
        cache.close();

        data = Files.createTempDirectory("manager").toFile();
        // The stub data is read from a path relative to the working directory and copied, because
        // tests write into the copy.
        FileSystemUtils.copyRecursively(new File("stubs/manager-data"), data);

        // Each property has to be set before box.startup(), which reads them. The manager address
        // points at managerPort.
        System.setProperty("http.port", Integer.toString(httpPort));
        System.setProperty("fluo.port", Integer.toString(freePort()));
        System.setProperty("com.belnovik.fluo.box.db.path", db);
        System.setProperty("com.belnovik.box.secure", "false");
        System.setProperty("box.remote.manager", "127.0.0.1:" + managerPort);
        manager = new ManagerStandIn(managerPort, data).start();
        System.setProperty("streaming.port", Integer.toString(freePort()));
        System.setProperty("com.belnovik.media.app.root", Files.createTempDirectory("app").toString());
        box = new BoxJobsTest.Node();
        box.startup();
    }

    @AfterClass
    public static void stop() {
        // The box shuts down before the manager, while its sync peer still answers.
        box.shutdown();
        manager.stop();
    }

    private static String http(String method, String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(
                "http://127.0.0.1:" + System.getProperty("http.port") + "/api/" + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("X-Auth-Token", TOKEN);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes());
            }
        }
        // A code of 400 or higher is read from the error stream, because getInputStream throws for
        // those codes. The error body is returned like any other.
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            // With the delimiter \A, next() returns the whole body as one token. An empty body
            // makes Scanner throw NoSuchElementException.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    private static Map<?, ?> state() throws Exception {
        return MAPPER.readValue(http("GET", "manage/sync/state", null), Map.class);
    }

    private interface Check {
        boolean holds() throws Exception;
    }

    private static void await(Check condition, int seconds) throws Exception {
        // Each round checks the condition, fails the test once the deadline has passed, and
        // otherwise sleeps 100 ms. An exception from the condition ends the wait at once.
        for (long end = System.currentTimeMillis() + seconds * 1000L; !condition.holds(); Thread.sleep(100)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    private static long number(String field) throws Exception {
        // Jackson reads a JSON number as an Integer or a Long depending on its size, so the value
        // is cast through Number.
        return ((Number) state().get(field)).longValue();
    }

    /** The sync state has the given status, after a first sync. */
    private static Check syncIs(String status) {
        // A lastSync above zero shows that at least one sync has finished, so an ACTIVE state left
        // over from startup does not count.
        return () -> status.equals(state().get("state")) && number("lastSync") > 0;
    }

    private static void setSyncOptions(String type, int from, int duration, int day) throws Exception {
        // For example, ("SCHEDULE", 0, 3600, 1) sends from 0, duration 3600 and days [1].
        // Elsewhere, from is built as hour*60+minute and the day comes from Calendar.DAY_OF_WEEK.
        http("PUT", "manage/settings/sync", "{\"remoteManager\":\"127.0.0.1:" + managerPort + "\",\"scheduleType\":\"" + type
                + "\",\"schedule\":{\"from\":" + from + ",\"duration\":" + duration + ",\"days\":[" + day + "]}}");
    }

    @Test
    public void theInitialSyncFillsTheBoxAndTheBoxPostsItsStatus() throws Exception {
        await(syncIs("ACTIVE"), 30);
        // The initial sync brings every kind of data in the stub folder. The licence is still
        // reported invalid because its signature does not verify.
        assertTrue(http("GET", "program/schedule", null).contains("\"key\":\"schedule-1\""));
        assertTrue(http("GET", "program/break", null).contains("\"key\":\"break-1\""));
        assertTrue(http("GET", "library/trackList", null).contains("\"key\":\"trackList-1\""));
        assertTrue(http("GET", "library/tag", null).contains("{\"key\":\"easy\",\"name\":\"easy\",\"tracks\":[\"track-1\"]"));
        assertTrue(http("GET", "manage/settings", null).contains("\"libraries\":[\"library-1\"]"));
        assertTrue(http("GET", "manage/profile", null).contains("Example customer"));
        assertTrue(http("GET", "manage/latestVersion", null).contains("\"id\":\"1.0.0\""));
        assertTrue(http("GET", "manage/license", null).contains("\"valid\":false"));
        // The box reports its status over the socket, and the manager keys it by box key.
        await(() -> manager.boxSocket.statuses.containsKey("box-1"), 5);
        assertEquals("box-1", manager.boxSocket.statuses.get("box-1").stream);
    }

    @Test
    public void pushedUpdatesAreApplied() throws Exception {
        await(syncIs("ACTIVE"), 30);
        manager.boxSocket.push("box-1", new FluoBox.Library.BlendCreated(
                new FluoBox.Library.Blend("blend-2", "Pushed", 1, Collections.singletonList(new FluoBox.Library.Element("jingle", 1)))));
        manager.boxSocket.push("box-1", new FluoBox.Library.BlendDeleted("blend-1"));
        // The wait covers both pushes: blend-2 is present and blend-1 is gone.
        await(() -> http("GET", "library/blend", null).contains("\"key\":\"blend-2\"")
                && !http("GET", "library/blend", null).contains("blend-1"), 10);
    }

    @Test
    public void aTrackDeletedAtTheManagerLeavesTheBoxAtTheNextMetadataListing() throws Exception {
        await(syncIs("ACTIVE"), 30);
        assertTrue(http("GET", "library/metadata/track-2", null).contains("Jingle"));
        // The manager's metadata listing for library-1 is edited on disk, and its second entry
        // gets a deleted timestamp.
        File metadata = new File(data, "boxes/box-1/metadata/library-1.json");
        List<Map<String, Object>> tracks = MAPPER.readValue(metadata, List.class);
        tracks.get(1).put("deleted", System.currentTimeMillis());
        MAPPER.writeValue(metadata, tracks);
        // Pushing the manager's unchanged settings makes the box fetch the listing again, which
        // now marks track-2 deleted.
        manager.boxSocket.push("box-1", new FluoBox.Manage.SettingsUpdated(manager.data.read("boxes/box-1/settings.json",
                new TypeReference<FluoBox.Manage.Settings>() { })));
        // The deleted track leaves the tags as well as the metadata.
        await(() -> !http("GET", "library/tag", null).contains("track-2"), 10);
        assertFalse(http("GET", "library/metadata/track-2", null).contains("Jingle"));
    }

    @Test
    public void playReportsArePostedOnceEach() throws Exception {
        await(syncIs("ACTIVE"), 30);
        long now = System.currentTimeMillis();
        // Two plays start 400 s and 200 s ago. Each stop is logged at start + 180000 ms, matching
        // trackDuration 180.
        for (long started : new long[] {now - 400000, now - 200000}) {
            http("POST", "radio/events/log", "{\"events\":[{\"type\":\"TRACK_STOP\",\"timestamp\":" + (started + 180000)
                    + ",\"details\":{\"trackId\":\"track-1\",\"trackDuration\":180,\"started\":" + started + "}}]}");
            // The test waits for each report before posting the next one. The final count of two
            // shows that no play was reported twice.
            await(() -> manager.boxSocket.reports.stream().anyMatch(r -> r.start == started), 25);
        }
        assertEquals(2, manager.boxSocket.reports.size());
    }

    @Test
    public void syncOptionsDecideWhenTheBoxSyncs() throws Exception {
        await(syncIs("ACTIVE"), 30);
        setSyncOptions("NEVER", 0, 3600, 1);
        await(syncIs("INACTIVE"), 10);

        // A forced sync stops once its initial sync is done.
        long lastSync = number("lastSync");
        // The answer may come as a JSON string, so quotes are stripped before comparing with ok.
        assertEquals("ok", http("POST", "manage/sync/start", null).replace("\"", ""));
        await(() -> syncIs("INACTIVE").holds() && number("lastSync") > lastSync, 10);

        Calendar now = Calendar.getInstance();
        int today = now.get(Calendar.DAY_OF_WEEK);
        // today % 7 + 1 is tomorrow's day number: 7 gives 1, and 3 gives 4. A window starting at
        // minute 0 tomorrow keeps sync inactive, with nextSchedule in the future.
        setSyncOptions("SCHEDULE", 0, 3600, today % 7 + 1);
        await(() -> syncIs("INACTIVE").holds() && number("nextSchedule") > System.currentTimeMillis(), 10);

        // The window starts at the current minute of today and lasts 3600, so the box is inside it
        // now.
        setSyncOptions("SCHEDULE", now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE), 3600, today);
        await(syncIs("ACTIVE"), 10);
        // Today's only window (its first second) is over: the next one is a week on.
        setSyncOptions("SCHEDULE", 0, 1, today);
        // 6 * 86400000 ms is six days, so nextSchedule must lie in next week's window.
        await(() -> syncIs("INACTIVE").holds() && number("nextSchedule") > System.currentTimeMillis() + 6 * 86400000L, 10);

        setSyncOptions("ALWAYS", 0, 3600, 1);
        await(syncIs("ACTIVE"), 10);
        // A forced stop ends only a forced sync.
        http("POST", "manage/sync/stop", null);
        // The check is made once, right after the stop, with no waiting.
        assertTrue(syncIs("ACTIVE").holds());
    }

    @Test
    public void theBoxReconnectsWhenTheManagerComesBackAndIsToldTheLicenceIsDisabled() throws Exception {
        await(syncIs("ACTIVE"), 30);
        manager.stop();
        // With the manager gone, the box goes to CONNECTING and records a failure.
        await(syncIs("CONNECTING"), 10);
        assertFalse(state().get("failure") == null);
        // The state a successful activation leaves, delivered to the core while the manager is away.
        box.core().tell(new FluoBox.Manage.Activated(new FluoBox.Manage.Activation("licence-1", null)), ActorRef.noSender());
        // After the Activated message the radio status turns on, even though the manager is
        // unreachable.
        await(() -> http("GET", "manage/radio/status", null).contains("\"on\":true"), 10);
        // The new manager uses the same port and data folder, so the box reconnects without any
        // change to its settings.
        manager = new ManagerStandIn(managerPort, data).start();
        await(syncIs("ACTIVE"), 20);
        // After reconnecting, the LicenseDisabled answer turns the radio off again.
        await(() -> http("GET", "manage/radio/status", null).contains("\"on\":false"), 10);
        assertTrue(http("GET", "manage/license", null).contains("\"valid\":false"));
    }
}
