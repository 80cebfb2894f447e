/*
 * Gates the attach and act messages that user actors send toward an audio controller, letting
 * through only what the user's role and the current schedule allow. An attach carries a URI tag
 * that is decoded into a path, user and session and sent to the provider as an authentication
 * request; attaches that form equal requests share one request and one reply. When the reply
 * arrives, each waiting user is checked and then either forwarded to the controller or rejected,
 * and the acts it sent while waiting are replayed. Acts from attached users are checked and
 * possibly rewritten before forwarding, and the users actor, if given, is told of every connect
 * and disconnect. Program messages keep a schedule model current for these decisions.
 */
package com.belnovik.fluo.radio.actor.auth;

import akka.actor.ActorRef;
import akka.actor.Terminated;
import akka.actor.UntypedActor;
import akka.event.Logging;
import akka.event.LoggingAdapter;

import com.belnovik.audio.control.AudioControl;
import com.belnovik.auth.Authentication;
import com.belnovik.fluo.conference.actor.RoomController;
import com.belnovik.fluo.radio.actor.Radio;
import com.belnovik.program.Program;
import com.belnovik.protocol.Protocol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

public class Authenticator extends UntypedActor implements Authentication {

    private final LoggingAdapter log = Logging.getLogger(context().system(), this);

    private final ActorRef provider;
    private final ActorRef controller;
    private final ActorRef users;
    private final String scheduleId;
    private final Model model = new Model();
    /**
     * Users waiting on each authentication request; the entry is removed as soon as the reply
     * comes in, so a later attach with an equal request asks the provider again.
     */
    private final Map<Authentication.Users.Authenticate, List<ActorRef>> pending = new HashMap<>();
    /**
     * One handle per watched user actor, from its attach until it terminates; onAct uses it to
     * find the sender's producer.
     */
    private final Map<ActorRef, AttachHandle> handles = new HashMap<>();

    public Authenticator(ActorRef provider, ActorRef controller, String scheduleId, ActorRef users) {
        this.provider = provider;
        this.users = users;
        this.controller = controller;
        this.scheduleId = scheduleId;
    }

    @Override
    public void onReceive(Object msg) throws Exception {
        if (msg instanceof AudioControl.AudioControlLink.AudioControlAttach) {
            onUserAttach((AudioControl.AudioControlLink.AudioControlAttach) msg);
        } else if (msg instanceof Authentication.Users.Authenticated) {
            onAuthenticated((Authentication.Users.Authenticated) msg);
        } else if (msg instanceof Program) {
            model.update((Protocol.Feedback)msg);
        } else if (msg instanceof Protocol.Act) {
            onAct((Protocol.Act) msg);
        } else if (msg instanceof Terminated) {
            onTerminated((Terminated) msg);
        } else {
            unhandled(msg);
        }
    }

    /**
     * Registers the attach and asks the provider only for the first attach of a given request;
     * later equal attaches join the same waiting list.
     */
    private void onUserAttach(AudioControl.AudioControlLink.AudioControlAttach attach) {
        // Without a tag there is no user or session to authenticate, so the sender is refused at
        // once.
        if (attach.tag == null) {
            sender().tell(new AudioControl.AudioControlLink.AudioControlAttachError(
                    Authentication.Users.ACCESS_DENIED, attach), self());
            return;
        }

        DecodedAttachUri decoded = new DecodedAttachUri(attach.tag);
        String path = decoded.path;
        String pid = decoded.user;
        String sid = decoded.session;

        Authentication.Users.Authenticate authenticate =
                new Users.Authenticate(Radio.idOf(path), pid, sid);
        AttachHandle handle = new AttachHandle(sender(), attach, authenticate);

        List<ActorRef> pendingUsers = pending.get(authenticate);
        if (pendingUsers == null) {
            provider.tell(authenticate, self());
            pendingUsers = new ArrayList<>();
            pending.put(authenticate, pendingUsers);
        }

        pendingUsers.add(handle.user);
        handles.put(handle.user, handle);
        // Watching makes a stopped user arrive as Terminated, which drops its handle and reports
        // the disconnect.
        context().watch(handle.user);
    }

