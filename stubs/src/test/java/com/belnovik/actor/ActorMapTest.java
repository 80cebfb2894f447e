package com.belnovik.actor;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.testkit.TestProbe;

import org.junit.AfterClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class ActorMapTest {

    private static final ActorSystem SYSTEM = ActorSystem.create("actors");

    @AfterClass
    public static void stop() {
        SYSTEM.terminate();
    }

    @Test
    public void namesAreKeptPerNamespaceOfTheResolver() {
        ActorRef radio = new TestProbe(SYSTEM, "radio-a").ref();
        ActorRef box = new TestProbe(SYSTEM, "box").ref();
        ActorMap.Mutable actors = new ActorMap.Mutable(
                ref -> ref.path().name().startsWith("radio-") ? "a" : null);
        actors.add("pilot", radio);
        actors.add("pilot", box);
        assertEquals(radio, actors.get("a", "pilot"));
        assertEquals(radio, actors.get(radio, "pilot"));
        assertEquals(box, actors.get("pilot"));
        actors.remove("pilot");
        assertNull(actors.get("pilot"));
        assertEquals(radio, actors.get("a", "pilot"));
        actors.removeAll("a");
        assertNull(actors.get("a", "pilot"));
    }
}
