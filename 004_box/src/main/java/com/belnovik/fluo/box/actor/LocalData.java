/*
 * Keeps the box's local data as an Akka actor and answers requests against a shared Cache. The
 * constructor starts three child actors (sync, program and library), subscribes to "SyncTopic",
 * tells the parent "ready", checks the license at once and then schedules a check every hour.
 * onReceive sends Program and Library messages to their children. Act requests are either
 * forwarded to the sync child or the parent, or answered from the cache. Feedback messages write
 * incoming state into the cache. Settings changes go to the "localDatabase" or "remoteDatabase"
 * entry, and change events are published on SETTINGS_TOPIC.
 */
package com.belnovik.fluo.box.actor;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Props;
import akka.actor.UntypedActor;
import akka.event.Logging;
import akka.event.LoggingAdapter;

import com.belnovik.actor.ActorMap;
import com.belnovik.actor.spring.AkkaSpring;
import com.belnovik.akka.util.PubSubEventBus;
import com.belnovik.fluo.box.Cache;
import com.belnovik.fluo.box.FluoBox;
import com.belnovik.fluo.box.FluoBox.Events.ReportsPosted;
import com.belnovik.fluo.box.FluoBox.Library;
import com.belnovik.fluo.box.FluoBox.Library.Blend;
import com.belnovik.fluo.box.FluoBox.Library.BlendCreated;
import com.belnovik.fluo.box.FluoBox.Library.DefaultBlendSet;
import com.belnovik.fluo.box.FluoBox.Library.MutableTag;
import com.belnovik.fluo.box.FluoBox.Library.TrackList;
import com.belnovik.fluo.box.FluoBox.Library.TrackListCreated;
import com.belnovik.fluo.box.FluoBox.Library.TrackMetadata;
import com.belnovik.fluo.box.FluoBox.Program;
import com.belnovik.fluo.box.FluoBox.Program.Schedule;
import com.belnovik.fluo.box.FluoBox.Program.ScheduleCreated;
import com.belnovik.fluo.box.FluoBox.Sync.LibrarySync;
import com.belnovik.fluo.box.FluoBox.Sync.ReadMediaSyncState;
import com.belnovik.fluo.box.FluoBoxMutable.MutableSyncData;
import com.belnovik.fluo.box.actor.FluoBoxCore.BoxParams;
import com.belnovik.fluo.box.actor.ManagerAdapter.ActivationCompleted;
import com.belnovik.fluo.box.actor.sync.DataSyncAdapter;
import com.belnovik.fluo.box.manage.FluoBoxManage.Licensing.StreamActivated;
import com.belnovik.fluo.box.util.DataCache;
import com.belnovik.fluo.box.util.Hardware;
import com.belnovik.fluo.box.util.LicenseUtil.Verifier;
import com.belnovik.protocol.Protocol.Act;
import com.belnovik.protocol.Protocol.Feedback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import scala.concurrent.duration.FiniteDuration;

/**
 * Prototype scope makes Spring build a new instance on every lookup, which Akka needs because each
 * actor incarnation must be a fresh object.
 */
@Scope("prototype")
@Component
public class LocalData extends UntypedActor implements FluoBox.Manage {

    /**
     * Message the actor schedules to itself every hour; onReceive matches it with equals, so any
     * equal String sent by others also triggers a check.
     */
    private static final String CHECK_LICENSE = "checkLicense";
    
    /**
     * Topic on the PubSubEventBus that receives each settings-change event this actor publishes,
     * both for local updates and for diffs of remote ones.
     */
    public static final String SETTINGS_TOPIC = "SettingsTopic";

    /**
     * Bus and logger are built during field initialisation, which runs inside actor construction,
     * so context() is already usable here.
     */
    private final PubSubEventBus bus = PubSubEventBus.bus(context().system());
    private final LoggingAdapter log = Logging.getLogger(context().system(), this);
    
    private final ActorMap.Mutable actors;
    private final Cache.Mutable cache;
    private final Verifier verifier;
    private final BoxParams params;
    
    /**
     * Child references are fixed at construction; onSettingsUpdated compares sender() with sync to
     * decide whether to echo settings back.
     */
    private final ActorRef sync;
    private final ActorRef program;
    private final ActorRef library;
    