    /**
     * Handles the provider's reply for every user waiting on the same request, building one
     * producer from the requested id and the returned role.
     */
    private void onAuthenticated(Authentication.Users.Authenticated authenticated) {
        List<ActorRef> pendingUsers = pending.remove(authenticated.authenticate);

        if (pendingUsers == null) {
            // A reply with no waiting list is treated as a protocol error and fails the actor.
            throw new IllegalStateException("Authenticated for unknown request.");
        }

        for (ActorRef user: pendingUsers) {
            AttachHandle handle = handles.get(user);

            // The handle is missing when the user terminated while waiting, because onTerminated
            // already removed it.
            if (handle == null) {
                log.warning("User [{}] left before attached.", user);
                handles.remove(user);
                continue;
            }

            Authentication.Users.Producer producer = new Authentication.Users.Producer(
                    authenticated.authenticate.producer, authenticated.role);

            if (authenticate(producer, handle.attach)) {
                // The attach is sent with the user as sender, so the controller's replies go
                // straight to the user.
                controller.tell(handle.attach, handle.user);

                // Setting the producer marks the handle as attached, so later acts go straight
                // through the checks instead of being queued.
                handle.producer = producer;
                log.debug("Telling [{}] pending acts from [{}].", handle.pendingActs.size(), handle.user);
                // Queued acts pass the same check and rewrite as live acts; denied ones are
                // dropped silently.
                handle.pendingActs.stream().filter(a -> authenticate(producer, a))
                        .forEach(a -> controller.tell(intercept(producer, a), handle.user));

                if (users != null) {
                    users.tell(new UsersController.ProducerConnection(handle.producer, true), self());
                }

                log.debug("User [{}] attached [{}].", handle.producer.id, handle.producer.role);
            } else {
                user.tell(new AudioControl.AudioControlLink.AudioControlAttachError(
                        Authentication.Users.ACCESS_DENIED, handle.attach), self());
                log.debug("User [{}] rejected.", producer.id);
            }
        }
    }

    /**
     * Acts are accepted only from senders that have attached; until the provider replies they are
     * queued, and afterwards each is checked and forwarded with the user as sender.
     */
    private void onAct(Protocol.Act act) {
        AttachHandle handle = handles.get(sender());

        if (handle != null) {
            log.info("Authenticating act [{}] from [{}].", act, handle.producer);

            // Acts that arrive before authentication finishes are kept and replayed in arrival
            // order, through the same checks, once the attach succeeds.
            if (!handle.attached()) {
                handle.pendingActs.add(act);
            } else if (authenticate(handle.producer, act)) {
                controller.tell(intercept(handle.producer, act), sender());
            } else {
                log.warning("Act denied.");
            }
        } else {
            log.warning("Act [{}] from non pending user [{}].", act.getClass(), sender());
        }
    }

    /**
     * Drops the handle of a watched user and, if it had been accepted, tells the users actor it
     * disconnected.
     */
    private void onTerminated(Terminated terminated) {
        log.warning("Producer actor [{}] terminated.", terminated.actor());
        AttachHandle handle = handles.remove(terminated.actor());

        if (handle == null) {
            throw new IllegalStateException("Unknown terminated actor: " + terminated.actor());
        }

        if (handle.attached() && users != null) {
            users.tell(new UsersController.ProducerConnection(handle.producer, false), self());
        }
    }

    /**
     * Core authentication logic.
     * @param producer producer that tries to attach/act
     * @param act producer act or attach message
     * @return true if producer accepted, false o/w
     */
    private boolean authenticate(Authentication.Users.Producer producer, Protocol.Act act) {
        // Owners always pass and any role other than owner or producer fails. Producers are then
        // judged by schedule, attach or act rules in that order.
        String pid = producer.id;
        boolean isOwner = Authentication.Users.Role.OWNER.equals(producer.role);
        boolean isProducer = Authentication.Users.Role.PRODUCER.equals(producer.role);

        if (isOwner) {
            return true;
        }

        if (!isProducer) {
            return false;
        }

        // When this authenticator is bound to a schedule that is not the current one (or no
        // schedule is current), only that schedule's hosts and producer pass. For example, with
        // scheduleId s1 while s2 is current, a producer passes only if it is a host or the
        // producer of item s1.
        if (scheduleId != null && !model.isCurrentSchedule(this.scheduleId)) {
            return model.isOnSchedule(pid, this.scheduleId);
        }

        if (act instanceof AudioControl.AudioControlLink.AudioControlAttach) {
            return authenticateAttach(pid, (AudioControl.AudioControlLink.AudioControlAttach) act, model);
        }

        return authenticateAct(pid, act, model);
    }

    /**
     * Authentication logic for producer attach messages.
     */
    protected boolean authenticateAttach(String pid, AudioControl.AudioControlLink.AudioControlAttach attach,
                                         Model model) {
        return true;
    }

    /**
     * Authentication logic for producer act protocol messages.
     */
    protected boolean authenticateAct(String pid, Protocol.Act act, Model model) {
        // The default act rule lets a producer act only while it is an active host or active
        // producer of the current schedule.
        return model.isActiveHost(pid) || model.isActiveProducer(pid);
    }

