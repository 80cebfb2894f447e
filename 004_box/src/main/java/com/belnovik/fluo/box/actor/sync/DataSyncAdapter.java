/*
 * Keeps the box's local data in step with a remote manager over a WebSocket, as an Akka actor that
 * owns a connection child, an event-logger child and a media-download child. Sync runs always,
 * inside a weekly window read from the cached settings, or on a forced manage request, and a
 * non-null ws is the running flag. After connecting it sends a fixed set of list and read requests
 * and counts down their replies in syncRemainingFeedbacks. Remote lists are diffed against the
 * cached remote copies, and the resulting feedbacks, settings, profile, version and sorted
 * metadata go to the parent. Feedback that arrives before the countdown ends is held in pending
 * and replayed afterwards. Every state change is published on SYNC_TOPIC, and while active a
 * heartbeat sends a status to the remote.
 */
package com.belnovik.fluo.box.actor.sync;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Cancellable;
import akka.actor.Props;
import akka.actor.UntypedActor;
import akka.event.Logging;
import akka.event.LoggingAdapter;

import com.belnovik.actor.spring.AkkaSpring;
import com.belnovik.akka.util.PubSubEventBus;
import com.belnovik.fluo.box.Cache;
import com.belnovik.fluo.box.FluoBox;
import com.belnovik.fluo.box.events.EventLogger;
import com.belnovik.fluo.box.util.Constants;
import com.belnovik.fluo.box.util.DiffHandler;
import com.belnovik.io.endpoint.Connector;
import com.belnovik.io.endpoint.http.websocket.WebSocketConnector;
import com.belnovik.protocol.Protocol;
import com.belnovik.websocket.WebSocketConnectorAdapter;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import scala.concurrent.duration.FiniteDuration;

/**
 * Prototype scope gives each actor its own instance, so the mutable fields below are never shared
 * between actors.
 */
@Component
@Scope(value = "prototype")
public class DataSyncAdapter extends UntypedActor implements FluoBox, FluoBox.Sync {

    public static final String SYNC_TOPIC = "SyncTopic";

    public static final String SYNC_METADATA = "SYNC_METADATA";
    public static final String HEARTBEAT = "HEARTBEAT";

    private static final Base64.Encoder BASE64_ENCODER = Base64.getUrlEncoder();
    /**
     * Matches the replies that call checkSyncFeedback after connecting: schedules, breaks, blends,
     * track lists, profile, latest version and the parent's SettingsUpdated. The license status
     * reply is not counted. onSettingsUpdated adds one more for each library.
     */
    private static final int SYNC_FEEDBACKS_REQUIRED = 7;
    private static final String SYNC_FORMAT = (Constants.SECURE ? "wss" : "ws") + "://%s/box?id=%s&token=%s";

    private static final String START_SCHEDULED_SYNC = "START_SCHEDULED_SYNC";
    private static final String STOP_SCHEDULED_SYNC = "STOP_SCHEDULED_SYNC";

    // pending feedbacks are dropped once this many have accumulated
    private static final int MAX_PENDING_FEEDBACKS = 100;
    private static final int LIBRARY_UPDATE_MINUTES = 30;
    private static final int HEARTBEAT_MINUTES = 5;

    private final PubSubEventBus bus = PubSubEventBus.bus(context().system());
    private final LoggingAdapter log = Logging.getLogger(context().system(), this);

    /**
     * Holds status, last sync time, failure, next schedule and the forced flag, and publishes a
     * snapshot on every update.
     */
    private final MutableSyncState state = new MutableSyncState();

    private final Cache cache;
    private final Connector.Socket connector;
    private final MediaSyncDownloader.MediaSyncContext mediaContext;
    private final ActorRef mediaSync;

    /**
     * Feedback that arrives during the initial countdown, replayed to self in arrival order once
     * it reaches zero.
     */
    private final List<Protocol.Feedback> pending = new ArrayList<>();

