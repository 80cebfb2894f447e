/*
 * Actor that decides which stream feeds its track sequencer: the master link when its source is
 * connected, otherwise the current schedule item's link when connected, otherwise the attached
 * main source. At construction it creates a LinkSequencer child whose decks are DynamicSource
 * actors, pushes the master mount point through the registry and subscribes to its events.
 * Schedule feedback creates and releases per-item mount points, while connection events from the
 * event bus and schedule changes make updateSequencer choose again and raise the chosen track.
 * Sequence feedback reports which master or producer link became active or inactive. postStop
 * returns every mount point reference it holds.
 */
package com.belnovik.fluo.radio.link.actor;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.belnovik.audio.AudioProtocol;
import com.belnovik.audio.AudioTimeUnit;
import com.belnovik.audio.actor.AudioActor;
import com.belnovik.audio.actor.DynamicSource;
import com.belnovik.audio.control.AudioControl;
import com.belnovik.audio.control.actor.AudioController;
import com.belnovik.audio.control.actor.TrackSequencer;
import com.belnovik.fluo.radio.RadioConfiguration;
import com.belnovik.fluo.radio.link.LinkEventBus;
import com.belnovik.fluo.radio.link.LinkMountPointRegistry;
import com.belnovik.media.Media;
import com.belnovik.program.Program;
import com.belnovik.protocol.Protocol;
import com.belnovik.streaming.connection.StreamingConnection;
import com.belnovik.streaming.context.StreamingContext;
import com.belnovik.streaming.metadata.MetadataUtil;
import com.belnovik.streaming.mountpoint.MountPoint;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.springframework.util.ObjectUtils;

public class LinkController extends AudioController {
    /**
     * Names used as track keys; schedule link tracks are keyed by schedule id instead, which is
     * how the models below tell the kinds apart.
     */
    public enum Type {
        MAIN_SOURCE,
        MASTER_LINK
    }

    /**
     * Attach or detach tag that marks the main source; other tags go to the default drain
     * handling.
     */
    public static final String MAIN_SOURCE_TAG = "link_controller_source";

    private final LinkMountPointRegistry registry;
    /**
     * Used both here and from Scene for subscribing and unsubscribing mount point URIs.
     */
    private LinkEventBus eventBus;

    private final LinkController.Scene scene = new LinkController.Scene();

    /**
     * Child TrackSequencer that receives every Raise this controller sends.
     */
    private final ActorRef sequencer;
    /**
     * Sender of the main-source attach, null while none is attached.
     */
    private ActorRef mainSource;
    private Media.Track mainSourceTrack;
    private final Media.Track masterTrack;

    private static final int TRANSITION_TIME = 1500;
    /**
     * Every track raised here uses these cue points: one at position 0 and one at the largest
     * long, both with TRANSITION_TIME.
     */
    private static final Media.CuePoints CUE_POINTS = new Media.CuePoints(
            new Media.CuePoint(0, TRANSITION_TIME),
            new Media.CuePoint(Long.MAX_VALUE, TRANSITION_TIME));

    public LinkController(LinkMountPointRegistry registry, LinkEventBus eventBus, RadioConfiguration config) {
        this.registry = registry;
        this.eventBus = eventBus;

        // Sequencer decks are DynamicSource actors built with the registry's streaming context.
        Props sourceProps = Props.create(DynamicSource.class, registry.context());
        this.sequencer = context().actorOf(
                Props.create(LinkSequencer.class, sourceProps), "linkSequencer");

        this.attach(sequencer, this.self());

        URI masterUri = URI.create('/' + config.getRadioId() + "-master");
        MountPoint masterLink = registry.push(masterUri, config.getMasterLinkPassword());
        masterTrack = new Media.Track(Type.MASTER_LINK.name(), "mp://" + masterUri, -1, CUE_POINTS);
        scene.masterWrapper = new LinkWrapper(null, masterLink);
        // Subscribing with this path-only URI is what lets the bus deliver master connection and
        // metadata events here.
        eventBus.subscribe(masterUri, this.self());
    }

    @Override
    public void onReceive(Object message) throws Exception {
        // Event bus deliveries arrive as plain messages; everything else goes to the
        // AudioController handling.
        if (message instanceof StreamingContext.Event) {
            onStreamingEvent((StreamingContext.Event) message);
        } else {
            super.onReceive(message);
        }
    }

