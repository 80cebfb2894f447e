/*
 * Converts messages from the per-box protocol into level-scoped counterparts by attaching a level
 * key. Two overloads of toLevelResource walk an instanceof chain: one turns a Feedback into a
 * LevelResource, the other turns an Act into another Act, copying the payload fields of the
 * matched type into a new object built with the given level. Both return null when the input
 * matches none of the listed types, so callers must check for null before forwarding the result.
 * checkArg is a separate helper for argument preconditions.
 */
package com.belnovik.protocol;

import com.belnovik.fluo.box.FluoBox;
import com.belnovik.fluo.box.manage.FluoBoxManage;

import java.util.ArrayList;
import java.util.List;

/**
 * Utilities for dealing with protocol types
 */
public class ProtocolUtil {

    /**
     * Private constructor: the class holds only static helpers and is never instantiated.
     */
    private ProtocolUtil() {}

    /**
     * Checks the condition, and throws IllegalArgumentException if it is false
     * @param expr The condition that must be true
     * @param message The message that should be passed into the created exception
     */
    public static void checkArg(final boolean expr, final String message) {
        if (!expr) throw new IllegalArgumentException(message);
    }

    /**
     * Feedback overload; the first matching instanceof branch wins, and the level string goes
     * unchanged into every result it builds.
     */
    public static FluoBoxManage.Control.LevelResource toLevelResource(final Protocol.Feedback feedback, final String level) {
        if (feedback instanceof FluoBox.Events.ReportsPosted) {
            // Only lastKey is read from ReportsPosted.
            return new FluoBoxManage.Proxy.LevelEventsLogged(level, ((FluoBox.Events.ReportsPosted) feedback).lastKey);
        } else if (feedback instanceof FluoBox.Manage.LicenseDisabled) {
            return new FluoBoxManage.Proxy.LevelLicenseDisabled(level);
        } else if (feedback instanceof FluoBox.Manage.LicenseEnabled) {
            return new FluoBoxManage.Proxy.LevelLicenseEnabled(level);
        } else if (feedback instanceof FluoBox.Manage.LatestVersionRead) {
            final FluoBox.Manage.LatestVersionRead read = (FluoBox.Manage.LatestVersionRead) feedback;
            // Version and update URL are copied as they are, so a read and an update yield results
            // holding the same two fields.
            return new FluoBoxManage.Proxy.LevelLatestVersionRead(level, read.version, read.updateUrl);
        } else if (feedback instanceof FluoBox.Manage.LatestVersionUpdated) {
            final FluoBox.Manage.LatestVersionUpdated updated = (FluoBox.Manage.LatestVersionUpdated) feedback;
            return new FluoBoxManage.Proxy.LevelLatestVersionUpdated(level, updated.version, updated.updateUrl);
        } else if (feedback instanceof FluoBox.Library.MetadataListed) {
            final FluoBox.Library.MetadataListed listed = (FluoBox.Library.MetadataListed) feedback;
            // The library id, metadata and last values are carried over unchanged.
            return new FluoBoxManage.Proxy.LevelMetadataListed(level, listed.libraryId, listed.metadata, listed.last);

        } else if (feedback instanceof FluoBox.Manage.SettingsRead) {
            // For both settings and profile, reads map to Control result types while updates map
            // to Proxy result types.
            return new FluoBoxManage.Control.LevelSettingsRead(level, ((FluoBox.Manage.SettingsRead) feedback).settings);
        } else if (feedback instanceof FluoBox.Manage.SettingsUpdated) {
            return new FluoBoxManage.Proxy.LevelSettingsUpdated(level, ((FluoBox.Manage.SettingsUpdated) feedback).settings);
        } else if (feedback instanceof FluoBox.Manage.ProfileRead) {
            return new FluoBoxManage.Control.LevelProfileRead(level, ((FluoBox.Manage.ProfileRead) feedback).profile);
        } else if (feedback instanceof FluoBox.Manage.ProfileUpdated) {
            return new FluoBoxManage.Proxy.LevelProfileUpdated(level, ((FluoBox.Manage.ProfileUpdated) feedback).profile);

        } else if (feedback instanceof FluoBox.Program.SchedulesListed) {
            final FluoBox.Program.SchedulesListed listed = (FluoBox.Program.SchedulesListed) feedback;
            // Each schedule is wrapped with the level key in list order and the cursor argument is
            // passed as null; for schedules A and B on level L the result lists LevelSchedule(L,
            // A) then LevelSchedule(L, B), and an empty input yields an empty list.
            final List<FluoBoxManage.Control.LevelSchedule> levelSchedules = new ArrayList<>();
            for (final FluoBox.Program.Schedule s : listed.schedules) {
                levelSchedules.add(new FluoBoxManage.Control.LevelSchedule(level, s));
            }
            return new FluoBoxManage.Control.LevelSchedulesListed(level, levelSchedules, null);
        } else if (feedback instanceof FluoBox.Program.ScheduleCreated) {
            final FluoBox.Program.ScheduleCreated created = (FluoBox.Program.ScheduleCreated) feedback;
            // Single-item results take no separate level argument; the level travels inside the
            // wrapped LevelSchedule.
            return new FluoBoxManage.Control.LevelScheduleCreated(new FluoBoxManage.Control.LevelSchedule(level, created.schedule));
        } else if (feedback instanceof FluoBox.Program.ScheduleUpdated) {
            final FluoBox.Program.ScheduleUpdated updated = (FluoBox.Program.ScheduleUpdated) feedback;
            return new FluoBoxManage.Control.LevelScheduleUpdated(new FluoBoxManage.Control.LevelSchedule(level, updated.schedule));
        } else if (feedback instanceof FluoBox.Program.ScheduleDeleted) {
            // Deletions carry only the deleted item's key, paired with the level.
            return new FluoBoxManage.Control.LevelScheduleDeleted(level, ((FluoBox.Program.ScheduleDeleted) feedback).key);
        } else if (feedback instanceof FluoBox.Program.BreaksListed) {
            final FluoBox.Program.BreaksListed listed = (FluoBox.Program.BreaksListed) feedback;
            // Same wrapping as schedules, reading the items field of BreaksListed and the item
            // field of single break results.
            final List<FluoBoxManage.Control.LevelBreak> levelBreaks = new ArrayList<>();
            for (final FluoBox.Program.Break b : listed.items) {
                levelBreaks.add(new FluoBoxManage.Control.LevelBreak(level, b));
            }
            return new FluoBoxManage.Control.LevelBreaksListed(level, levelBreaks, null);
        } else if (feedback instanceof FluoBox.Program.BreakCreated) {
            final FluoBox.Program.BreakCreated created = (FluoBox.Program.BreakCreated) feedback;
            return new FluoBoxManage.Control.LevelBreakCreated(new FluoBoxManage.Control.LevelBreak(level, created.item));
        } else if (feedback instanceof FluoBox.Program.BreakUpdated) {
            final FluoBox.Program.BreakUpdated updated = (FluoBox.Program.BreakUpdated) feedback;
            return new FluoBoxManage.Control.LevelBreakUpdated(new FluoBoxManage.Control.LevelBreak(level, updated.item));
        } else if (feedback instanceof FluoBox.Program.BreakDeleted) {
            return new FluoBoxManage.Control.LevelBreakDeleted(level, ((FluoBox.Program.BreakDeleted) feedback).key);

        } else if (feedback instanceof FluoBox.Library.BlendsListed) {
            final FluoBox.Library.BlendsListed listed = (FluoBox.Library.BlendsListed) feedback;
            // Blends follow the same list, create, update and delete pattern, reading blends and
            // blend.
            final List<FluoBoxManage.Control.LevelBlend> levelBlends = new ArrayList<>();
            for (final FluoBox.Library.Blend b : listed.blends) {
                levelBlends.add(new FluoBoxManage.Control.LevelBlend(level, b));
            }
            return new FluoBoxManage.Control.LevelBlendsListed(level, levelBlends, null);
        } else if (feedback instanceof FluoBox.Library.BlendCreated) {
            final FluoBox.Library.BlendCreated created = (FluoBox.Library.BlendCreated) feedback;
            return new FluoBoxManage.Control.LevelBlendCreated(new FluoBoxManage.Control.LevelBlend(level, created.blend));
        } else if (feedback instanceof FluoBox.Library.BlendUpdated) {
            final FluoBox.Library.BlendUpdated updated = (FluoBox.Library.BlendUpdated) feedback;
            return new FluoBoxManage.Control.LevelBlendUpdated(new FluoBoxManage.Control.LevelBlend(level, updated.blend));
        } else if (feedback instanceof FluoBox.Library.BlendDeleted) {
            return new FluoBoxManage.Control.LevelBlendDeleted(level, ((FluoBox.Library.BlendDeleted) feedback).key);

        } else if (feedback instanceof FluoBox.Library.TrackListsListed) {
            final FluoBox.Library.TrackListsListed listed = (FluoBox.Library.TrackListsListed) feedback;
            // Track lists follow the same pattern; the list field is trackLists and single results
            // read trackList.
            final List<FluoBoxManage.Control.LevelTrackList> levelTrackLists = new ArrayList<>();
            for (final FluoBox.Library.TrackList t : listed.trackLists) {
                levelTrackLists.add(new FluoBoxManage.Control.LevelTrackList(level, t));
            }
            return new FluoBoxManage.Control.LevelTrackListsListed(level, levelTrackLists, null);
        } else if (feedback instanceof FluoBox.Library.TrackListCreated) {
            final FluoBox.Library.TrackListCreated created = (FluoBox.Library.TrackListCreated) feedback;
            return new FluoBoxManage.Control.LevelTrackListCreated(new FluoBoxManage.Control.LevelTrackList(level, created.trackList));
        } else if (feedback instanceof FluoBox.Library.TrackListUpdated) {
            final FluoBox.Library.TrackListUpdated updated = (FluoBox.Library.TrackListUpdated) feedback;
            return new FluoBoxManage.Control.LevelTrackListUpdated(new FluoBoxManage.Control.LevelTrackList(level, updated.trackList));
        } else if (feedback instanceof FluoBox.Library.TrackListDeleted) {
            return new FluoBoxManage.Control.LevelTrackListDeleted(level, ((FluoBox.Library.TrackListDeleted) feedback).key);
        } else {
            // Feedback types outside this chain produce null rather than an exception.
            return null;
        }
    }