    /**
     * Positive while the initial sync after a connect is still waiting for replies. Completion
     * runs only when it steps down to exactly zero.
     */
    private int syncRemainingFeedbacks = SYNC_FEEDBACKS_REQUIRED;
    /**
     * Libraries still expected to send a final metadata page after a periodic listMetadata. Only
     * counted once the initial sync is over.
     */
    private int syncLibraryFeedbacks;

    /**
     * Non-null from startSync until stopSync, including while still connecting or reconnecting
     * after a failure.
     */
    private ActorRef ws;
    private ActorRef eventLogger;

    private Cancellable syncStartSchedule;
    private Cancellable syncStopSchedule;
    private Cancellable syncLibrarySchedule;

    private Cancellable heartbeat;

    /**
     * Last status sent to the remote; sendStatus skips sending an equal one.
     */
    private FluoBox.Sync.Status lastStatus;

    @Autowired
    public DataSyncAdapter(final Cache cache,
                           final Connector.Socket connector,
                           final MediaSyncDownloader.MediaSyncContext mediaContext) {
        this.cache = cache;
        this.connector = connector;
        this.mediaContext = mediaContext;
        // The media downloader is a child, so it lives and stops with this actor.
        this.mediaSync = context().actorOf(MediaSyncDownloader.props(context().system()), "media");
        // Can already open a connection during construction when the settings say ALWAYS or the
        // current time falls inside a sync window.
        rescheduleSync();
        final FiniteDuration duration = FiniteDuration.create(HEARTBEAT_MINUTES, TimeUnit.MINUTES);
        heartbeat = context().system().scheduler().schedule(
                duration,
                duration,
                self(),
                HEARTBEAT,
                context().dispatcher(),
                self());
        // Settings published on the bus arrive here as ordinary messages and pass through
        // onReceive.
        bus.subscribe(self(), "SettingsTopic");
    }

    @Override
    public void onReceive(final Object msg) throws Exception {
        // Order matters: SettingsUpdated and ReportsPosted are also Protocol.Feedback, so they
        // must be matched before the generic FluoBox branch, which treats any Feedback as a pushed
        // update.
        if (msg instanceof FluoBox.Sync.Connected) {
            onConnected();
        } else if (msg instanceof FluoBox.Sync.ConnectError) {
            onDisconnected(((FluoBox.Sync.ConnectError) msg).cause);
        } else if (msg instanceof WebSocketConnectorAdapter.ChannelClosed) {
            onDisconnected(((WebSocketConnectorAdapter.ChannelClosed) msg).status);
        } else if (START_SCHEDULED_SYNC.equals(msg)) {
            startSync(false);
        } else if (STOP_SCHEDULED_SYNC.equals(msg)) {
            stopSync(true, false);
        } else if (SYNC_METADATA.equals(msg)) {
            listMetadata();
        } else if (HEARTBEAT.equals(msg)) {
            sendStatus();
        } else if (msg instanceof FluoBox.Manage.StartSync) {
            onForceStartSync();
        } else if (msg instanceof FluoBox.Manage.StopSync) {
            onForceStopSync();
        } else if (msg instanceof FluoBox.Manage.ReadSyncState) {
            onReadSyncStatus();
        } else if (msg instanceof FluoBox.Sync.ReadMediaSyncState) {
            onReadMediaSyncState();
        } else if (msg instanceof FluoBox.Program.SchedulesListed) {
            onScheduleListed((FluoBox.Program.SchedulesListed) msg);
        } else if (msg instanceof FluoBox.Program.BreaksListed) {
            onBreaksListed((FluoBox.Program.BreaksListed) msg);
        } else if (msg instanceof FluoBox.Library.BlendsListed) {
            onBlendsListed((FluoBox.Library.BlendsListed) msg);
        } else if (msg instanceof FluoBox.Library.TrackListsListed) {
            onTrackListsListed((FluoBox.Library.TrackListsListed) msg);
        } else if (msg instanceof FluoBox.Manage.SettingsRead) {
            onSettingsRead((FluoBox.Manage.SettingsRead) msg);
        } else if (msg instanceof FluoBox.Manage.SettingsUpdated) {
            onSettingsUpdated((FluoBox.Manage.SettingsUpdated) msg);
        } else if (msg instanceof FluoBox.Manage.ProfileRead) {
            onProfileRead((FluoBox.Manage.ProfileRead) msg);
        } else if (msg instanceof FluoBox.Manage.LatestVersionRead) {
            onLatestVersionRead((FluoBox.Manage.LatestVersionRead) msg);
        } else if (msg instanceof FluoBox.Library.MetadataListed) {
            onMetadataListed((FluoBox.Library.MetadataListed) msg);
        } else if (msg instanceof FluoBox.Events.ReportsPosted) {
            onReportsPosted((FluoBox.Events.ReportsPosted) msg);
        } else if (msg instanceof FluoBox.Manage.SyncOptionsUpdated) {
            onSyncOptionsUpdated();
        } else if (msg instanceof FluoBox.Manage.Activated) {
            onActivated();
        } else if (msg instanceof FluoBox) {
            onFluoBox((FluoBox) msg);
        } else {
            unhandled(msg);
        }
    }

