/*
 * Checks that FluoBoxProtobufSerializer.INSTANCE, used as the value serializer of a MapDB hash
 * map, writes three kinds of FluoBox value and reads them back in full. Credentials keep both
 * fields, the Blend reads back equal to the one stored, with its key and order, and default
 * Settings read back equal to new Settings.
 */
package com.belnovik.fluo.box.util;

import com.belnovik.fluo.box.FluoBox;
import org.junit.Test;
import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.mapdb.Serializer;

import java.util.Arrays;
import java.util.Map;

import static org.junit.Assert.assertEquals;

public class FluoBoxProtobufSerializerTest {

    @Test
    public void aMapDbMapKeepsFluoBoxValuesCredentialsIncluded() {
        final FluoBox.Library.Blend blend = new FluoBox.Library.Blend("blend-1", "Morning", 2,
                Arrays.asList(new FluoBox.Library.Element("jazz", 0.75), new FluoBox.Library.Element("pop", 0.25)));

        // The in-memory database is closed by try-with-resources when the test ends.
        try (DB db = DBMaker.memoryDB().make()) {
            @SuppressWarnings("unchecked")
            final Map<String, FluoBox> map = db.hashMap("misc", Serializer.STRING, FluoBoxProtobufSerializer.INSTANCE).createOrOpen();
            map.put("credentials", new FluoBox.Manage.Credentials("admin", "secret"));
            map.put("blend", blend);
            map.put("settings", new FluoBox.Manage.Settings());

            final FluoBox.Manage.Credentials credentials = (FluoBox.Manage.Credentials) map.get("credentials");
            assertEquals("admin", credentials.username);
            assertEquals("secret", credentials.password);
            final FluoBox.Library.Blend read = (FluoBox.Library.Blend) map.get("blend");
            assertEquals(blend, read);
            assertEquals("blend-1", read.key);
            assertEquals(2, read.order);
            // Default Settings survive the round trip equal to a newly built instance.
            assertEquals(new FluoBox.Manage.Settings(), map.get("settings"));
        }
    }
}
