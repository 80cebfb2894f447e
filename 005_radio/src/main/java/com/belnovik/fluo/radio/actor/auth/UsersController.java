/*
 * Tracks which producers are connected, from the ProducerConnection messages the authenticators
 * send, and projects them to attached views. It also attaches to the program, follows its schedule
 * to find the active playlist, resolves and attaches to that playlist, and mirrors the playlist's
 * track list and transport state. When no owner or active host or producer remains connected, a 5
 * second timer sends itself a reset that turns the pilot and auto-play on, resumes play and sets
 * gain to 1 on the active playlist. If the playlist state is not yet known, the reset is deferred
 * until feedback makes it ready.
 */
package com.belnovik.fluo.radio.actor.auth;

import akka.actor.ActorRef;
import akka.actor.Cancellable;

import com.belnovik.actor.ActorPathUtil;
import com.belnovik.actor.ActorSelectionUtil;
import com.belnovik.audio.control.AudioControl;
import com.belnovik.audio.control.actor.AudioController;
import com.belnovik.auth.Authentication;
import com.belnovik.program.Program;
import com.belnovik.protocol.Protocol;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import scala.concurrent.duration.Duration;
import scala.concurrent.duration.FiniteDuration;

public class UsersController extends AudioController implements Authentication {

    /**
     * Setting the system property fluo.users.checkInactivity to false turns off the timer and with
     * it every automatic reset.
     */
    private static final boolean ENABLE_INACTIVITY_CHECK =
            Boolean.parseBoolean(System.getProperty("fluo.users.checkInactivity", "true"));

    public static final String NAME = "users";

    /**
     * Sent by authenticators with connected true when a producer is accepted and false when that
     * accepted actor terminates.
     */
    public static class ProducerConnection {

        public final Authentication.Users.Producer producer;
        public final boolean connected;

        public ProducerConnection(Authentication.Users.Producer p, boolean connected) {
            this.producer = p;
            this.connected = connected;
        }
    }

    private static final FiniteDuration RESET_TIMEOUT =
            Duration.create(5L, TimeUnit.SECONDS);
    private static final String RESET = "reset";

    private Cancellable resetTimer;

    private final Scene scene = new Scene();
    private final Model model = new Model();

    /**
     * Attaching to the program is what brings the schedule feedback that leads to the active
     * playlist.
     */
    public UsersController(ActorRef program) {
        controlAttach(self(), program);
    }

    @Override
    public void onReceive(Object msg) throws Exception {
        if (msg instanceof ProducerConnection) {
            scene.producerConnection((ProducerConnection) msg);
        } else if (msg instanceof Protocol.Feedback) {
            model.update((Protocol.Feedback)msg);
        } else if (msg instanceof ActorSelectionUtil.SelectionResolved) {
            model.selectionResolved((ActorSelectionUtil.SelectionResolved)msg);
        } else if (RESET.equals(msg)) {
            reset();
        } else {
            super.onReceive(msg);
        }
    }

    @Override
    protected void projectScene(ActorRef view) {
        scene.project(view);
    }

    /**
     * Called after each producer joins or leaves; each call cancels any running timer and starts a
     * new one only when nobody active is connected, so the reset fires only after 5 quiet seconds.
     */
    private void check() {

        if (!ENABLE_INACTIVITY_CHECK) return;

        cancelResetTimer();

        if (!scene.areActiveUsers()) {

            resetTimer = context().system().scheduler().scheduleOnce(
                    RESET_TIMEOUT, self(), RESET, context().system().dispatcher(), self());
        }
    }

    /**
     * The timer message may arrive after an active user has connected, so activity is checked
     * again before anything changes.
     */
    private void reset() {
        model.pendingReset = false;

        if (scene.areActiveUsers()) return;

        // Without a known playlist state the flips below could toggle the wrong way, so the reset
        // waits for Model.update to run it again.
        if (!model.playlistReady()) {
            model.pendingReset = true;
            return;
        }

        log.info("Resetting active playlist: [{}]", model.activePlaylist);

        // Flip messages toggle state, so each is sent only when the mirrored state differs from
        // the target.
        if (!model.trackList.pilotOn()) {
            model.activePlaylist.tell(AudioControl.TrackList.FlipPilot.SINGLETON, self());
        }

        if (!model.trackList.autoPlay()) {
            model.activePlaylist.tell(AudioControl.TrackList.FlipAutoPlay.SINGLETON, self());
        }

        if (model.transport.paused()) {
            model.activePlaylist.tell(new AudioControl.Transport.FlipPlay(null, true), self());
        }

        if (model.transport.gain() != 1) {
            model.activePlaylist.tell(new AudioControl.Transport.SetGain(1.0), self());
        }
    }

    private void cancelResetTimer() {
        if (resetTimer != null) resetTimer.cancel();
        resetTimer = null;
        model.pendingReset = false;
    }

    /**
     * Users view. Tracks connected producers and projects them to attached views.
     */
    private class Scene extends Authentication.Users.Model implements AudioController.Scene {

        /**
         * Open connections per producer id, so one producer with several connections is announced
         * once and leaves only when its last connection closes.
         */
        final Map<String, Integer> counters = new HashMap<>();

        private void producerConnection(ProducerConnection connection) {
            if (connection.connected) {
                add(connection.producer);
            } else {
                remove(connection.producer);
            }
        }

        @Override
        public void project(ActorRef view) {
            // A new view receives every currently connected producer.
            producers.values().forEach(p -> view.tell(p, self()));
        }