    /**
     * Children, including ws and eventLogger, stop with this actor; only the scheduler timers need
     * cancelling here.
     */
    @Override
    public void postStop() throws Exception {
        resetScheduleSyncTimers();
        heartbeat.cancel();
    }

    /**
     * Runs when the WebSocket child reports Connected. It marks sync ACTIVE first, because
     * listMetadata and sendStatus do nothing in any other status.
     */
    private void onConnected() {
        state.update(FluoBox.Manage.SyncStatus.ACTIVE);
        log.debug("Connected. Will sync data.");
        // Restarts the countdown, so a reconnect repeats the full initial sync and holds pushed
        // feedback again.
        syncRemainingFeedbacks = SYNC_FEEDBACKS_REQUIRED;
        ws.tell(FluoBox.Program.ListSchedules.SINGLETON, self());
        ws.tell(FluoBox.Program.ListBreaks.SINGLETON, self());
        ws.tell(FluoBox.Library.ListBlends.SINGLETON, self());
        ws.tell(FluoBox.Library.ListTrackLists.SINGLETON, self());
        ws.tell(FluoBox.Manage.ReadSettings.SINGLETON, self());
        ws.tell(FluoBox.Manage.ReadProfile.SINGLETON, self());
        ws.tell(FluoBox.Manage.ReadLatestVersion.SINGLETON, self());
        ws.tell(FluoBox.Manage.GetLicenseStatus.SINGLETON, self());
        // A fresh event logger is bound to the current ws child; one left from an earlier
        // connection is stopped first.
        if (eventLogger != null) {
            context().stop(eventLogger);
        }
        eventLogger = context().actorOf(Props.create(EventLogger.class, cache, ws));
        // The new connection gets the status even when it has not changed since the last one sent.
        lastStatus = null;
        sendStatus();
    }

    /**
     * With no ws child, sync is simply inactive. Otherwise the child is kept and the status goes
     * back to CONNECTING with a failure recorded.
     */
    private void onDisconnected(final Throwable cause) {
        if (ws == null) {
            state.update(FluoBox.Manage.SyncStatus.INACTIVE);
        } else {
            final Throwable failure;
            if (cause == null) {
                // A null cause keeps any earlier failure message, so a real error is not replaced
                // by the generic one.
                failure = state.failure != null ? state.failure : new Throwable("Connect error");
            } else {
                failure = cause;
            }
            // Passing null for sync and forced leaves lastSync and the forced flag unchanged.
            state.update(FluoBox.Manage.SyncStatus.CONNECTING, null, failure, null);
        }
    }

