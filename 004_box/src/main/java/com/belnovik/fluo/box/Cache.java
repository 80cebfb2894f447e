/*
 * Defines the read API for the box's library, programming, management and sync state, and a
 * Mutable implementation that keeps that state in a MapDB file database plus several named
 * DataCache stores. Blends, track lists, breaks and schedules from every registered DataCache are
 * gathered into NamespaceMaps under the cache's name, so the no-argument getters see all stores
 * while the db-argument getters see one. Settings and profile are re-merged from the stores, in a
 * fixed key order, whenever a store is added, removed or updated. Tags, metadata and a misc map of
 * single records (sync data, credentials, license, activation, latest version) live in the file
 * database, and writes there become durable only after commit().
 */
package com.belnovik.fluo.box;

import com.belnovik.fluo.box.actor.FluoBoxCore;
import com.belnovik.fluo.box.util.DataCache;
import com.belnovik.fluo.box.util.FluoBoxProtobufSerializer;
import com.belnovik.fluo.box.util.Hardware;
import com.belnovik.fluo.box.util.NamespaceMap;
import com.belnovik.fluo.box.util.ReportsCache;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.mapdb.Serializer;

import static java.util.Collections.unmodifiableList;
import static java.util.Collections.unmodifiableMap;

public interface Cache extends FluoBox.Library, FluoBox.Manage, FluoBox.Program, FluoBox.Sync {

    /**
     * MISC and TAGS name hash maps opened in the box database; METADATA is the prefix used by
     * metaName.
     */
    String METADATA = "metadata";
    String MISC = "misc";
    String TAGS = "tags";
    String TRACK_LISTS = "trackLists";

    /**
     * Keys of the single records stored in the misc map.
     */
    String SYNC_KEY = "sync.key";
    String CREDENTIALS_KEY = "credentials.key";
    String LICENSE_KEY = "license.key";
    String ACTIVATION_KEY = "activation.key";
    String LATEST_VERSION_KEY = "latest.version.key";

    String DEFAULT_LIBRARY = "defaultLibrary";

    String FAVORITES = "favorites";
    String BLACKLIST = "blacklist";

    /**
     * Only appears in the error message when the parameters carry no database path; the path
     * itself comes from BoxParams.dbPath.
     */
    String DATABASE_PARENT_PATH_PROPERTY = "com.belnovik.fluo.box.db.path";
    /**
     * Suffixes appended to that path: the MapDB file and the local and remote DataCache locations.
     */
    String BOX_DB_FILE_PATH = "/boxDB";
    String LOCAL_DB_FILE_PATH = "/localDB";
    String REMOTE_DB_FILE_PATH = "/remoteDB";


    /**
     * Names under which the local and remote DataCache stores are registered in data;
     * updateDataKeysOrder puts them first and last.
     */
    String LOCAL_DB = "localDatabase";
    String REMOTE_DB = "remoteDatabase";

    /**
     * Builds the name of a library's metadata map, e.g. library "rock" gives "metadata-rock",
     * which addMetadataMap opens in the box database.
     */
    static String metaName(String library) {
        return METADATA + "-" + library;
    }

    /**
     * Draws random longs, writes them in base 36 without the minus sign of negative values, and
     * retries until the result is absent from keys; keys is only read, so the caller must add the
     * returned key itself.
     */
    static String generateKey(Set<String> keys) {
        String key;
        do {
            key = Long.toString(RANDOM.nextLong(), 36).replace("-", "");
        } while (keys.contains(key));
        return key;
    }

    Map<String, FluoBox.Library.TrackMetadata> metadata();

    Map<String, FluoBox.Library.Tag> tags();

    Map<String, FluoBox.Library.Blend> blends();

    Map<String, FluoBox.Library.Blend> blends(String db);

    Map<String, FluoBox.Library.TrackList> trackLists();

    Map<String, FluoBox.Library.TrackList> trackLists(String db);

    Map<String, FluoBox.Program.Break> breaks();

    Map<String, FluoBox.Program.Break> breaks(String db);

    Map<String, FluoBox.Program.Schedule> schedules();

    Map<String, FluoBox.Program.Schedule> schedules(String db);

    ReportsCache reports();

    FluoBox.Manage.Settings settings(String db);

    FluoBox.Manage.Settings settings();

    FluoBox.Manage.Profile profile(String db);

    FluoBox.Manage.Profile profile();

    FluoBox.Sync.SyncData syncData();

    FluoBox.Manage.SyncState syncState();

