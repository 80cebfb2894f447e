/*
 * Keeps box track media on disk under a size limit read from the cached settings. It subscribes to
 * the sync and settings topics, and on a storage options update it resends itself the current
 * limit. BoxTrackContainerFactory hands out containers that hold the remote download URL, the box
 * key and a Base64 license signature. When any required setting or the license is missing, it
 * hands out an invalid container instead. BoxTrackRequestFactory refuses to build a download
 * request while sync is inactive or the container is invalid. Otherwise it adds the box key header
 * to the inherited request.
 */
package com.belnovik.fluo.box.actor.media;

import akka.actor.UntypedActor;

import com.belnovik.akka.util.PubSubEventBus;
import com.belnovik.fluo.box.Cache;
import com.belnovik.fluo.box.FluoBox;
import com.belnovik.fluo.box.actor.spring.DeckPropsFactory;
import com.belnovik.fluo.box.util.Constants;
import com.belnovik.media.actor.ProviderConfiguration;
import com.belnovik.media.actor.SpaceLimiter;
import com.belnovik.media.actor.TrackContainerFactory;
import com.belnovik.media.actor.TrackStorage;
import com.belnovik.media.track.DefaultHttpTrackRequestFactory;
import com.belnovik.media.utils.MediaUtil;

import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.traffic.GlobalTrafficShapingHandler;

import java.io.File;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import scala.concurrent.duration.Duration;
import scala.concurrent.duration.FiniteDuration;

public class BoxTrackStorage extends TrackStorage {
    private final Cache cache;
    
    public BoxTrackStorage(File mediaRoot, ProviderConfiguration provider, Cache cache) {
        // The starting space limit is read from the cache once here; cache.settings() and its
        // storage must be non-null at construction.
        super(
            mediaRoot, 
                cache.settings().storage.mediaSize, 
                provider,
                null);
        this.cache = cache;
        // Subscribing in the constructor means topic messages reach this actor from its start.
        PubSubEventBus.bus(context().system()).subscribe(self(), "SyncTopic");
        PubSubEventBus.bus(context().system()).subscribe(self(), "SettingsTopic");
    }

    @Override
    public void onReceive(Object message) throws Exception {
        if (message instanceof FluoBox.Manage.SyncStateUpdated) {
            onSyncStateUpdated((FluoBox.Manage.SyncStateUpdated) message);
        } 
        else if (message instanceof FluoBox.Manage.StorageOptionsUpdated) {
            updateStorageOptions();
        }
        else {
            super.onReceive(message);
        }
    }
    
    private void onSyncStateUpdated(FluoBox.Manage.SyncStateUpdated updated) {
        if (FluoBox.Manage.SyncStatus.INACTIVE.equals(updated.status.state)) {
        }
    }
    
    private void updateStorageOptions() {
        // This message does not match either case above, so it reaches the inherited onReceive.
        // The limit is read fresh from the cache each time an update arrives.
        self().tell(new SpaceLimiter.UpdateSpaceLimit(cache.settings().storage.mediaSize), self());
    }

    protected long mediaDuration(String filePath, String ext) {
        // Uses the same key that DeckPropsFactory passes to the decoder.
        return MediaUtil.mediaDuration(filePath, ext, DeckPropsFactory.KEY);
    }
    
    /**
     * Adds a validity flag and the box key to the base container's URL and auth token.
     */
    private static final class BoxTrackContainer extends TrackContainerFactory.Container {
        public final boolean valid;
        public final String boxKey;

        public BoxTrackContainer(boolean valid, String url, String boxKey, String authToken) {
            super(url, authToken);
            this.valid = valid;
            this.boxKey = boxKey;
        }

        /**
         * Builds an invalid container with URL, key and token all null.
         */
        public BoxTrackContainer(boolean valid) {
            this(valid, null, null, null);
        }
    }
    
    @Component
    @Scope("prototype")
    public static final class BoxTrackContainerFactory extends UntypedActor {
        private static final Base64.Encoder BASE64_ENCODER = Base64.getUrlEncoder();
        private static final String MEDIA_DOWNLOAD_FORMAT = (Constants.SECURE ? "https" : "http") + "://%s/api/media";
        
        private final Cache cache;

        @Autowired
        public BoxTrackContainerFactory(Cache cache) {
            this.cache = cache;
        }

        @Override
        public void onReceive(Object msg) throws Exception {
            if ("getContainer".equals(msg)) {
                giveContainer();
            }
            else if ("containerExpired".equals(msg)) {
                onContainerExpired();
            }
            else {
                unhandled(msg);
            }
        }
        
        private void giveContainer() {
            sender().tell(createContainer(), self());
        }

        /**
         * The new container is built now from the current settings, but it is delivered to the
         * requester only after 5 seconds. sender() is read at scheduling time, so the reply goes
         * to whoever reported the expiry.
         */
        private void onContainerExpired() {
            FiniteDuration delay = Duration.create(5, TimeUnit.SECONDS);
            context().system().scheduler().scheduleOnce(
                delay, 
                sender(), 
                createContainer(), 
                context().dispatcher(),
                self()
            );
        }
        
        private TrackContainerFactory.Container createContainer() {
            FluoBox.Manage.Settings settings = cache.settings();
            FluoBox.Manage.BoxLicense license = cache.license();
            if (settings == null) {
                return new BoxTrackContainer(false);
            }
            if (settings.sync == null) {
                return new BoxTrackContainer(false);
            }
            if (settings.sync.remoteManager == null) {
                return new BoxTrackContainer(false);
            }
            if (settings.key == null) {
                return new BoxTrackContainer(false);
            }
            if (license == null) {
                return new BoxTrackContainer(false);
            }
            String url = String.format(MEDIA_DOWNLOAD_FORMAT, settings.sync.remoteManager);
            // Encoded with the URL-safe Base64 alphabet, in the same way as in BoxImageDownloader.
            String signature = BASE64_ENCODER.encodeToString(license.signature.getBytes());
            return new BoxTrackContainer(true, url, settings.key, signature);
        }
    }
    
    public static final class BoxTrackRequestFactory extends DefaultHttpTrackRequestFactory {
        private final Cache cache;
        
        public BoxTrackRequestFactory(Cache cache, GlobalTrafficShapingHandler shapingHandler) {
            super(shapingHandler, DeckPropsFactory.KEY);
            this.cache = cache;
        }

        @Override
        public HttpRequest request(String uri, TrackContainerFactory.Container container) {
            // The sync state is checked on every request, so a download started while sync is
            // inactive fails with an exception.
            if (FluoBox.Manage.SyncStatus.INACTIVE.equals(cache.syncState().state)) {
                throw new RuntimeException("Sync is not active.");
            }
            // The cast requires the container to come from BoxTrackContainerFactory; any other
            // container type throws ClassCastException.
            BoxTrackContainer boxContainer = (BoxTrackContainer) container;
            if (!boxContainer.valid) {
                throw new RuntimeException("Configuration is invalid.");
            }
            HttpRequest request = super.request(uri, container);
            // The header is set after the inherited request is built, so it overrides any
            // X-Box-Key header already there.
            request.headers().set("X-Box-Key", boxContainer.boxKey);
            return request;
        }
    }
}