    /**
     * Turns a close status into a failure message, for example reason "x" and code 1006 become
     * "WebSocket closed. Reason: x, code: 1006.".
     */
    private void onDisconnected(final WebSocketConnector.WebSocketCloseStatus status) {
        if (status == null) {
            onDisconnected(new Throwable("Connect error"));
        } else {
            final String message = "WebSocket closed. Reason: " + status.reason + ", code: " + status.code + ".";
            onDisconnected(new Throwable(message));
        }
    }

    /**
     * Returns true only when a new connection child was created. A call while one exists, or with
     * invalid configuration, returns false.
     */
    private boolean startSync(final boolean forced) {
        log.debug("Starting sync..");
        if (ws != null) {
            log.debug("Already active.");
            // A scheduled start on a running forced sync turns it into a regular one, so later
            // scheduled stops can end it.
            if (!forced) {
                state.forced = false;
            }
            return false;
        }
        final String manager = cache.settings().sync.remoteManager;
        final FluoBox.Manage.Settings current = cache.settings("localDatabase");
        final String key = current == null ? null : current.key;
        // Needs the remote manager address, a key in the local settings and a license; if any is
        // missing, sync goes INACTIVE with a failure message.
        if (manager == null || key == null || cache.license() == null) {
            final Throwable failure = new Throwable("Can't sync, configuration is invalid.");
            state.update(FluoBox.Manage.SyncStatus.INACTIVE, null, failure, forced);
            log.warning("Can't start sync, configuration is invalid.");
            return false;
        }
        // A license with a null signature still yields a URL, because %s prints null as the text
        // null.
        final String url = syncUrl(manager, current.key, cache.license().signature);
        log.debug("Connecting to remote manager: [{}]", url);
        ws = context().actorOf(Props.create(WebSocketConnectorAdapter.class, url, connector));
        state.update(FluoBox.Manage.SyncStatus.CONNECTING, null, null, forced);
        return true;
    }

    /**
     * Returns false only when a running sync's forced flag differs from the caller's, so scheduled
     * stops leave forced syncs alone and forced stops leave scheduled syncs alone. Stopping when
     * already stopped still returns true and may reschedule.
     */
    private boolean stopSync(final boolean reschedule, final boolean forced) {
        log.debug("Stopping sync..");
        if (ws != null) {
            if (state.forced && !forced) return false;
            if (!state.forced && forced) return false;
            context().stop(ws);
            ws = null;
            if (eventLogger != null) {
                context().stop(eventLogger);
            }
            eventLogger = null;
            // Clears the forced flag as well as the failure.
            state.update(FluoBox.Manage.SyncStatus.INACTIVE, null, null, false);
        } else {
            log.debug("Sync is already stopped.");
        }
        if (reschedule) {
            rescheduleSync();
        }
        return true;
    }

    /**
     * Asks for the metadata of every cached library and expects that many final pages; it does
     * nothing unless sync is ACTIVE.
     */
    private void listMetadata() {
        if (!FluoBox.Manage.SyncStatus.ACTIVE.equals(state.status)) {
            return;
        }
        cache.libraries().values().forEach(library -> ws.tell(new FluoBox.Library.ListMetadata(library), self()));
        syncLibraryFeedbacks = cache.libraries().size();
    }

    /**
     * Sent on every heartbeat and on connect, but only while ACTIVE and only when the status
     * differs from the last one sent.
     */
    private void sendStatus() {
        if (!FluoBox.Manage.SyncStatus.ACTIVE.equals(state.status)) {
            return;
        }
        final FluoBox.Sync.Status status = new FluoBox.Sync.Status(
                cache.settings().key,
                state.lastSync,
                cache.metadata().size(),
                mediaContext.fullyLoaded(),
                Constants.APP_VERSION);
        // Status equality decides whether anything is sent; onConnected clears lastStatus so a new
        // connection always gets one.
        if (status.equals(lastStatus)) {
            return;
        }
        ws.tell(new FluoBox.Sync.UpdateStatus(status), self());
        this.lastStatus = status;
    }