    /**
     * Order matters: the children exist before any message can be routed, the parent gets "ready"
     * before the first license result, and the immediate checkLicense may already send the parent
     * Activated or "deactivated".
     */
    @Autowired
    public LocalData(ActorMap.Mutable actors, Cache.Mutable cache, Verifier verifier, BoxParams params) throws IOException {
        this.actors = actors;
        this.cache = cache;
        this.verifier = verifier;
        this.params = params;

        //------ Sync
        
        this.sync = context().actorOf(DataSyncAdapter.props(context().system()), "sync");
        
        //------ Program
        
        this.program = context().actorOf(Props.create(ProgramData.class, cache), "program");
        
        //------ Library
        
        this.library = context().actorOf(Props.create(LibraryData.class, cache), "library");
        
        //------
        
        bus.subscribe(self(), "SyncTopic");
        // Akka keeps message order between one sender and one receiver, so the parent sees "ready"
        // before the message that saveLicense sends during the immediate check.
        context().parent().tell("ready", self());
        
        // Immediate check
        checkLicense();

        // 1hr intervals
        FiniteDuration duration = FiniteDuration.create(1, TimeUnit.HOURS);
        // The first tick arrives one hour after construction and then every hour; each tick comes
        // back as CHECK_LICENSE through onReceive, so checks run on the actor's own thread.
        context().system().scheduler().schedule(
                duration
                , duration
                , self()
                , CHECK_LICENSE
                , context().dispatcher()
                , self());
        
    }

    /**
     * Branches are tried in order, so a message that is both a Program and an Act would only reach
     * onProgram; anything unmatched goes to unhandled.
     */
    @Override
    public void onReceive(Object message) throws Exception {
        if (message instanceof Program) {
            onProgram((Program) message);
        } else if (message instanceof Library) {
            onLibrary((Library) message);
        } else if (message instanceof Act) {
            onAct((Act) message);
        } else if (message instanceof Feedback) {
            onFeedback((Feedback) message);
        } else if (message instanceof ActivationCompleted) {
            onActivationCompleted((ActivationCompleted) message);
        } else if (CHECK_LICENSE.equals(message)) {
            checkLicense();
        } else {
            unhandled(message);
        }
    }

    /**
     * On stop the "fluo.box.data.path" entry is removed from the shared ActorMap and the injected
     * cache is closed.
     */
    @Override
    public void postStop() {
        actors.remove("fluo.box.data.path");
        cache.close();
    }

    // Handlers

    private void onProgram(Program message) {
        // Passing sender() rather than self() lets the program child reply straight to the
        // original requester.
        program.tell(message, sender());
    }

    private void onLibrary(Library message) {
        library.tell(message, sender());
    }

    /**
     * Forwarded and unhandled requests leave response null, so this method replies only when it
     * computed an answer itself; forwarded ones are answered by the sync child or the parent,
     * which see the original sender.
     */
    private void onAct(Act message) {
        Object response = null;
        if (message instanceof ReadSyncState) {
            forwardSync(message);
        } else if (message instanceof ReadMediaSyncState) {
            forwardSync(message);
        } else if (message instanceof StartSync) {
            forwardSync(message);
        } else if (message instanceof StopSync) {
            forwardSync(message);
        } else if (message instanceof ReadSettings) {
            response = readSettings();
        } else if (message instanceof SetAutomation) {
            response = setAutomation((SetAutomation) message);
        } else if (message instanceof UpdateCrossfadeOptions) {
            response = updateCrossfade((UpdateCrossfadeOptions) message);
        } else if (message instanceof UpdateRepeatOptions) {
            response = updateRepeatOptions((UpdateRepeatOptions) message);
        } else if (message instanceof UpdateSyncOptions) { 
            response = updateSyncOptions((UpdateSyncOptions) message);
        } else if (message instanceof UpdateStorageOptions) {
            response = updateStorageOptions((UpdateStorageOptions) message);
        } else if (message instanceof UpdateCredentials) { 
            response = updateCredentials((UpdateCredentials) message);
        } else if (message instanceof UpdateNetworkOptions) {
            response = updateNetworkOptions((UpdateNetworkOptions) message);
        } else if (message instanceof UpdateTimezone) {
            response = updateTimezone((UpdateTimezone) message);
        } else if (message instanceof ReadProfile) {
            response = readProfile();
        } else if (message instanceof ReadClonedPreset) {
            response = readClonedPreset();
        } else if (message instanceof ReadBoxLicense) {
            response = readBoxLicense();
        } else if (message instanceof SwitchRadio) {
            forwardParent(message);
        } else if (message instanceof ReadRadioStatus) {
            forwardParent(message);
        } else if (message instanceof ReadLatestVersion) {
            response = readLatestVersion();
        } else if (message instanceof ResetSettings) {
            response = resetSettings();
        } else {
            unhandled(message);
        }

        // A null answer, for example a null cache.latestVersion() from readLatestVersion, means
        // the requester gets no reply at all.
        if (null != response) {
            sender().tell(response, self());
        }
    }