    Map<String, FluoBox.Library.TagIndex> indexes();

    Map<String, FluoBox.Sync.LibrarySync> libraries();

    FluoBox.Manage.Credentials credentials();

    FluoBox.Manage.BoxLicense license();

    FluoBox.Manage.Activation activation();

    FluoBox.Manage.LatestVersionRead latestVersion();

    /**
     * Shared by every generateKey call; seeded from System.nanoTime, so keys differ between runs.
     */
    Random RANDOM = new Random(System.nanoTime());

    /**
     * Backs the Cache API with live maps; the public fields let callers mutate the namespaced maps
     * directly while the interface getters return read-only views.
     */
    class Mutable implements Cache {

        private static final FluoBox.Manage.Credentials DEFAULT_CREDENTIALS =
                new FluoBox.Manage.Credentials("admin", "admin");

        /**
         * Every registered DataCache by name; its key set drives the merge order held in dataKeys.
         */
        public final Map<String, DataCache> data = new ConcurrentHashMap<>();
        /**
         * Sorted, unmodifiable copy of data's keys, rebuilt on every put or remove so
         * mergeSettings and mergeProfile walk the stores local first and remote last.
         */
        private List<String> dataKeys = unmodifiableList(new ArrayList<>());

        /**
         * Track metadata per library namespace, each entry keyed by its guid; filled by
         * addMetadataMap.
         */
        public final NamespaceMap<String, FluoBox.Library.TrackMetadata> metadata =
                new NamespaceMap<>(meta -> meta.guid);

        /**
         * The persistent tag map in the first constructor, the caller's map in the second;
         * updateTags writes it and tags() hands out only the read-only wrapper.
         */
        public final Map<String, FluoBox.Library.Tag> tags;
        private final Map<String, FluoBox.Library.Tag> unmodifiableTags;

        public final NamespaceMap<String, FluoBox.Library.Blend> blends =
                new NamespaceMap<>(item -> item.key);

        public final NamespaceMap<String, FluoBox.Library.TrackList> trackLists =
                new NamespaceMap<>(l -> l.key);

        public final NamespaceMap<String, FluoBox.Program.Break> breaks =
                new NamespaceMap<>(item -> item.key);

        public final NamespaceMap<String, FluoBox.Program.Schedule> schedules =
                new NamespaceMap<>(schedule -> schedule.key);


        /**
         * Lookup maps rebuilt from syncData by updateSyncData; each rebuild assigns fresh maps, so
         * a view fetched earlier from indexes() or libraries() keeps showing the old contents.
         */
        private Map<String, FluoBox.Library.TagIndex> indexes = new ConcurrentHashMap<>();
        private Map<String, FluoBox.Library.TagIndex> unmodifiableIndexes = unmodifiableMap(indexes);
        private Map<String, FluoBox.Sync.LibrarySync> libraries = new ConcurrentHashMap<>();
        private Map<String, FluoBox.Sync.LibrarySync> unmodifiableLibraries = unmodifiableMap(libraries);

        /**
         * Holds the single records stored under the *_KEY constants.
         */
        private Map<String, FluoBox> misc;
        private final DB database;
        private final ReportsCache reports;

        private FluoBox.Sync.SyncData syncData;
        private FluoBox.Manage.Credentials credentials;
        private FluoBox.Manage.BoxLicense license;
        private FluoBox.Manage.Activation activation;

        /**
         * Starts INACTIVE on every construction and is not persisted by this class.
         */
        public FluoBox.Manage.SyncState syncState = new FluoBox.Manage.SyncState(FluoBox.Manage.SyncStatus.INACTIVE);
        /**
         * Replaced, never edited, by mergeSettings; this empty value is only seen before the first
         * putDataCache.
         */
        private FluoBox.Manage.Settings settings = new FluoBox.Manage.Settings();
        private FluoBox.Manage.Profile profile = new FluoBox.Manage.Profile();
        private FluoBox.Manage.LatestVersionRead latestVersion;

