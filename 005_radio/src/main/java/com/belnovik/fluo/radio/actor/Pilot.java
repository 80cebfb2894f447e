/*
 * Keeps a playlist supplied with tracks from a remote list. Pilot forwards Load and Clear to a
 * child Source actor. Source fetches a whitespace-separated list of track IDs over HTTP, queues
 * them, and answers each Remove with one ID in a Removed reply. Pilot's inner Model follows the
 * playlist's keys through feedback and asks Source for another track when the playlist runs short.
 * The playlist must attach before any check runs, and a new Load blocks requests until Source
 * confirms it.
 */
package com.belnovik.fluo.radio.actor;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Cancellable;
import akka.actor.Props;
import akka.actor.Scheduler;
import akka.actor.UntypedActor;
import akka.event.Logging;
import akka.event.LoggingAdapter;

import com.belnovik.actor.spring.AkkaSpring;
import com.belnovik.audio.control.AudioControl;
import com.belnovik.media.Media;
import com.belnovik.protocol.Protocol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.AsyncClientHttpRequestFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.concurrent.ListenableFuture;
import org.springframework.web.client.AsyncRestTemplate;

import scala.concurrent.ExecutionContextExecutor;
import scala.concurrent.duration.Duration;

/**
 * Actor adding tracks fetched from a pilot source to the playlist.
 * {@link Pilot}'s job is to ensure the base set of tracks is sufficiently long.
 *
 */
public class Pilot extends UntypedActor implements AudioControl.AudioControlLink, AudioControl.PlaylistSequence {
    /**
     * When the model holds fewer keys than this, check() asks Source for another track. For
     * example, with 3 keys and no pending add, a Remove is sent.
     */
    private static final int LOAD_THRESHOLD = 4;
    /**
     * Self-message that ends the idle period after the playlist attaches.
     */
    private static final String CHECK_AGAIN = "checkAgain";
    /**
     * Milliseconds after attachment during which check() is held off through waiting.
     */
    private static final int IDLE_PERIOD = 5000;

    private final Model model = new Model();
    private final ActorRef source;
    /**
     * Taken from the sender of AudioControlAttached and null until then; check() throws while it
     * is null.
     */
    private ActorRef playlist;
    /**
     * Pending CHECK_AGAIN timer, cancelled in postStop if it has not fired.
     */
    private Cancellable wait;
    /**
     * Cleared by each Load and set by Source's Loaded; check() does nothing while it is false.
     */
    private boolean sourceLoaded = false;
    private boolean waiting = false;
    /**
     * True from sending Remove to Source until its Removed reply arrives, so at most one track
     * request is outstanding.
     */
    private boolean polling = false;
    /**
     * Starts false, so the first attach turns the pilot on through onFlipPilot.
     */
    private boolean on = false;

    public Pilot() {
        source = context().actorOf(Source.props(context().system()), "source");
    }

    @Override
    public void postStop() throws Exception {
        if (wait != null) {
            wait.cancel();
        }
    }

    @Override
    public void onReceive(Object message) throws Exception {
        if (message instanceof AudioControl.AudioControlLink.AudioControlAttached) {
            onAttached();
        } else if (message instanceof AudioControl.TrackList.FlipPilot) {
            onFlipPilot();
        } else if (message instanceof Media.Storage.Load) {
            onLoad((Media.Storage.Load) message);
        } else if (message instanceof AudioControl.TrackList.Clear) {
            onClear((AudioControl.TrackList.Clear) message);
        } else if (message instanceof Protocol.Feedback) {
            onFeedback((Protocol.Feedback) message);
        } else if (CHECK_AGAIN.equals(message)) {
            // The timer has fired, so drop its handle and lift the idle gate before checking.
            wait = null;
            waiting = false;
            model.check();
        } else {
            unhandled(message);
        }
    }