    /**
     * LicenseDisabled and LicenseEnabled carry nothing that is read; only the license already in
     * the cache is re-saved.
     */
    private void onFeedback(Feedback message) {
        if (message instanceof SettingsUpdated) {
            onSettingsUpdated((SettingsUpdated) message);
        } else if (message instanceof ProfileUpdated) {
            onProfileUpdated((ProfileUpdated) message);
        } else if (message instanceof SyncStateUpdated) {
            onSyncStateUpdated((SyncStateUpdated) message);
        } else if (message instanceof ReportsPosted) {
            onReportsPosted((ReportsPosted) message);
        } else if (message instanceof PresetCloned) {
            onPresetCloned((PresetCloned) message);
        } else if (message instanceof LicenseDisabled) {
            onLicenseDisabled();
        } else if (message instanceof LicenseEnabled) {
            onLicenseEnabled();
        } else if (message instanceof LatestVersionUpdated) {
            onLatestVersionUpdated((LatestVersionUpdated) message);
        } else {
            unhandled(message);
        }
    }
    
    // Act Handlers
    
    private SettingsRead readSettings() {
        // Uses the no-argument cache.settings(), the same view that onSettingsUpdated and
        // resetSettings compare, not the raw "localDatabase" entry.
        return new SettingsRead(cache.settings());
    }
    
    /**
     * Local setters share one pattern: copy the "localDatabase" settings into MutableSettings,
     * change one field, write the immutable copy back, then publish and return the same event
     * object, so subscribers and requester see identical data.
     */
    private AutomationSet setAutomation(SetAutomation set) {
        MutableSettings mutable = new MutableSettings(cache.settings("localDatabase"));
        mutable.automation = set.on;
        cache.updateSettings("localDatabase", mutable.immutable());
        
        AutomationSet response = new AutomationSet(set.on);
        
        bus.publish(SETTINGS_TOPIC, response);
        return response;
    }

    private CrossfadeOptionsUpdated updateCrossfade(UpdateCrossfadeOptions update) {
        CrossfadeOptions options = update.options;
        
        MutableSettings mutable = new MutableSettings(cache.settings("localDatabase"));
        mutable.crossfade = options;
        cache.updateSettings("localDatabase", mutable.immutable());
        
        CrossfadeOptionsUpdated response = new CrossfadeOptionsUpdated(update.options);
        
        bus.publish(SETTINGS_TOPIC, response);
        return response;
    }

    private RepeatOptionsUpdated updateRepeatOptions(UpdateRepeatOptions update) {
        RepeatOptions options = update.options;
        
        MutableSettings mutable = new MutableSettings(cache.settings("localDatabase"));
        mutable.repeatOptions = options;
        cache.updateSettings("localDatabase", mutable.immutable());
        
        RepeatOptionsUpdated response = new RepeatOptionsUpdated(update.options);
        
        bus.publish(SETTINGS_TOPIC, response);
        return response;
    }

    private StorageOptionsUpdated updateStorageOptions(UpdateStorageOptions update) {
        StorageOptions options = update.options;
        
        MutableSettings mutable = new MutableSettings(cache.settings("localDatabase"));
        mutable.storage = options;
        cache.updateSettings("localDatabase", mutable.immutable());
        // The new report size is also pushed into cache.reports() at once, so the report store's
        // limit follows the setting without a restart.
        cache.reports().setLimit(options.reportSize);
        
        StorageOptionsUpdated response = new StorageOptionsUpdated(update.options);
        
        bus.publish(SETTINGS_TOPIC, response);
        return response;
    }

