package com.belnovik.fluo.box;

import com.belnovik.fluo.box.FluoBox.Manage;
import com.belnovik.fluo.box.actor.FluoBoxCore;
import com.belnovik.fluo.manager.ManagerStandIn;
import com.belnovik.media.TestMedia;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;
import org.springframework.util.FileSystemUtils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The box's media jobs: the box started by Main in its own JVM (at most one download at once) syncs
 * box-1 from the manager stand-in on loopback with a licence and settings the test stores first, and
 * downloads the listed tracks (m2 and m3 20 s long) and m1's cover.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BoxMediaJobsTest {

    /**
     * One folder tree for the whole class holds the manager data, the box database, its app root,
     * the web home and the log; it is removed after stop().
     */
    @ClassRule
    public static final TemporaryFolder TMP = new TemporaryFolder();

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    /**
     * Sent as X-Auth-Token on every request from send.
     */
    private static final String ADMIN = Base64.getUrlEncoder().encodeToString("admin:admin".getBytes());

    private static ManagerStandIn manager;
    private static Process box;
    private static int port;
    private static File data;
    private static File tracks;

    @BeforeClass
    public static void start() throws Exception {
        data = TMP.newFolder("manager");
        FileSystemUtils.copyRecursively(new File("stubs/manager-data"), data);
        // In this template the first %s is the guid, %d the duration, %1$s reuses the guid as key,
        // and the last %s appends extra fields. For example, format(track, "m2", 20, "") gives
        // {"guid":"m2","durationsecs":20,...,"key":"m2"}.
        String track = "{\"guid\":\"%s\",\"durationsecs\":%d,\"tags\":[\"a\"],\"created\":1,\"key\":\"%1$s\"%s}";
        // Replaces box-1's library-1 with the three tracks; only m1 carries a coverUrl, so exactly
        // one cover is expected.
        Files.writeString(new File(data, "boxes/box-1/metadata/library-1.json").toPath(), "["
                + String.format(track, "m1", 1, ",\"coverUrl\":\"http://127.0.0.1/m1.png\"") + ","
                + String.format(track, "m2", 20, "") + "," + String.format(track, "m3", 20, "") + "]");
        // Durations match durationsecs; the 20 s files for m2 and m3 give the throttling test
        // enough bytes to time.
        TestMedia.mp3(new File(data, "media/m1.mp3"), 1);
        TestMedia.mp3(new File(data, "media/m2.mp3"), 20);
        TestMedia.mp3(new File(data, "media/m3.mp3"), 20);
        new File(data, "covers").mkdir();
        // Plain text, so test a can compare the served body as a string.
        Files.writeString(new File(data, "covers/m1").toPath(), "cover of m1");
        manager = new ManagerStandIn(0, data).start();

        File db = TMP.newFolder("db");
        // The box database is written directly before the box exists; commit and close both come
        // before startBox so the box process finds the data and the store free.
        Cache.Mutable cache = new Cache.Mutable(new FluoBoxCore.BoxParams(0, db.getPath(), "1", 0, ""));
        // An end of Long.MAX_VALUE keeps the licence from running out during the test.
        cache.updateLicense(new Manage.BoxLicense("licence-1", "Test", 0, Long.MAX_VALUE, "signature", true, "box"));
        cache.updateSettings(Cache.LOCAL_DB, new Manage.Settings("box-1", null, null, null, null, null,
                new Manage.SyncOptions("127.0.0.1:" + manager.port(), Manage.SyncScheduleType.ALWAYS, null),
                null, null, null, null, null, null));
        cache.commit();
        cache.close();

        port = BoxJobsTest.freePort();
        File app = TMP.newFolder("app");
        // Downloads land under media/tracks of the app root given to the box below; the tests read
        // and delete files there.
        tracks = new File(app, "media/tracks");
        // max.downloads=1 is the limit test b checks by counting partial downloads.
        box = BoxJobsTest.startBox(TMP.newFile("box.log"), "-Dhttp.port=" + port, "-Dcom.belnovik.fluo.box.db.path=" + db,
                "-Dcom.belnovik.box.secure=false", "-Dcom.belnovik.media.app.root=" + app,
                "-Djetty.webapp.home=" + TMP.newFolder("web"), "-Dcom.belnovik.max.downloads=1");
    }

    @AfterClass
    public static void stop() throws Exception {
        box.destroy();
        box.waitFor();
        manager.stop();
    }

    @Test
    public void aListedTracksAndCoversAreDownloadedAndReported() throws Exception {
        // The media state has downloaded, total and a progress object of percentages keyed by
        // guid.
        JsonNode state = await(s -> s.get("downloaded").asInt() == 3, 30000);
        assertEquals(3, state.get("total").asInt());
        assertEquals(100, state.get("progress").get("m2").asInt());
        for (String t : new String[] {"m1", "m2", "m3"}) {
            assertArrayEquals(Files.readAllBytes(new File(data, "media/" + t + ".mp3").toPath()),
                    Files.readAllBytes(new File(tracks, t + ".mp3").toPath()));
        }
        // The cover is fetched beside the tracks, so it may land just after them.
        String cover = null;
        // Retries every 100 ms for up to 10 s; cover stays null until the first request.
        for (long end = System.currentTimeMillis() + 10000; !"cover of m1".equals(cover) && System.currentTimeMillis() < end; Thread.sleep(100)) {
            cover = send("GET", "/media/images/m1", null).body();
        }
        assertEquals("cover of m1", cover);
    }

    @Test
    public void bDeletedTracksAreNoticedAndTheNetworkLimitThrottlesTheirDownloadOneAtATime() throws Exception {
        // For example, if the unlimited run takes 2000 ms, the limited run must take more than
        // 6000 ms.
        long unlimited = redownload("{\"downloadLimit\":0}");
        long limited = redownload("{\"downloadLimit\":128}");
        assertTrue(unlimited + " ms unlimited, " + limited + " ms at 128 KiB/s", limited > 3 * unlimited);
    }

    /**
     * Deletes m2 and m3, then puts the network settings (which has the box check its media) and
     * returns how long the two downloads took, checking that they ran one at a time.
     */
    private static long redownload(String network) throws Exception {
        // Deleting the files on disk is all it takes; the box should then report only m1 as
        // downloaded.
        new File(tracks, "m2.mp3").delete();
        new File(tracks, "m3.mp3").delete();
        JsonNode noticed = await(s -> s.get("downloaded").asInt() == 1, 10000);
        // Once noticed, a deleted track leaves the progress map.
        assertFalse(noticed.get("progress").has("m2"));
        // Timing starts before the PUT, so it covers both refetches from the trigger to
        // completion.
        long start = System.currentTimeMillis();
        assertEquals(200, send("PUT", "/api/manage/settings/network", network).statusCode());
        // The check runs on every poll, so each sampled state is tested: progress entries below
        // 100 are downloads in flight, and two at once fail the assertion, which is thrown out of
        // await.
        await(s -> {
            int partial = 0;
            for (JsonNode p : s.get("progress")) {
                partial += p.asInt() < 100 ? 1 : 0;
            }
            assertTrue(s.toString(), partial <= 1);
            return s.get("downloaded").asInt() == 3;
        }, 30000);
        return System.currentTimeMillis() - start;
    }

    @Test
    public void cStorageSettingKeepsTheMediaWithinItsSizeAndDownloadsStopAt90Percent() throws Exception {
        // The sparse files are given an older timestamp than the tracks, so the box's pruning
        // should pick big.mp3 and keep the three tracks.
        File big = sparse("big.mp3", 1536);
        assertEquals(200, send("PUT", "/api/manage/settings/storage", "{\"mediaSize\":1,\"reportSize\":20}").statusCode());
        await(s -> !big.exists(), 10000);
        // Exactly m1, m2 and m3 remain.
        assertEquals(3, tracks.list().length);

        // The filler is large enough that, with m1 deleted, the box must not fetch m1 again until
        // the filler is gone.
        File filler = sparse("filler.mp3", 973);
        new File(tracks, "m1.mp3").delete();
        await(s -> s.get("downloaded").asInt() == 2, 10000);
        // Putting network settings makes the box check its media; here it is used only as a nudge.
        assertEquals(200, send("PUT", "/api/manage/settings/network", "{\"downloadLimit\":0}").statusCode());
        // A fixed second gives the box time to start a download it should hold back.
        Thread.sleep(1000);
        assertFalse(new File(tracks, "m1.mp3").exists());
        filler.delete();
        // With the filler removed, the same nudge must now bring m1 back.
        assertEquals(200, send("PUT", "/api/manage/settings/network", "{\"downloadLimit\":0}").statusCode());
        await(s -> s.get("downloaded").asInt() == 3, 10000);
    }

    /**
     * A sparse file of mib MiB among the tracks, older than them.
     */
    private static File sparse(String name, int mib) throws Exception {
        File file = new File(tracks, name);
        try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
            // setLength extends the file without writing data, so it takes little real disk on
            // file systems with sparse-file support.
            f.setLength(mib * 1024L * 1024);
        }
        // An hour back makes the file older than the downloaded tracks.
        file.setLastModified(System.currentTimeMillis() - 3600000);
        return file;
    }

    /**
     * A null body sends no body at all; every request carries the JSON content type and the admin
     * token.
     */
    private static HttpResponse<String> send(String method, String path, String body) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .header("Content-Type", "application/json").header("X-Auth-Token", ADMIN).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Unlike Predicate, holds may throw checked exceptions and assertion errors, which propagate
     * out of await.
     */
    private interface Check {
        boolean holds(JsonNode mediaState) throws Exception;
    }

    /**
     * Polls /api/manage/sync/state/media (once the box answers) until check holds; returns that
     * state.
     */
    private static JsonNode await(Check check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            JsonNode state = null;
            try {
                HttpResponse<String> response = send("GET", "/api/manage/sync/state/media", null);
                // A non-200 answer counts the same as no answer.
                state = response.statusCode() == 200 ? JSON.readTree(response.body()) : null;
            } catch (ConnectException e) {
                // The box is still starting.
            }
            if (state != null && check.holds(state)) {
                return state;
            }
            // The deadline is checked after each attempt, so one more try happens after it passes;
            // the message shows the last state read, or null if the box never answered.
            assertTrue("Timed out at " + state, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }
}