    @Override
    public void postStop() throws Exception {
        // Each schedule link holds one registry reference, so one release per wrapper, plus one
        // for the master, balances what was acquired.
        scene.linkWrappers.values().forEach(wrapper -> {
            eventBus.unsubscribe(wrapper.link.getUri(), this.self());
            registry.release(wrapper.link);
        });

        eventBus.unsubscribe(scene.masterWrapper.uri(), this.self());
        registry.release(scene.masterWrapper.link);

        super.postStop();
    }

    @Override
    protected void onFeedback(Protocol.Feedback feedback) {
        // The scene is updated first, whatever kind of feedback this is.
        scene.update(feedback);

        // Close the link whose stream failed to decode
        if (feedback instanceof AudioControl.DecodeError) {
            log.warning("Decode error for: [{}]", ((AudioControl.DecodeError) feedback).uri);
            // closeLink matches the string against the master track key and the schedule ids of
            // open links.
            scene.closeLink(((AudioControl.DecodeError) feedback).uri);
        }
    }

    public void onStreamingEvent(StreamingContext.Event ev) {
        if (ev instanceof StreamingContext.Event.ConnectionEvent) {
            onConnectionEvent((StreamingContext.Event.ConnectionEvent) ev);
        } else if (ev instanceof StreamingContext.Event.MetadataEvent) {
            onMetadataEvent((StreamingContext.Event.MetadataEvent) ev);
        } else {
            unhandled(ev);
        }
    }

    public void onConnectionEvent(StreamingContext.Event.ConnectionEvent e) {
        // Only source-side connection changes matter; other peer types are ignored.
        if (!StreamingContext.Event.PeerType.SOURCE.equals(e.type)) {
            return;
        }

        log.info("Link [{}] source is: [{}]", e.uri, e.state);
        // The event's own state is only logged; updateSequencer re-reads the live connection state
        // of every link.
        updateSequencer();
    }

    private void onMetadataEvent(StreamingContext.Event.MetadataEvent e) {
        String uri = URI.create(e.uri.getPath()).toString();
        boolean master = masterTrack.uri.equals("mp://" + uri);

        MetadataUtil.StreamMetadata metadata = MetadataUtil.metadataFor(e.metadata);
        respond(new Program.Schedule.LinkMetadata(uri, metadata.title, metadata.artist, master));
    }

    private void updateSequencer() {
        Program.Schedule.ScheduleItem schedule = scene.schedule.currentSchedule();
        String linkUri = scene.schedule.currentLink();

        Media.Track track = null;
        // Priority: master link, then the current schedule link, then the main source. With none
        // of them available track stays null and nothing is raised, so the sequencer keeps playing
        // what it has.
        if (scene.masterWrapper.connected()) {
            track = masterTrack;
        } else if (scene.currentLinkConnected()) {
            // currentLinkConnected returned true, so schedule is not null here; the track key is
            // the schedule id, which the sequence model later reports as a ProducerLink.
            track = new Media.Track(schedule.id, "mp://" + linkUri, -1, CUE_POINTS);
        } else if (mainSource != null) {
            track = mainSourceTrack;
        }

        if (track != null) {
            this.scene.raise(track);
        }
    }

    /**
     * Replays the last master and link states to a view.
     */
    protected void projectScene(ActorRef view) {
        scene.project(view);
    }

    @Override
    protected AudioActor.Processor.Design makeDesign() {
        return new LinkControllerDesign();
    }

    class LinkControllerDesign extends AudioActor.Processor.Design {
        LinkControllerDesign() {
            super(LinkController.this);
        }

        protected AudioActor.ProcessorDesign.ProcessorDrainDesign makeDrainDesign() {
            return new LinkControllerDrainDesign();
        }

        class LinkControllerDrainDesign extends AudioActor.ProcessorDesign.ProcessorDrainDesign {
            LinkControllerDrainDesign() {
                super(LinkControllerDesign.this);
            }

