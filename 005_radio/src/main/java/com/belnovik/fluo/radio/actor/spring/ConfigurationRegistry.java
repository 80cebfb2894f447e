/*
 * Thread-safe in-memory map from radio id to its RadioConfiguration, shared as a Spring service.
 */
package com.belnovik.fluo.radio.actor.spring;

import com.belnovik.fluo.radio.RadioConfiguration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

@Service
public class ConfigurationRegistry {

    private final Map<String, RadioConfiguration> registry = new ConcurrentHashMap<>();

    public RadioConfiguration get(String id) {
        // Returns null for an id that was never stored.
        return registry.get(id);
    }

    /**
     * Returns the configuration previously stored under the id, or null; ConcurrentHashMap throws
     * on a null id or config.
     */
    public RadioConfiguration put(String id, RadioConfiguration config) {
        return registry.put(id, config);
    }
}