    /**
     * Act overload; same first-match chain, returning a level-scoped request or null.
     */
    public static Protocol.Act toLevelResource(final Protocol.Act act, final String level) {
        if (act instanceof FluoBox.Library.ListMetadata) {
            // Only the library field is copied from ListMetadata.
            return new FluoBoxManage.Proxy.ListLevelMetadata(level, ((FluoBox.Library.ListMetadata) act).library);
        } else if (act instanceof FluoBox.Events.LogEvents) {
            // The reports are passed through as they are, without copying.
            return new FluoBoxManage.Proxy.LogLevelEvents(level, ((FluoBox.Events.LogEvents) act).reports);
        } else if (act instanceof FluoBox.Manage.GetLicenseStatus) {
            return new FluoBoxManage.Proxy.GetLevelLicenseStatus(level);

        } else if (act instanceof FluoBox.Program.ListSchedules) {
            // Every list request is built with true as its second constructor argument, whatever
            // the source Act contained.
            return new FluoBoxManage.Control.ListLevelSchedules(level, true);
        } else if (act instanceof FluoBox.Program.ListBreaks) {
            return new FluoBoxManage.Control.ListLevelBreaks(level, true);
        } else if (act instanceof FluoBox.Library.ListBlends) {
            return new FluoBoxManage.Control.ListLevelBlends(level, true);
        } else if (act instanceof FluoBox.Library.ListTrackLists) {
            return new FluoBoxManage.Control.ListLevelTrackLists(level, true);
        } else if (act instanceof FluoBox.Manage.ReadSettings) {
            // Settings and profile reads carry only the level; no field of the source Act is read.
            return new FluoBoxManage.Control.ReadLevelSettings(level);
        } else if (act instanceof FluoBox.Manage.ReadProfile) {
            return new FluoBoxManage.Control.ReadLevelProfile(level);

        } else if (act instanceof FluoBox.Sync.UpdateStatus) {
            // Only the status field of UpdateStatus is carried over.
            return new FluoBoxManage.Proxy.UpdateLevelStatus(level, ((FluoBox.Sync.UpdateStatus) act).status);
        } else if (act instanceof FluoBox.Manage.ReadLatestVersion) {
            return new FluoBoxManage.Proxy.LevelReadLatestVersion(level);
        } else {
            // As in the feedback overload, unmatched acts return null.
            return null;
        }
    }
}
