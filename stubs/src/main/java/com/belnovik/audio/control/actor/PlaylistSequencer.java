// Replacement for the maker's platform library class com.belnovik.audio.control.actor.PlaylistSequencer: only the members Fluo calls.
package com.belnovik.audio.control.actor;

import static com.belnovik.audio.control.AudioControl.Sequence.State.ACTIVE;
import static com.belnovik.audio.control.AudioControl.Sequence.State.FALL_SEMI_ACTIVE;
import static com.belnovik.audio.control.AudioControl.Sequence.State.IDLE;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.belnovik.audio.AudioTimeUnit;
import com.belnovik.audio.control.AudioControl;
import com.belnovik.audio.control.AudioControl.Sequence;
import com.belnovik.audio.control.AudioControl.TrackList;
import com.belnovik.audio.control.AudioControl.Transport;
import com.belnovik.media.Media;
import com.belnovik.protocol.Protocol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A track list that loads its tracks from the storage and feeds them to an inner track sequencer,
 * its input. The first loadThreshold tracks of the list (and the swap track) are loaded ahead;
 * whenever the sequencer has no next track, the swap track, or with auto play the top of the list
 * once loaded (the first loaded one if feedWithFirstLoaded), is raised there and leaves the list.
 * A swap track on "current" then falls in at once. TrackList acts change the list, Sequence and
 * Transport acts and crossfade options go to the sequencer, and the sequencer's feedback and the
 * storage's answers reach the views. A view attached with the "pilot" tag is the pilot: FlipPilot
 * and Clear are passed on to it, and its PilotFlipped comes back. Auto play starts on.
 */
public class PlaylistSequencer extends AudioController {

    private static final String PILOT_TAG = "pilot";
    private static final int LOAD_THRESHOLD = 3;

    private final ActorRef storage;
    private final ActorRef sequencer;

    /**
     * The track list, with the track placed on "current" or "next" held in swap.
     */
    protected final Scene scene;
    private final PlaylistStorageScene storageScene;

    /**
     * The inner sequencer's state, from its feedback.
     */
    protected final AudioControl.Sequence.Model sequenceScene = new AudioControl.Sequence.Model(AudioTimeUnit.clock());
    private final Transport.Model transport = new Transport.Model();

    /**
     * The source of the track fed to the inner sequencer as next.
     */
    protected AudioControl.TrackList.Source sequencerSource;

    private ActorRef pilot;
    // A raise was sent and the sequencer has not switched since
    private boolean raising;

    public PlaylistSequencer(ActorRef storage, Props deckProps) {
        this.storage = storage;
        this.sequencer = context().actorOf(Props.create(TrackSequencer.class, deckProps), "sequencer");
        attach(sequencer, self());
        this.scene = createScene();
        this.storageScene = createStorageScene();
        scene.update(new TrackList.AutoPlayFlipped(true));
    }

    protected Scene createScene() {
        return new Scene(this);
    }

    protected PlaylistStorageScene createStorageScene() {
        return new PlaylistStorageScene(this);
    }

    @Override
    public void onReceive(Object message) throws Exception {
        if (message instanceof TrackSequencer.CrossFadeOptions) {
            sequencer.tell(message, self());
        } else if (message instanceof Media.Track) {
            if (storageScene.requested.contains(((Media.Track) message).uri)) onTrack((Media.Track) message);
        } else {
            super.onReceive(message);
        }
    }

    /**
     * A track loaded from the storage, ready to be fed to the inner sequencer.
     */
    protected void onTrack(Media.Track track) {
        storageScene.tracks.put(track.uri, track);
        feed();
    }

    /**
     * Logs the state at debug level.
     */
    protected void dumpState() {
        log.debug("Tracks ({}): {}, swap: [{}]", scene.keys().size(), scene.keys(), scene.swap() == null ? null : scene.swap().key);
        log.debug("Sequence: [{}], current: [{}], next: [{}]", sequenceScene.state(), sequenceScene.currentKey(), sequenceScene.nextKey());
    }

    /**
     * Whether the first track loaded is fed at once, ahead of the list order.
     */
    protected boolean feedWithFirstLoaded() {
        return false;
    }

