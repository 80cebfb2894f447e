// Replacement for the maker's platform library class com.belnovik.media.actor.ProviderConfiguration: only the members Fluo calls.
package com.belnovik.media.actor;

import akka.actor.ActorSystem;
import akka.actor.Props;

import com.belnovik.io.endpoint.http.HttpClient;
import com.belnovik.media.track.DefaultHttpTrackRequestFactory;

/**
 * A media provider of a TrackStorage: the actor that gives track containers and the actor that
 * downloads from them.
 */
public class ProviderConfiguration {
    public final Props containerFactory;
    public final Props downloader;

    public ProviderConfiguration(String name, String containerUrl, Props containerFactory, Props downloader) {
        this.containerFactory = containerFactory;
        this.downloader = downloader;
    }

    /**
     * Provider for an Azure blob container, read as a plain HTTP container.
     */
    public static ProviderConfiguration azureConfiguration(String containerUrl, ActorSystem system) {
        return httpConfiguration("azure", containerUrl, system);
    }

    /**
     * Provider for an OVH object storage container, read as a plain HTTP container.
     */
    public static ProviderConfiguration ovhConfiguration(String containerUrl, ActorSystem system) {
        return httpConfiguration("ovh", containerUrl, system);
    }

    /**
     * Its HTTP client is shut down with the system.
     */
    private static ProviderConfiguration httpConfiguration(String name, String containerUrl, ActorSystem system) {
        HttpClient client = new HttpClient();
        system.registerOnTermination(client::shutdown);
        return new ProviderConfiguration(name, containerUrl, Props.create(TrackContainerFactory.class, containerUrl),
                NettyTrackDownloader.props(client, new DefaultHttpTrackRequestFactory(null, null)));
    }
}