            @Override
            protected void onAttach(AudioProtocol.AudioLink.AudioAttach attach) {
                // Only one main source may be attached; a second attach with this tag throws.
                if (MAIN_SOURCE_TAG.equals(attach.tag)) {
                    if (mainSource != null) {
                        throw new IllegalStateException("Main source already attached: " + mainSource);
                    }

                    mainSource = sender();

                    // The main source track uses the sender's actor path as its URI and
                    // MAIN_SOURCE as its key.
                    mainSourceTrack = new Media.Track(Type.MAIN_SOURCE.name(), mainSource.path().toString(), -1, CUE_POINTS);
                    updateSequencer();
                    log.debug("Main source [{}] attached.", mainSource);
                } else {
                    super.onAttach(attach);
                }
            }

            @Override
            protected void onDetach(AudioProtocol.AudioLink.AudioDetach detach) {
                if (MAIN_SOURCE_TAG.equals(detach.tag)) {
                    // Only the actor that attached as main source may detach with this tag.
                    if (!sender().equals(mainSource)) {
                        throw new IllegalArgumentException("Unexpected detach from: " + sender());
                    }

                    mainSource = null;
                    mainSourceTrack = null;
                    // Re-evaluated so the sequencer moves off the main source when a link is
                    // connected.
                    updateSequencer();
                    log.debug("Main source [{}] detached.", sender());
                } else {
                    super.onDetach(detach);
                }
            }
        }
    }

    class Scene implements AudioController.Scene {
        final ScheduleModel schedule = new ScheduleModel();
        final SequenceModel sequence = new SequenceModel();

        /**
         * Last Raise sent to the sequencer, used to skip raising the same URI twice.
         */
        AudioControl.Sequence.Raise lastRaise;

        /**
         * Latest master and producer link states sent out, kept for project.
         */
        Program.Schedule.Master master = null;
        Program.Schedule.ProducerLink activeLink = null;

        /**
         * Schedule id to its mount point wrapper; each entry holds one registry reference and one
         * event bus subscription.
         */
        Map<String, LinkWrapper> linkWrappers = new HashMap<>();
        LinkWrapper masterWrapper;

        public boolean currentLinkConnected() {
            Program.Schedule.ScheduleItem current = schedule.currentSchedule();
            if (current == null) {
                return false;
            }

            // Connected means the item's mount point has a source whose channel is open.
            return linkWrappers.containsKey(current.id) && linkWrappers.get(current.id).connected();
        }

        public void raise(Media.Track t) {
            // Repeated connection events while the same link stays chosen raise nothing new.
            if (lastRaise != null && lastRaise.track.uri.equals(t.uri)) {
                return;
            }

            log.info("Switching to: [{}].", t.uri);
            sequencer.tell(lastRaise = new AudioControl.Sequence.Raise(t), self());
        }

        public void closeLink(String uri) {
            log.debug("Closing link with URI: [{}]", uri);
            // The master is matched by its track key, not by its mount point URI.
            if (masterTrack.key.equals(uri)) {
                masterWrapper.link.getSource().getChannel().close();
            } else {
                LinkWrapper wrapper = linkWrappers.get(uri);
                if (wrapper == null) {
                    log.warning("Link not found.");
                } else {
                    // Closing the source channel makes connected false for this link.
                    wrapper.link.getSource().getChannel().close();
                }
            }
        }

        public void update(Protocol.Feedback feedback) {
            // Sequence and schedule feedback go to their models; other feedback is passed to
            // unhandled.
            if (feedback instanceof AudioControl.Sequence) {
                sequence.update(feedback);
                return;
            }

            if (feedback instanceof Program.Schedule) {
                schedule.update(feedback);
                return;
            }

            unhandled(feedback);
        }

        public void project(ActorRef view) {
            if (master != null) {
                view.tell(master, self());
            }
            if (activeLink != null) {
                view.tell(activeLink, self());
            }
        }

        class SequenceModel extends AudioControl.Sequence.Model {
            public SequenceModel() {
                super(new AudioTimeUnit.DefaultClock());
            }

            @Override
            protected void onCurrent(AudioControl.Sequence.Current current) {
                // The old track is reported inactive before the model switches and the new one
                // active after, e.g. master to link "s1" sends Master(false) then
                // ProducerLink("s1", true).
                handleOldCurrent();

                super.onCurrent(current);

                handleNewCurrent();

                log.info("Switched to track: [{}]", currentTrack() == null ? null : currentTrack().uri);
            }

