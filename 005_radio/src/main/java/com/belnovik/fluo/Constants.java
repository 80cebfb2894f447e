package com.belnovik.fluo;

/**
 * Settings of the radio node, read once from system properties when the class loads. Every URL
 * defaults to the manager at com.belnovik.manager.url, which defaults to this machine.
 */
public final class Constants {

    private static final String MANAGER_URL = System.getProperty("com.belnovik.manager.url", "http://localhost:8080");

    /**
     * Sent as X-Auth-Token to the manager and the box, and required from callers of the radio
     * endpoint. The box sets it to its placeholder; empty when unset.
     */
    public static final String TRUSTED_CLIENT_TOKEN = System.getProperty("com.belnovik.trusted.token", "");

    /**
     * The node's host name is appended.
     */
    public static final String SERVER_REGISTRATION_URL =
            System.getProperty("com.belnovik.server.registration.url", MANAGER_URL + "/api/servers/register/");

    public static final String SERVICE_REGISTRATION_URL =
            System.getProperty("com.belnovik.service.registration.url", MANAGER_URL + "/api/services/register");

    /**
     * The instance name, such as radio-1, is appended, so it ends with a slash.
     */
    public static final String RADIO_SETTINGS_URL =
            System.getProperty("com.belnovik.radio.settings.url", MANAGER_URL + "/api/radio/settings/");

    /**
     * Instances radio-1 to radio-N are registered.
     */
    public static final int RADIO_INSTANCES = Integer.getInteger("com.belnovik.radio.instances", 1);

    /**
     * Users a conference room admits; -1 means no limit.
     */
    public static final int MAX_PEERS = Integer.getInteger("com.belnovik.max.peers", 10);

    /**
     * Sent with every schedule and interruptions request.
     */
    public static final String SERVER_VERSION = System.getProperty("com.belnovik.server.version", "R004");

    /**
     * Space the track storage may use, in GiB.
     */
    public static final int MEDIA_SPACE_LIMIT = Integer.getInteger("com.belnovik.media.space.limit", 20);

    /**
     * "azure" or "ovh": where tracks are downloaded from. The secondary one is unset by default.
     */
    public static final String MEDIA_PROVIDER = System.getProperty("com.belnovik.media.provider", "azure");

    public static final String MEDIA_PROVIDER_SECONDARY = System.getProperty("com.belnovik.media.provider.secondary");

    public static final String AZURE_MEDIA_CONTAINER_URL =
            System.getProperty("com.belnovik.media.azure.url", MANAGER_URL + "/api/media");

    public static final String OVH_MEDIA_CONTAINER_URL =
            System.getProperty("com.belnovik.media.ovh.url", MANAGER_URL + "/api/media");

    private Constants() {
    }
}