    /**
     * How many tracks from the top of the list are loaded ahead.
     */
    protected int loadThreshold() {
        return LOAD_THRESHOLD;
    }

    @Override
    protected void onAttach(AudioControl.AudioControlLink.AudioControlAttach attach) {
        if (PILOT_TAG.equals(attach.tag)) pilot = sender();
        super.onAttach(attach);
    }

    @Override
    protected void onFeedback(Protocol.Feedback feedback) {
        if (sender().equals(sequencer)) {
            sequenceScene.update(feedback);
            transport.update(feedback);
            if (feedback instanceof Sequence.Switched) raising = false;
            respond(feedback);
            feed();
        } else if (feedback instanceof Media.Storage) {
            onFeedback((Media.Storage) feedback);
        } else if (feedback instanceof TrackList.PilotFlipped) {
            change(feedback);
        } else {
            super.onFeedback(feedback);
        }
    }

    protected void onFeedback(Media.Storage feedback) {
        if (feedback instanceof Media.Storage.LoadError) {
            storageScene.onLoadError((Media.Storage.LoadError) feedback);
            updated();
        } else {
            if (feedback instanceof Media.Storage.LoadAborted)
                storageScene.requested.remove(((Media.Storage.LoadAborted) feedback).uri);
            respond((Protocol.Feedback) feedback);
        }
    }

    /**
     * Handles a TrackList act; the typed overloads below are the ones a subclass's own calls
     * reach.
     */
    protected void onAct(AudioControl.TrackList act) {
        if (act instanceof TrackList.Add) {
            onAct((TrackList.Add) act);
        } else if (act instanceof TrackList.Remove) {
            onAct((TrackList.Remove) act);
        } else {
            onListAct(act);
            updated();
        }
    }

    protected void onAct(TrackList.Add add) {
        if (scene.inKeys(add.key) || add.base != null && !Scene.isSwap(add.base) && !scene.keys().contains(add.base))
            respond(new TrackList.AddError(new IllegalArgumentException("Key in use or unknown base"), add));
        else
            scene.add(add.key, add.base, add.uri, add.source);
        updated();
    }

    protected void onAct(TrackList.Remove remove) {
        if (scene.inKeys(remove.key))
            change(new TrackList.Removed(remove.key));
        else
            respond(new TrackList.RemoveError(new IllegalArgumentException("Unknown key"), remove.key));
        updated();
    }

    protected void onAct(AudioControl.Sequence act) {
        sequencer.tell(act, self());
    }

    protected void onAct(AudioControl.Sequence.Lower lower) {
        onAct((AudioControl.Sequence) lower);
    }

    protected void onAct(AudioControl.Transport act) {
        sequencer.tell(act, self());
    }

    @Override
    protected void projectScene(ActorRef view) {
        scene.project(view);
    }

    private void onListAct(AudioControl.TrackList act) {
        if (act instanceof TrackList.Move) {
            onMove((TrackList.Move) act);
        } else if (act instanceof TrackList.Clear) {
            new ArrayList<>(scene.keys()).forEach(key -> change(new TrackList.Removed(key)));
            if (scene.swap() != null) change(new TrackList.Removed(scene.swap().key));
            if (pilot != null) pilot.tell(act, self());
        } else if (act instanceof TrackList.FlipAutoPlay) {
            change(new TrackList.AutoPlayFlipped(!scene.autoPlay()));
        } else if (act instanceof TrackList.FlipPilot) {
            if (pilot != null) pilot.tell(act, self());
        } else {
            unhandled(act);
        }
    }

    private void onMove(TrackList.Move move) {
        if (!scene.keys().contains(move.key) || move.key.equals(move.base)
                || move.base != null && !Scene.isSwap(move.base) && !scene.keys().contains(move.base))
            respond(new TrackList.MoveError(new IllegalArgumentException("Unknown key or base"), move));
        else
            change(new TrackList.Moved(move.key, move.base));
    }

    private void change(Protocol.Feedback change) {
        scene.update(change);
        respond(change);
    }

    private void updated() {
        updateLoad();
        feed();
        dumpState();
    }

