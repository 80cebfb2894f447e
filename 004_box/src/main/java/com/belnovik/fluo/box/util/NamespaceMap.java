package com.belnovik.fluo.box.util;

import java.util.Map;
import java.util.function.Function;

/**
 * Values kept in several backing maps, one per namespace (a database or a library), and read as
 * one map. Each value's key is computed by keyOf. Backing maps are kept by reference, so writes go
 * to the live maps that their owner commits.
 */
public class NamespaceMap<K, V> {

    private final Function<V, K> keyOf;

    public NamespaceMap(Function<V, K> keyOf) {
        this.keyOf = keyOf;
    }

    /**
     * A read-only view of the values of every namespace.
     */
    public Map<K, V> view() {
        throw new UnsupportedOperationException("not built yet");
    }

    /**
     * Adds the namespace ns backed by the given map, which is kept, not copied.
     */
    public void putAll(String ns, Map<K, V> backing) {
        throw new UnsupportedOperationException("not built yet");
    }

    /**
     * Drops the namespace ns.
     */
    public void removeAll(String ns) {
        throw new UnsupportedOperationException("not built yet");
    }

    /**
     * The backing map of the namespace ns.
     */
    public Map<K, V> getAll(String ns) {
        throw new UnsupportedOperationException("not built yet");
    }

    /**
     * Stores value in the namespace ns under keyOf(value) and returns the value it replaced there,
     * or null.
     */
    public V put(String ns, V value) {
        throw new UnsupportedOperationException("not built yet");
    }

    /**
     * The value under the key in any namespace, or null.
     */
    public V get(Object key) {
        throw new UnsupportedOperationException("not built yet");
    }

    /**
     * Removes the key from every namespace and returns a removed value, or null.
     */
    public V remove(Object key) {
        throw new UnsupportedOperationException("not built yet");
    }
}
