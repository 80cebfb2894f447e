// Replacement for the maker's platform library class com.belnovik.media.actor.TrackStorage: only the members Fluo calls.
package com.belnovik.media.actor;

import akka.actor.ActorRef;
import akka.actor.UntypedActor;

import com.belnovik.media.Media;
import com.belnovik.media.utils.MediaUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Actor that downloads tracks from its providers into a root directory kept under a space limit.
 * It answers Media.Storage.Load with Loaded progress, then Loaded 100 and the Track (key and uri
 * the Load's uri, duration from {@link #mediaDuration}), or with LoadError when no provider gives
 * the file; loads still running when it stops get LoadAborted. A uri without an extension is
 * stored as .mp3. After each download, and on SpaceLimiter.UpdateSpaceLimit, the least recently
 * used files are deleted until the root fits in the limit.
 */
public class TrackStorage extends UntypedActor {

    private final File root;
    private final ProviderConfiguration primary;
    private final ProviderConfiguration secondary;
    private int spaceLimit;
    private final List<Provider> providers = new ArrayList<>();
    private final Map<String, Loading> loading = new HashMap<>();

    /**
     * spaceLimit is in GiB; secondary may be null.
     */
    public TrackStorage(File root, int spaceLimit, ProviderConfiguration primary,
            ProviderConfiguration secondary) {
        this.root = root;
        this.spaceLimit = spaceLimit;
        this.primary = primary;
        this.secondary = secondary;
    }

    @Override
    public void preStart() throws Exception {
        root.mkdirs();
        providers.add(new Provider(primary));
        if (secondary != null) {
            providers.add(new Provider(secondary));
        }
    }

    @Override
    public void postStop() throws Exception {
        for (Loading l : loading.values()) {
            l.part.delete();
            l.waiters.forEach(w -> w.tell(new Media.Storage.LoadAborted(l.uri), self()));
        }
    }

    @Override
    public void onReceive(Object message) throws Exception {
        if (message instanceof Media.Storage.Load) {
            onLoad(((Media.Storage.Load) message).uri);
        } else if (message instanceof TrackContainerFactory.Container) {
            onContainer((TrackContainerFactory.Container) message);
        } else if (message instanceof Media.Storage.Loaded) {
            onLoaded((Media.Storage.Loaded) message);
        } else if (message instanceof Media.Storage.LoadError) {
            onLoadError((Media.Storage.LoadError) message);
        } else if (message instanceof SpaceLimiter.UpdateSpaceLimit) {
            spaceLimit = ((SpaceLimiter.UpdateSpaceLimit) message).limit;
            SpaceLimiter.limit(root, spaceLimit, null);
        } else {
            unhandled(message);
        }
    }

    /**
     * Duration in milliseconds of the downloaded file; ext is the extension with its leading dot.
     */
    protected long mediaDuration(String filePath, String ext) {
        return MediaUtil.mediaDuration(filePath, ext, null);
    }

    private void onLoad(String uri) {
        Loading l = loading.get(uri);
        if (l != null) {
            l.waiters.add(sender());
            return;
        }
        l = new Loading(uri);
        l.waiters.add(sender());
        if (l.file.exists()) {
            l.file.setLastModified(System.currentTimeMillis());
            complete(l);
            return;
        }
        loading.put(uri, l);
        download(l, 0);
    }

    private void download(Loading l, int provider) {
        l.provider = provider;
        Provider p = providers.get(provider);
        if (p.container == null) {
            p.waiting.add(l);
        } else {
            p.downloader.tell(new Download(l.uri, l.part, p.container), self());
        }
    }

    private void onContainer(TrackContainerFactory.Container container) {
        for (Provider p : providers) {
            if (p.factory.equals(sender())) {
                p.container = container;
                p.waiting.forEach(l -> p.downloader.tell(new Download(l.uri, l.part, container), self()));
                p.waiting.clear();
            }
        }
    }

    private void onLoaded(Media.Storage.Loaded loaded) {
        Loading l = loading.get(loaded.uri);
        if (l == null) {
            return;
        }
        if (loaded.progress < 100) {
            l.waiters.forEach(w -> w.tell(loaded, self()));
            return;
        }
        loading.remove(l.uri);
        l.part.renameTo(l.file);
        SpaceLimiter.limit(root, spaceLimit, l.file);
        complete(l);
    }

    /**
     * Tries the next provider, or answers LoadError after the last. The failed provider is asked
     * for a fresh container.
     */
    private void onLoadError(Media.Storage.LoadError error) {
        Loading l = loading.get(error.uri);
        if (l == null) {
            return;
        }
        l.part.delete();
        providers.get(l.provider).factory.tell("containerExpired", self());
        if (l.provider + 1 < providers.size()) {
            download(l, l.provider + 1);
            return;
        }
        loading.remove(l.uri);
        l.waiters.forEach(w -> w.tell(new Media.Storage.LoadError(error.cause, l.uri), self()));
    }

    private void complete(Loading l) {
        Media.Track track = new Media.Track(l.uri, l.uri, mediaDuration(l.file.getPath(), l.ext));
        for (ActorRef w : l.waiters) {
            w.tell(new Media.Storage.Loaded(l.uri, 100), self());
            w.tell(track, self());
        }
    }

    /**
     * Asks a download of uri into file from a container.
     */
    static final class Download {
        final String uri;
        final File file;
        final TrackContainerFactory.Container container;

        Download(String uri, File file, TrackContainerFactory.Container container) {
            this.uri = uri;
            this.file = file;
            this.container = container;
        }
    }

    /**
     * A provider's actors, its current container and the loads waiting for the first one.
     */
    private final class Provider {
        final ActorRef factory;
        final ActorRef downloader;
        TrackContainerFactory.Container container;
        final List<Loading> waiting = new ArrayList<>();

        Provider(ProviderConfiguration config) {
            factory = context().actorOf(config.containerFactory, "container-" + providers.size());
            downloader = context().actorOf(config.downloader, "downloader-" + providers.size());
            factory.tell("getContainer", self());
        }
    }

    /**
     * A load in progress: where it goes, who waits for it and which provider it is tried at.
     */
    private final class Loading {
        final String uri;
        final String ext;
        final File file;
        final File part;
        final List<ActorRef> waiters = new ArrayList<>();
        int provider;

        Loading(String uri) {
            this.uri = uri;
            String e = Media.Storage.Util.extensionOf(uri);
            ext = e == null ? ".mp3" : e;
            file = Media.Storage.Util.fileOf(root, uri, ext);
            part = new File(root, file.getName() + ".part");
        }
    }
}