    private void onAttached() {
        playlist = sender();
        // Set before onFlipPilot's check, which would otherwise poll at once when the source has
        // already confirmed Loaded.
        waiting = true;
        onFlipPilot();
        // CHECK_AGAIN arrives after IDLE_PERIOD and lets checks proceed.
        wait = context().system().scheduler().scheduleOnce(Duration.create(IDLE_PERIOD, TimeUnit.MILLISECONDS), self(),
                CHECK_AGAIN, context().system().dispatcher(), sender());
    }

    /**
     * Each call toggles the state and checks only when turning on. It requires playlist to be set,
     * because the new state is reported to the playlist.
     */
    private void onFlipPilot() {
        on = !on;
        if (on) {
            model.check();
        }
        playlist.tell(new AudioControl.TrackList.PilotFlipped(on), self());
    }

    private void onLoad(Media.Storage.Load load) {
        // Checks stay blocked until Source answers this Load with Loaded.
        sourceLoaded = false;
        source.tell(load, self());
    }

    private void onClear(AudioControl.TrackList.Clear clear) {
        source.tell(clear, self());
    }

    /**
     * TrackList feedback goes to the base model's update, and storage Loaded goes to onLoaded;
     * other feedback is ignored.
     */
    private void onFeedback(Protocol.Feedback feedback) {
        if (feedback instanceof AudioControl.TrackList) {
            model.update(feedback);
        } else if (feedback instanceof Media.Storage.Loaded) {
            model.onLoaded((Media.Storage.Loaded) feedback);
        }
    }

    class Model extends AudioControl.PlaylistSequence.Model {
        /**
         * Add sent to the playlist and not yet settled; while it is set, check() requests no more
         * tracks. It is cleared by a Moved or Removed with its key, or by a complete Loaded for
         * its URI.
         */
        private AudioControl.TrackList.Add add;

        @Override
        public void onAdded(AudioControl.TrackList.Added added) {
            super.onAdded(added);
            // Additions under a swap key do not trigger a check.
            if (isSwapKey(added.key)) {
                return;
            }
            check();
        }

        @Override
        public void onMoved(AudioControl.TrackList.Moved moved) {
            super.onMoved(moved);
            if (isSwapKey(moved.key)) {
                // A swap-key move with the pending add's key settles that add.
                if (add != null && add.key.equals(moved.key)) {
                    add = null;
                }
                check();
            }
        }

        @Override
        public void onRemoved(AudioControl.TrackList.Removed removed) {
            // A Removed from Source carries the next track ID as its key. When the pilot is on,
            // that ID goes into a new Add under a fresh random key. When it is off, the ID is
            // dropped. Polling ends in both cases.
            if (sender().equals(source)) {
                if (on) {
                    add = new AudioControl.TrackList.Add(randomKey(), null, removed.key,
                            new AudioControl.TrackList.Source(AudioControl.TrackList.SourceType.PILOT, "defaultPilot"));
                    playlist.tell(add, self());
                }
                polling = false;
                return;
            }
            // Read before super.onRemoved updates the model.
            boolean swapKey = isSwapKey(removed.key);
            super.onRemoved(removed);
            if (swapKey) {
                return;
            }
            if (add != null && add.key.equals(removed.key)) {
                add = null;
            }
            check();
        }

        private void check() {
            // Check needs the playlist connection, because a track request would end in an Add to
            // the playlist.
            if (playlist == null) {
                throw new IllegalStateException("change while not connected");
            }
            if (waiting || polling || !sourceLoaded) {
                return;
            }
            // For example, with 2 keys and no pending add, Remove(null) goes to Source and polling
            // blocks further requests until the reply arrives.
            if (keys.size() < LOAD_THRESHOLD && add == null) {
                source.tell(new AudioControl.TrackList.Remove(null), self());
                polling = true;
            }
        }

        private void onLoaded(Media.Storage.Loaded loaded) {
            // Loaded from Source is forwarded to the parent and opens the gate. The check is
            // deferred if no playlist has attached yet.
            if (source.equals(sender())) {
                context().parent().tell(loaded, self());
                sourceLoaded = true;
                if (playlist != null) {
                    check();
                }
            } else if (add != null && loaded.uri.equals(add.uri) && loaded.progress == 100) {
                add = null;
                check();
            }
        }
    }

