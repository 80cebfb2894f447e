/*
 * Checks the mapping against FluoBox catalogue messages: round trips through typeOf, bodyOf and
 * decode; refusal of a hand-built body that lacks a required field; singleton identity; the
 * carrying of a cause's message; and tag pinning, read back without a schema.
 */
package com.belnovik.protocol;

import com.belnovik.fluo.box.FluoBox;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.UnknownFieldSet;
import org.junit.Test;

import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

public class ProtobufMappingTest {

    private static final ProtobufMapping MAPPING = new ProtobufMapping(FluoBox.class);

    /**
     * Encodes and decodes through the same mapping that the tests share.
     */
    private static Protocol roundTrip(Protocol message) {
        return MAPPING.decode(MAPPING.typeOf(message), MAPPING.bodyOf(message));
    }

    @Test
    public void anAbsentOptionalFieldDecodesToNull() {
        final FluoBox.Manage.Activated activated = (FluoBox.Manage.Activated) roundTrip(new FluoBox.Manage.Activated(null));

        assertNull(activated.activation);
    }

    @Test
    public void aBodyMissingARequiredFieldIsRefused() throws IOException {
        // LibrarySync(libraryId = 1, updated = 2) with only updated.
        final ByteString.Output bytes = ByteString.newOutput();
        // Writes only field 2, so decoding reaches the required-field pass and fails on field 1.
        // The expected text is the one built from Slot.toString.
        final CodedOutputStream out = CodedOutputStream.newInstance(bytes);
        out.writeInt64(2, 42L);
        out.flush();

        final IllegalArgumentException refused = assertThrows(IllegalArgumentException.class,
                () -> MAPPING.decode("Sync.LibrarySync", bytes.toByteString()));
        assertEquals("Missing required field LibrarySync.libraryId (1)", refused.getMessage());
    }

    @Test
    public void aSingletonDecodesToItself() {
        assertSame(FluoBox.Library.ListBlends.SINGLETON, roundTrip(FluoBox.Library.ListBlends.SINGLETON));
    }

    @Test
    public void anErrorCarriesItsCauseMessage() {
        final Exception cause = new Exception("Unknown box.");

        final FluoBox.Sync.ConnectError error = (FluoBox.Sync.ConnectError) roundTrip(new FluoBox.Sync.ConnectError(cause, "box-1"));

        assertEquals("Unknown box.", error.cause.getMessage());
        // The cause is rebuilt as a new Throwable, so only its message matches the original, not
        // its identity.
        assertNotSame(cause, error.cause);
        assertEquals("box-1", error.tag);
    }

    @Test
    public void aPinnedTagNumbersItsFieldAndTheOthersSkipIt() throws IOException {
        // Report pins type = 8 and breakId = 9; trackId, declared between them, takes 1.
        final FluoBox.Events.Report report = new FluoBox.Events.Report(
                FluoBox.Events.ReportType.BREAK, "track-1", "break-1", "artist", "album", "title", 180, 1000L, 2000L);

        // UnknownFieldSet parses the body without any schema, giving the raw values under each
        // field number.
        final UnknownFieldSet fields = UnknownFieldSet.parseFrom(MAPPING.bodyOf(report));

        assertEquals("BREAK", fields.getField(8).getLengthDelimitedList().get(0).toStringUtf8());
        assertEquals("break-1", fields.getField(9).getLengthDelimitedList().get(0).toStringUtf8());
        assertEquals("track-1", fields.getField(1).getLengthDelimitedList().get(0).toStringUtf8());
        // With type and breakId pinned, the other seven fields take 1 to 7 in order, so 2000L, the
        // last of them, lands on 7 and is written as a varint.
        assertEquals(2000L, (long) fields.getField(7).getVarintList().get(0));
    }
}
