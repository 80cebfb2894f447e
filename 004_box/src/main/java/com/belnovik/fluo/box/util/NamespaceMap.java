package com.belnovik.fluo.box.util;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Values kept in several backing maps, one per namespace (a database or a library), and read as
 * one map. Each value's key is computed by keyOf. Backing maps are kept by reference, so writes go
 * to the live maps that their owner commits. A key found in several namespaces reads as the value
 * of the namespace added first.
 */
public class NamespaceMap<K, V> {

    private final Function<V, K> keyOf;

    /**
     * Replaced as a whole when a namespace is added or dropped, so readers iterate a stable copy.
     */
    private volatile Map<String, Map<K, V>> namespaces = Collections.emptyMap();

    private final Map<K, V> view = new AbstractMap<K, V>() {
        @Override
        public V get(Object key) {
            return NamespaceMap.this.get(key);
        }

        @Override
        public boolean containsKey(Object key) {
            return get(key) != null;
        }

        @Override
        public Set<Entry<K, V>> entrySet() {
            Map<K, V> merged = new LinkedHashMap<>();
            namespaces.values().forEach(backing -> backing.forEach(merged::putIfAbsent));
            return Collections.unmodifiableMap(merged).entrySet();
        }
    };

    public NamespaceMap(Function<V, K> keyOf) {
        this.keyOf = keyOf;
    }

    /**
     * A read-only view of the values of every namespace.
     */
    public Map<K, V> view() {
        return view;
    }

    /**
     * Adds the namespace ns backed by the given map, which is kept, not copied.
     */
    public synchronized void putAll(String ns, Map<K, V> backing) {
        Map<String, Map<K, V>> copy = new LinkedHashMap<>(namespaces);
        copy.put(ns, backing);
        namespaces = copy;
    }

    /**
     * Drops the namespace ns.
     */
    public synchronized void removeAll(String ns) {
        Map<String, Map<K, V>> copy = new LinkedHashMap<>(namespaces);
        copy.remove(ns);
        namespaces = copy;
    }

    /**
     * The backing map of the namespace ns.
     */
    public Map<K, V> getAll(String ns) {
        return namespaces.get(ns);
    }

    /**
     * Stores value in the namespace ns under keyOf(value) and returns the value it replaced there,
     * or null.
     */
    public V put(String ns, V value) {
        return namespaces.get(ns).put(keyOf.apply(value), value);
    }

    /**
     * The value under the key in any namespace, or null.
     */
    public V get(Object key) {
        for (Map<K, V> backing : namespaces.values()) {
            V value = backing.get(key);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /**
     * Removes the key from every namespace and returns a removed value, or null.
     */
    public V remove(Object key) {
        V removed = null;
        for (Map<K, V> backing : namespaces.values()) {
            V value = backing.remove(key);
            if (value != null) {
                removed = value;
            }
        }
        return removed;
    }
}
