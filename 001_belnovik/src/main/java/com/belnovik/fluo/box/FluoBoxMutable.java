package com.belnovik.fluo.box;

import java.util.HashMap;
import java.util.Map;

/**
 * The FluoBox protocol but with mutable types
 * <p>
 * This interface provides mutable versions of the various FluoBox types, in cases where immutability is not required
 * and in fact would overcomplicate using the type.
 */
public interface FluoBoxMutable extends FluoBox {

    /**
     * Mutable copy of Sync.SyncData for editing in place. Libraries are keyed by libraryId and
     * indexes by tag, so if the source holds duplicates, the later entry replaces the earlier one.
     */
    final class MutableSyncData {
        public Map<String, Sync.LibrarySync> libraries = new HashMap<>();
        public Map<String, Library.TagIndex>    indexes   = new HashMap<>();
        public long lastSync       = -1;
        public long reportsPosted;
        public long lastTimeCheck;

        public MutableSyncData(final Sync.SyncData data) {
            for (final Sync.LibrarySync library : data.libraries) {
                libraries.put(library.libraryId, library);
            }

            for (final Library.TagIndex index : data.indexes) {
                indexes.put(index.tag, index);
            }

            this.lastSync = data.lastSync;
            this.reportsPosted = data.reportsPosted;
            this.lastTimeCheck = data.lastTimeCheck;
        }

        /**
         * Rebuilds from the map values, so items come out in HashMap iteration order, not the
         * order of the source SyncData.
         */
        public Sync.SyncData immutable() {
            return new Sync.SyncData(libraries.values(), indexes.values(), lastSync, reportsPosted, lastTimeCheck);
        }
    }
}
