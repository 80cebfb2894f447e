package com.belnovik.fluo.radio.actor.spring;

import akka.actor.ActorSystem;
import akka.testkit.javadsl.TestKit;

import com.belnovik.fluo.manager.ManagerStandIn;
import com.belnovik.media.Media;
import com.belnovik.media.TestMedia;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * The radio node's track storage downloads from its media provider's container, here the manager
 * stand-in on loopback. The node side runs in a JVM of its own, since its settings are read once
 * per JVM.
 */
public class StorageFactoryTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void downloadsATrackFromTheProviderIntoTheAppRootsMediaTracks() throws Exception {
        File source = TestMedia.mp3(new File(tmp.getRoot(), "manager/media/node-1.mp3"), 2);
        ManagerStandIn manager = new ManagerStandIn(0, source.getParentFile().getParentFile()).start();
        File app = tmp.newFolder("app");
        try {
            Process node = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                    System.getProperty("java.class.path"), "-Dcom.belnovik.media.app.root=" + app,
                    "-Dcom.belnovik.media.provider=ovh", "-Dcom.belnovik.manager.url=http://127.0.0.1:" + manager.port(),
                    StorageFactoryTest.class.getName(), "node-1").inheritIO().start();
            assertEquals(0, node.waitFor());
        } finally {
            manager.stop();
        }
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(new File(app, "media/tracks/node-1.mp3").toPath()));
    }

    /**
     * The node's side: loads args[0] through the storage StorageFactory makes; exits with 0 when
     * the answer is the 2 s Track.
     */
    public static void main(String[] args) {
        ActorSystem system = ActorSystem.create("node");
        int status = 1;
        try {
            TestKit probe = new TestKit(system);
            new StorageFactory.DefaultStorageBean(system, "storage").storage().tell(new Media.Storage.Load(args[0]), probe.getRef());
            Media.Track track = TestMedia.last(TestMedia.answers(probe), Media.Track.class);
            status = Math.abs(track.duration - 2000) < 100 ? 0 : 2;
        } finally {
            System.exit(status);
        }
    }
}