        /**
         * Opens or creates all stores under params.dbPath; the order of steps matters, since
         * settings() only reflects stored values once the local and remote stores have been merged
         * in.
         */
        public Mutable(FluoBoxCore.BoxParams params) {

            String path = params.dbPath;

            if (path == null) {
                throw new RuntimeException(DATABASE_PARENT_PATH_PROPERTY + " is not set.");
            }

            // Only the parent directory is created here; MapDB creates the boxDB file itself.
            File dbFile = new File(path + BOX_DB_FILE_PATH);
            File dbParent = dbFile.getParentFile();

            if (!dbParent.exists() && !dbParent.mkdirs()) {
                throw new RuntimeException("Could not create database parent directory.");
            }

            // Transactions are enabled, so writes to the misc, tags and metadata maps reach disk
            // only through commit().
            database = DBMaker
                    .fileDB(path + BOX_DB_FILE_PATH)
                    .transactionEnable()
                    .make();

            // The local store is registered before the favorites check so that lists it already
            // holds are found.
            putDataCache(LOCAL_DB, new DataCache(path + LOCAL_DB_FILE_PATH));

            // The check goes through the merged view of the stores registered so far, so each
            // built-in list is added to the local namespace only when none of them has it yet.
            if (!trackLists().containsKey(FAVORITES)) {
                trackLists.put(LOCAL_DB, new FluoBox.Library.TrackList(FAVORITES, "Favorites", -1, new ArrayList<>()));
            }

            if (!trackLists().containsKey(BLACKLIST)) {
                trackLists.put(LOCAL_DB, new FluoBox.Library.TrackList(BLACKLIST, "Blacklist", -1, new ArrayList<>()));
            }

            // Registered after the built-in lists, so a remote list with the same key does not
            // stop them being created locally.
            putDataCache(REMOTE_DB, new DataCache(path + REMOTE_DB_FILE_PATH));

            FluoBoxProtobufSerializer serializer = FluoBoxProtobufSerializer.INSTANCE;

            misc = database.hashMap(MISC, Serializer.STRING, serializer).createOrOpen();
            tags = database.hashMap(TAGS, Serializer.STRING, serializer).createOrOpen();
            unmodifiableTags = unmodifiableMap(tags);

            // When no sync record is stored, one is built from the current tags, each with its
            // track count, and from every configured library at 0; it is not written to misc here.
            syncData = (FluoBox.Sync.SyncData) misc.get(SYNC_KEY);

            if (syncData == null) {
                List<FluoBox.Library.TagIndex> indexes = new ArrayList<>();
                for (FluoBox.Library.Tag tag : tags.values()) {
                    indexes.add(new FluoBox.Library.TagIndex(tag.key, tag.tracks.size()));
                }
                List<FluoBox.Sync.LibrarySync> updates = new ArrayList<>();
                for (String library : settings().libraries) {
                    updates.add(new FluoBox.Sync.LibrarySync(library, 0));
                }
                syncData = new FluoBox.Sync.SyncData(updates, indexes, -1, 0, 0);
            }
            // Rebuilds indexes and libraries from whichever sync record was chosen.
            updateSyncData();


            // A preset channel adds a third store at dbPath/<preset>, ordered between local and
            // remote by updateDataKeysOrder.
            String preset = settings().presetChannel;

            if (preset != null) {
                putDataCache(preset, new DataCache(path + "/" + preset));
            }

            // Metadata maps are opened for the default library and for each configured library,
            // each as its own namespace.
            addMetadataMap(DEFAULT_LIBRARY);
            settings().libraries.forEach(this::addMetadataMap);

            // Settings have been merged by now, and mergeSettings always supplies storage, so
            // reportSize is available.
            reports = new ReportsCache(new File(params.dbPath));
            reports.setLimit(settings().storage.reportSize);

            // Missing stored credentials fall back to the built-in default pair, which is not
            // written to misc.
            credentials = (FluoBox.Manage.Credentials) misc.get(CREDENTIALS_KEY);
            if (credentials == null) {
                credentials = DEFAULT_CREDENTIALS;
            }

            license = (FluoBox.Manage.BoxLicense) misc.get(LICENSE_KEY);

            // A license stored without a username is rebuilt in memory with the same fields and
            // Hardware.MAC_ADDRESS as the last argument; the stored copy stays unchanged until
            // updateLicense.
            if (license != null && license.username == null) {
                license = new FluoBox.Manage.BoxLicense(
                        license.key,
                        license.name,
                        license.start,
                        license.end,
                        license.signature,
                        license.valid,
                        Hardware.MAC_ADDRESS);
            }

            activation = (FluoBox.Manage.Activation) misc.get(ACTIVATION_KEY);

            // A missing record becomes an empty one, so latestVersion() does not return null after
            // this constructor.
            latestVersion = (FluoBox.Manage.LatestVersionRead) misc.get(LATEST_VERSION_KEY);

            if (latestVersion == null) {
                latestVersion = new FluoBox.Manage.LatestVersionRead(null, null);
            }
        }

