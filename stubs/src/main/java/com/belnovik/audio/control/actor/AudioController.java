// Replacement for the maker's platform library class com.belnovik.audio.control.actor.AudioController: only the members Fluo calls.
package com.belnovik.audio.control.actor;

import akka.actor.ActorRef;
import akka.actor.Terminated;

import com.belnovik.audio.AudioProtocol;
import com.belnovik.audio.actor.AudioActor;
import com.belnovik.audio.control.AudioControl;
import com.belnovik.protocol.Protocol;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Set;

/**
 * An audio processor under remote control. Views attach with an AudioControlAttach, are answered
 * AudioControlAttached, get the scene projected, and then receive every feedback the controller
 * responds; a view that stops is dropped. Acts are checked and handled by type, and feedback from
 * any sender is handled by type: onAct and onFeedback pass a message to the most specific
 * onAct or onFeedback overload that the subclass declares for its type.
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
        controller.tell(new AudioControl.AudioControlLink.AudioControlAttach(tag), view);
    }

    public static void controlDetach(ActorRef view, ActorRef controller) {
        controller.tell(new AudioControl.AudioControlLink.AudioControlDetach(null), view);
    }

    @Override
    public void onReceive(Object message) throws Exception {
        if (message instanceof AudioControl.AudioControlLink.AudioControlAttach) {
            onAttach((AudioControl.AudioControlLink.AudioControlAttach) message);
        } else if (message instanceof AudioControl.AudioControlLink.AudioControlDetach) {
            onDetach((AudioControl.AudioControlLink.AudioControlDetach) message);
        } else if (message instanceof Terminated) {
            if (views.contains(((Terminated) message).actor())) onTerminated((Terminated) message);
            super.onReceive(message);
        } else if (message instanceof AudioProtocol) {
            super.onReceive(message);
        } else if (message instanceof Protocol.Act) {
            onActChecked((Protocol.Act) message);
        } else if (message instanceof Protocol.Feedback) {
            onFeedback((Protocol.Feedback) message);
        } else {
            super.onReceive(message);
        }
    }

    /**
     * Sends the current state to one view.
     */
    protected abstract void projectScene(ActorRef view);

    /**
     * Sends feedback to every view.
     */
    protected void respond(Protocol.Feedback feedback) {
        views.forEach(view -> view.tell(feedback, self()));
    }

    protected void onAttach(AudioControl.AudioControlLink.AudioControlAttach attach) {
        views.add(sender());
        context().watch(sender());
        sender().tell(new AudioControl.AudioControlLink.AudioControlAttached(attach.tag), self());
        projectScene(sender());
    }

    protected void onDetach(AudioControl.AudioControlLink.AudioControlDetach detach) {
        views.remove(sender());
        sender().tell(new AudioControl.AudioControlLink.AudioControlDetached(detach.tag), self());
    }

    protected void onTerminated(Terminated terminated) {
        views.remove(terminated.actor());
    }

    /**
     * Checks an act before onAct handles it; here every act passes.
     */
    protected void onActChecked(Protocol.Act act) {
        onAct(act);
    }

    /**
     * Handles an act by type.
     */
    protected void onAct(Protocol.Act act) {
        dispatch("onAct", act, Protocol.Act.class);
    }

    /**
     * Handles feedback from any sender by type.
     */
    protected void onFeedback(Protocol.Feedback feedback) {
        dispatch("onFeedback", feedback, Protocol.Feedback.class);
    }

    /**
     * Calls the most specific one-argument hook that takes the message, leaving out the entry
     * hook itself and its supertypes; a message no hook takes is unhandled.
     */
    private void dispatch(String hook, Object message, Class<?> entry) {
        Method best = null;
        for (Class<?> type = getClass(); type != AudioController.class; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (!method.getName().equals(hook) || method.getParameterCount() != 1
                        || Modifier.isPrivate(method.getModifiers())) continue;
                Class<?> parameter = method.getParameterTypes()[0];
                if (parameter.isInstance(message) && !parameter.isAssignableFrom(entry)
                        && (best == null || best.getParameterTypes()[0].isAssignableFrom(parameter)))
                    best = method;
            }
        }
        if (best == null) {
            unhandled(message);
            return;
        }
        try {
            best.setAccessible(true);
            best.invoke(this, message);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) throw (RuntimeException) e.getCause();
            if (e.getCause() instanceof Error) throw (Error) e.getCause();
            throw new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The part of a controller's state that is projected to a view.
     */
    public interface Scene {
        void project(ActorRef view);
    }
}