    /**
     * Remote settings are stored under "remoteDatabase", and the views before and after are taken
     * through cache.settings() so settingsUpdated can diff them.
     */
    private void onSettingsUpdated(SettingsUpdated updated) {
        log.info("Settings updated.");
        
        Settings prevSettings = cache.settings();
        cache.updateSettings("remoteDatabase", updated.settings);
        Settings updatedSettings = cache.settings();
        
        settingsUpdated(prevSettings, updatedSettings);
        
        // Only when the update came from the sync child is the resulting settings view sent back
        // to it.
        if (sender().equals(sync)) {
            sync.tell(new SettingsUpdated(updatedSettings), self());
        }
    }

    /**
     * Diffs libraries first. For example, previous [a, b] and updated [b, c] add c and remove a.
     * Both changes go into one MutableSyncData that is written and committed once, before any
     * field-level events are published.
     */
    private void settingsUpdated(Settings prevSettings, Settings updatedSettings) {
        MutableSyncData mutableSyncData = new MutableSyncData(cache.syncData());
        for (String library : updatedSettings.libraries) {
            if (!prevSettings.libraries.contains(library)) {
                addLibraryMetadata(library, mutableSyncData);
            }
        }
        for (String library : prevSettings.libraries) {
            if (!updatedSettings.libraries.contains(library)) {
                removeLibraryMetadata(library, mutableSyncData);
            }
        }
        cache.updateSyncData(mutableSyncData.immutable());

        // The commit comes after the library sync data is written and before any event is
        // published.
        cache.commit();
        
        // One event is published for each differing field, in the order automation, crossfade,
        // repeat, sync, default blend, storage, network.
        if (!prevSettings.automation.equals(updatedSettings.automation)) {
            bus.publish(SETTINGS_TOPIC, new AutomationSet(updatedSettings.automation));
        }
        if (!prevSettings.crossfade.equals(updatedSettings.crossfade)) {
            bus.publish(SETTINGS_TOPIC, new CrossfadeOptionsUpdated(updatedSettings.crossfade));
        }
        if (!prevSettings.repeatOptions.equals(updatedSettings.repeatOptions)) {
            bus.publish(SETTINGS_TOPIC, new RepeatOptionsUpdated(updatedSettings.repeatOptions));
        }
        if (!prevSettings.sync.equals(updatedSettings.sync)) {
            bus.publish(SETTINGS_TOPIC, new SyncOptionsUpdated(updatedSettings.sync));
        }
        // Objects.equals is used here because defaultBlend can be null, for example after
        // clearData sets it to null.
        if (!Objects.equals(prevSettings.defaultBlend, updatedSettings.defaultBlend)) {
            bus.publish(SETTINGS_TOPIC, new DefaultBlendSet(updatedSettings.defaultBlend));
        }
        if (!prevSettings.storage.equals(updatedSettings.storage)) {
            // Keeps the report store's limit in step when the storage options changed remotely, as
            // updateStorageOptions does for local changes.
            cache.reports().setLimit(updatedSettings.storage.reportSize);
            bus.publish(SETTINGS_TOPIC, new StorageOptionsUpdated(updatedSettings.storage));
        }
        if (!prevSettings.network.equals(updatedSettings.network)) {
            bus.publish(SETTINGS_TOPIC, new NetworkOptionsUpdated(updatedSettings.network));
        }
    }

    private SyncOptionsUpdated updateSyncOptions(UpdateSyncOptions update) {
        SyncOptions options = update.options;
        
        MutableSettings mutable = new MutableSettings(cache.settings("localDatabase"));
        mutable.sync = options;
        cache.updateSettings("localDatabase", mutable.immutable());
        
        SyncOptionsUpdated response = new SyncOptionsUpdated(update.options);
        
        bus.publish(SETTINGS_TOPIC, response);
        return response;
    }

    /**
     * Credentials are kept apart from settings, committed right away and not published on the bus.
     */
    private CredentialsUpdated updateCredentials(UpdateCredentials update) {
        cache.updateCredentials(update.credentials);
        cache.commit();

        return new CredentialsUpdated(update.credentials);
    }
    