        /**
         * Builds an instance from in-memory maps with no file database or reports; metadata goes
         * under DEFAULT_LIBRARY and the other maps become the local store.
         */
        public Mutable(Map<String, FluoBox.Library.TrackMetadata> metadata,
                       ConcurrentMap<String, FluoBox.Library.Tag> tags,
                       ConcurrentMap<String, FluoBox.Library.Blend> blends,
                       ConcurrentMap<String, FluoBox.Library.TrackList> trackLists,
                       ConcurrentMap<String, FluoBox.Program.Break> breaks,
                       ConcurrentMap<String, FluoBox.Program.Schedule> schedules,
                       FluoBox.Manage.Settings settings,
                       FluoBox.Manage.Profile profile,
                       FluoBox.Sync.SyncData syncData,
                       FluoBox.Manage.Credentials credentials,
                       FluoBox.Manage.BoxLicense license) {

            this.metadata.putAll(DEFAULT_LIBRARY, metadata);

            this.tags = tags;
            this.unmodifiableTags = unmodifiableMap(tags);

            DataCache localData = new DataCache(blends, trackLists, breaks, schedules, settings, profile);
            putDataCache(LOCAL_DB, localData);
            this.syncData = syncData;
            // Must follow the syncData assignment, since it reads syncData.indexes and
            // syncData.libraries.
            updateSyncData();

            this.credentials = credentials == null ? DEFAULT_CREDENTIALS : credentials;

            this.license = license;


            // These nulls are why commit and close test the fields before use.
            database = null;
            reports = null;
        }

        /**
         * Commits the box database first, then each DataCache.
         */
        public void commit() {
            if (database != null) {
                database.commit();
            }
            data.values().forEach(DataCache::commitDB);
        }

        public void close() {
            if (database != null) {
                database.close();
            }
            if (reports != null) {
                reports.close();
            }
            data.values().forEach(DataCache::close);
        }

        /**
         * Registers a store and copies its blends, lists, breaks and schedules into the namespaced
         * maps under name, then recomputes key order and re-merges settings and profile; reusing a
         * name replaces the entry in data.
         */
        public void putDataCache(String name, DataCache cache) {
            data.put(name, cache);
            blends.putAll(name, cache.blends());
            trackLists.putAll(name, cache.trackLists());
            breaks.putAll(name, cache.breaks());
            schedules.putAll(name, cache.schedules());
            dataKeys = updateDataKeysOrder(data.keySet());
            mergeSettings();
            mergeProfile();
        }

        /**
         * Reverses putDataCache: drops the store and its namespace from every namespaced map, then
         * re-merges; returns null when name was not registered.
         */
        public DataCache removeDataCache(String name) {
            DataCache dataCache = data.remove(name);
            blends.removeAll(name);
            trackLists.removeAll(name);
            breaks.removeAll(name);
            schedules.removeAll(name);
            dataKeys = updateDataKeysOrder(data.keySet());
            mergeSettings();
            mergeProfile();
            return dataCache;
        }

        public Map<String, FluoBox.Library.TrackMetadata> metadata() {
            return metadata.view();
        }

        public Map<String, FluoBox.Library.Tag> tags() {
            return unmodifiableTags;
        }

        public Map<String, FluoBox.Library.Blend> blends() {
            return blends.view();
        }

        /**
         * Throws NullPointerException when db names no registered store, unlike settings(db) and
         * profile(db), which fall back to empty objects.
         */
        public Map<String, FluoBox.Library.Blend> blends(String db) {
            return unmodifiableMap(data.get(db).blends());
        }

        public Map<String, FluoBox.Library.TrackList> trackLists() {
            return trackLists.view();
        }

        public Map<String, FluoBox.Library.TrackList> trackLists(String db) {
            return unmodifiableMap(data.get(db).trackLists());
        }

        public Map<String, FluoBox.Program.Break> breaks() {
            return breaks.view();
        }

        public Map<String, FluoBox.Program.Break> breaks(String db) {
            return unmodifiableMap(data.get(db).breaks());
        }

        public Map<String, FluoBox.Program.Schedule> schedules() {
            return schedules.view();
        }

        public Map<String, FluoBox.Program.Schedule> schedules(String db) {
            return unmodifiableMap(data.get(db).schedules());
        }

        public ReportsCache reports() {
            return reports;
        }