    /**
     * Prototype-scoped Spring bean, so each Pilot gets its own Source with its own queue and
     * timing.
     */
    @Scope("prototype")
    @Component
    public static class Source extends UntypedActor {
        public static final int REQUESTS_PER_MIN = 5;
        /**
         * 60_000 / 5 = 12_000 ms minimum spacing between HTTP fetches.
         */
        public static final int REQUEST_DELAY_MS = 60_000 / REQUESTS_PER_MIN;
        private final LoggingAdapter log = Logging.getLogger(context().system(), this);
        /**
         * IDs from the latest fetches, handed out first in, first out.
         */
        private Queue<String> tracks = new LinkedList<>();
        private final AsyncRestTemplate template;
        private String url;
        private HttpHandler httpHandler;
        /**
         * Zero, so the first fetch is never postponed.
         */
        private long lastRequest = 0;

        @Autowired
        public Source(AsyncClientHttpRequestFactory requestFactory) {
            this.template = new AsyncRestTemplate(requestFactory);
        }

        @Override
        public void postStop() throws Exception {
            if (httpHandler != null) {
                httpHandler.cancel();
            }
        }

        @Override
        public void onReceive(Object message) throws Exception {
            // Only messages from the parent Pilot or from Source itself are accepted; any other
            // sender makes the actor throw.
            if (!context().parent().equals(sender()) && !self().equals(sender())) {
                throw new RuntimeException("Unexpected sender: " + sender());
            }
            if (message instanceof Media.Storage.Load) {
                onLoad((Media.Storage.Load) message);
            } else if (message instanceof AudioControl.TrackList.Remove) {
                onRemove();
            } else if (message instanceof Tracks) {
                onPilotTracks((Tracks) message);
            } else if (message instanceof AudioControl.TrackList.Clear) {
                onClear();
            } else {
                unhandled(message);
            }
        }

        private void onClear() {
            tracks.clear();
            if (httpHandler != null) {
                // Cancel the pending HTTP request, and drop it so that a later Clear or stop does
                // not cancel it again.
                httpHandler.cancel();
                httpHandler = null;
                // The pending request was cancelled => ask for the next track again.
                self().tell(new AudioControl.TrackList.Remove(null), context().parent());
            }
        }

        private void onLoad(Media.Storage.Load load) {
            this.url = load.uri;
            tracks.clear();
            // Confirms at once at 100 without fetching; the first fetch waits for a Remove.
            sender().tell(new Media.Storage.Loaded(load.uri, 100), self());
        }

        private void onRemove() {
            if (url == null) {
                throw new IllegalStateException("No URL.");
            }
            String next = tracks.poll();
            if (next == null) {
                log.debug("Pilot playlist is out of track IDs, loading some more..");
                // For example, with the last request 4_000 ms ago, delta 4_000 < 12_000, so Remove
                // is rescheduled in 8_000 ms and keeps the original sender.
                long delta = System.currentTimeMillis() - lastRequest;
                if (delta < REQUEST_DELAY_MS) {
                    // Requested too often => wait with the request.
                    long postpone = REQUEST_DELAY_MS - delta;
                    log.warning("Too many requests per minute, postponing for [{}]ms.", postpone);
                    context().system().scheduler().scheduleOnce(Duration.create(postpone, TimeUnit.MILLISECONDS), self(),
                            new AudioControl.TrackList.Remove(null), context().dispatcher(), sender());
                    return;
                }
                lastRequest = System.currentTimeMillis();
                // The handler starts its GET in its constructor and later delivers the result to
                // this actor as a Tracks message.
                httpHandler = new HttpHandler(log, self(), template, url, context().system().scheduler(),
                        context().system().dispatcher());
            } else {
                // Sender is Pilot, because Source's own re-sent Removes name the parent as sender.
                sender().tell(new AudioControl.TrackList.Removed(next), self());
            }
        }

