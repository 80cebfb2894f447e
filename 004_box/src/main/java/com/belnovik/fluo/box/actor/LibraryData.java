/*
 * Keeps the library's blends, tags, track lists and track metadata in a shared cache and answers
 * requests on them as an Akka actor. Each Protocol.Act is turned into a response object that onAct
 * sends back to the sender, while each Protocol.Feedback is applied to the cache without a reply.
 * Create and update actions write through the same onX handlers that feedback uses, passing
 * local=true so the write goes to the "localDatabase" store instead of "remoteDatabase". Entries
 * whose order is not -1 are treated as read-only by the update, delete and track actions.
 */
package com.belnovik.fluo.box.actor;

import akka.actor.UntypedActor;

import com.belnovik.akka.util.PubSubEventBus;
import com.belnovik.fluo.box.Cache;
import com.belnovik.fluo.box.FluoBox;
import com.belnovik.fluo.box.FluoBoxMutable;
import com.belnovik.protocol.Protocol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LibraryData extends UntypedActor implements FluoBox.Library {

    /**
     * Filled by updateCoverUrl with a track's key, e.g. key "abc" gives "/media/images/abc".
     */
    private static final String COVER_BASE_URL_TEMPLATE = "/media/images/%s";

    /**
     * Prefixes that setDefaultBlend accepts to make a tag or a track list the default blend, e.g.
     * "tag:rock" refers to tag "rock".
     */
    public final static String TAG_PREFIX = "tag:";
    public final static String TRACK_LIST_PREFIX = "trackList:";

    /**
     * Obtained from the actor system when the actor is built; setDefaultBlend publishes on its
     * "SettingsTopic".
     */
    private final PubSubEventBus bus = PubSubEventBus.bus(context().system());
    /**
     * Shared state read and written by every handler; the constructor stores it as given.
     */
    private final Cache.Mutable cache;

    public LibraryData(final Cache.Mutable cache) {
        this.cache = cache;
    }

    @Override
    public void onReceive(Object msg) throws Exception {
        // Acts are requests that get a reply; Feedback messages are change notices applied as
        // remote writes.
        if (msg instanceof Protocol.Act) {
            this.onAct((Protocol.Act) msg);
        } else if (msg instanceof Protocol.Feedback) {
            this.onFeedback((Protocol.Feedback) msg);
        } else {
            unhandled(msg);
        }
    }


    private void onAct(final Protocol.Act act) {
        // Stays null for unknown acts and for updateTagIndexes, so no reply is sent in those
        // cases.
        Object message = null;
        if (act instanceof ListBlends) {
            message = this.listBlends();
        } else if (act instanceof CreateBlend) {
            message = this.createBlend((CreateBlend) act);
        } else if (act instanceof ReadBlend) {
            message = this.readBlend((ReadBlend) act);
        } else if (act instanceof UpdateBlend) {
            message = this.updateBlend((UpdateBlend) act);
        } else if (act instanceof DeleteBlend) {
            message = this.deleteBlend((DeleteBlend) act);
        } else if (act instanceof SetDefaultBlend) {
            message = this.setDefaultBlend((SetDefaultBlend) act);
        } else if (act instanceof ListTags) {
            message = this.listTags();
        } else if (act instanceof ReadTag) {
            message = this.readTag((ReadTag) act);
        } else if (act instanceof UpdateTagIndexes) {
            message = this.updateTagIndexes((UpdateTagIndexes) act);
        } else if (act instanceof ListTrackLists) {
            message = this.listTrackLists();
        } else if (act instanceof ReadTrackList) {
            message = this.readTrackList((ReadTrackList) act);
        } else if (act instanceof CreateTrackList) {
            message = this.createTrackList((CreateTrackList) act);
        } else if (act instanceof UpdateTrackList) {
            message = this.updateTrackList((UpdateTrackList) act);
        } else if (act instanceof DeleteTrackList) {
            message = this.deleteTrackList((DeleteTrackList) act);
        } else if (act instanceof AddTrack) {
            message = this.addTrack((AddTrack) act);
        } else if (act instanceof RemoveTrack) {
            message = this.removeTrack((RemoveTrack) act);
        } else {
            this.unhandled(act);
        }

        if (message != null){
            // The reply goes to the actor that sent the act, with self() as sender so it can
            // answer back.
            this.sender().tell(message, self());
        }
    }

    private void onFeedback(final Protocol.Feedback feedback) {
        // Create and update feedback passes local=false, so those writes target the
        // "remoteDatabase" store.
        if (feedback instanceof BlendCreated) {
            this.onBlendCreated((BlendCreated) feedback, false);
        } else if (feedback instanceof BlendUpdated) {
            this.onBlendUpdated((BlendUpdated) feedback, false);
        } else if (feedback instanceof BlendDeleted) {
            this.onBlendDeleted((BlendDeleted) feedback);
        } else if (feedback instanceof TrackListCreated) {
            this.onTrackListCreated((TrackListCreated) feedback, false);
        } else if (feedback instanceof TrackListUpdated) {
            this.onTrackListUpdated((TrackListUpdated) feedback, false);
        } else if (feedback instanceof TrackListDeleted) {
            this.onTrackListDeleted((TrackListDeleted) feedback);
        } else if (feedback instanceof MetadataListed) {
            this.onMetadataListed((MetadataListed) feedback);
        } else {
            this.unhandled(feedback);
        }
    }

    /* Actions */

    private BlendsListed listBlends() {
        return new BlendsListed(cache.blends().values());
    }

    private BlendCreated createBlend(final CreateBlend create) {
        // A new blend must arrive without a key; one that has a key is refused with
        // BlendCreated(null) and nothing is stored.
        if (create.blend.key != null) {
            return new BlendCreated(null);
        }

        // The key is generated against the existing blend keys, and order -1 marks the new blend
        // as editable.
        String key = Cache.generateKey(cache.blends().keySet());
        Blend blend = new Blend(key, create.blend.name, -1, create.blend.elements);
        BlendCreated created = new BlendCreated(blend);
        this.onBlendCreated(created, true);
        return created;
    }

    private void onBlendCreated(final BlendCreated created, final boolean local) {
        // Tags in the elements are normalised by updateBlendTags before storing, on both the local
        // and the feedback path.
        cache.blends.put(local ? "localDatabase" : "remoteDatabase", updateBlendTags(created.blend));
        cache.commit();
    }

    private BlendRead readBlend(final ReadBlend read) {
        return new BlendRead(cache.blends.get(read.key));
    }

    private Protocol.Feedback updateBlend(final UpdateBlend update) {
        Blend blend = update.blend;
        Blend saved = cache.blends.get(blend.key);
        if (saved == null) {
            return new BlendUpdated(null);
        }

        // Blends with an order other than -1 are read-only, so the update is refused with the
        // shared ReadOnlyError.
        if (saved.order != -1) {
            return FluoBox.Manage.ReadOnlyError.SINGLETON;
        }

        // Only key, name and elements are taken from the request; order is forced back to -1.
        Blend newBlend = new Blend(blend.key, blend.name, -1, blend.elements);
        BlendUpdated updated = new BlendUpdated(newBlend);
        this.onBlendUpdated(updated, true);
        return updated;
    }

    private void onBlendUpdated(final BlendUpdated updated, final boolean local) {
        cache.blends.put(local ? "localDatabase" : "remoteDatabase", updateBlendTags(updated.blend));
        cache.commit();
    }

    private Protocol.Feedback deleteBlend(final DeleteBlend delete) {
        // the default blend cannot be deleted
        if (delete.key.equals(cache.settings().defaultBlend)) {
            return new BlendDeleted(null);
        }

        // An unknown key still answers BlendDeleted with that key, without touching the cache.
        Blend remove = cache.blends.get(delete.key);
        if (remove == null) {
            return new BlendDeleted(delete.key);
        } else if (remove.order != -1) {
            return FluoBox.Manage.ReadOnlyError.SINGLETON;
        }

        BlendDeleted deleted = new BlendDeleted(delete.key);
        this.onBlendDeleted(deleted);
        return deleted;
    }

    private void onBlendDeleted(final BlendDeleted deleted) {
        // Feedback deletions land here directly, with no default-blend or read-only check;
        // deleteBlend does those checks before calling this.
        cache.blends.remove(deleted.key);
        cache.commit();
    }

    private DefaultBlendSet setDefaultBlend(final SetDefaultBlend set) {
        // The key may be a stored blend, or a prefixed tag or track-list name that must exist;
        // anything else answers DefaultBlendSet(null).
        Blend blend = cache.blends.get(set.key);
        if (blend == null) {
            if (set.key.startsWith(LibraryData.TAG_PREFIX)) {
                // replaceFirst strips the prefix, e.g. "tag:rock" becomes "rock", which is then
                // looked up in cache.tags.
                String tag = set.key.replaceFirst(LibraryData.TAG_PREFIX, "");
                if (!cache.tags.containsKey(tag)) {
                    return new DefaultBlendSet(null);
                }
            } else if (set.key.startsWith(LibraryData.TRACK_LIST_PREFIX)) {
                String trackList = set.key.replaceFirst(LibraryData.TRACK_LIST_PREFIX, "");
                if (!cache.trackLists().containsKey(trackList)) {
                    return new DefaultBlendSet(null);
                }
            } else {
                return new DefaultBlendSet(null);
            }
        }

        // Settings are copied into a mutable form, changed, and written back as an immutable value
        // to the local store.
        FluoBox.Manage.MutableSettings mutable = new FluoBox.Manage.MutableSettings(cache.settings("localDatabase"));
        mutable.defaultBlend = set.key;
        cache.updateSettings("localDatabase", mutable.immutable());

        DefaultBlendSet response = new DefaultBlendSet(set.key);
        // The same response is both published for subscribers of "SettingsTopic" and returned to
        // the sender.
        bus.publish("SettingsTopic", response);
        return response;
    }

    private TagsListed listTags() {
        return new TagsListed(cache.tags.values());
    }

    private TagRead readTag(final ReadTag read) {
        return new TagRead(cache.tags.get(read.key));
    }

    private Protocol.Feedback updateTagIndexes(final UpdateTagIndexes update) {
        // Works on a mutable copy of the sync data so all changes are written back in one
        // updateSyncData call.
        FluoBoxMutable.MutableSyncData mutableSyncData = new FluoBoxMutable.MutableSyncData(cache.syncData());

        // only replace known indexes of the same size
        update.indexes.forEach(index -> {
            TagIndex saved = mutableSyncData.indexes.get(index.tag);
            if (saved == null) {
                return;
            }

            // E.g. a saved index with 5 entries is replaced only by one with 5 entries; unknown
            // tags and other sizes are skipped without any error.
            if (saved.indexes.size() != index.indexes.size()) {
                return;
            }

            mutableSyncData.indexes.put(index.tag, index);
        });

        cache.updateSyncData(mutableSyncData.immutable());
        cache.commit();
        // Returning null means onAct sends no reply for this act.
        return null;
    }

    private Protocol.Feedback listTrackLists() {
        return new TrackListsListed(cache.trackLists().values());
    }

    private Protocol.Feedback readTrackList(final ReadTrackList read) {
        return new TrackListRead(cache.trackLists().get(read.key));
    }

    private Protocol.Feedback createTrackList(final CreateTrackList create) {
        TrackList trackList = create.trackList;
        // Same rules as createBlend: a keyed track list is refused, and the new one gets a
        // generated key and order -1.
        if (trackList.key != null) {
            return new TrackListCreated(null);
        }

        String key = Cache.generateKey(cache.trackLists().keySet());
        trackList = new TrackList(key, trackList.name, -1, trackList.tracks);
        TrackListCreated created = new TrackListCreated(trackList);
        this.onTrackListCreated(created, true);
        return created;

    }

    private void onTrackListCreated(final TrackListCreated created, final boolean local) {
        // Unlike blends, track lists are stored as given, with no tag normalisation.
        cache.trackLists.put(local ? "localDatabase" : "remoteDatabase", created.trackList);
        cache.commit();
    }

    private Protocol.Feedback updateTrackList(final UpdateTrackList update) {
        TrackList trackList = update.trackList;
        // Mirrors updateBlend: an unknown key answers TrackListUpdated(null), and a read-only
        // entry answers ReadOnlyError.
        TrackList saved = cache.trackLists.get(trackList.key);
        if (saved == null) {
            return new TrackListUpdated(null);
        }

        if (saved.order != -1) {
            return FluoBox.Manage.ReadOnlyError.SINGLETON;
        }

        TrackList newTrackList = new TrackList(trackList.key, trackList.name, -1, trackList.tracks);
        TrackListUpdated updated = new TrackListUpdated(newTrackList);
        this.onTrackListUpdated(updated, true);
        return updated;
    }

    private void onTrackListUpdated(final TrackListUpdated updated, final boolean local) {
        cache.trackLists.put(local ? "localDatabase" : "remoteDatabase", updated.trackList);
        cache.commit();
    }

    private Protocol.Feedback deleteTrackList(final DeleteTrackList delete) {
        // the blacklist cannot be deleted
        if (delete.key.equals("blacklist")) {
            return new TrackListDeleted(null);
        }

        TrackList remove = cache.trackLists.get(delete.key);
        // An unknown key answers TrackListDeleted with that key and changes nothing.
        if (remove == null) {
            return new TrackListDeleted(delete.key);
        } else if (remove.order != -1) {
            return FluoBox.Manage.ReadOnlyError.SINGLETON;
        }

        TrackListDeleted deleted = new TrackListDeleted(delete.key);
        this.onTrackListDeleted(deleted);
        return deleted;
    }

    private void onTrackListDeleted(final TrackListDeleted deleted) {
        cache.trackLists.remove(deleted.key);
        cache.commit();
    }

    private Protocol.Feedback addTrack(final AddTrack add) {
        TrackList trackList = cache.trackLists().get(add.trackList);
        if (trackList == null) {
            return new TrackAdded(null, null);
        }

        if (trackList.order != -1) {
            return FluoBox.Manage.ReadOnlyError.SINGLETON;
        }

        // The stored list is copied before appending, and no duplicate check is made, so a track
        // can appear more than once.
        List<String> tracks = new ArrayList<>(trackList.tracks);
        tracks.add(add.track);

        TrackList updatedTrackList = new TrackList(trackList.key, trackList.name, -1, tracks);
        // Written straight to the local store without going through a feedback handler.
        cache.trackLists.put("localDatabase", updatedTrackList);
        cache.commit();
        return new TrackAdded(add.trackList, add.track);
    }

    private Protocol.Feedback removeTrack(final RemoveTrack remove) {
        TrackList trackList = cache.trackLists().get(remove.trackList);
        if (trackList == null) {
            return new TrackRemoved(null, null);
        }

        if (trackList.order != -1) {
            return FluoBox.Manage.ReadOnlyError.SINGLETON;
        }

        // Only the last occurrence is removed: tracks [a, b, a] minus a gives index 2 and leaves
        // [a, b]; a missing track answers TrackRemoved(null, null).
        int index = trackList.tracks.lastIndexOf(remove.track);
        if (index < 0) {
            return new TrackRemoved(null, null);
        }

        List<String> tracks = new ArrayList<>(trackList.tracks);
        tracks.remove(index);

        TrackList updatedTrackList = new TrackList(trackList.key, trackList.name, -1, tracks);
        cache.trackLists.put("localDatabase", updatedTrackList);
        cache.commit();
        return new TrackRemoved(remove.trackList, remove.track);
    }

    private void onMetadataListed(final MetadataListed listed) {
        // Returning early on an empty list also keeps the last-entry lookup below from asking for
        // index -1.
        if (listed.metadata.isEmpty()) {
            return;
        }

        Map<String, MutableTag> updatedTags = new HashMap<>();
        FluoBoxMutable.MutableSyncData mutableSyncData = new FluoBoxMutable.MutableSyncData(cache.syncData());

        for (TrackMetadata metadata : listed.metadata) {
            // A non-null deleted timestamp means the track was removed: it is dropped from this
            // library's metadata and taken out of each tag it lists.
            if (metadata.deleted != null) {
                cache.metadata.getAll(listed.libraryId).remove(metadata.guid);
                for (String tag : metadata.tags) {
                    cache.mutableTag(tag, updatedTags).remove(metadata);
                }
            } else {
                // put returns the previous entry, whose tags are compared with the new ones so
                // only changed tag memberships are touched.
                TrackMetadata old = cache.metadata.put(listed.libraryId, updateCoverUrl(metadata));
                List<String> oldTags = (old == null ? new ArrayList<>() : old.tags);

                // E.g. old tags [x, y] and new tags [y, z] add the track to z and remove it from
                // x, leaving y alone.
                for (String tag : metadata.tags) {
                    if (!oldTags.contains(tag)) {
                        cache.mutableTag(tag, updatedTags).add(metadata);
                    }
                }

                for (String tag : oldTags) {
                    if (!metadata.tags.contains(tag)) {
                        cache.mutableTag(tag, updatedTags).remove(metadata);
                    }
                }
            }
        }

        // Use the last metadata entry to get the last updated timestamp.
        TrackMetadata lastMeta = listed.metadata.get(listed.metadata.size() - 1);
        // The sync timestamp prefers deleted, then updated, then created from that last entry,
        // e.g. deleted null and updated 100 gives 100.
        Long lastUpdate = lastMeta.deleted;
        if (lastUpdate == null) {
            lastUpdate = lastMeta.updated;
        }
        if (lastUpdate == null) {
            lastUpdate = lastMeta.created;
        }

        // The library's sync record is replaced with this timestamp in the same mutable copy.
        FluoBox.Sync.LibrarySync update = new FluoBox.Sync.LibrarySync(listed.libraryId, lastUpdate);
        mutableSyncData.libraries.put(update.libraryId, update);

        // Tag changes gathered in updatedTags are applied together with the sync data, then the
        // sync data is stored and committed.
        cache.updateTags(updatedTags, mutableSyncData);
        cache.updateSyncData(mutableSyncData.immutable());
        cache.commit();
    }

    /**
     * Returns a copy whose element tags are mapped through Cache.Mutable.tagKey, keeping each
     * weight and the blend's key, name and order.
     */
    static private Blend updateBlendTags(final Blend blend) {
        List<Element> elements = new ArrayList<>();
        for (Element e : blend.elements) {
            elements.add(new Element(Cache.Mutable.tagKey(e.tag), e.weight));
        }
        return new Blend(blend.key, blend.name, blend.order, elements);
    }

    /**
     * Tracks without a cover keep null; others get a local URL built from their key, which
     * replaces the given URL.
     */
    static private TrackMetadata updateCoverUrl(final TrackMetadata meta) {
        if (meta.coverUrl == null) {
            return meta;
        }

        String coverUrl = String.format(COVER_BASE_URL_TEMPLATE, meta.key);
        return new TrackMetadata(meta.guid, meta.date,
                meta.album, meta.artist, meta.title, meta.durationsecs,
                meta.tags, meta.cuePoints, meta.loudness, meta.bpm,
                meta.created, meta.updated, meta.deleted,
                coverUrl, meta.key);
    }
}
