/*
 * Akka actor that runs one audio conference room. When asked, it builds a drain, splitter and
 * mixer chain and reports it to its parent. Each attaching peer gets an id, is recorded by actor
 * and by name, and is announced as Joined. Gain changes go to the mixer, and the mixer's GainSet
 * replies come back as conference feedback. Every such feedback updates the scene, reaches all
 * observers and is passed to respond. A room created without observers is not resident and stops
 * itself once no views remain after a 30-second check.
 */
package com.belnovik.fluo.conference.actor;

import akka.actor.ActorContext;
import akka.actor.ActorRef;
import akka.actor.Cancellable;
import akka.actor.Props;
import akka.actor.Scheduler;
import akka.actor.Terminated;

import com.belnovik.audio.actor.AudioSplitter;
import com.belnovik.audio.actor.ClockedAudioDrain;
import com.belnovik.audio.actor.PeerMixer;
import com.belnovik.audio.control.AudioControl;
import com.belnovik.audio.control.actor.AudioController;
import com.belnovik.conference.Conference;
import com.belnovik.protocol.Protocol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

import scala.concurrent.duration.Duration;
import scala.concurrent.duration.FiniteDuration;

public class RoomController extends AudioController implements Conference.User {
    /**
     * One shared exception instance, wrapped in every attach error sent when the room is full.
     */
    public static Throwable MAX_PEERS_REACHED = new Exception("Maximum peers reached.");
    public static final String OBSERVER_TAG = "observer";
    private static final String CHECK_EMPTY = "check_empty";
    private static final FiniteDuration CHECK_TIMEOUT = Duration.create(30, TimeUnit.SECONDS);
    /**
     * Set to -1 when no limit is given; users.size() never equals -1, so such a room never refuses
     * a peer.
     */
    private final int maxPeers;
    /**
     * Maps each peer actor to its id, such as "bob-7". reverseUsers groups the actors under the
     * name "bob", so that Kick can stop them all.
     */
    private final HashMap<ActorRef, String> users = new HashMap<>();
    private final HashMap<String, Set<ActorRef>> reverseUsers = new HashMap<>();
    private final List<ActorRef> observers = new ArrayList<>();
    private final RoomScene scene = new RoomScene();
    /**
     * Set from whether any observer was passed in, and fixed for the actor's life.
     */
    private final boolean resident;
    private Cancellable checkTask;
    /**
     * Stays null when provideActors is false; onSetGain then drops SetGain requests.
     */
    private ActorRef mixer;


    public RoomController() {
        this(new ArrayList<>(), true, -1);
    }

    public RoomController(ActorRef observer, boolean provideActors) {
        this(Collections.singletonList(observer), provideActors, -1);
    }

    public RoomController(ActorRef observer, boolean provideActors, int maxPeers) {
        this(Collections.singletonList(observer), provideActors, maxPeers);
    }

    public RoomController(List<ActorRef> observers, boolean provideActors, int maxPeers) {
        this.maxPeers = maxPeers;

        if (!observers.isEmpty())
            observers.forEach(o -> this.observers.add(o));

        /*
            A room with initial observer(s) is resident,
            the one w/o stops once it stays empty.
         */
        this.resident = !observers.isEmpty();


        if (provideActors) {
            final ActorRef drain = context().actorOf(Props.create(ClockedAudioDrain.class), "drain");
            final ActorRef splitter = context().actorOf(Props.create(AudioSplitter.class), "splitter");
            mixer = context().actorOf(Props.create(PeerMixer.class), "mixer");

            // Wires the splitter to the drain and the mixer to the splitter through the inherited
            // attach.
            attach(splitter, drain);
            attach(mixer, splitter);

            // The parent receives the mixer as drain and the splitter as source, with
            // compressedSource left null.
            context().parent().tell(new RoomOptions(self(), context(), mixer, splitter, null), self());
        }

        // Arms the check at creation, so a non-resident room that no peer ever joins stops after
        // CHECK_TIMEOUT.
        if (!resident)
            scheduleCheckTask();

        log.debug("Room created.");
    }