        /**
         * An unknown db yields a fresh empty Settings rather than null.
         */
        public FluoBox.Manage.Settings settings(String db) {
            DataCache dataCache = data.get(db);
            return dataCache == null ? new FluoBox.Manage.Settings() : dataCache.settings();
        }

        public FluoBox.Manage.Settings settings() {
            return settings;
        }

        public FluoBox.Manage.Profile profile(String db) {
            DataCache dataCache = data.get(db);
            return dataCache == null ? new FluoBox.Manage.Profile() : dataCache.profile();
        }

        public FluoBox.Manage.Profile profile() {
            return profile;
        }

        public FluoBox.Sync.SyncData syncData() {
            return syncData;
        }

        public FluoBox.Manage.SyncState syncState() {
            return syncState;
        }

        public Map<String, FluoBox.Library.TagIndex> indexes() {
            return unmodifiableIndexes;
        }

        public Map<String, FluoBox.Sync.LibrarySync> libraries() {
            return unmodifiableLibraries;
        }

        public FluoBox.Manage.Credentials credentials() {
            return credentials;
        }

        public FluoBox.Manage.BoxLicense license() {
            return license;
        }

        public FluoBox.Manage.Activation activation() {
            return activation;
        }

        public FluoBox.Manage.LatestVersionRead latestVersion() {
            return latestVersion;
        }

        /**
         * Normalises name with tagKey and returns one MutableTag per key within a batch: the first
         * request copies the stored Tag or creates a new one, and later requests for e.g. "Rock"
         * and "rock " return the same object from cached. Pass the same cached map to updateTags
         * to apply the batch.
         */
        public FluoBox.Library.MutableTag mutableTag(String name, Map<String, FluoBox.Library.MutableTag> cached) {
            String key = tagKey(name);
            FluoBox.Library.MutableTag mutable = cached.get(key);
            if (mutable == null) {
                FluoBox.Library.Tag tag = tags.get(key);
                mutable = tag == null ? new FluoBox.Library.MutableTag(key, name) : new FluoBox.Library.MutableTag(tag);
                cached.put(key, mutable);
            }
            return mutable;
        }

        /**
         * Updates misc but does not commit; the record is durable only after commit().
         */
        public void updateCredentials(FluoBox.Manage.Credentials credentials) {
            this.credentials = credentials;
            misc.put(CREDENTIALS_KEY, credentials);
        }

        public void updateLicense(FluoBox.Manage.BoxLicense license) {
            this.license = license;
            ((Map) misc).put(LICENSE_KEY, license);
        }

        /**
         * Unlike updateCredentials and updateLicense, commits the box database at once, which also
         * commits any other pending writes.
         */
        public void updateActivation(FluoBox.Manage.Activation activation) {
            this.activation = activation;
            ((Map) misc).put(ACTIVATION_KEY, activation);
            database.commit();
        }

        public void updateLatestVersion(FluoBox.Manage.LatestVersionUpdated updated) {
            this.latestVersion = new FluoBox.Manage.LatestVersionRead(updated.version, updated.updateUrl);
            misc.put(LATEST_VERSION_KEY, latestVersion);
            database.commit();
        }

        /**
         * Stores the new record in misc without committing, then rebuilds the lookup maps from it.
         */
        public void updateSyncData(FluoBox.Sync.SyncData syncData) {
            this.syncData = syncData;
            misc.put(SYNC_KEY, syncData);
            updateSyncData();
        }

        /**
         * Keys each index by its tag and each library entry by libraryId; for duplicate keys the
         * later entry in the list wins.
         */
        private void updateSyncData() {
            Map<String, FluoBox.Library.TagIndex> newIndexes = new ConcurrentHashMap<>();
            syncData.indexes.forEach(index -> newIndexes.put(index.tag, index));
            this.indexes = newIndexes;
            this.unmodifiableIndexes = unmodifiableMap(indexes);

            Map<String, FluoBox.Sync.LibrarySync> newLibs = new ConcurrentHashMap<>();
            syncData.libraries.forEach(lib -> newLibs.put(lib.libraryId, lib));
            this.libraries = newLibs;
            this.unmodifiableLibraries = unmodifiableMap(libraries);
        }

        /**
         * Writes the store's settings and re-merges; an unknown db throws NullPointerException.
         */
        public void updateSettings(String db, FluoBox.Manage.Settings settings) {
            data.get(db).updateSettings(settings);
            mergeSettings();
        }

