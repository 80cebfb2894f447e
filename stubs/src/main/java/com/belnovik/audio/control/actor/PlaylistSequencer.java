// Replacement for the maker's platform library class com.belnovik.audio.control.actor.PlaylistSequencer: only the members Fluo calls.
package com.belnovik.audio.control.actor;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.belnovik.audio.AudioTimeUnit;
import com.belnovik.audio.control.AudioControl;
import com.belnovik.media.Media;
import com.belnovik.protocol.Protocol;

/**
 * A track list that loads its tracks from the storage and feeds them to an inner track sequencer.
 * It handles TrackList, Sequence and Transport acts and crossfade options. A view attached with
 * the "pilot" tag is the pilot: FlipPilot and Clear are passed on to it.
 */
public class PlaylistSequencer extends AudioController {

    private final ActorRef storage;
    private final Props deckProps;

    /**
     * The track list, with the current and next tracks held in swap.
     */
    protected final Scene scene;
    private final PlaylistStorageScene storageScene;

    /**
     * The inner sequencer's state, from its feedback.
     */
    protected final AudioControl.Sequence.Model sequenceScene = new AudioControl.Sequence.Model(AudioTimeUnit.clock());

    /**
     * The source of the track fed to the inner sequencer as next.
     */
    protected AudioControl.TrackList.Source sequencerSource;

    public PlaylistSequencer(ActorRef storage, Props deckProps) {
        this.storage = storage;
        this.deckProps = deckProps;
        this.scene = createScene();
        this.storageScene = createStorageScene();
    }

    protected Scene createScene() {
        return new Scene(this);
    }

    protected PlaylistStorageScene createStorageScene() {
        return new PlaylistStorageScene(this);
    }

    /**
     * A track loaded from the storage, ready to be fed to the inner sequencer.
     */
    protected void onTrack(Media.Track track) {
        throw new UnsupportedOperationException("not built yet");
    }

    /**
     * Logs the state at debug level.
     */
    protected void dumpState() {
        throw new UnsupportedOperationException("not built yet");
    }

    /**
     * Whether the first track loaded is fed at once, ahead of the list order.
     */
    protected boolean feedWithFirstLoaded() {
        throw new UnsupportedOperationException("not built yet");
    }

    /**
     * How many tracks from the top of the list are loaded ahead.
     */
    protected int loadThreshold() {
        throw new UnsupportedOperationException("not built yet");
    }

    /**
     * Handles a TrackList act. The parameter is a Protocol so that a message which is both a
     * TrackList and an Act still resolves to onAct(Protocol.Act).
     */
    protected void onAct(Protocol act) {
        throw new UnsupportedOperationException("not built yet");
    }

    protected void onFeedback(Media.Storage feedback) {
        throw new UnsupportedOperationException("not built yet");
    }

    @Override
    protected void projectScene(ActorRef view) {
        scene.project(view);
    }

    /**
     * The projected track list.
     */
    public static class Scene extends AudioControl.PlaylistSequence.Model implements AudioController.Scene {

        private final PlaylistSequencer sequencer;

        public Scene(PlaylistSequencer sequencer) {
            this.sequencer = sequencer;
        }

        /**
         * Adds a track to the list, before base or at the end.
         */
        protected void add(String key, String base, String uri, AudioControl.TrackList.Source source) {
            throw new UnsupportedOperationException("not built yet");
        }

        @Override
        public void project(ActorRef view) {
            throw new UnsupportedOperationException("not built yet");
        }
    }

    /**
     * Follows the loads asked of the storage.
     */
    public static class PlaylistStorageScene {

        private final PlaylistSequencer sequencer;

        public PlaylistStorageScene(PlaylistSequencer sequencer) {
            this.sequencer = sequencer;
        }

        public void onLoadError(Media.Storage.LoadError error) {
            throw new UnsupportedOperationException("not built yet");
        }
    }
}