    @Override
    public void onReceive(Object message) throws Exception {
        if (CHECK_EMPTY.equals(message))
            checkEmpty();
        else if (message instanceof Kick)
            onKick((Kick) message);
        else if (message instanceof Conference.User.SetGain)
            onSetGain((Conference.User.SetGain) message);
        else
            super.onReceive(message);
    }

    private void onSetGain(Conference.User.SetGain setGain) {
        if (mixer!=null)
            mixer.tell(new AudioControl.Transport.SetGain(setGain.value, setGain.user), self());
    }

    @Override
    public void postStop() throws Exception {
        cancelCheckTask();
        log.debug("Room stopped.");
    }

    @Override
    protected void onFeedback(Protocol.Feedback feedback) {
        if(feedback instanceof Conference)
            onFeedback((Conference) feedback);
        else if(feedback instanceof AudioControl.Transport.GainSet)
            onGainSet((AudioControl.Transport.GainSet) feedback);
        else if(feedback instanceof AudioControl.Transport.PlayFlipped)
            onPlayFlipped((AudioControl.Transport.PlayFlipped) feedback);
        else
            super.onFeedback(feedback);
    }

    private void onPlayFlipped(AudioControl.Transport.PlayFlipped flipped) {
        log.debug("PlayFlipped: [{}, {}].", flipped.tag, flipped.on);
    }

    private void onGainSet(AudioControl.Transport.GainSet gainSet) {
        // Turns the mixer's transport reply into conference feedback, so the gain is recorded in
        // the scene and broadcast like any other event.
        onFeedback((Conference) new Conference.User.GainSet(gainSet.tag, gainSet.value));
    }

    protected void onFeedback(Conference feedback) {
        // The scene is updated before broadcasting, so views projected later also see this event.
        scene.update((Protocol.Feedback) feedback);
        if (!observers.isEmpty())
            observers.forEach(o -> o.tell(feedback, self()));
        respond((Protocol.Feedback) feedback);
    }

    @Override
    protected void onAttach(AudioControl.AudioControlLink.AudioControlAttach attach) {
        // Observers only receive feedback: they are not counted against maxPeers, get no id and
        // cause no Joined.
        if (OBSERVER_TAG.equals(attach.tag)) {
            observers.add(sender());
            return;
        }

        // Example: with maxPeers 2 and two users present, a third peer gets
        // AudioControlAttachError and is not registered.
        if (attach.tag != null && maxPeers == users.size()) {
            sender().tell(new AudioControl.AudioControlLink.AudioControlAttachError(MAX_PEERS_REACHED, attach), self());
            return;
        }

        // The id comes from the "user" query parameter of the tag plus the suffix of the sender's
        // actor name.
        final User user = new User(attach.tag, sender());
        super.onAttach(attach);

        users.put(sender(), user.id);

        Set<ActorRef> set = reverseUsers.get(nameOf(user.id));
        if(set==null)
            reverseUsers.put(nameOf(user.id), set = new HashSet<>());

        set.add(sender());

        onFeedback((Conference) new Conference.User.Joined(user.id));
        // A join cancels any pending empty check.
        cancelCheckTask();
    }

    @Override
    protected void onDetach(AudioControl.AudioControlLink.AudioControlDetach detach) {
        // Only observers are removed here; user maps are cleaned up when the peer actor
        // terminates.
        if (OBSERVER_TAG.equals(detach.tag))
            observers.remove(sender());
        else
            super.onDetach(detach);
    }

    @Override
    protected void onTerminated(Terminated terminated) {
        // A terminated actor must have been registered as a user; any other actor raises
        // IllegalStateException.
        final String userId = users.remove(terminated.actor());
        if(userId==null)
            throw new IllegalStateException("Unknown terminated user: "+terminated.actor());

        final Set<ActorRef> set = reverseUsers.get(nameOf(userId));
        // The name entry is dropped together with its last actor, so reverseUsers never holds
        // empty sets.
        if(set.size()==1)
            reverseUsers.remove(nameOf(userId));
        else
            set.remove(terminated.actor());

        super.onTerminated(terminated);
        onFeedback((Conference) new Conference.User.Left(userId));
        // The check is armed only once the inherited views are gone.
        if(isEmpty())
            scheduleCheckTask();
    }