        @Override
        protected void onUserLeft(Authentication.Users.UserLeft userLeft) {
            super.onUserLeft(userLeft);
            // Joins and departures are the points at which inactivity is re-evaluated.
            check();
        }

        @Override
        protected void onProducer(Authentication.Users.Producer producer) {
            super.onProducer(producer);
            check();
        }

        /**
         * Takes effect only on the first connection of an id (no previous count). For example, a
         * second connection of u1 raises its count from 1 to 2 and changes nothing else.
         */
        private void add(Authentication.Users.Producer producer) {

            if (increaseCounter(producer.id) != null) return;

            log.debug("Producer connected: [{}]", producer.id);

            update(producer);

            respond(producer);
        }

        /**
         * Takes effect only when the previous count was 1, i.e. the last connection closed; then
         * UserLeft is applied and passed on and the counter entry is deleted.
         */
        private void remove(Authentication.Users.Producer producer) {

            if (decreaseCounter(producer.id) != 1) return;

            Authentication.Users.UserLeft left = new Authentication.Users.UserLeft(producer.id);

            update(left);

            respond(left);

            counters.remove(producer.id);

            log.debug("Producer left: [{}].", producer.id);
        }

        /**
         * Returns the count held before the increment.
         */
        private Integer increaseCounter(String id) {
            Integer count = counters.get(id);
            return counters.put(id, count == null ? 1 : ++count);
        }

        private Integer decreaseCounter(String id) {
            return counters.put(id, counters.get(id) - 1);
        }

        /**
         * A connected user counts as active if it is an owner or an active host or active producer
         * of the current schedule.
         */
        private boolean areActiveUsers() {
            for (Authentication.Users.Producer p: scene.producers()) {
                if (Authentication.Users.Role.OWNER.equals(p.role)) return true;
                if (model.schedule.isActiveHost(p.id)) return true;
                if (model.schedule.isActiveProducer(p.id)) return true;
            }

            return false;
        }
    }

    /**
     * Mirrors the active playlist's state from feedback; the playlist is ready once it is attached
     * and both its track list and transport have reported.
     */
    private class Model implements Protocol.Model {

        TrackListModel trackList = new TrackListModel();
        TransportModel transport = new TransportModel();
        Program.Schedule.Model schedule = new ScheduleModel();
        ActorRef activePlaylist = null;
        boolean pendingReset = false;

        @Override
        public void update(Protocol.Feedback feedback) {

            if (feedback instanceof AudioControl.TrackList) {
                trackList.update(feedback);
            } else if (feedback instanceof AudioControl.Transport) {
                transport.update(feedback);
            } else if (feedback instanceof Program.Schedule) {
                schedule.update(feedback);
            } else if (feedback instanceof AudioControl.AudioControlLink.AudioControlAttached) {
                attached();
            }

            // Any feedback that completes readiness runs a reset that was deferred earlier.
            if (playlistReady() && pendingReset) {
                reset();
            }
        }

        /**
         * The attach is recorded only when the acknowledging actor's URI, without user part,
         * equals the schedule's active playlist.
         */
        private void attached() {
            String uri = ActorPathUtil.toUriWithoutUser(sender()).toString();

            if (uri.equals(schedule.activePlaylist())) {
                activePlaylist = sender();
            }
        }

        /**
         * Attaches to the resolved actor only if it is the playlist the schedule still names,
         * which ignores resolutions for playlists that have since been replaced.
         */
        private void selectionResolved(ActorSelectionUtil.SelectionResolved resolved) {
            String akkaURI = ActorPathUtil.toUriWithUser(schedule.activePlaylist());

            if (resolved.success && resolved.path.equals(akkaURI)) {
                controlAttach(self(), sender());
            } else {
                log.error("Failed to resolve active playlist: [{}]", resolved.path);
            }
        }

        private boolean playlistReady() {
            if (activePlaylist == null) return false;
            if (!trackList.ready()) return false;
            return transport.ready();
        }

        private class TrackListModel extends AudioControl.TrackList.Model {

            @Override
            public void update(Protocol.Feedback feedback) {
                // Only auto-play and pilot flips from the active playlist are recorded, since
                // readiness and reset use only those.
                if (!sender().equals(activePlaylist)) return;

                if (feedback instanceof AudioControl.TrackList.AutoPlayFlipped
                        || feedback instanceof AudioControl.TrackList.PilotFlipped) {
                    super.update(feedback);
                }
            }

            /**
             * Ready once both flags have been reported at least once.
             */
            private boolean ready() {
                return autoPlayFlipped != null &&
                        pilotFlipped != null;
            }
        }

        private class TransportModel extends AudioControl.Transport.Model {

            @Override
            public void update(Protocol.Feedback feedback) {
                if (UsersController.this.sender().equals(activePlaylist)) {
                    super.update(feedback);
                }
            }

            /**
             * Ready once gain and play state have both been reported at least once.
             */
            private boolean ready() {
                return gainSet != null &&
                        flipped != null;
            }
        }

        private class ScheduleModel extends Program.Schedule.Model {

            @Override
            protected void onPlaylist(Program.Schedule.Playlist playlist) {
                super.onPlaylist(playlist);

                if (UsersController.Model.this.activePlaylist != null) {
                    controlDetach(self(), UsersController.Model.this.activePlaylist);
                }

                ActorSelectionUtil.resolveSelection(context(), ActorPathUtil.toUriWithUser(playlist.uri), self());

                UsersController.Model.this.activePlaylist = null;
                UsersController.Model.this.trackList = new TrackListModel();
                UsersController.Model.this.transport = new TransportModel();
            }
        }
    }
}
