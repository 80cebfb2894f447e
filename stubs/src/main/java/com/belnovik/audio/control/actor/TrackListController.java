// Replacement for the maker's platform library class com.belnovik.audio.control.actor.TrackListController: only the members Fluo calls.
package com.belnovik.audio.control.actor;

import akka.actor.ActorRef;

import com.belnovik.audio.control.AudioControl;
import com.belnovik.audio.control.AudioControl.TrackList;
import com.belnovik.media.Media;
import com.belnovik.protocol.Protocol;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A track list under remote control: Add, Move, Remove and Clear change the list (a bad key or
 * base is answered with an error), and the first tracks of the list are loaded from the storage
 * ahead of use; the storage's answers reach the views.
 */
public class TrackListController extends AudioController {

    private static final int LOAD_THRESHOLD = 3;

    private final ActorRef storage;
    private final Set<String> requested = new HashSet<>();

    /**
     * The track list.
     */
    protected final AudioControl.TrackList.Model scene = new AudioControl.TrackList.Model();

    public TrackListController(ActorRef storage) {
        this.storage = storage;
    }

    @Override
    public void onReceive(Object message) throws Exception {
        if (!(message instanceof Media.Track)) super.onReceive(message);
    }

    @Override
    protected void onFeedback(Protocol.Feedback feedback) {
        if (feedback instanceof Media.Storage) {
            if (feedback instanceof Media.Storage.LoadError) requested.remove(((Media.Storage.LoadError) feedback).uri);
            respond(feedback);
        } else {
            super.onFeedback(feedback);
        }
    }

    protected void onAct(AudioControl.TrackList act) {
        if (act instanceof TrackList.Add) {
            TrackList.Add add = (TrackList.Add) act;
            if (scene.inKeys(add.key) || add.base != null && !scene.inKeys(add.base))
                respond(new TrackList.AddError(new IllegalArgumentException("Key in use or unknown base"), add));
            else
                change(new TrackList.Added(add.key, add.base, add.uri, add.source));
        } else if (act instanceof TrackList.Move) {
            TrackList.Move move = (TrackList.Move) act;
            if (!scene.inKeys(move.key) || move.key.equals(move.base) || move.base != null && !scene.inKeys(move.base))
                respond(new TrackList.MoveError(new IllegalArgumentException("Unknown key or base"), move));
            else
                change(new TrackList.Moved(move.key, move.base));
        } else if (act instanceof TrackList.Remove) {
            String key = ((TrackList.Remove) act).key;
            if (scene.inKeys(key))
                change(new TrackList.Removed(key));
            else
                respond(new TrackList.RemoveError(new IllegalArgumentException("Unknown key"), key));
        } else if (act instanceof TrackList.Clear) {
            new ArrayList<>(scene.keys()).forEach(key -> change(new TrackList.Removed(key)));
        } else {
            unhandled(act);
        }
        updateLoad();
    }

    /**
     * A track list has no sequence.
     */
    protected void onAct(AudioControl.Sequence act) {
        unhandled(act);
    }

    /**
     * Asks the storage to load the uri.
     */
    protected void load(String uri) {
        if (requested.add(uri)) storage.tell(new Media.Storage.Load(uri), self());
    }

    /**
     * Loads the tracks at the top of the list that are not loaded yet.
     */
    protected void updateLoad() {
        List<String> keys = scene.keys();
        for (int i = 0; i < Math.min(LOAD_THRESHOLD, keys.size()); i++) load(scene.uri(keys.get(i)));
    }

    @Override
    protected void projectScene(ActorRef view) {
        scene.keys().forEach(key -> view.tell(new TrackList.Added(key, null, scene.uri(key), scene.source(key)), self()));
        view.tell(TrackList.Projected.SINGLETON, self());
    }

    private void change(Protocol.Feedback change) {
        scene.update(change);
        respond(change);
    }
}
