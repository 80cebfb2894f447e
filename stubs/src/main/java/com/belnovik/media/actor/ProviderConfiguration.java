// Replacement for the maker's platform library class com.belnovik.media.actor.ProviderConfiguration: only the members Fluo calls.
package com.belnovik.media.actor;

import akka.actor.ActorSystem;
import akka.actor.Props;

/**
 * A media provider of a TrackStorage: the actor that gives track containers and the actor that
 * downloads from them.
 */
public class ProviderConfiguration {
    public final String name;
    /**
     * Base URL of the provider's container, or null when the container factory supplies it.
     */
    public final String containerUrl;
    public final Props containerFactory;
    public final Props downloader;

    public ProviderConfiguration(String name, String containerUrl, Props containerFactory, Props downloader) {
        this.name = name;
        this.containerUrl = containerUrl;
        this.containerFactory = containerFactory;
        this.downloader = downloader;
    }

    /**
     * Provider for an Azure blob container.
     */
    public static ProviderConfiguration azureConfiguration(String containerUrl, ActorSystem system) {
        throw new UnsupportedOperationException("not built yet");
    }

    /**
     * Provider for an OVH object storage container.
     */
    public static ProviderConfiguration ovhConfiguration(String containerUrl, ActorSystem system) {
        throw new UnsupportedOperationException("not built yet");
    }
}
