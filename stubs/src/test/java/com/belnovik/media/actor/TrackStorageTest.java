package com.belnovik.media.actor;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.PoisonPill;
import akka.actor.Props;
import akka.testkit.TestActors;
import akka.testkit.javadsl.TestKit;

import com.belnovik.fluo.manager.ManagerStandIn;
import com.belnovik.media.Media;
import com.belnovik.media.TestMedia;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * TrackStorage with the plain HTTP providers against the manager stand-in on loopback.
 */
public class TrackStorageTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ManagerStandIn manager;
    private ActorSystem system;
    private File data;
    private File root;
    private String container;

    @Before
    public void start() throws Exception {
        data = tmp.newFolder("manager");
        root = new File(tmp.getRoot(), "tracks");
        manager = new ManagerStandIn(0, data).start();
        system = ActorSystem.create("storage");
        container = "http://127.0.0.1:" + manager.port() + "/api/media";
    }

    @After
    public void stop() {
        TestKit.shutdownActorSystem(system);
        manager.stop();
    }

    private ActorRef storage(int limit, ProviderConfiguration primary, ProviderConfiguration secondary) {
        return system.actorOf(Props.create(TrackStorage.class, root, limit, primary, secondary));
    }

    private List<Object> load(ActorRef storage, TestKit probe, String uri) {
        storage.tell(new Media.Storage.Load(uri), probe.getRef());
        return TestMedia.answers(probe);
    }

    @Test
    public void loadsWithProgressThenLoadedAndTrackForEveryCallerThenFromDisk() throws Exception {
        File source = TestMedia.mp3(new File(data, "media/t1.mp3"), 20);
        ActorRef storage = storage(20, ProviderConfiguration.azureConfiguration(container, system), null);
        TestKit first = new TestKit(system);
        TestKit second = new TestKit(system);
        storage.tell(new Media.Storage.Load("t1"), first.getRef());
        storage.tell(new Media.Storage.Load("t1"), second.getRef());

        List<Object> answers = TestMedia.answers(first);
        Media.Track track = TestMedia.last(answers, Media.Track.class);
        assertEquals("t1", track.key);
        assertEquals("t1", track.uri);
        assertEquals(20000, track.duration, 100);
        assertEquals(100, ((Media.Storage.Loaded) answers.get(answers.size() - 2)).progress);
        assertTrue(answers.size() > 2);
        for (int i = 1; i < answers.size() - 1; i++) {
            assertTrue(((Media.Storage.Loaded) answers.get(i - 1)).progress < ((Media.Storage.Loaded) answers.get(i)).progress);
        }
        assertEquals(track.duration, TestMedia.last(TestMedia.answers(second), Media.Track.class).duration);
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(new File(root, "t1.mp3").toPath()));

        source.delete();
        assertEquals(track.duration, TestMedia.last(load(storage, first, "t1"), Media.Track.class).duration);
    }

    @Test
    public void triesTheSecondaryProviderThenAnswersLoadError() throws Exception {
        TestMedia.mp3(new File(data, "media/t2.mp3"), 1);
        ActorRef storage = storage(20, ProviderConfiguration.azureConfiguration("http://127.0.0.1:1/api/media", system),
                ProviderConfiguration.ovhConfiguration(container, system));
        TestKit probe = new TestKit(system);

        assertEquals(1000, TestMedia.last(load(storage, probe, "t2"), Media.Track.class).duration, 100);
        Media.Storage.LoadError error = TestMedia.last(load(storage, probe, "missing"), Media.Storage.LoadError.class);
        assertEquals("missing", error.uri);
        assertEquals("HTTP 404 Not Found", error.cause.getMessage());
        assertEquals(Arrays.asList("t2.mp3"), Arrays.asList(root.list()));
    }

    @Test
    public void abortsTheLoadsStillWaitingWhenItStops() {
        ActorRef storage = storage(20, new ProviderConfiguration("silent", null, TestActors.blackholeProps(),
                TestActors.blackholeProps()), null);
        TestKit probe = new TestKit(system);
        storage.tell(new Media.Storage.Load("t3"), probe.getRef());
        storage.tell(PoisonPill.getInstance(), ActorRef.noSender());
        assertEquals("t3", probe.expectMsgClass(Media.Storage.LoadAborted.class).uri);
    }

    @Test
    public void deletesTheLeastRecentlyUsedFilesToKeepWithinItsLimit() throws Exception {
        TestMedia.mp3(new File(data, "media/t4.mp3"), 1);
        File older = sparse("older.mp3", 600, 2000);
        File newer = sparse("newer.mp3", 600, 1000);
        ActorRef storage = storage(1, ProviderConfiguration.ovhConfiguration(container, system), null);
        TestKit probe = new TestKit(system);

        load(storage, probe, "t4");
        assertFalse(older.exists());
        assertTrue(newer.exists());

        storage.tell(new SpaceLimiter.UpdateSpaceLimit(0), probe.getRef());
        probe.awaitAssert(() -> {
            assertEquals(0, root.list().length);
            return null;
        });
    }

    /**
     * A sparse file of mib MiB, last modified ago milliseconds back.
     */
    private File sparse(String name, int mib, long ago) throws Exception {
        root.mkdirs();
        File file = new File(root, name);
        try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
            f.setLength(mib * 1024L * 1024);
        }
        file.setLastModified(System.currentTimeMillis() - ago);
        return file;
    }
}