            private void handleOldCurrent() {
                Media.Track currentTrack = currentTrack();
                if (currentTrack == null) {
                    return;
                }

                // Main source tracks are never reported; master and schedule links are told apart
                // by key.
                if (currentTrack.key.equals(Type.MASTER_LINK.name())) {
                    master = new Program.Schedule.Master(false);
                    respond(master);
                } else if (!currentTrack.key.equals(Type.MAIN_SOURCE.name())) {
                    activeLink = new Program.Schedule.ProducerLink(currentTrack.key, false);
                    respond(activeLink);
                }
            }

            private void handleNewCurrent() {
                Media.Track currentTrack = currentTrack();
                if (currentTrack == null) {
                    return;
                }

                if (currentTrack.key.equals(Type.MASTER_LINK.name())) {
                    master = new Program.Schedule.Master(true);
                    respond(master);
                } else if (!currentTrack.key.equals(Type.MAIN_SOURCE.name())) {
                    activeLink = new Program.Schedule.ProducerLink(currentTrack.key, true);
                    respond(activeLink);
                }
            }
        }

        class ScheduleModel extends Program.Schedule.Model {
            @Override
            protected void onScheduleItem(Program.Schedule.ScheduleItem item) {
                // Compares link details with the stored version of the same item; a first sighting
                // is not a change, since its mount point is created at PRE_START or START.
                Program.Schedule.ScheduleItem old = this.scheduleItem(item.id);
                boolean changed = false;
                if (old == null) {
                    changed = false;
                } else if (!ObjectUtils.nullSafeEquals(old.mountName, item.mountName)) {
                    changed = true;
                } else if (!ObjectUtils.nullSafeEquals(old.mountPass, item.mountPass)) {
                    changed = true;
                } else if (!ObjectUtils.nullSafeEquals(old.relayUrl, item.relayUrl)) {
                    changed = true;
                }

                // Stored first so updateSequencer below reads the new item.
                super.onScheduleItem(item);

                if (changed) {
                    log.info("Schedule [{}] link details changed, resetting link mount point.", item.id);
                    // Released first because initMountPoint returns an existing wrapper unchanged.
                    // The sequencer is re-evaluated while the item has no wrapper, so it falls
                    // back to master or main source; moving back waits for a later connection
                    // event.
                    releaseMountPoint(item.id);
                    updateSequencer();
                    initMountPoint(item);
                }
            }

            @Override
            protected void onScheduleState(Program.Schedule.ScheduleState scheduleState) {
                super.onScheduleState(scheduleState);

                // PRE_START creates the mount point before the item starts; START makes sure it
                // exists and re-evaluates; END re-evaluates; POST_END gives it back to the
                // registry.
                if (Program.Schedule.State.PRE_START.equals(scheduleState.state)) {
                    initMountPoint(this.scheduleItem(scheduleState.id));
                } else if (Program.Schedule.State.START.equals(scheduleState.state)) {
                    initMountPoint(this.scheduleItem(scheduleState.id));
                    updateSequencer();
                } else if (Program.Schedule.State.END.equals(scheduleState.state)) {
                    updateSequencer();
                } else if (Program.Schedule.State.POST_END.equals(scheduleState.state)) {
                    releaseMountPoint(scheduleState.id);
                }
            }

            public String currentLink() {
                Program.Schedule.ScheduleItem current = this.currentSchedule();
                if (current == null) {
                    return null;
                }

                // Returns the same paths initMountPoint builds: "/" plus the mount name for push
                // items, "/" plus the schedule id for relays.
                if (isPush(current)) {
                    return "/" + current.mountName;
                }

                if (current.relayUrl != null) {
                    return "/" + current.id;
                }

                return null;
            }
        }

        private boolean isPush(Program.Schedule.ScheduleItem item) {
            // Push needs producer id, mount name and password all set; otherwise relayUrl decides.
            return item.producerId != null && item.mountName != null && item.mountPass != null;
        }

