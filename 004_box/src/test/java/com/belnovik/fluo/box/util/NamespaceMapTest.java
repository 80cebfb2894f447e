/*
 * Checks NamespaceMap. It derives each key from the value with the function it is given, here the
 * first letter. put writes into the backing map of the named namespace. get and view() read every
 * backing map live, and the namespace added first wins on a shared key. remove takes a key out of
 * the backing maps, removeAll drops a namespace, and a second test shows view() rejects writes.
 */
package com.belnovik.fluo.box.util;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class NamespaceMapTest {

    @Test
    public void readsTheLiveBackingMapsAsOneFirstNamespaceFirst() {
        NamespaceMap<String, String> map = new NamespaceMap<>(value -> value.substring(0, 1));
        Map<String, String> local = new HashMap<>();
        Map<String, String> remote = new HashMap<>();
        map.putAll("local", local);
        map.putAll("remote", remote);
        remote.put("a", "a-remote");
        assertNull(map.put("local", "a-local"));
        assertEquals("a-local", local.get("a"));
        // The key "a" is in both maps, and the local value wins because local was added first.
        assertEquals("a-local", map.get("a"));
        assertEquals("a-local", map.view().get("a"));
        // A key held by both namespaces counts only once in the view.
        assertEquals(1, map.view().size());
        remote.put("b", "b-remote");
        assertEquals(2, map.view().values().size());
        // put returns the value it replaced in the namespace.
        assertEquals("a-local", map.put("local", "a-local-2"));

        map.remove("a");
        assertNull(map.view().get("a"));
        // remove("a") also cleared the remote map's copy, not just the visible local one.
        assertNull(remote.get("a"));
        map.removeAll("remote");
        assertEquals(0, map.view().size());
        assertNull(map.getAll("remote"));
    }

    @Test(expected = UnsupportedOperationException.class)
    public void theViewIsReadOnly() {
        new NamespaceMap<String, String>(value -> value).view().put("a", "a");
    }
}
