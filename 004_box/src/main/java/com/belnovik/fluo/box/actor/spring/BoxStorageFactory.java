/*
 * Spring factory for the box track storage actor. It creates the storage bean on the first
 * getObject call and reuses it afterwards. The bean wires a provider configuration that combines
 * the box container factory actor with a Netty downloader. That downloader builds its requests
 * through BoxTrackRequestFactory, and every part shares the injected cache. destroy stops the
 * actor only if it was created.
 */
package com.belnovik.fluo.box.actor.spring;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Props;

import com.belnovik.fluo.box.Cache;
import com.belnovik.fluo.box.actor.media.BoxTrackStorage;
import com.belnovik.fluo.radio.actor.spring.StorageFactory;
import com.belnovik.io.endpoint.http.HttpClient;
import com.belnovik.media.actor.NettyTrackDownloader;
import com.belnovik.media.actor.ProviderConfiguration;
import com.belnovik.media.utils.FileUtil;

import io.netty.handler.traffic.GlobalTrafficShapingHandler;

import java.io.File;

import javax.annotation.PreDestroy;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.annotation.Autowired;

public class BoxStorageFactory implements FactoryBean<StorageFactory.StorageBean> {
    /**
     * Resolves to the "com.belnovik.media.app.root" property if it is set, otherwise the app root,
     * with "media/tracks" below it. The deck decoder reads from this same directory.
     */
    public static final File MEDIA_ROOT;

    static {
        String root = System.getProperty("com.belnovik.media.app.root");
        // With the property "/data" set, tracks live in /data/media/tracks.
        MEDIA_ROOT = new File(root == null ? FileUtil.getAppRoot() : new File(root), "media/tracks");
    }
    
    private final String name;
    private StorageFactory.StorageBean storage;
    @Autowired
    private ActorSystem system;
    @Autowired
    private Cache cache;
    @Autowired
    private HttpClient client;
    @Autowired
    private GlobalTrafficShapingHandler shapingHandler;

    public BoxStorageFactory(String name) {
        this.name = name;
    }

    @PreDestroy
    public void destroy() {
        if (storage != null) {
            system.stop(storage.storage());
        }
    }

    @Override
    public StorageFactory.StorageBean getObject() throws Exception {
        // getObject cannot create the bean in the constructor because the @Autowired fields are
        // filled only after construction.
        if (storage == null) {
            storage = new BoxStorageBean(system, name, cache, client, shapingHandler);
        }
        return storage;
    }

    @Override
    public Class<?> getObjectType() {
        return StorageFactory.StorageBean.class;
    }

    @Override
    public boolean isSingleton() {
        return true;
    }
    
    private static final class BoxStorageBean implements StorageFactory.StorageBean {
        private final ActorRef storage;

        private BoxStorageBean(ActorSystem system, String name, Cache cache, HttpClient client,
                GlobalTrafficShapingHandler shapingHandler) {
            // The container factory actor and the request factory get the same cache, so both see
            // the same settings, license and sync state.
            ProviderConfiguration provider = new ProviderConfiguration("box", null,
                Props.create(BoxTrackStorage.BoxTrackContainerFactory.class, cache),
                NettyTrackDownloader.props(client, new BoxTrackStorage.BoxTrackRequestFactory(cache, shapingHandler))
            );
            // Akka rejects a second top-level actor with the same name, so each factory instance
            // needs a distinct name.
            storage = system.actorOf(Props.create(BoxTrackStorage.class, MEDIA_ROOT, provider, cache), name);
        }

        @Override
        public ActorRef storage() {
            return storage;
        }
    }
}