        private void onPilotTracks(Tracks pilotTracks) {
            log.debug("Loaded [{}] more track IDs.", pilotTracks.tracks.size());
            // The fetch is done, so a later Clear or stop must not cancel it.
            httpHandler = null;
            tracks.addAll(pilotTracks.tracks);

            // Re-try the remove.
            self().tell(new AudioControl.TrackList.Remove(null), context().parent());
        }

        /**
         * Runs one GET with retries. Its callbacks run outside the actor, so it reports only by
         * messaging Source. The synchronized methods guard future and retry, which cancel() shares
         * with the callbacks.
         */
        private static class HttpHandler {
            private final LoggingAdapter log;
            private static final int INITIAL_RETRY_INTERVAL = 5;
            private static final int MAX_RETRY_INTERVAL = 120;
            private final ActorRef sender;
            private final AsyncRestTemplate template;
            private final String url;
            private final Scheduler scheduler;
            private final ExecutionContextExecutor dispatcher;
            private ListenableFuture<ResponseEntity<String>> future;
            /**
             * Seconds before the next retry: 5, 10, 20, 40, 80, then 120 for each later retry.
             */
            private int retryInterval = INITIAL_RETRY_INTERVAL;
            private Cancellable retry;

            private HttpHandler(LoggingAdapter log, ActorRef sender, AsyncRestTemplate template, String url,
                                Scheduler scheduler, ExecutionContextExecutor dispatcher) {
                this.log = log;
                this.sender = sender;
                this.template = template;
                this.url = url;
                this.scheduler = scheduler;
                this.dispatcher = dispatcher;
                get();
            }

            private synchronized void get() {
                future = template.getForEntity(url, String.class);
                future.addCallback(this::onSuccess, this::onFailure);
            }

            /**
             * Nulling future makes any failure callback that arrives after cancellation skip the
             * retry.
             */
            public synchronized void cancel() {
                future.cancel(true);
                future = null;
                if (retry != null) {
                    retry.cancel();
                }
            }

            private void onSuccess(ResponseEntity<String> result) {
                if (result.getBody() == null) {
                    onFailure(new Exception("Empty pilot."));
                    return;
                }
                // Splitting on runs of whitespace turns " a b" into "", "a" and "b".
                List<String> tracks = new ArrayList<>(Arrays.asList(result.getBody().split("\\s+")));

                // Leading whitespace yields an empty first token -> ignore empty tokens.
                Iterator<String> i = tracks.iterator();
                while (i.hasNext()) {
                    if (i.next().isEmpty()) {
                        i.remove();
                    }
                }
                // Sent with Source itself as sender, which passes Source's sender check.
                sender.tell(new Tracks(tracks), sender);
            }

            private synchronized void onFailure(Throwable ex) {
                log.error(ex, "Pilot playlist load failed.");
                if (future == null) {
                    // Cancelled (no more retries)
                    return;
                }
                log.debug("Will retry loading in [{}]sec.", retryInterval);
                retry = scheduler.scheduleOnce(Duration.create(retryInterval, TimeUnit.SECONDS), this::get, dispatcher);
                // Doubling stops at MAX_RETRY_INTERVAL, so 80 becomes 160 and is cut to 120.
                retryInterval *= 2;
                if (retryInterval > MAX_RETRY_INTERVAL) {
                    retryInterval = MAX_RETRY_INTERVAL;
                }
            }
        }

        public static class Tracks {
            public final List<String> tracks;

            public Tracks(List<String> tracks) {
                // Copied and wrapped, so changes to the caller's list do not reach the message.
                this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
            }
        }

        static Props props(ActorSystem system) {
            // Built through AkkaSpring, so Spring supplies the request factory to the autowired
            // constructor.
            return AkkaSpring.get(system).props(Source.class);
        }
    }
}