    private NetworkOptionsUpdated updateNetworkOptions(UpdateNetworkOptions update) {
        NetworkOptions options = update.options;
        
        MutableSettings mutable = new MutableSettings(cache.settings("localDatabase"));
        mutable.network = options;
        cache.updateSettings("localDatabase", mutable.immutable());
        
        NetworkOptionsUpdated response = new NetworkOptionsUpdated(update.options);
        
        bus.publish(SETTINGS_TOPIC, response);
        return response;
    }

    /**
     * The timezone change is written to "localDatabase" and returned to the requester, but no
     * event is published for it.
     */
    private TimezoneUpdated updateTimezone(UpdateTimezone update) {
        MutableSettings mutable = new MutableSettings(cache.settings("localDatabase"));
        mutable.timezone = update.timezone;
        cache.updateSettings("localDatabase", mutable.immutable());
        
        return new TimezoneUpdated(update.timezone);
    }

    /**
     * A fresh MutableSettings holds only presetChannel and key from the old settings, and every
     * other local field takes the MutableSettings defaults. settingsUpdated then publishes an
     * event for each field that changed and adjusts library metadata.
     */
    private SettingsUpdated resetSettings() {
        log.info("Resetting local settings.");
        
        Settings prevSettings = cache.settings();
        
        MutableSettings mutable = new MutableSettings();
        mutable.presetChannel = prevSettings.presetChannel;
        mutable.key = prevSettings.key;
        cache.updateSettings("localDatabase", mutable.immutable());
        
        Settings updatedSettings = cache.settings();
        
        settingsUpdated(prevSettings, updatedSettings);
        
        return new SettingsUpdated(updatedSettings);
    }
    
    private ProfileRead readProfile() {
        return new ProfileRead(cache.profile());
    }

    /**
     * The remote profile is stored under "remoteDatabase"; readProfile later returns the
     * no-argument cache.profile().
     */
    private void onProfileUpdated(ProfileUpdated updated) {
        log.info("Profile updated.");
        cache.updateProfile("remoteDatabase", updated.profile);
    }

    /**
     * Records the last posted report key in sync data and commits it.
     */
    private void onReportsPosted(ReportsPosted posted) {
        MutableSyncData mutable = new MutableSyncData(cache.syncData());
        mutable.reportsPosted = posted.lastKey;
        cache.updateSyncData(mutable.immutable());
        
        cache.commit();
    }
    
    private ClonedPresetRead readClonedPreset() {
        return new ClonedPresetRead(cache.settings().presetChannel);
    }
    
    /**
     * Cloning first snapshots the settings and clears the local data. It then swaps the
     * per-channel DataCache, loads the cloned schedules, blends and track lists while announcing
     * each on "ProgramTopic", and points presetChannel at the new channel. Finally it diffs the
     * settings so library metadata and settings events follow.
     */
    private void onPresetCloned(PresetCloned cloned) {
        log.info("Cloning preset channel [{}].", cloned.channel);

        Settings prevSettings = cache.settings();

        clearData("localDatabase");
        
        // The two fixed lists are put after clearData has emptied the local track lists, so they
        // are the only local lists left.
        cache.trackLists.put("localDatabase", new TrackList("favorites", "Favorites", -1, new ArrayList<>()));
        cache.trackLists.put("localDatabase", new TrackList("blacklist", "Blacklist", -1, new ArrayList<>()));
        
        String clonedChannel = prevSettings.presetChannel;
        String dbParentPath = params.dbPath;

        // A null presetChannel means no channel was cloned before, so no DataCache needs removing.
        if (null != clonedChannel) {
            // Release the previously cloned channel database before deleting it.
            DataCache dataCache = cache.removeDataCache(clonedChannel);
            if (null != dataCache) {
                dataCache.deleteDB();
            }
        }
        
        // The channel database lives under params.dbPath; for example, dbPath "/data" and channel
        // "x" give "/data/x".
        cache.putDataCache(cloned.channel, new DataCache(dbParentPath + "/" + cloned.channel));

        for(Schedule schedule : cloned.schedules) {
            cache.schedules.put(cloned.channel, schedule);
            bus.publish("ProgramTopic", new ScheduleCreated(schedule));
        }

        for (Blend blend : cloned.blends) {
            cache.blends.put(cloned.channel, blend);
            bus.publish("ProgramTopic", new BlendCreated(blend));
        }

        for(TrackList trackList : cloned.trackLists) {
            cache.trackLists.put(cloned.channel, trackList);
            bus.publish("ProgramTopic", new TrackListCreated(trackList));
        }
        
        // Without cloned libraries the channel's settings are left unchanged, so
        // cloned.defaultBlend is not applied either.
        if (null != cloned.libraries) {
            MutableSettings settings = new MutableSettings(cache.settings(cloned.channel));
            settings.libraries.addAll(cloned.libraries);
            settings.defaultBlend = cloned.defaultBlend;
            cache.updateSettings(cloned.channel, settings.immutable());
        }

        MutableSettings settings = new MutableSettings(cache.settings("localDatabase"));
        settings.presetChannel = cloned.channel;
        cache.updateSettings("localDatabase", settings.immutable());

        Settings updatedSettings = cache.settings();
        
        settingsUpdated(prevSettings, updatedSettings);
        
        // Metadata sync is requested only when the library set seen through cache.settings()
        // differs after the clone.
        if (!prevSettings.libraries.equals(updatedSettings.libraries)) {
            sync.tell("SYNC_METADATA", self());
        }
    }