    private void updateLoad() {
        if (scene.swap() != null) load(scene.swap().uri);
        List<String> keys = scene.keys();
        for (int i = 0; i < Math.min(loadThreshold(), keys.size()); i++) load(scene.uri(keys.get(i)));
    }

    private void load(String uri) {
        if (storageScene.requested.add(uri)) storage.tell(new Media.Storage.Load(uri), self());
    }

    private void feed() {
        Sequence.State state = sequenceScene.state();
        if (raising || state == null || state == ACTIVE || state == FALL_SEMI_ACTIVE) return;
        TrackList.Added swap = scene.swap();
        String key = swap != null ? swap.key : null;
        if (swap == null && scene.autoPlay()) {
            for (String k : scene.keys()) {
                if (storageScene.tracks.containsKey(scene.uri(k))) {
                    key = k;
                    break;
                }
                if (!feedWithFirstLoaded()) break;
            }
        }
        if (key == null || !storageScene.tracks.containsKey(scene.uri(key))) return;

        String uri = scene.uri(key);
        Media.Track track = storageScene.tracks.get(uri);
        sequencer.tell(new Sequence.Raise(new Media.Track(key, track.uri, track.duration, track.cuePoints, track.params)), self());
        if (swap != null && Sequence.CURRENT_KEY.equals(swap.base) && state != IDLE)
            sequencer.tell(Sequence.Fall.SINGLETON, self());
        raising = true;
        sequencerSource = scene.source(key);
        change(new TrackList.Removed(key));
        if (!scene.inUris(uri)) {
            storageScene.tracks.remove(uri);
            storageScene.requested.remove(uri);
        }
        updateLoad();
    }

    /**
     * The projected track list, followed by the transport and the sequencer's state.
     */
    public static class Scene extends AudioControl.PlaylistSequence.Model implements AudioController.Scene {

        private final PlaylistSequencer sequencer;

        public Scene(PlaylistSequencer sequencer) {
            this.sequencer = sequencer;
        }

        /**
         * Adds a track to the list, before base or at the end, or on swap.
         */
        protected void add(String key, String base, String uri, AudioControl.TrackList.Source source) {
            sequencer.change(new TrackList.Added(key, base, uri, source));
        }

        @Override
        public void project(ActorRef view) {
            ActorRef self = sequencer.self();
            keys.forEach(key -> view.tell(new TrackList.Added(key, null, uris.get(key), sources.get(key)), self));
            if (swap != null) view.tell(swap, self);
            view.tell(new TrackList.AutoPlayFlipped(autoPlay()), self);
            view.tell(new TrackList.PilotFlipped(pilotOn()), self);
            view.tell(new Transport.PlayFlipped(!sequencer.transport.paused()), self);
            view.tell(new Transport.GainSet(sequencer.transport.gain()), self);
            Sequence.Model sequence = sequencer.sequenceScene;
            if (sequence.state() != null) view.tell(new Sequence.Switched(sequence.state()), self);
            if (sequence.currentTrack() != null) view.tell(new Sequence.Current(sequence.currentTrack(), sequence.currentElapsed()), self);
            if (sequence.nextTrack() != null) view.tell(new Sequence.Next(sequence.nextTrack(), sequence.nextElapsed()), self);
            view.tell(TrackList.Projected.SINGLETON, self);
        }
    }

    /**
     * Follows the loads asked of the storage: the uris asked and the tracks loaded.
     */
    public static class PlaylistStorageScene {

        private final PlaylistSequencer sequencer;
        private final Set<String> requested = new HashSet<>();
        private final Map<String, Media.Track> tracks = new HashMap<>();

        public PlaylistStorageScene(PlaylistSequencer sequencer) {
            this.sequencer = sequencer;
        }

        /**
         * The uri failed to load: its tracks leave the list.
         */
        public void onLoadError(Media.Storage.LoadError error) {
            requested.remove(error.uri);
            sequencer.respond(error);
            Scene scene = sequencer.scene;
            new ArrayList<>(scene.keys()).stream().filter(key -> error.uri.equals(scene.uri(key)))
                    .forEach(key -> sequencer.change(new TrackList.Removed(key)));
            if (scene.isSwapUri(error.uri)) sequencer.change(new TrackList.Removed(scene.swap().key));
        }
    }
}
