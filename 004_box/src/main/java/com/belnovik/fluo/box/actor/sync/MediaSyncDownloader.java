/*
 * Actor that keeps downloaded track audio (and optionally cover images) in step with library sync
 * batches and tracks per-key progress in a shared MediaSyncContext. SyncMedia messages delete
 * removed files at once, then merge into one held batch that load() walks, keeping at most
 * DOWNLOAD_THRESHOLD storage requests outstanding and refilling as Track or LoadError replies
 * arrive. When a batch drains, a quick CHECK_MEDIA follows, and checkMedia feeds the next chunk of
 * not-yet-loaded cache tracks back through onSyncMedia. A background DirectoryWatcher thread
 * reports deleted files as messages so their progress entries are dropped.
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
import com.belnovik.fluo.box.actor.spring.ImageDownloaderFactory;
import com.belnovik.fluo.radio.actor.spring.StorageFactory;
import com.belnovik.media.Media;
import com.belnovik.media.utils.FileUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import scala.concurrent.duration.FiniteDuration;

@Scope("prototype")
@Component
public final class MediaSyncDownloader extends UntypedActor implements Media.Storage {

    // Config

    private static final int DOWNLOAD_THRESHOLD =
            Integer.parseInt(System.getProperty("com.belnovik.max.downloads", "5"));
    /**
     * Extra cap in megabytes (load multiplies by 1024*1024 to get bytes); the default -1 leaves
     * only the settings-based limit.
     */
    private static final int MAX_LIMIT =
            Integer.parseInt(System.getProperty("com.belnovik.media.space.limit.max", "-1"));
    private static final boolean IMAGES =
            Boolean.parseBoolean(System.getProperty("com.belnovik.box.images.download", "true"));
    /**
     * Largest number of tracks checkMedia puts into one batch.
     */
    private static final int CHECK_THRESHOLD = 10;

    // State

    private final LoggingAdapter log = Logging.getLogger(context().system(), this);
    private static final FiniteDuration CHECK_MEDIA_SCHEDULE =
        FiniteDuration.create(15, TimeUnit.MINUTES);
    /**
     * Fired after each batch drains, so checkMedia runs chunk after chunk about 2 seconds apart
     * instead of waiting the 15-minute period.
     */
    private static final FiniteDuration QUICK_CHECK_MEDIA_SCHEDULE =
        FiniteDuration.create(2, TimeUnit.SECONDS);
    private static final String CHECK_MEDIA = "checkMedia";
    private final ActorRef storage;
    private final ActorRef image;
    private final Cache cache;
    private final MediaSyncContext syncContext;
    private final Cancellable periodicCheck;
    private final DirectoryWatcher watcher;
    private final PubSubEventBus bus = PubSubEventBus.bus(context().system());
    /**
     * Batch being downloaded; null when idle, and checkMedia does nothing while it is set.
     */
    private SyncMedia sync;
    /**
     * Position of the next entry of sync.updated to process; reset to 0 when the batch ends.
     */
    private int index;
    /**
     * Keys sent to storage whose Track or LoadError reply has not come yet.
     */
    private Set<String> pending = new HashSet<>();
    /**
     * Kept across checks so each checkMedia resumes the cache scan where the last stopped; null
     * starts a fresh scan.
     */
    private Iterator<FluoBox.Library.TrackMetadata> mediaCheckIter;

    @Autowired
    public MediaSyncDownloader(
            StorageFactory.StorageBean storageBean,
            ImageDownloaderFactory.ImageDownloaderBean imageBean,
            Cache cache,
            MediaSyncContext syncContext) throws IOException {
        this.storage = storageBean.storage();
        this.image = imageBean.storage();
        this.cache = cache;
        this.syncContext = syncContext;
        // Fills progress from files already on disk before the watcher starts reporting deletions.
        this.initializeMediaStatus();
        // The storage actor makes the root only when it starts, on another thread; the watcher needs it now.
        StorageFactory.MEDIA_ROOT.mkdirs();
        this.watcher = new DirectoryWatcher(
            self(), StorageFactory.MEDIA_ROOT.toPath());
        this.watcher.start();
        this.periodicCheck = context().system().scheduler()
            .schedule(CHECK_MEDIA_SCHEDULE, CHECK_MEDIA_SCHEDULE,
                self(), CHECK_MEDIA, context().dispatcher(), self());

        this.bus.subscribe(self(), "SyncTopic");
    }

    @Override
    public void postStop() throws Exception {
        // Interrupting the watcher ends its poll loop, after which the thread closes its
        // WatchService.
        this.periodicCheck.cancel();
        this.watcher.interrupt();
        this.bus.unsubscribe(self(), "SyncTopic");
    }

    @Override
    public void onReceive(Object msg) throws Exception {
        if (msg instanceof SyncMedia) {
            onSyncMedia((SyncMedia) msg);
        } else if (msg instanceof Media.Track) {
            onTrack((Media.Track) msg);
        } else if (msg instanceof Media.Storage.LoadError) {
            onLoadError((Media.Storage.LoadError) msg);
        } else if (msg instanceof Media.Storage.Loaded) {
            onLoaded((Media.Storage.Loaded) msg);
        } else if (CHECK_MEDIA.equals(msg)) {
            onCheckMedia();
        } else if (msg instanceof FileDeletedEvent) {
            onFileDeletedEvent((FileDeletedEvent) msg);
        } else if (msg instanceof FluoBox.Manage.SyncStateUpdated) {
            onSyncStateUpdated((FluoBox.Manage.SyncStateUpdated) msg);
        } else {
            unhandled(msg);
        }
    }

    /**
     * Because the held batch's entries come first in the merged list, index still points at its
     * next unprocessed track after merging.
     */
    private void onSyncMedia(SyncMedia sync) {
        log.debug("Will sync [{}, {}] media.", sync.updated.size(), sync.deleted.size());

        // Deletions act on disk right away, whatever state the batch is in.
        sync.deleted.forEach(d -> {
            deleteWithin(ImageDownloaderFactory.IMAGE_ROOT, d + ".png");
            deleteWithin(StorageFactory.MEDIA_ROOT, d + ".mp3");
        });

        List<FluoBox.Library.TrackMetadata> updated = new ArrayList<>();
        List<String> deleted = new ArrayList<>();
        if (this.sync != null) {
            updated.addAll(this.sync.updated);
            deleted.addAll(this.sync.deleted);
        }
        updated.addAll(sync.updated);
        deleted.addAll(sync.deleted);
        this.sync = new SyncMedia(updated, deleted);
        this.load();
    }

    private void onTrack(Media.Track track) {
        this.continueLoading(track.key);
        this.syncContext.update(track.key, 100);
    }

    private void onLoadError(Media.Storage.LoadError error) {
        // Replies from the image actor are ignored here so they neither free a download slot nor
        // clear progress; -1 removes the key's entry.
        if (sender().equals(storage)) {
            this.continueLoading(error.uri);
            this.syncContext.update(error.uri, -1);
        }
    }

    private void onLoaded(Media.Storage.Loaded loaded) {
        // Zero-progress reports leave the map unchanged.
        if (sender().equals(storage) && loaded.progress != 0) {
            this.syncContext.update(loaded.uri, loaded.progress);
        }
    }

    private void load() {
        boolean loading = false;

        long space = FileUtil.usedSpace(StorageFactory.MEDIA_ROOT);
        // Starting with 0.9 makes the product a double, avoiding int overflow; e.g. mediaSize 10
        // gives 0.9*10*1024^3 = 9663676416 bytes, and MAX_LIMIT 2048 lowers it to 2147483648.
        double spaceThreshold = Math.round(0.9 * cache.settings().storage.mediaSize * 1024 * 1024 * 1024);
        if (MAX_LIMIT > 0) {
            spaceThreshold = Math.min(spaceThreshold, MAX_LIMIT * 1024L * 1024);
        }

        // Computed once per call; when space is short, tracks already on disk are still marked 100
        // but missing ones are skipped.
        boolean canDownload = space < spaceThreshold;

        if (FluoBox.Manage.SyncStatus.ACTIVE.equals(cache.syncState().state)) {
            // Each index is visited once per batch, so a track skipped for lack of space is not
            // retried until a later check picks it up.
            while (index != sync.updated.size() && pending.size() < DOWNLOAD_THRESHOLD) {
                FluoBox.Library.TrackMetadata metadata = sync.updated.get(index);
                String uri = metadata.guid;

                // Image requests are not counted in pending and do not depend on free space.
                if (IMAGES && !imageExists(metadata)) {
                    image.tell(metadata, self());
                }

                boolean trackExists = trackExists(uri);

                if (trackExists) {
                    this.syncContext.update(uri, 100);
                } else if (canDownload) {
                    storage.tell(new Media.Storage.Load(uri), self());
                    pending.add(uri);
                    loading = true;
                }

                index++;
            }
        }

        // The batch ends when this call queued nothing and nothing is outstanding; if sync is not
        // ACTIVE the loop is skipped and the batch is dropped this way too.
        if (!loading && pending.isEmpty()) {
            sync = null;
            index = 0;
            context().system().scheduler().scheduleOnce(QUICK_CHECK_MEDIA_SCHEDULE,
                self(), CHECK_MEDIA, context().dispatcher(), self());
        }
    }

    private void continueLoading(String key) {
        pending.remove(key);
        // load() dereferences sync, so it only runs while a batch is held.
        if (sync != null) load();
    }

    /**
     * Updates {@link MediaSyncContext} with current downloads status.
     */
    private void initializeMediaStatus() {
        this.syncContext.progress.clear();
        File[] files = StorageFactory.MEDIA_ROOT.listFiles();
        // listFiles gives null when the media root is missing or unreadable.
        if (files == null) return;
        for (File f : files) {
            String key = keyOf(f);
            if (key != null) {
                syncContext.update(key, 100);
            }
        }
    }

    /**
     * Handles/propagates {@link #CHECK_MEDIA}.
     */
    private void onCheckMedia() {
        if (FluoBox.Manage.SyncStatus.ACTIVE.equals(cache.syncState().state)) {
            checkMedia();
        }
    }

    /**
     * Handles/propagates {@link FileDeletedEvent}.
     */
    private void onFileDeletedEvent(FileDeletedEvent e) {
        // The event path is only a file name relative to the media root; keyOf needs nothing more.
        String key = keyOf(new File(e.path));
        if (key != null) {
            // Dropping the entry makes the track count as not loaded, so a later checkMedia queues
            // it again.
            syncContext.update(key, -1);
        }
    }

    /**
     * Handles/propagates {@link FluoBox.Manage.SyncStateUpdated}.
     */
    private void onSyncStateUpdated(FluoBox.Manage.SyncStateUpdated updated) {
        // Reads the state from the message, not from cache.
        if (FluoBox.Manage.SyncStatus.ACTIVE.equals(updated.status.state)) {
            checkMedia();
        }
    }


    /**
     * Queues the next batch of not yet loaded tracks for download.
     */
    private void checkMedia() {
        log.debug("Checking for missing media..");
        if (sync != null) {
            log.debug("Sync is inactive.");
            return;
        }
        // Compares cache size with the count of entries at 100.
        if (cache.metadata().size() == this.syncContext.fullyLoaded()) {
            log.debug("All tracks are downloaded.");
            return;
        }
        if (mediaCheckIter == null) {
            this.mediaCheckIter = cache.metadata().values().iterator();
        }
        // At the end of the scan the iterator is cleared and no quick check is scheduled, so the
        // next scan starts from the periodic check.
        if (!mediaCheckIter.hasNext()) {
            log.debug("Check index reached the end. Will check again later.");
            this.mediaCheckIter = null;
            return;
        }

        List<FluoBox.Library.TrackMetadata> tracks = new ArrayList<>();
        // May step past many loaded tracks before collecting CHECK_THRESHOLD missing ones.
        while (tracks.size() != CHECK_THRESHOLD && mediaCheckIter.hasNext()) {
            FluoBox.Library.TrackMetadata track = mediaCheckIter.next();
            if (!this.syncContext.isLoaded(track.guid)) {
                tracks.add(track);
            }
        }
        // An empty list still goes through load(), which drains at once and schedules the quick
        // check that continues the scan; e.g. 25 missing tracks arrive as 10, 10 and 5.
        onSyncMedia(new SyncMedia(tracks, Collections.emptyList()));
    }

    /**
     * "abc.mp3" yields "abc", but only when cache metadata has that key; other files give null.
     */
    private String keyOf(File f) {
        String ext = Media.Storage.Util.extensionOf(f.getName());
        if (!".mp3".equals(ext)) return null;
        String key = basenameOf(f);
        if (cache.metadata().get(key) == null) return null;
        return key;
    }

    private static boolean trackExists(String uri) {
        String ext = Media.Storage.Util.extensionOf(uri);
        // A uri without an extension is looked up as an .mp3 file.
        if (ext == null) ext = ".mp3";
        return Media.Storage.Util.fileOf(StorageFactory.MEDIA_ROOT, uri, ext).exists();
    }

    private static boolean imageExists(FluoBox.Library.TrackMetadata metadata) {
        // Tracks without a cover URL or key count as present, so no image request is sent.
        if (metadata.coverUrl == null) return true;
        if (metadata.key == null) return true;
        return new File(ImageDownloaderFactory.IMAGE_ROOT, Media.Storage.Util.keyOf(metadata.key)).exists();
    }

    // Private classes

    private static final class DirectoryWatcher extends Thread {

        private final ActorRef ref;
        private final WatchService watcher;

        /**
         * Registers for deletions only; if registering fails the service is closed before the
         * exception is rethrown.
         */
        private DirectoryWatcher(ActorRef ref, Path path) throws IOException {
            this.ref = ref;
            this.watcher = path.getFileSystem().newWatchService();
            try {
                path.register(this.watcher, StandardWatchEventKinds.ENTRY_DELETE);
            } catch (IOException e) {
                this.watcher.close();
                throw e;
            }
        }

        @Override
        public void run() {
            while (true) {
                try {
                    // interrupted() clears the flag; an interrupt during poll instead raises
                    // InterruptedException, which also ends the loop.
                    if (interrupted()) break;
                    WatchKey key = this.watcher.poll(10, TimeUnit.MINUTES);
                    if (key != null) {
                        key.pollEvents().forEach(e -> {
                            @SuppressWarnings("unchecked")
                            Path path = ((WatchEvent<Path>) e).context();
                            // Sent with no sender, so the actor's sender() is not the storage
                            // actor for these.
                            ref.tell(new FileDeletedEvent(path.toString()), ActorRef.noSender());
                        });
                        // The key must be reset before it reports further events.
                        key.reset();
                    }
                } catch (InterruptedException e) {
                    break;
                }
            }

            try {
                this.watcher.close();
            } catch (IOException e) {
                // ignored
            }
        }
    }

    private static final class FileDeletedEvent {
        public final String path;
        private FileDeletedEvent(String path) { this.path = path; }
    }

    /**
     * Copies both collections into read-only lists, so later changes to the caller's collections
     * do not reach the batch.
     */
    public static final class SyncMedia {

        public final List<FluoBox.Library.TrackMetadata> updated;
        public final List<String> deleted;

        public SyncMedia(Collection<FluoBox.Library.TrackMetadata> updated, Collection<String> deleted) {
            this.updated = Collections.unmodifiableList(new ArrayList<>(updated));
            this.deleted = Collections.unmodifiableList(new ArrayList<>(deleted));
        }
    }

    /**
     * Maps a key to download percent, 100 meaning done; readers outside get only the read-only
     * view from progress().
     */
    public static final class MediaSyncContext {

        /**
         * ConcurrentHashMap lets other threads read through the view while the actor writes.
         */
        private final Map<String, Integer> progress = new ConcurrentHashMap<>();
        private final Map<String, Integer> unmodifiableProgress = Collections.unmodifiableMap(progress);

        /**
         * -1 means the file is gone or failed, so the key is removed instead of stored.
         */
        private void update(String key, int p) {
            if (p == -1) {
                progress.remove(key);
            } else {
                progress.put(key, p);
            }
        }

        public Map<String, Integer> progress() {
            return unmodifiableProgress;
        }

        public int fullyLoaded() {
            int count = 0;
            for (Integer p : progress.values()) {
                if (p == 100) count++;
            }
            return count;
        }

        public boolean isLoaded(String uri) {
            Integer p = this.progress.get(uri);
            return p != null && p == 100;
        }
    }

    public static Props props(ActorSystem system) {
        return AkkaSpring.get(system).props(MediaSyncDownloader.class);
    }

    private static String basenameOf(File file) {
        // "a.b.mp3" gives "a.b"; for ".hidden" the dot is at 0, so the whole name is kept.
        int pos = file.getName().lastIndexOf('.');
        return pos > 0 ? file.getName().substring(0, pos) : file.getName();
    }

    private static void deleteWithin(File root, String name) {
        File file = new File(root, name);
        try {
            // Canonical paths resolve ".." and links, so a name like "../x.mp3" lands outside the
            // root and is skipped; the root itself is never deleted, and an IOException leaves the
            // file in place.
            Path base = root.getCanonicalFile().toPath();
            Path target = file.getCanonicalFile().toPath();
            if (target.startsWith(base) && !target.equals(base)) {
                file.delete();
            }
        } catch (IOException e) {
            // ignored
        }
    }
}