    /**
     * The activation is stored in every case. A null StreamActivated clears the local key and
     * sends Activated(null) only to the requester. Otherwise the key and a license marked valid
     * are saved and committed, then announced to the bus, the parent and the requester.
     */
    private void onActivationCompleted(ActivationCompleted completed) {
        cache.updateActivation(completed.activation);
        
        StreamActivated activated = completed.activated;
        if (null == activated) {
            MutableSettings mutable = new MutableSettings(cache.settings("localDatabase"));
            mutable.key = null;
            cache.updateSettings("localDatabase", mutable.immutable());
            
            completed.sender.tell(new Activated(null), self());
        } else {
            MutableSettings mutable = new MutableSettings(cache.settings("localDatabase"));
            mutable.key = activated.level.key;
            cache.updateSettings("localDatabase", mutable.immutable());
            // Arguments follow the BoxLicense order used in saveLicense: key, name, start, end,
            // signature, valid flag, then level.name in the slot that saveLicense fills from
            // license.username.
            cache.updateLicense(new BoxLicense(activated.level.activated.license
                    , activated.licenseName
                    , activated.level.activated.start
                    , activated.level.activated.end
                    , activated.signature
                    , true
                    , activated.level.name));
            cache.commit();
            
            // Publish the activation on the settings topic
            Activated responseActivated = new Activated(completed.activation);
            bus.publish(SETTINGS_TOPIC, responseActivated);
            
            // Let parent to know that we are activated
            context().parent().tell(responseActivated, sender());
            // Tell back to initial sender that activation is done.
            completed.sender.tell(responseActivated, self());
        }
    }
    
    private BoxLicenseRead readBoxLicense() {
        return new BoxLicenseRead(cache.license());
    }
    
    /**
     * Without a stored license nothing happens; otherwise saveLicense also notifies the parent.
     */
    private void onLicenseDisabled() {
        if (null != cache.license()) {
            saveLicense(cache.license(), false);
        }
    }
    
    private void onLicenseEnabled() {
        if (null != cache.license()) {
            saveLicense(cache.license(), true);
        }
    }
    
    /**
     * Only lastSync is persisted and committed; the whole status lives only in the in-memory
     * cache.syncState field.
     */
    private void onSyncStateUpdated(SyncStateUpdated updated) {
        MutableSyncData mutable = new MutableSyncData(cache.syncData());
        mutable.lastSync = updated.status.lastSync;
        cache.updateSyncData(mutable.immutable());
        
        cache.commit();
        
        cache.syncState = updated.status;
    }
    
    private LatestVersionRead readLatestVersion() {
        return cache.latestVersion();
    }
    
    private void onLatestVersionUpdated(LatestVersionUpdated updated) {
        cache.updateLatestVersion(updated);
    }
    
    // Util
    
    private void addLibraryMetadata(String library, MutableSyncData syncData) {
        // A new library starts with a LibrarySync position of 0.
        cache.addMetadataMap(library);
        syncData.libraries.put(library, new LibrarySync(library, 0));
    }