    private void onForceStartSync() {
        final boolean started = startSync(true);
        sender().tell(new FluoBox.Manage.SyncStarted(started), self());
    }

    private void onForceStopSync() {
        final boolean stopped = stopSync(true, true);
        sender().tell(new FluoBox.Manage.SyncStopped(stopped), self());
    }

    private void onReadSyncStatus() {
        sender().tell(new FluoBox.Manage.SyncStateRead(state.immutable()), self());
    }

    private void onReadMediaSyncState() {
        final FluoBox.Sync.MediaSyncState state = new FluoBox.Sync.MediaSyncState(
                cache.metadata().size(),
                mediaContext.fullyLoaded(),
                mediaContext.progress());
        sender().tell(new FluoBox.Sync.MediaSyncStateRead(state), self());
    }

    private void onScheduleListed(final FluoBox.Program.SchedulesListed msg) {
        log.debug("Got remote schedules: [{}]", msg.schedules.size());
        onDiff(DiffHandler.schedule(msg.schedules, cache.schedules("remoteDatabase")));
    }

    private void onBreaksListed(final FluoBox.Program.BreaksListed msg) {
        log.debug("Got remote breaks: [{}]", msg.items.size());
        onDiff(DiffHandler.breaks(msg.items, cache.breaks("remoteDatabase")));
    }

    private void onBlendsListed(final FluoBox.Library.BlendsListed msg) {
        log.debug("Got remote blends: [{}]", msg.blends.size());
        onDiff(DiffHandler.blends(msg.blends, cache.blends("remoteDatabase")));
    }

    private void onTrackListsListed(final FluoBox.Library.TrackListsListed msg) {
        log.debug("Got remote trackLists: [{}]", msg.trackLists.size());
        onDiff(DiffHandler.trackLists(msg.trackLists, cache.trackLists("remoteDatabase")));
    }

    /**
     * Each remote list reply sends its diff to the parent and then counts as one initial-sync
     * reply.
     */
    private void onDiff(final List<Protocol.Feedback> diff) {
        applyDiff(diff);
        checkSyncFeedback();
    }

    /**
     * Remote settings are not applied here; they go to the parent as a SettingsUpdated.
     */
    private void onSettingsRead(final FluoBox.Manage.SettingsRead msg) {
        context().parent().tell(new FluoBox.Manage.SettingsUpdated(msg.settings), self());
    }

    /**
     * A SettingsUpdated from the parent drives metadata listing, while one from any other sender
     * is treated as a pushed update.
     */
    private void onSettingsUpdated(final FluoBox.Manage.SettingsUpdated msg) {
        if (!sender().equals(context().parent())) {
            onUpdateFeedback(msg);
            return;
        }
        listMetadata();
        if (syncRemainingFeedbacks > 0) {
            // Each library will later send a final metadata page that calls checkSyncFeedback.
            // With 2 libraries, 7 becomes 9: the six other replies, this one and two final pages
            // reach zero.
            syncRemainingFeedbacks += msg.settings.libraries.size();
            checkSyncFeedback();
        }
    }

    private void onProfileRead(final FluoBox.Manage.ProfileRead msg) {
        context().parent().tell(new FluoBox.Manage.ProfileUpdated(msg.profile), self());
        checkSyncFeedback();
    }

    private void onLatestVersionRead(final FluoBox.Manage.LatestVersionRead msg) {
        if (msg.version != null) {
            context().parent().tell(new FluoBox.Manage.LatestVersionUpdated(msg.version, msg.updateUrl), self());
        }
        checkSyncFeedback();
    }

