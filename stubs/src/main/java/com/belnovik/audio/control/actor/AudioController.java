// Replacement for the maker's platform library class com.belnovik.audio.control.actor.AudioController: only the members Fluo calls.
package com.belnovik.audio.control.actor;

import akka.actor.ActorRef;
import akka.actor.Terminated;

import com.belnovik.audio.actor.AudioActor;
import com.belnovik.audio.control.AudioControl;
import com.belnovik.protocol.Protocol;

import java.util.HashSet;
import java.util.Set;

/**
 * An audio processor under remote control. Views attach with an AudioControlAttach, get the
 * scene projected, and then receive every feedback the controller responds; their acts are
 * checked and handled by type.
 */
public abstract class AudioController extends AudioActor.Processor {

    /**
     * The attached views.
     */
    protected final Set<ActorRef> views = new HashSet<>();

    /**
     * Attaches view to controller: the view receives the controller's feedback.
     */
    public static void controlAttach(ActorRef view, ActorRef controller) {
        controlAttach(view, controller, null);
    }

    public static void controlAttach(ActorRef view, ActorRef controller, String tag) {
        throw new UnsupportedOperationException("not built yet");
    }

    public static void controlDetach(ActorRef view, ActorRef controller) {
        throw new UnsupportedOperationException("not built yet");
    }

    /**
     * Sends the current state to one view.
     */
    protected abstract void projectScene(ActorRef view);

    /**
     * Sends feedback to every view.
     */
    protected void respond(Protocol.Feedback feedback) {
        throw new UnsupportedOperationException("not built yet");
    }

    protected void onAttach(AudioControl.AudioControlLink.AudioControlAttach attach) {
        throw new UnsupportedOperationException("not built yet");
    }

    protected void onDetach(AudioControl.AudioControlLink.AudioControlDetach detach) {
        throw new UnsupportedOperationException("not built yet");
    }

    protected void onTerminated(Terminated terminated) {
        throw new UnsupportedOperationException("not built yet");
    }

    /**
     * Checks an act before onAct handles it.
     */
    protected void onActChecked(Protocol.Act act) {
        throw new UnsupportedOperationException("not built yet");
    }

    /**
     * Handles an act by type.
     */
    protected void onAct(Protocol.Act act) {
        throw new UnsupportedOperationException("not built yet");
    }

    protected void onAct(AudioControl.Transport act) {
        throw new UnsupportedOperationException("not built yet");
    }

    protected void onAct(AudioControl.Microphone act) {
        throw new UnsupportedOperationException("not built yet");
    }

    /**
     * Handles feedback from any sender by type.
     */
    protected void onFeedback(Protocol.Feedback feedback) {
        throw new UnsupportedOperationException("not built yet");
    }

    protected void onFeedback(AudioControl.Transport feedback) {
        throw new UnsupportedOperationException("not built yet");
    }

    protected void onFeedback(AudioControl.Microphone feedback) {
        throw new UnsupportedOperationException("not built yet");
    }

    /**
     * The part of a controller's state that is projected to a view.
     */
    public interface Scene {
        void project(ActorRef view);
    }
}
