package com.belnovik.audio.control.actor;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Props;
import akka.testkit.javadsl.TestKit;

import com.belnovik.audio.actor.AudioDecoder;
import com.belnovik.audio.control.AudioControl.Sequence;
import com.belnovik.audio.control.AudioControl.TrackList;
import com.belnovik.media.Media;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The playlist sequencer with a probe as its storage and a view that acts on it.
 */
public class PlaylistSequencerTest {

    private ActorSystem system;
    private TestKit storage;
    private TestKit view;
    private ActorRef playlist;

    @Before
    public void start() {
        system = ActorSystem.create("playlist");
        storage = new TestKit(system);
        view = new TestKit(system);
        playlist = system.actorOf(Props.create(PlaylistSequencer.class, storage.getRef(),
                Props.create(AudioDecoder.class, new File("."))));
        AudioController.controlAttach(view.getRef(), playlist);
        next(TrackList.Projected.class, p -> true);
    }

    @After
    public void stop() {
        TestKit.shutdownActorSystem(system);
    }

    private <T> T next(Class<T> type, Predicate<T> test) {
        return next(view, type, test);
    }

    private static <T> T next(TestKit kit, Class<T> type, Predicate<T> test) {
        while (true) {
            Object message = kit.expectMsgClass(Duration.ofSeconds(5), Object.class);
            if (type.isInstance(message) && test.test(type.cast(message))) return type.cast(message);
        }
    }

    /**
     * What a new view gets projected.
     */
    private List<Object> snapshot() {
        TestKit other = new TestKit(system);
        AudioController.controlAttach(other.getRef(), playlist);
        List<Object> got = new ArrayList<>();
        do got.add(other.expectMsgClass(Object.class));
        while (got.get(got.size() - 1) != TrackList.Projected.SINGLETON);
        return got;
    }

    private static boolean has(List<Object> messages, Class<?> type) {
        return messages.stream().anyMatch(type::isInstance);
    }

    private void add(String key, String base, String uri) {
        playlist.tell(new TrackList.Add(key, base, uri), view.getRef());
    }

    private void load(String uri) {
        storage.expectMsgClass(Media.Storage.Load.class);
        storage.reply(new Media.Storage.Loaded(uri, 100));
        storage.reply(new Media.Track(uri, uri, 1000));
    }

    @Test
    public void theTopTracksLoadAheadAndAreFedInListOrder() {
        for (String key : new String[]{"a", "b", "c", "d"}) add(key, null, key);
        for (String uri : new String[]{"a", "b", "c"})
            assertEquals(uri, storage.expectMsgClass(Media.Storage.Load.class).uri);
        storage.expectNoMessage(Duration.ofMillis(200));

        storage.reply(new Media.Storage.Loaded("b", 100));
        storage.reply(new Media.Track("b", "b", 1000));
        assertEquals(100, next(Media.Storage.Loaded.class, l -> true).progress);
        assertFalse(has(snapshot(), Sequence.Current.class));
        storage.reply(new Media.Track("a", "a", 1000));
        next(TrackList.Removed.class, r -> r.key.equals("a"));
        assertEquals("a", next(Sequence.Current.class, c -> true).track.key);
        assertEquals("d", storage.expectMsgClass(Media.Storage.Load.class).uri);
        next(TrackList.Removed.class, r -> r.key.equals("b"));
        assertEquals("b", next(Sequence.Next.class, n -> true).track.key);
    }

    @Test
    public void badActsAndFailedLoadsAreAnsweredWithErrors() {
        add("a", null, "a");
        add("a", null, "b");
        add("b", "x", "b");
        playlist.tell(new TrackList.Remove("x"), view.getRef());
        playlist.tell(new TrackList.Move("a", "x"), view.getRef());
        assertEquals("b", next(TrackList.AddError.class, e -> true).add.uri);
        assertEquals("x", next(TrackList.AddError.class, e -> true).add.base);
        assertEquals("x", next(TrackList.RemoveError.class, e -> true).key);
        assertEquals("x", next(TrackList.MoveError.class, e -> true).move.base);

        storage.expectMsgClass(Media.Storage.Load.class);
        storage.reply(new Media.Storage.LoadError(new IOException("gone"), "a"));
        next(Media.Storage.LoadError.class, e -> e.uri.equals("a"));
        next(TrackList.Removed.class, r -> r.key.equals("a"));
    }

    @Test
    public void withoutAutoPlayOnlyTheSwapTrackIsFedAndThePilotGetsFlipPilotAndClear() {
        TestKit pilot = new TestKit(system);
        AudioController.controlAttach(pilot.getRef(), playlist, "pilot");
        playlist.tell(TrackList.FlipAutoPlay.SINGLETON, view.getRef());
        assertTrue(!next(TrackList.AutoPlayFlipped.class, f -> true).autoPlay);
        add("a", null, "a");
        load("a");
        add("s", Sequence.NEXT_KEY, "s");
        load("s");
        assertEquals("s", next(Sequence.Current.class, c -> true).track.key);
        next(Sequence.Switched.class, w -> w.state == Sequence.State.SEMI_ACTIVE);
        List<Object> projected = snapshot();
        assertTrue(has(projected, TrackList.Added.class) && !has(projected, Sequence.Next.class));

        playlist.tell(TrackList.FlipPilot.SINGLETON, view.getRef());
        playlist.tell(TrackList.Clear.SINGLETON, view.getRef());
        next(TrackList.Removed.class, r -> r.key.equals("a"));
        next(pilot, TrackList.FlipPilot.class, f -> true);
        next(pilot, TrackList.Clear.class, c -> true);
    }
}