    /**
     * Metadata arrives in pages per library; msg.last marks the final page.
     */
    private void onMetadataListed(final FluoBox.Library.MetadataListed msg) {
        log.info("Got [{}] remote metadata for library [{}].", msg.metadata.size(), msg.libraryId);
        final List<FluoBox.Library.TrackMetadata> metadata = new ArrayList<>(msg.metadata);
        // Sorts oldest change first, using updated, else deleted, else created as the timestamp,
        // so later changes to the same track are applied last.
        metadata.sort((meta1, meta2) -> {
            final Long updated1 = meta1.updated != null ? meta1.updated : meta1.deleted != null ? meta1.deleted : meta1.created;
            final Long updated2 = meta2.updated != null ? meta2.updated : meta2.deleted != null ? meta2.deleted : meta2.created;
            if (updated1 < updated2) return -1;
            else if (updated1 > updated2) return 1;
            else return 0;
        });
        final FluoBox.Library.MetadataListed sorted = new FluoBox.Library.MetadataListed(msg.libraryId, metadata, msg.last);
        context().parent().tell(sorted, self());
        loadMedia(sorted);
        // During the initial sync a final page counts toward the countdown. Afterwards it counts
        // down the libraries of a periodic listing, and the last one schedules the next listing.
        if (msg.last) {
            if (syncRemainingFeedbacks > 0) {
                checkSyncFeedback();
            } else {
                syncLibraryFeedbacks--;
                if (syncLibraryFeedbacks == 0) {
                    scheduleMetadataSync();
                }
                state.update(System.currentTimeMillis());
            }
        }
    }

    /**
     * The event logger sees every report reply, but only those with a positive lastKey go on to
     * the parent, held back during the initial sync.
     */
    private void onReportsPosted(final FluoBox.Events.ReportsPosted msg) {
        if (eventLogger != null) {
            eventLogger.tell(msg, self());
        }
        if (msg.lastKey > 0) {
            if (syncRemainingFeedbacks > 0) {
                addToPending(msg);
            } else {
                context().parent().tell(msg, self());
            }
        }
    }

    private void applyDiff(final List<Protocol.Feedback> feedbacks) {
        log.debug("Applying changes to local data.");
        feedbacks.forEach(f -> context().parent().tell(f, self()));
    }

    /**
     * Later entries for a guid win, which relies on the sort above. Created then deleted ends only
     * in toRemove, and deleted then recreated ends only in toLoad.
     */
    private void loadMedia(final FluoBox.Library.MetadataListed msg) {
        final Map<String, FluoBox.Library.TrackMetadata> toLoad = new HashMap<>();
        final Set<String> toRemove = new HashSet<>();
        msg.metadata.forEach(meta -> {
            if (meta.deleted != null) {
                toRemove.add(meta.guid);
                toLoad.remove(meta.guid);
            } else {
                toRemove.remove(meta.guid);
                toLoad.put(meta.guid, meta);
            }
        });
        mediaSync.tell(new MediaSyncDownloader.SyncMedia(toLoad.values(), toRemove), self());
    }

    private void onSyncOptionsUpdated() {
        log.debug("Sync options updated. Rescheduling sync..");
        rescheduleSync();
    }

    private void onActivated() {
        log.debug("Box (re) activated. Rescheduling sync..");
        rescheduleSync();
    }

    private void onFluoBox(final FluoBox msg) {
        if (msg instanceof Protocol.Feedback) {
            onUpdateFeedback((Protocol.Feedback) msg);
        } else {
            unhandled(msg);
        }
    }

    /**
     * Pushed changes are held during the initial sync. Afterwards they are passed to the parent at
     * once and update the last sync time.
     */
    private void onUpdateFeedback(final Protocol.Feedback msg) {
        if (syncRemainingFeedbacks > 0) {
            addToPending(msg);
        } else {
            state.update(System.currentTimeMillis());
            context().parent().tell(msg, self());
        }
    }

    private void addToPending(final Protocol.Feedback msg) {
        // On reaching the cap the whole list is dropped, so the 101st feedback leaves pending with
        // just that one entry.
        if (pending.size() == MAX_PENDING_FEEDBACKS) {
            pending.clear();
        }
        pending.add(msg);
    }