    /**
     * Each tag of every removed track is fetched once through mutableTag(tag, updatedTags), which
     * collects all tag changes in one map. After the metadata and the library's sync entry are
     * removed, updateTags applies that map together with syncData.
     */
    private void removeLibraryMetadata(String library, MutableSyncData syncData) {
        if ("defaultLibrary".equals(library)) {
            // The default library is never removed.
            return;
        }
        
        Map<String, TrackMetadata> toRemove = cache.metadata.getAll(library);
        Map<String, MutableTag> updatedTags = new HashMap<>();
        for (TrackMetadata metadata : toRemove.values()) {
            for (String tag : metadata.tags) {
                cache.mutableTag(tag, updatedTags).remove(metadata);
            }
        }
        cache.metadata.removeAll(library);
        syncData.libraries.remove(library);
        
        cache.updateTags(updatedTags, syncData);
    }
    
    /**
     * With no license stored nothing is checked. If the clock is now before the stored
     * lastTimeCheck, the license is saved invalid and lastTimeCheck is not moved. For example, a
     * stored 1000 and now 900 fail every check until now reaches 1000.
     */
    private void checkLicense() {
        BoxLicense license = cache.license();
        if (null == license) {
            return;
        }
        
        long now = System.currentTimeMillis();

        if (now < cache.syncData().lastTimeCheck) {
            log.warning("Clock change detected: {} - {}", now, cache.syncData().lastTimeCheck);
            saveLicense(license, false);
            return;
        }

        // The check time is committed before verification, so a later clock rollback is measured
        // against this moment.
        MutableSyncData syncData = new MutableSyncData(cache.syncData());
        syncData.lastTimeCheck = now;
        cache.updateSyncData(syncData.immutable());
        
        cache.commit();

        boolean valid = true;
        // The signature is verified against the license fields, the local settings key and the
        // hardware MAC address; expiry is tested only when verification passes.
        if (!verifier.verify(license.key, license.name, cache.settings().key, Hardware.MAC_ADDRESS, license.start, license.end, license.signature)) {
            valid = false;
            log.debug("License verification failed.");
        } else if (license.end <= now) {
            valid = false;
            log.debug("License expired: {} - {}", license.end, now);
        }

        saveLicense(license, valid);
    }
    
    /**
     * Every call rebuilds the license with the given flag, commits it and notifies the parent, so
     * each hourly check sends the parent either Activated or "deactivated".
     */
    private void saveLicense(BoxLicense license, boolean valid) {
        log.debug("License saved, valid = {}", valid);
        
        cache.updateLicense(new BoxLicense(license.key
                , license.name
                , license.start
                , license.end
                , license.signature
                , valid
                , license.username));
        cache.commit();
        
        // Notify the parent of the license state.
        if (valid) {
            // The Activated message carries the license key and the remote manager URL from the
            // current sync settings.
            String url = cache.settings().sync.remoteManager;
            context().parent().tell(new Activated(new Activation(license.key, url)), self());
        } else {
            context().parent().tell("deactivated", self());
        }
    }
    
    /**
     * cache.data must hold an entry for db, otherwise dataCache.settings() throws
     * NullPointerException. Libraries and defaultBlend are cleared through updateSettings, while
     * blends, schedules, track lists and breaks are cleared directly on the DataCache.
     */
    private void clearData(String db) {
        DataCache dataCache = cache.data.get(db);
        MutableSettings mutable = new MutableSettings(dataCache.settings());
        
        mutable.libraries.clear();
        mutable.defaultBlend = null;
        cache.updateSettings(db, mutable.immutable());
        
        dataCache.blends().clear();
        
        dataCache.schedules().clear();
        
        dataCache.trackLists().clear();
        
        dataCache.breaks().clear();
    }
    
    // Forwards
    
    private void forwardSync(Act message) {
        // The original sender is kept, so the sync child answers the requester directly.
        sync.tell(message, sender());
    }
    
    private void forwardParent(Act message) {
        // Radio switching and status requests are answered by the parent, again with the original
        // sender kept.
        context().parent().tell(message, sender());
    }
    
    /**
     * Props come from AkkaSpring, so Spring builds each instance and supplies the autowired
     * constructor arguments.
     */
    public static Props props(ActorSystem system) {
        return AkkaSpring.get(system).props(LocalData.class);
    }

}
