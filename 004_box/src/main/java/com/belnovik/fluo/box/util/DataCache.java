/*
 * Keeps the box's blends, track lists, breaks, schedules, settings and profile, either in MapDB
 * maps backed by one transactional file or in maps handed in by the caller. Settings and profile
 * are single values, each stored under a fixed key in its own map and mirrored in a field, so
 * reads skip the database. With transactions on, writes made through any returned map are made
 * durable only by commitDB, and the file-based instance must be closed, or removed with deleteDB,
 * when done.
 */
package com.belnovik.fluo.box.util;

import com.belnovik.fluo.box.FluoBox;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.mapdb.Serializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataCache {

    public static final String BLENDS = "blends";
	public static final String TRACK_LISTS = "track_lists";
    public static final String BREAKS = "breaks";
    public static final String SCHEDULES = "schedules";
	public static final String SETTINGS = "settings";
	public static final String SETTINGS_KEY = "settings.key";
    public static final String PROFILE = "profile";
    public static final String PROFILE_KEY = "profile.key";

    private static final Logger LOGGER = LoggerFactory.getLogger(DataCache.class);
	private static final FluoBoxProtobufSerializer SERIALIZER = FluoBoxProtobufSerializer.INSTANCE;

    private String dbPath;
	private Map<String, FluoBox.Manage.Settings> settingsMap;
	private Map<String, FluoBox.Manage.Profile> profileMap;
    private DB database;

    /**
     * These empty maps stand only until a constructor replaces them; the file constructor swaps in
     * MapDB maps.
     */
    private Map<String, FluoBox.Library.Blend> blends = new ConcurrentHashMap<>();
	private Map<String, FluoBox.Program.Break> breaks = new ConcurrentHashMap<>();
	private Map<String, FluoBox.Program.Schedule> schedules = new ConcurrentHashMap<>();
	private Map<String, FluoBox.Library.TrackList> trackLists = new ConcurrentHashMap<>();
	private FluoBox.Manage.Settings settings;
    private FluoBox.Manage.Profile profile;

    public DataCache(String dbPath) {
        this.dbPath = dbPath;
        // transactionEnable makes changes wait for a commit, which is why updateSettings and
        // updateProfile commit after each put.
        database = DBMaker.fileDB(dbPath).transactionEnable().make();

        blends = database.hashMap(BLENDS, Serializer.STRING, SERIALIZER).createOrOpen();
		trackLists = database.hashMap(TRACK_LISTS, Serializer.STRING, SERIALIZER).createOrOpen();
        breaks = database.hashMap(BREAKS, Serializer.STRING, SERIALIZER).createOrOpen();
        schedules = database.hashMap(SCHEDULES, Serializer.STRING, SERIALIZER).createOrOpen();
		settingsMap = database.hashMap(SETTINGS, Serializer.STRING, SERIALIZER).createOrOpen();
		// Null on a fresh file, which triggers the default write below.
		settings = settingsMap.get(SETTINGS_KEY);
        profileMap = database.hashMap(PROFILE, Serializer.STRING, SERIALIZER).createOrOpen();
        profile = profileMap.get(PROFILE_KEY);


        // A new file gets a default Settings and Profile stored and committed, so on this path
        // settings() and profile() never return null.
        if (settings == null) {
            updateSettings(new FluoBox.Manage.Settings());
        }

        if (profile == null) {
            updateProfile(new FluoBox.Manage.Profile());
        }
    }

    /**
     * Wraps the given maps and values without a database. Because dbPath, settingsMap, profileMap
     * and database stay null, updateSettings, updateProfile, commitDB, deleteDB and close are only
     * usable on a cache built from a path.
     */
    public DataCache(ConcurrentMap<String, FluoBox.Library.Blend> blends, ConcurrentMap<String, FluoBox.Library.TrackList> trackLists, ConcurrentMap<String, FluoBox.Program.Break> breaks, ConcurrentMap<String, FluoBox.Program.Schedule> schedules, FluoBox.Manage.Settings settings, FluoBox.Manage.Profile profile) {
        this.blends = blends;
		this.trackLists = trackLists;
        this.breaks = breaks;
        this.schedules = schedules;
		this.settings = settings;
        this.profile = profile;
    }

    public Map<String, FluoBox.Library.Blend> blends() {
        return blends;
    }

	public Map<String, FluoBox.Library.TrackList> trackLists() {
		return trackLists;
	}

    public Map<String, FluoBox.Program.Break> breaks() {
        return breaks;
    }

    public Map<String, FluoBox.Program.Schedule> schedules() {
        return schedules;
    }

    public FluoBox.Manage.Settings settings() {
        return settings;
    }

    public FluoBox.Manage.Profile profile() {
        return profile;
    }

	public void updateSettings(FluoBox.Manage.Settings settings) {
		// The assignment inside put updates the cached field and the stored entry in one step,
		// before the commit.
		this.settingsMap.put(SETTINGS_KEY, this.settings = settings);
		commitDB();
	}

    public void updateProfile(FluoBox.Manage.Profile profile) {
        this.profileMap.put(PROFILE_KEY, this.profile = profile);
        commitDB();
    }

    public void commitDB() {
        this.database.commit();
    }

    // DANGER - DANGER - DANGER - DANGER - DANGER - DANGER //
    public void deleteDB() {
        // Closes the database first so the file can be removed. Afterwards this instance can no
        // longer be used, and a failed delete is only logged, not thrown.
        this.database.close();
        final File dbFile = new File(dbPath);
        if (!dbFile.delete()) {
            LOGGER.error("Could not delete database file [{}]", dbPath);
        } else {
            LOGGER.debug("Database [{}] deleted.", dbFile);
        }
    }
    // DANGER - DANGER - DANGER - DANGER - DANGER - DANGER //

	public void close() {
		this.database.close();
	}
}