    /**
     * Cancels all three timers first, including the periodic metadata timer, then applies the
     * current schedule type.
     */
    private void rescheduleSync() {
        resetScheduleSyncTimers();
        final FluoBox.Manage.SyncOptions options = cache.settings().sync;
        // With no sync options, the timers stay cancelled and any running sync is left as it is.
        if (options == null) return;
        if (FluoBox.Manage.SyncScheduleType.ALWAYS.equals(options.scheduleType)) {
            state.nextSchedule = -1;
            // Stop then start restarts a regular sync. A forced sync survives the stop, and
            // startSync then finds ws set and returns false.
            stopSync(false, false);
            startSync(false);
        } else if (FluoBox.Manage.SyncScheduleType.SCHEDULE.equals(options.scheduleType)) {
            final Long delay = scheduleSyncDelay(options);
            // No configured day means no window, and nothing else is changed.
            if (delay == null) return;
            if (delay > 0) {
                stopSync(false, false);
                log.debug("Next sync is schedule in: [{}]s", delay / 1000);
                final FiniteDuration duration = FiniteDuration.create(delay, TimeUnit.MILLISECONDS);
                syncStartSchedule = context().system().scheduler().scheduleOnce(
                        duration,
                        self(),
                        START_SCHEDULED_SYNC,
                        context().dispatcher(),
                        self());
                state.nextSchedule = System.currentTimeMillis() + delay;
            } else {
                state.nextSchedule = -1;
                // A non-positive delay means now is inside a window, so sync starts at once.
                startSync(false);
            }
            // Delay is in milliseconds and the window duration in seconds. A window entered 600000
            // ms ago with duration 3600 stops in 3000 s; one starting in 7200000 ms with duration
            // 1800 stops in 9000 s.
            long stopDelay = delay / 1000 + options.schedule.duration;
            log.debug("Sync will stop in: [{}]s", stopDelay);
            final FiniteDuration duration = FiniteDuration.create(stopDelay, TimeUnit.SECONDS);
            syncStopSchedule = context().system().scheduler().scheduleOnce(
                    duration,
                    self(),
                    STOP_SCHEDULED_SYNC,
                    context().dispatcher(),
                    self());
        } else {
            log.warning("Scheduled sync is disabled.");
            state.nextSchedule = -1;
            stopSync(false, false);
        }
    }

    /**
     * Called once per counted reply, and on a final metadata page during the initial sync.
     */
    private void checkSyncFeedback() {
        syncRemainingFeedbacks--;
        if (syncRemainingFeedbacks == 0) {
            state.update(FluoBox.Manage.SyncStatus.ACTIVE, System.currentTimeMillis(), null, null);
            // A forced sync ends as soon as its initial sync completes; stopSync(true, true)
            // matches the forced flag, stops the connection and reschedules.
            if (state.forced) {
                log.debug("Forced sync is completed.");
                stopSync(true, true);
            }
            log.debug("Initial sync completed.");
            // Replayed with ws as sender, which is not the parent, so each feedback now reaches
            // onUpdateFeedback or onReportsPosted with the countdown at zero and is passed on.
            pending.forEach(feedback -> self().tell(feedback, ws));
            pending.clear();
            scheduleMetadataSync();
        }
    }

    /**
     * One-shot timer, so the listing repeats only while each round ends in another call here.
     */
    private void scheduleMetadataSync() {
        final FiniteDuration duration = FiniteDuration.create(LIBRARY_UPDATE_MINUTES, TimeUnit.MINUTES);
        syncLibrarySchedule = context().system().scheduler().scheduleOnce(
                duration,
                self(),
                SYNC_METADATA,
                context().dispatcher(),
                self());
    }

    private void resetScheduleSyncTimers() {
        if (syncStartSchedule != null) {
            syncStartSchedule.cancel();
            syncStartSchedule = null;
        }
        if (syncStopSchedule != null) {
            syncStopSchedule.cancel();
            syncStopSchedule = null;
        }
        if (syncLibrarySchedule != null) {
            syncLibrarySchedule.cancel();
            syncLibrarySchedule = null;
        }
    }

