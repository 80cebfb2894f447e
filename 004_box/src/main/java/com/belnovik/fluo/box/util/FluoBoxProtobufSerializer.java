/*
 * MapDB value serializer shared by DataCache. It stores any FluoBox as the raw protobuf bytes from
 * FluoBoxCodec, with no length prefix, and reads them back with the parser of the codec's
 * prototype message.
 */
package com.belnovik.fluo.box.util;

import com.google.protobuf.MessageLite;
import com.google.protobuf.Parser;
import com.belnovik.fluo.box.FluoBox;
import com.belnovik.fluo.box.FluoBoxCodec;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.mapdb.DataInput2;
import org.mapdb.DataOutput2;
import org.mapdb.serializer.GroupSerializerObjectArray;

public class FluoBoxProtobufSerializer extends GroupSerializerObjectArray {

	public static final FluoBoxProtobufSerializer INSTANCE = new FluoBoxProtobufSerializer();

	private Parser<? extends MessageLite> parser = FluoBoxCodec.PROTOTYPE.getParserForType();

	@Override
	public void serialize(@NotNull DataOutput2 out, @NotNull Object value) throws IOException {
		// Anything else is rejected, so only FluoBox values can be written into the maps.
		if (value instanceof FluoBox) {
			out.write(FluoBoxCodec.encode((FluoBox) value).toByteArray());
		} else {
			throw new IllegalArgumentException("Unexpected class: " + value.getClass());
		}
	}

	@Override
	public FluoBox deserialize(@NotNull DataInput2 input, int available) throws IOException {
		// Relies on MapDB passing the stored length as available; zero or less reads nothing and
		// gives null.
		if (available <= 0) return null;
		final byte[] array = new byte[available];
		input.readFully(array);

		return (FluoBox) FluoBoxCodec.decode(parser.parseFrom(array));
	}
}