    protected void projectScene(ActorRef view){
        scene.project(view);
    }

    /**
     * Counts the views held by AudioController, not the users map.
     */
    private boolean isEmpty() {
        /*
            True when no views are attached,
            see checkEmpty.
         */
        return views.size()==0;
    }

    /**
     * Runs when CHECK_EMPTY arrives; a peer that attached meanwhile keeps the room alive.
     */
    private void checkEmpty() {
        if(!isEmpty())
            return;

        log.debug("Room is inactive, stopping..");
        context().stop(self());
    }

    private void onKick(Kick kick) {
        // The id here is a name without suffix: "bob" stops every "bob-N" peer. An unknown name is
        // ignored.
        final Set<ActorRef> remove = reverseUsers.get(kick.id);
        if(remove!=null) {
            log.info("Received kick request for [{}]. Stopping peer(s) ..", kick.id);
            remove.forEach(r -> context().stop(r));
        }
    }

    public static final class User {
        public final String id;
        public final String cred;

        public User(String tag) {
            // Example: "bob:k1" gives id "bob" and cred "k1"; "bob" alone gives a null cred.
            String[] parts = tag.split(":");
            this.id = parts[0];
            this.cred = parts.length>1? parts[1]:null;
        }

        public User(String uri, ActorRef ref) {
            // Example: "?user=bob&creds=k1" from an actor named "peer-7" gives id "bob-7" and cred
            // "k1". A missing user parameter produces "null-7".
            final UriComponents components = UriComponentsBuilder.fromUriString(uri).build();
            final String user = components.getQueryParams().getFirst("user");
            this.id = user+"-"+suffixOf(ref);
            this.cred = components.getQueryParams().getFirst("creds");
        }

        @Override
        public String toString() {
            return String.format("%s:%s", id, cred);
        }
    }

    class RoomScene extends Conference.User.Model implements AudioController.Scene {
        @Override
        public void project(ActorRef view) {
            // Replays the current users and gains to a newly attached view, so it starts from the
            // same state as existing views.
            users.forEach(user -> view.tell(new Joined(user), self()));
            gains.forEach((userId, gain) -> view.tell(new GainSet(userId, gain), self()));
        }
    }

    public static final class RoomOptions {
        final public ActorRef room;
        final public ActorContext context;
        final public ActorRef drain, source, compressedSource;

        public RoomOptions(ActorRef room,
                           ActorContext context,
                           ActorRef drain,
                           ActorRef source,
                           ActorRef compressedSource) {
            this.room = room;
            this.context = context;
            this.drain = drain;
            this.source = source;
            this.compressedSource = compressedSource;
        }
    }

    public static final class Kick{
        public final String id;

        public Kick(String id) {
            this.id = id;
        }
    }

    /**
     * Drops everything from the last '-': "bob-smith-7" gives "bob-smith". Ids built by
     * User(String, ActorRef) always contain a '-'.
     */
    public static String nameOf(final String user) {
        return user.substring(0, user.lastIndexOf('-'));
    }

    private static String suffixOf(final ActorRef peer){
        // Takes the text after the last '-' of the actor name, or an empty string when there is
        // none, which gives ids like "bob-".
        final String name = peer.path().name();
        final int index = name.lastIndexOf('-');
        return index<0? "":name.substring(index+1, name.length());
    }

    private void scheduleCheckTask() {
        // Cancelling first keeps at most one CHECK_EMPTY pending. Calls on a resident room leave
        // no task scheduled.
        cancelCheckTask();
        if(resident)
            return;

        final Scheduler scheduler = context().system().scheduler();
        this.checkTask = scheduler.scheduleOnce(CHECK_TIMEOUT,
                self(),
                CHECK_EMPTY,
                context().system().dispatcher(),
                self());
    }

    private void cancelCheckTask() {
        if(checkTask==null)
            return;

        checkTask.cancel();
        // Cleared so a second cancel, for example from postStop, does nothing.
        checkTask = null;
    }
}