    // Millis until the next scheduled sync window (non-positive while inside one), or null if none is set.
    private static Long scheduleSyncDelay(final FluoBox.Manage.SyncOptions options) {
        final Date now = new Date();
        final long nowTime = now.getTime();
        final Calendar cal = Calendar.getInstance();
        cal.setTime(now);
        final int today = cal.get(Calendar.DAY_OF_WEEK);
        // i runs to 7, so a day whose window today has already ended is found again a week on.
        for (int i = 0; i <= 7; i++) {
            // Maps Calendar's 1 to 7 week days with wraparound, for example today 6 and i 3 give
            // (6+3-1)%7+1 = 2.
            final int day = (today + i - 1) % 7 + 1;
            if (options.schedule.days.contains(day)) {
                final Calendar next = Calendar.getInstance();
                next.setTime(now);
                next.add(Calendar.DAY_OF_WEEK, i);
                // schedule.from is minutes since midnight, so 510 sets 08:30.
                next.set(Calendar.HOUR_OF_DAY, options.schedule.from / 60);
                next.set(Calendar.MINUTE, options.schedule.from % 60);
                next.set(Calendar.SECOND, 0);
                final long nextSync = next.getTime().getTime();
                // Window end, with schedule.duration in seconds.
                final long nextSyncEnd = nextSync + options.schedule.duration * 1000L;
                final long delay = nextSync - nowTime;
                // Inside today's window the non-positive delay is returned; a window already ended
                // is skipped and found again a week later.
                if (delay <= 0 && nowTime < nextSyncEnd) {
                    return delay;
                }
                // The first configured window that starts in the future gives a positive delay.
                if (nowTime < nextSync) {
                    return delay;
                }
            }
        }
        return null;
    }

    /**
     * Inner class, so publish uses the outer actor's bus and log.
     */
    private final class MutableSyncState {

        FluoBox.Manage.SyncStatus status = FluoBox.Manage.SyncStatus.INACTIVE;

        long lastSync = -1;

        Throwable failure = null;

        long nextSchedule = -1;

        boolean forced = false;

        void update(final FluoBox.Manage.SyncStatus state) {
            update(state, null, null, null);
        }

        /**
         * Sets the failure every time, so passing null clears it, while null sync or forced leaves
         * those fields as they were.
         */
        void update(final FluoBox.Manage.SyncStatus state,
                    final Long sync,
                    final Throwable failure,
                    final Boolean forced) {
            log.debug("Switching sync state to [{}].", state);
            this.status = state;
            if (sync != null) {
                this.lastSync = sync;
            }
            this.failure = failure;
            if (forced != null) {
                this.forced = forced;
            }
            publish();
        }

        void update(final long sync) {
            this.lastSync = sync;
            publish();
        }

        private void publish() {
            bus.publish(SYNC_TOPIC, new FluoBox.Manage.SyncStateUpdated(immutable()));
        }

        FluoBox.Manage.SyncState immutable() {
            // Snapshot sent to readers and subscribers; only the failure's message is copied out.
            return new FluoBox.Manage.SyncState(status, lastSync, failure == null ? null : failure.getMessage(), nextSchedule, forced);
        }
    }

    private static String syncUrl(final String manager,
                                  final String key,
                                  final String signature) {
        // URL-safe Base64 of the signature's default-charset bytes; the key goes into the URL as
        // it is.
        final String encoded = signature == null ? null : BASE64_ENCODER.encodeToString(signature.getBytes());
        return String.format(SYNC_FORMAT, manager, key, encoded);
    }

    /**
     * Props come from AkkaSpring, which the Spring annotations here suggest lets Spring supply the
     * constructor's dependencies.
     */
    public static Props props(final ActorSystem system) {
        return AkkaSpring.get(system).props(DataSyncAdapter.class);
    }
}
