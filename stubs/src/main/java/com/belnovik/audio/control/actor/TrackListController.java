// Replacement for the maker's platform library class com.belnovik.audio.control.actor.TrackListController: only the members Fluo calls.
package com.belnovik.audio.control.actor;

import akka.actor.ActorRef;

import com.belnovik.audio.control.AudioControl;

/**
 * A track list under remote control: TrackList acts change the list, and the tracks at its top
 * are loaded from the storage ahead of use.
 */
public class TrackListController extends AudioController {

    private final ActorRef storage;

    /**
     * The track list.
     */
    protected final AudioControl.TrackList.Model scene = new AudioControl.TrackList.Model();

    public TrackListController(ActorRef storage) {
        this.storage = storage;
    }

    protected void onAct(AudioControl.TrackList act) {
        throw new UnsupportedOperationException("not built yet");
    }

    protected void onAct(AudioControl.Sequence act) {
        throw new UnsupportedOperationException("not built yet");
    }

    /**
     * Asks the storage to load the uri.
     */
    protected void load(String uri) {
        throw new UnsupportedOperationException("not built yet");
    }

    /**
     * Loads the tracks at the top of the list that are not loaded yet.
     */
    protected void updateLoad() {
        throw new UnsupportedOperationException("not built yet");
    }

    @Override
    protected void projectScene(ActorRef view) {
        throw new UnsupportedOperationException("not built yet");
    }
}