        private LinkWrapper initMountPoint(Program.Schedule.ScheduleItem item) {
            LinkWrapper linkWrapper = linkWrappers.get(item.id);
            // Once per schedule id: a second call returns the existing wrapper without a new
            // registry reference.
            if (linkWrapper != null) {
                return linkWrapper;
            }

            MountPoint link = null;
            if (isPush(item)) {
                log.info("Initializing mount point for producer with ID [{}].", item.producerId);
                final URI uri = URI.create("/" + item.mountName);
                // Unlike the relay branch, an exception from push is not caught here.
                link = registry.push(uri, item.mountPass);
                log.info("Producer mount point initialized. URI is: [{}].", uri);
            } else if (item.relayUrl != null) {
                log.info("Initializing relay mount point for schedule element with ID [{}].", item.id);
                final URI uri = URI.create("/" + item.id);

                try {
                    link = registry.pull(uri, item.relayUrl);
                    log.info("Relay mount point initialized. URI is: [{}].", uri);
                } catch (Exception e) {
                    // On failure link stays null, so no wrapper or subscription is recorded and
                    // null is returned.
                    log.error(e, "Failed to create relay: [{}]", item.relayUrl);
                }
            }

            if (link != null) {
                LinkWrapper wrapper = new LinkWrapper(item.id, link);
                linkWrappers.put(item.id, wrapper);
                eventBus.subscribe(link.getUri(), LinkController.this.self());

                return wrapper;
            }

            return null;
        }

        private void releaseMountPoint(String schId) {
            // Removed from the map first, so the scene no longer counts this link whatever happens
            // next.
            LinkWrapper wrapper = linkWrappers.remove(schId);

            if (wrapper == null) {
                log.warning("Releasing link [{}] without wrapper.", schId);

                return;
            }

            // The type check only chooses the log message.
            if (LinkMountPointRegistry.isPush(wrapper.link)) {
                log.info("Releasing mount point: [{}].", wrapper.link.getUri());
            } else if (LinkMountPointRegistry.isPull(wrapper.link)) {
                log.info("Releasing relay mount point: [{}].", wrapper.link.getUri());
            } else {
                log.warning("Unexpected mount point type: [{}].", wrapper.link.getClass());
            }

            // Unsubscribed before release, the reverse of the order initMountPoint used.
            eventBus.unsubscribe(wrapper.link.getUri(), LinkController.this.self());
            registry.release(wrapper.link);
        }
    }

    /**
     * Pairs a mount point with its schedule id; the master wrapper has a null schedule id.
     */
    private final static class LinkWrapper {
        public final String schId;
        public final MountPoint link;

        public LinkWrapper(String schId, MountPoint link) {
            this.schId = schId;
            this.link = link;
        }

        public URI uri() {
            return link.getUri();
        }

        public boolean connected() {
            StreamingConnection source = link.getSource();

            // No source attached counts as not connected.
            return source != null && source.getChannel().isOpen();
        }
    }

    /**
     * TrackSequencer that makes the current track fall before each new raise, and also when the
     * last raised track finishes loading while the sequence is active.
     */
    private static class LinkSequencer extends TrackSequencer {
        private String lastRaiseUri;

        public LinkSequencer(Props deckProps) {
            super(deckProps);
        }

        @Override
        protected void onMessage(Protocol.Message message) {
            if (message instanceof Media.Storage.Loaded) {
                onLoaded((Media.Storage.Loaded) message);
            } else {
                super.onMessage(message);
            }
        }

        @Override
        protected void onRaise(AudioControl.Sequence.Raise raise) {
            // state is read again after the first fall, so a FALL_SEMI_ACTIVE state reached
            // through it falls once more.
            if (AudioControl.Sequence.State.ACTIVE.equals(state)) {
                onFall();
            }

            if (AudioControl.Sequence.State.FALL_SEMI_ACTIVE.equals(state)) {
                onFall();
            }

            super.onRaise(raise);
            // Recorded after the raise is handled so onLoaded can match the track URI.
            lastRaiseUri = raise.track.uri;
        }

        private void onLoaded(Media.Storage.Loaded loaded) {
            // Falls when the last raised track is loaded while still active
            if (loaded.uri.equals(lastRaiseUri) && AudioControl.Sequence.State.ACTIVE.equals(state)) {
                onFall();
            }
        }
    }
}
