/*
 * Tests that the track storage built by BoxStorageFactory answers a Load with a LoadError while
 * sync is inactive or no licence is stored, and with the Track otherwise. Each test starts a
 * ManagerStandIn that serves one mp3, a fresh actor system, and a Cache.Mutable that holds a
 * licence, sync settings aimed at that manager and an ACTIVE sync state. storage() then wraps
 * these in a Spring context and returns its storage actor. load sends one Load from the probe and
 * returns the last answer the probe received.
 */
package com.belnovik.fluo.box.actor.media;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.testkit.javadsl.TestKit;

import com.belnovik.fluo.box.Cache;
import com.belnovik.fluo.box.FluoBox.Manage;
import com.belnovik.fluo.box.actor.FluoBoxCore;
import com.belnovik.fluo.box.actor.spring.BoxStorageFactory;
import com.belnovik.fluo.manager.ManagerStandIn;
import com.belnovik.fluo.radio.actor.spring.StorageFactory;
import com.belnovik.io.endpoint.http.HttpClient;
import com.belnovik.media.Media;
import com.belnovik.media.TestMedia;

import io.netty.handler.traffic.GlobalTrafficShapingHandler;

import java.io.File;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.Assert.assertEquals;

/**
 * The rules of the box's track storage, as BoxStorageFactory makes it, against the manager stand-in
 * on loopback for box-1 (the box's media jobs are in BoxMediaJobsTest).
 */
public class BoxTrackStorageTest {

    static {
        // Unless set before: the manager is reached over plain HTTP, tracks go under a temporary
        // app root.
        System.setProperty("com.belnovik.box.secure", System.getProperty("com.belnovik.box.secure", "false"));
        System.setProperty("com.belnovik.media.app.root",
                System.getProperty("com.belnovik.media.app.root", System.getProperty("java.io.tmpdir") + "/fluo-app"));
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ManagerStandIn manager;
    private ActorSystem system;
    private Cache.Mutable cache;
    private AnnotationConfigApplicationContext context;
    private TestKit probe;

    @Before
    public void start() throws Exception {
        // The manager's data folder gets an empty folder for box-1 and the track box-t1 under
        // media, which is what the storage downloads.
        File data = tmp.newFolder("manager");
        new File(data, "boxes/box-1").mkdirs();
        TestMedia.mp3(new File(data, "media/box-t1.mp3"), 1);
        // Port 0 lets ManagerStandIn take any free port. settings() reads it back through
        // manager.port(), so settings() can only run after start().
        manager = new ManagerStandIn(0, data).start();
        system = ActorSystem.create("box");
        probe = new TestKit(system);
        // The cache keeps its database in its own temporary folder, so no test sees another test's
        // state.
        cache = new Cache.Mutable(new FluoBoxCore.BoxParams(0, tmp.newFolder("db").getPath(), "1", 0, ""));
        // The licence runs from 0 to Long.MAX_VALUE. Without a stored licence a load answers
        // "Configuration is invalid.", as the second test shows.
        cache.updateLicense(new Manage.BoxLicense("licence-1", "Test", 0, Long.MAX_VALUE, "signature", true, "box"));
        settings();
        cache.syncState = new Manage.SyncState(Manage.SyncStatus.ACTIVE);
    }

    @After
    public void stop() {
        // The Spring context is closed before the actor system it was given, and the cache is
        // closed last.
        context.close();
        TestKit.shutdownActorSystem(system);
        manager.stop();
        cache.close();
        // Downloaded tracks land in BoxStorageFactory.MEDIA_ROOT, outside the temporary folder.
        // Deleting the track makes each test download it again.
        new File(BoxStorageFactory.MEDIA_ROOT, "box-t1.mp3").delete();
    }

    private void settings() {
        // The settings carry the key box-1, which matches the manager's boxes/box-1 folder, and
        // sync options that reach the manager on loopback with an ALWAYS schedule.
        cache.updateSettings(Cache.LOCAL_DB, new Manage.Settings("box-1", null, null, null, null, null,
                new Manage.SyncOptions("127.0.0.1:" + manager.port(), Manage.SyncScheduleType.ALWAYS, null), null, null,
                null, null, null, null));
    }

    /**
     * The storage bean of a Spring context holding what the box's context gives BoxStorageFactory.
     */
    private ActorRef storage() {
        context = new AnnotationConfigApplicationContext();
        context.registerBean(ActorSystem.class, () -> system);
        context.registerBean(Cache.class, () -> cache);
        context.registerBean(HttpClient.class);
        // Netty's handler is built with a one-thread scheduler and a check interval of 1000 ms.
        context.registerBean(GlobalTrafficShapingHandler.class, Executors.newSingleThreadScheduledExecutor(), 1000L);
        // The factory is registered under the bean name trackStorage with the constructor argument
        // "track-storage".
        context.registerBean("trackStorage", BoxStorageFactory.class, "track-storage");
        context.refresh();
        // getBean only works after refresh(), which is where the factory builds the storage actor.
        return context.getBean(StorageFactory.StorageBean.class).storage();
    }

    private Object load(ActorRef storage, String uri) {
        storage.tell(new Media.Storage.Load(uri), probe.getRef());
        return TestMedia.last(TestMedia.answers(probe), Object.class);
    }

    @Test
    public void answersLoadErrorWhileSyncIsInactive() {
        ActorRef storage = storage();
        // The state is changed after the storage exists, so the storage reads it at each load
        // rather than when it is built.
        cache.syncState = new Manage.SyncState(Manage.SyncStatus.INACTIVE);
        assertEquals("Sync is not active.", ((Media.Storage.LoadError) load(storage, "box-t1")).cause.getMessage());

        // The same storage answers with the Track once sync is ACTIVE again.
        cache.syncState = new Manage.SyncState(Manage.SyncStatus.ACTIVE);
        assertEquals("box-t1", ((Media.Track) load(storage, "box-t1")).key);
    }

    @Test
    public void answersLoadErrorWithoutALicence() throws Exception {
        cache.close();
        // A fresh database in a new folder has no licence, while settings and the ACTIVE state are
        // set as before, so the missing licence is the only difference.
        cache = new Cache.Mutable(new FluoBoxCore.BoxParams(0, tmp.newFolder("db2").getPath(), "1", 0, ""));
        settings();
        cache.syncState = new Manage.SyncState(Manage.SyncStatus.ACTIVE);
        assertEquals("Configuration is invalid.", ((Media.Storage.LoadError) load(storage(), "box-t1")).cause.getMessage());
    }
}