    /**
     * Stamps each added track with a producer source carrying the producer's id, so the controller
     * sees who added it; other acts pass through unchanged.
     */
    protected Protocol.Act intercept(Authentication.Users.Producer producer, Protocol.Act act) {
        if (act instanceof AudioControl.TrackList.Add) {
            AudioControl.TrackList.Add add = (AudioControl.TrackList.Add)act;
            return new AudioControl.TrackList.Add(add.key, add.base, add.uri,
                    new AudioControl.TrackList.Source(AudioControl.TrackList.SourceType.PRODUCER, producer.id));
        }

        return act;
    }

    /**
     * Schedule model extended with membership checks by schedule id; an unknown id yields false.
     */
    private class Model extends Program.Schedule.Model {

        public boolean isCurrentSchedule(String schId) {
            return this.currentSchedule() != null &&
                    this.currentSchedule().id.equals(schId);
        }

        public boolean isProducer(String schId, String pId) {
            Program.Schedule.ScheduleItem item = scheduleItem(schId);

            return item != null && item.producerId.equals(pId);
        }

        public boolean isHost(String schId, String hId) {
            Program.Schedule.ScheduleItem item = scheduleItem(schId);

            return item != null &&
                    item.hosts.contains(hId);
        }

        public boolean isOnSchedule(String pid) {
            return this.isActiveHost(pid) || this.isActiveProducer(pid);
        }

        public boolean isOnSchedule(String pid, String schId) {
            return isHost(schId, pid) || isProducer(schId, pid);
        }
    }

    /**
     * Splits an attach tag such as /some/path?user=u1&session=s1 into path /some/path, user u1 and
     * session s1; a missing query parameter leaves that field null.
     */
    private static final class DecodedAttachUri {

        public final String path;
        public final String user;
        public final String session;

        public DecodedAttachUri(String uri) {

            UriComponents components = UriComponentsBuilder.fromUriString(uri).build();

            path = components.getPath();
            user = components.getQueryParams().getFirst("user");
            session = components.getQueryParams().getFirst("session");
        }
    }

    /**
     * Per-user attach state: producer stays null until the provider's reply accepts the user, and
     * pendingActs collects acts sent before that.
     */
    private static final class AttachHandle {

        public final ActorRef user;
        public final AudioControl.AudioControlLink.AudioControlAttach attach;
        public final Authentication.Users.Authenticate authenticate;
        public final List<Protocol.Act> pendingActs = new ArrayList<>();

        public Users.Producer producer;

        private AttachHandle(ActorRef user, AudioControl.AudioControlLink.AudioControlAttach attach,
                             Users.Authenticate authenticate) {
            this.user = user;
            this.attach = attach;
            this.authenticate = authenticate;
        }

        public boolean attached() {
            return producer != null;
        }
    }

    /**
     * Variant that lets a producer control its own microphone: tagged play and gain changes pass
     * only when the tag's room name equals the producer id, and mic removal only for its own id;
     * all other acts fall back to the default rule.
     */
    public static class MicrophonesAuthenticator extends Authenticator {

        public MicrophonesAuthenticator(ActorRef provider, ActorRef controller, String scheduleId, ActorRef users) {
            super(provider, controller, scheduleId, users);
        }

        @Override
        protected boolean authenticateAct(String pid, Protocol.Act act, Model model) {
            if (act instanceof AudioControl.Transport.FlipPlay && ((AudioControl.Transport.FlipPlay)act).tag != null) {
                return RoomController.nameOf(((AudioControl.Transport.FlipPlay)act).tag).equals(pid);
            }

            if (act instanceof AudioControl.Transport.SetGain && ((AudioControl.Transport.SetGain)act).tag != null) {
                return RoomController.nameOf(((AudioControl.Transport.SetGain)act).tag).equals(pid);
            }

            if (act instanceof AudioControl.Microphone.RemoveMic) {
                return ((AudioControl.Microphone.RemoveMic)act).id.equals(pid);
            }

            return super.authenticateAct(pid, act, model);
        }
    }

    /**
     * Variant that admits an attach only from a producer who is currently an active host or active
     * producer, by using the default act rule for attaches.
     */
    public static class SignalingAuthenticator extends Authenticator {

        public SignalingAuthenticator(ActorRef provider, ActorRef controller, String scheduleId, ActorRef users) {
            super(provider, controller, scheduleId, users);
        }

        @Override
        protected boolean authenticateAttach(String pid, AudioControl.AudioControlLink.AudioControlAttach attach,
                                             Model model) {
            return super.authenticateAct(pid, attach, model);
        }
    }
}