        public void updateProfile(String db, FluoBox.Manage.Profile profile) {
            data.get(db).updateProfile(profile);
            mergeProfile();
        }

        /**
         * Applies a batch from mutableTag: a tag left with no tracks is removed from both the tag
         * map and the sync indexes, others get an index holding their track count, e.g. 12 tracks
         * gives TagIndex(key, 12), and are stored as immutable copies. Nothing is committed here.
         */
        public void updateTags(Map<String, FluoBox.Library.MutableTag> tags, FluoBoxMutable.MutableSyncData syncData) {
            for (FluoBox.Library.MutableTag mutable : tags.values()) {
                if (mutable.tracks.isEmpty()) {
                    syncData.indexes.remove(mutable.key);
                    this.tags.remove(mutable.key);
                } else {
                    syncData.indexes.put(mutable.key, new FluoBox.Library.TagIndex(mutable.key, mutable.tracks.size()));
                    this.tags.put(mutable.key, mutable.immutable());
                }
            }
        }


        /**
         * Opens or creates the library's map in the box database and adds it as its namespace; it
         * needs the database, so it applies only to an instance from the first constructor.
         */
        public void addMetadataMap(String library) {
            Map<String, FluoBox.Library.TrackMetadata> metadata =
                    database.hashMap(metaName(library), Serializer.STRING, FluoBoxProtobufSerializer.INSTANCE).createOrOpen();
            this.metadata.putAll(library, metadata);
        }

        /**
         * Example: "Rock / Pop" becomes "rock / pop", then "rock/pop" after whitespace removal,
         * then "rockpop".
         */
        public static String tagKey(String tagName) {
            return tagName.toLowerCase().replaceAll("\\s", "").replaceAll("/", "");
        }


        /**
         * Merges each store's settings in dataKeys order, then fills every option still unset with
         * a default so callers can rely on each being present.
         */
        private void mergeSettings() {
            FluoBox.Manage.MutableSettings mutable = new FluoBox.Manage.MutableSettings();
            dataKeys.forEach(db -> mutable.merge(settings(db)));

            if (mutable.automation == null) {
                mutable.automation = true;
            }
            if (mutable.crossfade == null) {
                mutable.crossfade = new FluoBox.Manage.CrossfadeOptions(2500, 5000);
            }
            if (mutable.repeatOptions == null) {
                mutable.repeatOptions = new FluoBox.Manage.RepeatOptions(3600, 3600);
            }
            if (mutable.sync == null) {
                mutable.sync = new FluoBox.Manage.SyncOptions(null, FluoBox.Manage.SyncScheduleType.ALWAYS, null);
            }
            // Limits come from system properties with default "20"; a non-numeric value makes
            // Integer.parseInt throw and the merge fail.
            if (mutable.storage == null) {
                mutable.storage = new FluoBox.Manage.StorageOptions(
                        Integer.parseInt(System.getProperty("com.belnovik.media.space.limit", "20")),
                        Integer.parseInt(System.getProperty("com.belnovik.box.report.limit", "20")));
            }
            if (mutable.network == null) {
                mutable.network = new FluoBox.Manage.NetworkOptions(0);
            }
            // Falls back to the JVM default time zone ID.
            if (mutable.timezone == null) {
                mutable.timezone = TimeZone.getDefault().getID();
            }
            settings = mutable.immutable();
        }

        /**
         * Same merge as mergeSettings but over profiles, with no defaults filled in.
         */
        private void mergeProfile() {
            FluoBox.Manage.MutableProfile mutable = new FluoBox.Manage.MutableProfile();
            dataKeys.forEach(db -> mutable.merge(profile(db)));
            profile = mutable.immutable();
        }

        // Local database first, remote database last, the rest alphabetically in between.
        private static List<String> updateDataKeysOrder(Set<String> keySet) {
            List<String> keys = new ArrayList<>(keySet);
            // Example: keys {remoteDatabase, news, localDatabase, ads} sort to [localDatabase,
            // ads, news, remoteDatabase].
            keys.sort((o1, o2) -> {
                if (o1.equals(o2)) {
                    return 0;
                }
                if (LOCAL_DB.equals(o1)) {
                    return -1;
                }
                if (LOCAL_DB.equals(o2)) {
                    return 1;
                }
                if (REMOTE_DB.equals(o1)) {
                    return 1;
                }
                if (REMOTE_DB.equals(o2)) {
                    return -1;
                }
                return o1.compareTo(o2);
            });
            return Collections.unmodifiableList(keys);
        }
    }
}
