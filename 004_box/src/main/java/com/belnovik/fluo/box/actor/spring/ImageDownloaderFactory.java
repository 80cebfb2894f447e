/*
 * Spring factory that creates the box image downloader actor once, right after dependency
 * injection, and returns that same bean from every getObject call. destroy stops the actor. Images
 * are stored under the web app home's media/images directory.
 */
package com.belnovik.fluo.box.actor.spring;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Props;

import com.belnovik.fluo.box.Cache;
import com.belnovik.fluo.box.actor.media.BoxImageDownloader;

import java.io.File;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.annotation.Autowired;

public class ImageDownloaderFactory implements FactoryBean<ImageDownloaderFactory.ImageDownloaderBean> {
    public static final File IMAGE_ROOT;

    static {
        String root = System.getProperty("jetty.webapp.home");
        // If the property is unset, the null parent is ignored by File(String, String) and the
        // path becomes media/images relative to the working directory.
        IMAGE_ROOT = new File(root, "media/images");
    }

    private final String name;
    private ImageDownloaderFactory.ImageDownloaderBean storage;
    @Autowired
    private ActorSystem system;
    @Autowired
    private Cache cache;

    public ImageDownloaderFactory(String name) {
        this.name = name;
    }

    @PostConstruct
    public void init() {
        // The actor is created here rather than in the constructor because system and cache are
        // injected only after construction.
        this.storage = new ImageDownloaderBean(system, name, cache);
    }

    @PreDestroy
    public void destroy() {
        system.stop(storage.storage());
    }

    @Override
    public ImageDownloaderFactory.ImageDownloaderBean getObject() throws Exception {
        return storage;
    }

    @Override
    public Class<?> getObjectType() {
        return ImageDownloaderBean.class;
    }

    @Override
    public boolean isSingleton() {
        return true;
    }

    public static class ImageDownloaderBean {
        private final ActorRef storage;

        public ImageDownloaderBean(ActorSystem system, String name, Cache cache) {
            // The downloader gets IMAGE_ROOT as its storage root and the cache for building its
            // URLs and headers.
            this.storage = system.actorOf(Props.create(BoxImageDownloader.class, IMAGE_ROOT, cache), name);
        }

        public ActorRef storage() {
            return storage;
        }
    }
}
