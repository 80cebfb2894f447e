/*
 * Spring factory bean that builds the track storage actor from the media root, the media space
 * limit and up to two media provider configurations chosen by name from Constants. The media root
 * is fixed once at class load. The providers are resolved in the bean's constructor before the
 * actor is created. The actor is stopped on shutdown.
 */
package com.belnovik.fluo.radio.actor.spring;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Props;

import com.belnovik.fluo.Constants;
import com.belnovik.media.actor.ProviderConfiguration;
import com.belnovik.media.actor.TrackStorage;
import com.belnovik.media.utils.FileUtil;

import java.io.File;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class StorageFactory implements FactoryBean<StorageFactory.StorageBean> {

    private static final Logger LOGGER = LoggerFactory.getLogger(StorageFactory.class);

    public static final File MEDIA_ROOT;

    static {
        // The system property overrides the application root, and tracks always live under
        // media/tracks beneath it; e.g. a property of /srv/app gives /srv/app/media/tracks.
        String root = System.getProperty("com.belnovik.media.app.root");
        MEDIA_ROOT = new File(root == null ? FileUtil.getAppRoot() : new File(root), "media/tracks");
    }

    private final String name;

    private StorageBean storage;
    @Autowired
    private ActorSystem system;

    public StorageFactory(String name) {
        this.name = name;
    }

    @PostConstruct
    public void init() {
        // Throws when the primary provider is unsupported, which makes bean creation fail.
        storage = new DefaultStorageBean(this.system, this.name);
    }

    @PreDestroy
    public void destroy() {
        this.system.stop(this.storage.storage());
    }

    @Override
    public StorageBean getObject() throws Exception {
        return this.storage;
    }

    @Override
    public Class<?> getObjectType() {
        return StorageBean.class;
    }

    @Override
    public boolean isSingleton() {
        return true;
    }

    /**
     * Holds the storage actor reference together with the provider configurations used to create
     * it.
     */
    public static class DefaultStorageBean implements StorageBean {

        private final ActorRef storage;
        private ProviderConfiguration primary;
        private ProviderConfiguration secondary;

        public DefaultStorageBean(ActorSystem system, String name) {
            // Must run before actorOf, because Props.create takes the primary and secondary values
            // as they are at that moment.
            setupConfigurations(system);
            this.storage = system.actorOf(
                    Props.create(
                            TrackStorage.class,
                            MEDIA_ROOT,
                            Constants.MEDIA_SPACE_LIMIT,
                            primary,
                            secondary),
                    name);
        }

        @Override
        public ActorRef storage() {
            return storage;
        }

        private void setupConfigurations(ActorSystem system) {
            LOGGER.debug("Primary media provider: [{}]", Constants.MEDIA_PROVIDER);
            LOGGER.debug("Secondary media provider: [{}]", Constants.MEDIA_PROVIDER_SECONDARY);
            this.primary = configuration(Constants.MEDIA_PROVIDER, system);
            this.secondary = configuration(Constants.MEDIA_PROVIDER_SECONDARY, system);
            // Only the primary is required; a null secondary is passed to TrackStorage unchanged.
            if (this.primary == null) {
                throw new RuntimeException("Unknown/Unsupported primary media provider: " + Constants.MEDIA_PROVIDER);
            }
        }

        /**
         * Matches only the exact lowercase names "azure" and "ovh"; any other name, including
         * null, yields null.
         */
        private ProviderConfiguration configuration(String provider, ActorSystem system) {
            if ("azure".equals(provider)) {
                return ProviderConfiguration.azureConfiguration(Constants.AZURE_MEDIA_CONTAINER_URL, system);
            }
            if ("ovh".equals(provider)) {
                return ProviderConfiguration.ovhConfiguration(Constants.OVH_MEDIA_CONTAINER_URL, system);
            }
            return null;
        }
    }

    public interface StorageBean {

        ActorRef storage();
    }
}
