/*
 * Turns catalogue message classes into a protobuf Member pair of type name and wire-format body,
 * and back, by reflection over the classes themselves rather than from generated code. The
 * constructor walks the catalogues' nested classes into a name-to-class table; typeOf and bodyOf
 * encode a message, and decode looks its class up by name and rebuilds it. Each class's layout is
 * worked out once into a Shape, held per class in SHAPES and shared by every mapping: its numbered
 * Slots, its singleton if it has one, and the constructor used to rebuild it. Nested values
 * recurse through write and read, with entry reading the two-field embedded messages used for map
 * entries, causes and embedded Members.
 */
package com.belnovik.protocol;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.google.common.base.Defaults;
import com.google.common.primitives.Primitives;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.WireFormat;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * The protobuf form of catalogue messages, read from the message classes themselves; every
 * catalogue codec runs on one of these.
 * <p>
 * A message travels as a Member: its type, the class's name below its catalogue's top-level type
 * (e.g. "Library.Blend" for FluoBox.Library.Blend), and its body, its fields in protobuf wire
 * format. The fields (the superclass's first; static and transient ones skipped) are numbered in
 * declaration order from 1, skipping the numbers pinned with {@link Protocol.Protobuf#tag()}.
 * {@link Protocol.Optional} fields may be null and then are left out; every other field is
 * required, and a body that lacks one is refused. Values are written as: strings, numbers and
 * booleans as protobuf scalars; enums by name; lists and sets as repeated fields; maps as repeated
 * entries (key 1, value 2); a Throwable (an error's cause) as an entry holding its message (1),
 * which decodes to a new Throwable with that message; a field of a concrete class as its embedded
 * body; and a field of an interface or abstract type as an embedded Member (type 1, body 2).
 * <p>
 * Decoding calls the class's own constructor, the {@link JsonCreator} one or else one whose
 * parameters take the fields in order, so its checks run. A class with a static SINGLETON and no
 * fields of its own decodes to that very instance.
 */
public final class ProtobufMapping {

    /**
     * SHAPES is static, so the reflection for a class is done once, on its first get, and then
     * reused by every ProtobufMapping instance.
     */
    private static final ClassValue<Shape> SHAPES = new ClassValue<Shape>() {
        @Override
        protected Shape computeValue(final Class<?> type) {
            return new Shape(type);
        }
    };

    /**
     * Keyed by nameOf, so a name must be unique across all catalogues given to one mapping; only
     * concrete classes are stored, because abstract classes and interfaces can have no instances
     * of their own.
     */
    private final Map<String, Class<?>> types = new HashMap<>();

    /**
     * A mapping for the classes nested, at any depth, in the given catalogues.
     *
     * @throws IllegalStateException if two of them have the same name
     */
    public ProtobufMapping(final Class<?>... catalogues) {
        // Catalogues are walked in the order given, and a name clash between two catalogues fails
        // exactly like a clash within one.
        for (Class<?> catalogue : catalogues) {
            collect(catalogue);
        }
    }

    /**
     * Depth-first over getDeclaredClasses. Interfaces and abstract classes are not registered but
     * are still descended into, so a concrete class nested in an interface group, such as
     * Link.Attach, is reached and stored as "Link.Attach".
     */
    private void collect(final Class<?> outer) {
        for (Class<?> nested : outer.getDeclaredClasses()) {
            if (!nested.isInterface() && !Modifier.isAbstract(nested.getModifiers())) {
                final Class<?> other = types.put(nameOf(nested), nested);
                if (other != null) {
                    throw new IllegalStateException(other.getName() + " and " + nested.getName() + " have the same name");
                }
            }
            collect(nested);
        }
    }

    /** Whether messages of this class are carried by this mapping. */
    public boolean carries(final Class<?> type) {
        // Compares class identity rather than just the presence of the name, so a class from
        // another catalogue that has the same relative name is not carried.
        return types.get(nameOf(type)) == type;
    }

    /** The Member type of a message: its class's name below its catalogue. */
    public String typeOf(final Protocol message) {
        // The same identity check as carries; a message of an unregistered class is refused here
        // instead of being given a name that decode would map to a different class or to none.
        final String name = nameOf(message.getClass());
        if (types.get(name) != message.getClass()) {
            throw new IllegalArgumentException("Not in the catalogue: " + message.getClass().getName());
        }
        return name;
    }

    /** The Member body of a message: its fields in protobuf wire format. */
    public ByteString bodyOf(final Protocol message) {
        return body(message);
    }

    /**
     * The message of a Member.
     *
     * @throws IllegalArgumentException if the type is unknown, the body malformed or lacking a
     *                                  required field, or the message's constructor refuses it
     */
    public Protocol decode(final String type, final ByteString body) {
        // The Protocol check guards the cast below, so a registered nested class that is not a
        // message is refused as an unknown type, just like an unknown name.
        final Class<?> message = types.get(type);
        if (message == null || !Protocol.class.isAssignableFrom(message)) {
            throw new IllegalArgumentException("Unknown type: " + type);
        }
        try {
            // An IOException from malformed wire data becomes an IllegalArgumentException;
            // IllegalArgumentExceptions from missing fields or from the message's constructor pass
            // through unchanged.
            return (Protocol) decode(message, body);
        } catch (IOException e) {
            throw new IllegalArgumentException("Malformed " + type + ": " + e.getMessage(), e);
        }
    }

    /**
     * Builds the dotted path below the top-level class. For FluoBox.Library.Blend: Blend's outer
     * is Library, and Library has an outer, so the result is nameOf(Library) + ".Blend". Library's
     * outer FluoBox has no outer, so nameOf(Library) is "Library", giving "Library.Blend". A
     * top-level class itself gives "".
     */
    private static String nameOf(final Class<?> type) {
        final Class<?> outer = type.getDeclaringClass();
        if (outer == null) {
            return "";
        }
        return outer.getDeclaringClass() == null ? type.getSimpleName() : nameOf(outer) + "." + type.getSimpleName();
    }

    // --------------------------------------------------------------------------
    // Encoding.

    /** Writes the content of an embedded message. */
    private interface Content {
        /**
         * Lets an embedded message be written into a buffer of its own, since a length-delimited
         * field needs its full byte length before it can be written.
         */
        void writeTo(CodedOutputStream out) throws IOException;
    }

    /**
     * The flush is needed: without it, bytes still held in the CodedOutputStream's internal buffer
     * would be missing from the returned ByteString.
     */
    private static ByteString bytesOf(final Content content) throws IOException {
        final ByteString.Output bytes = ByteString.newOutput();
        final CodedOutputStream out = CodedOutputStream.newInstance(bytes);
        content.writeTo(out);
        out.flush();
        return bytes.toByteString();
    }

    /**
     * Writes the slots in slot order. A null value is left out when the field is optional and
     * refused otherwise. Decoding finds fields by number, not by position, so the order is not
     * relied on when reading back.
     */
    private ByteString body(final Object message) {
        final Shape shape = SHAPES.get(message.getClass());
        try {
            return bytesOf(out -> {
                // A singleton is known by its type alone.
                for (Slot slot : shape.singleton == null ? shape.slots : Collections.<Slot>emptyList()) {
                    final Object value = slot.get(message);
                    // This IllegalArgumentException is thrown inside the lambda and escapes bodyOf
                    // unwrapped, since only IOException is caught below.
                    if (value == null && !slot.optional) {
                        throw new IllegalArgumentException("Required field " + slot + " is null");
                    } else if (value != null) {
                        write(out, slot.number, slot.field.getGenericType(), value);
                    }
                }
            });
        } catch (IOException e) {
            // The bytes go to an in-memory ByteString.Output; any IOException is rethrown
            // unchecked, so bodyOf declares no checked exception.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Dispatches on the field's declared generic type, not on the value's runtime class, with
     * primitives boxed first so that int and Integer share a branch. Branch order matters:
     * containers come before scalars, and the unsupported-type check comes before the interface or
     * abstract check.
     */
    private void write(final CodedOutputStream out, final int number, final Type type, final Object value) throws IOException {
        final Class<?> raw = boxed(raw(type));
        // Top-level nulls are filtered out by body, so this catches null list elements and null
        // map keys or values, which repeated and entry fields cannot carry.
        if (value == null) {
            throw new IllegalArgumentException("Null value in field " + number + " of type " + type.getTypeName());
        } else if (Collection.class.isAssignableFrom(raw)) {
            for (Object element : (Collection<?>) value) {
                write(out, number, argument(type, 0), element);
            }
        } else if (Map.class.isAssignableFrom(raw)) {
            // Each entry is a length-delimited message with the key as field 1 and the value as
            // field 2. The types of both come from the field's ParameterizedType, so a raw Map
            // field fails in argument.
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                out.writeBytes(number, bytesOf(entryOut -> {
                    write(entryOut, 1, argument(type, 0), entry.getKey());
                    write(entryOut, 2, argument(type, 1), entry.getValue());
                }));
            }
        } else if (raw == String.class) {
            out.writeString(number, (String) value);
        } else if (raw == Integer.class) {
            out.writeInt32(number, (Integer) value);
        } else if (raw == Long.class) {
            out.writeInt64(number, (Long) value);
        } else if (raw == Boolean.class) {
            out.writeBool(number, (Boolean) value);
        } else if (raw == Double.class) {
            out.writeDouble(number, (Double) value);
        } else if (raw == Float.class) {
            out.writeFloat(number, (Float) value);
        } else if (raw == ByteString.class) {
            out.writeBytes(number, (ByteString) value);
        } else if (raw.isEnum()) {
            // Enums travel by constant name, so reordering constants keeps the wire form, while a
            // renamed constant makes Enum.valueOf refuse the old name on decode.
            out.writeString(number, ((Enum<?>) value).name());
        } else if (Throwable.class.isAssignableFrom(raw)) {
            // Only the message survives; the cause's class and stack trace are not written. A null
            // message gives an empty entry, which decodes to a Throwable with a null message.
            final String message = ((Throwable) value).getMessage();
            out.writeBytes(number, bytesOf(causeOut -> {
                if (message != null) {
                    causeOut.writeString(1, message);
                }
            }));
        } else if (!Protocol.class.isAssignableFrom(raw) && !raw.isInterface()) {
            throw new IllegalArgumentException("Unsupported field type: " + type.getTypeName());
        } else if (raw.isInterface() || Modifier.isAbstract(raw.getModifiers())) {
            out.writeBytes(number, bytesOf(memberOut -> {
                memberOut.writeString(1, typeOf((Protocol) value));
                memberOut.writeBytes(2, body(value));
            }));
        } else {
            // A concrete message class is already known from the field type, so only its body is
            // embedded.
            out.writeBytes(number, body(value));
        }
    }

    // --------------------------------------------------------------------------
    // Decoding.

    @SuppressWarnings("unchecked")
    private Object decode(final Class<?> type, final ByteString body) throws IOException {
        final Shape shape = SHAPES.get(type);
        // A singleton skips the body entirely and returns the shared instance, so identity holds
        // after a round trip.
        if (shape.singleton != null) {
            return shape.singleton;
        }
        // Indexed by slot position, which is also the constructor's parameter order, not by field
        // number.
        final Object[] values = new Object[shape.slots.size()];
        final CodedInputStream in = body.newCodedInput();
        for (int tag = in.readTag(); tag != 0; tag = in.readTag()) {
            final int index = shape.indexOf(WireFormat.getTagFieldNumber(tag));
            if (index < 0) {
                in.skipField(tag);
                continue;
            }
            final Slot slot = shape.slots.get(index);
            final Type fieldType = slot.field.getGenericType();
            // The erased type chooses the container; the generic fieldType is still passed down so
            // that element and entry types stay known.
            final Class<?> raw = slot.field.getType();
            if (Collection.class.isAssignableFrom(raw)) {
                values[index] = values[index] == null ? newCollection(raw) : values[index];
                ((Collection<Object>) values[index]).add(read(in, tag, argument(fieldType, 0)));
            } else if (Map.class.isAssignableFrom(raw)) {
                values[index] = values[index] == null ? newMap(raw) : values[index];
                // entry is given the outer tag, so a map field that arrives with a wire type other
                // than length-delimited is refused there.
                final Object[] entry = entry(in, tag, argument(fieldType, 0), argument(fieldType, 1));
                if (entry[0] == null || entry[1] == null) {
                    throw new IllegalArgumentException("Incomplete map entry in field " + slot);
                }
                ((Map<Object, Object>) values[index]).put(entry[0], entry[1]);
            } else {
                values[index] = read(in, tag, fieldType);
            }
        }
        // After the read, a collection or map field with no occurrences becomes an empty
        // container, matching the encoder, which writes nothing for one; such fields are therefore
        // never reported missing, even without Optional. Any other absent required field is
        // refused. For example, a LibrarySync body holding only field 2 fails on field 1.
        for (int i = 0; i < values.length; i++) {
            final Slot slot = shape.slots.get(i);
            final Class<?> raw = slot.field.getType();
            if (values[i] == null && Collection.class.isAssignableFrom(raw)) {
                values[i] = newCollection(raw);
            } else if (values[i] == null && Map.class.isAssignableFrom(raw)) {
                values[i] = newMap(raw);
            } else if (values[i] == null && !slot.optional) {
                throw new IllegalArgumentException("Missing required field " + slot);
            }
        }
        return shape.construct(values);
    }

    /** Reads the value of a field whose tag has just been read. */
    private Object read(final CodedInputStream in, final int tag, final Type type) throws IOException {
        // Checks that the tag's wire type matches what the declared type expects before reading,
        // so a varint sent for a String field is refused instead of being misread.
        final Class<?> raw = boxed(raw(type));
        if (WireFormat.getTagWireType(tag) != wireTypeOf(raw)) {
            throw new IllegalArgumentException("Wrong wire type in field " + WireFormat.getTagFieldNumber(tag) + " of type " + type.getTypeName());
        } else if (raw == String.class) {
            return in.readString();
        } else if (raw == Integer.class) {
            return in.readInt32();
        } else if (raw == Long.class) {
            return in.readInt64();
        } else if (raw == Boolean.class) {
            return in.readBool();
        } else if (raw == Double.class) {
            return in.readDouble();
        } else if (raw == Float.class) {
            return in.readFloat();
        } else if (raw == ByteString.class) {
            return in.readBytes();
        } else if (raw.isEnum()) {
            // An unknown constant name makes Enum.valueOf throw an IllegalArgumentException, which
            // passes out of decode unchanged.
            return enumOf(raw, in.readString());
        } else if (Throwable.class.isAssignableFrom(raw)) {
            // A cause always decodes to a plain Throwable holding the sent message, or null if
            // field 1 was absent, whatever the class of the exception that was encoded.
            return new Throwable((String) entry(in, tag, String.class, String.class)[0]);
        } else if (!Protocol.class.isAssignableFrom(raw) && !raw.isInterface()) {
            throw new IllegalArgumentException("Unsupported field type: " + type.getTypeName());
        } else if (raw.isInterface() || Modifier.isAbstract(raw.getModifiers())) {
            // A missing type name leaves member[0] null; HashMap.get(null) then finds nothing, so
            // it is refused as an unknown type. A missing body is taken as empty.
            final Object[] member = entry(in, tag, String.class, ByteString.class);
            // Goes through the public decode, so the nested type is looked up in this mapping's
            // catalogues, and a malformed nested body is reported with the nested type's name.
            return decode((String) member[0], member[1] == null ? ByteString.EMPTY : (ByteString) member[1]);
        } else {
            return decode(raw, in.readBytes());
        }
    }

    /**
     * Reads fields 1 and 2 of an embedded message (a map entry, a cause or a Member), each null
     * when absent.
     */
    private Object[] entry(final CodedInputStream in, final int tag, final Type first, final Type second) throws IOException {
        // Reads the embedded bytes into a separate stream, so its reads cannot run past the
        // entry's length. Fields other than 1 and 2 are skipped, and a later occurrence of 1 or 2
        // replaces an earlier one.
        if (WireFormat.getTagWireType(tag) != WireFormat.WIRETYPE_LENGTH_DELIMITED) {
            throw new IllegalArgumentException("Wrong wire type in field " + WireFormat.getTagFieldNumber(tag));
        }
        final CodedInputStream entry = in.readBytes().newCodedInput();
        final Object[] fields = new Object[2];
        for (int entryTag = entry.readTag(); entryTag != 0; entryTag = entry.readTag()) {
            final int number = WireFormat.getTagFieldNumber(entryTag);
            if (number == 1 || number == 2) {
                fields[number - 1] = read(entry, entryTag, number == 1 ? first : second);
            } else {
                entry.skipField(entryTag);
            }
        }
        return fields;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object enumOf(final Class<?> type, final String name) {
        return Enum.valueOf((Class<? extends Enum>) type, name);
    }

    /**
     * Chooses by what the declared field type can hold. A List or Collection field gets an
     * ArrayList; a Set field fails the first check, since an ArrayList is not a Set, and gets a
     * LinkedHashSet that keeps wire order. Concrete types such as TreeSet fail both checks.
     */
    private static Collection<Object> newCollection(final Class<?> type) {
        if (type.isAssignableFrom(ArrayList.class)) {
            return new ArrayList<>();
        } else if (type.isAssignableFrom(LinkedHashSet.class)) {
            return new LinkedHashSet<>();
        }
        throw new IllegalArgumentException("Unsupported collection type: " + type.getName());
    }

    /**
     * Fields declared as Map, HashMap or LinkedHashMap get a LinkedHashMap, which keeps entries in
     * wire order; other map types, such as TreeMap, are refused.
     */
    private static Map<Object, Object> newMap(final Class<?> type) {
        if (type.isAssignableFrom(LinkedHashMap.class)) {
            return new LinkedHashMap<>();
        }
        throw new IllegalArgumentException("Unsupported map type: " + type.getName());
    }

    // --------------------------------------------------------------------------
    // Types.

    private static int wireTypeOf(final Class<?> type) {
        // Must agree with the branches of write and read: int32, int64 and bool are varints,
        // double is fixed64, float is fixed32, and everything else (strings, bytes, enum names and
        // embedded messages) is length-delimited.
        final Class<?> boxed = boxed(type);
        if (boxed == Integer.class || boxed == Long.class || boxed == Boolean.class) {
            return WireFormat.WIRETYPE_VARINT;
        } else if (boxed == Double.class) {
            return WireFormat.WIRETYPE_FIXED64;
        } else if (boxed == Float.class) {
            return WireFormat.WIRETYPE_FIXED32;
        }
        return WireFormat.WIRETYPE_LENGTH_DELIMITED;
    }

    /**
     * Reduces a generic type to a class. Parameterised types go to their raw class, and wildcards
     * and type variables go to their first bound; for example, the element type "? extends
     * Message" of a List gives Message.
     */
    private static Class<?> raw(final Type type) {
        if (type instanceof ParameterizedType) {
            return raw(((ParameterizedType) type).getRawType());
        } else if (type instanceof WildcardType) {
            return raw(((WildcardType) type).getUpperBounds()[0]);
        } else if (type instanceof TypeVariable) {
            return raw(((TypeVariable<?>) type).getBounds()[0]);
        }
        return (Class<?>) type;
    }

    /**
     * A raw Collection or Map field has no type arguments, so its element types cannot be known
     * and it is refused here.
     */
    private static Type argument(final Type type, final int index) {
        if (type instanceof ParameterizedType) {
            return ((ParameterizedType) type).getActualTypeArguments()[index];
        }
        throw new IllegalArgumentException("Unsupported raw type: " + type.getTypeName());
    }

    /**
     * Primitives.wrap returns non-primitive classes unchanged, so callers can box any type.
     */
    private static Class<?> boxed(final Class<?> type) {
        return Primitives.wrap(type);
    }

    // --------------------------------------------------------------------------
    // What a message class looks like on the wire.

    /** One field of a message class with its number. */
    private static final class Slot {
        final Field field;
        final int number;
        final boolean optional;

        Slot(final Field field, final int number) {
            this.field = field;
            this.number = number;
            this.optional = field.isAnnotationPresent(Protocol.Optional.class);
            // The result is ignored; a field that could not be made accessible fails later, in
            // get, with an IllegalStateException.
            field.trySetAccessible();
        }

        Object get(final Object message) {
            try {
                return field.get(message);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public String toString() {
            // Used in error messages, e.g. "LibrarySync.libraryId (1)".
            return field.getDeclaringClass().getSimpleName() + "." + field.getName() + " (" + number + ")";
        }
    }

    /** The numbered fields of a message class, and how to build it again or which instance it is. */
    private static final class Shape {
        final Class<?> type;
        final List<Slot> slots = new ArrayList<>();
        final Object singleton;
        final Constructor<?> constructor;

        /**
         * Uses two passes: the first collects every pinned tag and refuses duplicates, and the
         * second numbers the other fields from 1 in declaration order, skipping pinned numbers.
         * With fields a, b pinned to 1, and c: a skips 1 and takes 2, b keeps 1, and c takes 3.
         */
        Shape(final Class<?> type) {
            this.type = type;
            final List<Field> fields = fieldsOf(type);
            final List<Integer> pinned = new ArrayList<>();
            for (Field field : fields) {
                final Protocol.Protobuf protobuf = field.getAnnotation(Protocol.Protobuf.class);
                // A tag of 0, the default, means unpinned, and so does a negative tag.
                if (protobuf != null && protobuf.tag() > 0) {
                    if (pinned.contains(protobuf.tag())) {
                        throw new IllegalStateException("Tag " + protobuf.tag() + " is pinned twice in " + type.getName());
                    }
                    pinned.add(protobuf.tag());
                }
            }
            int next = 1;
            for (Field field : fields) {
                final Protocol.Protobuf protobuf = field.getAnnotation(Protocol.Protobuf.class);
                if (protobuf != null && protobuf.tag() > 0) {
                    slots.add(new Slot(field, protobuf.tag()));
                } else {
                    while (pinned.contains(next)) {
                        next++;
                    }
                    slots.add(new Slot(field, next++));
                }
            }
            this.singleton = singletonOf(type);
            // No constructor is looked up for a singleton, since decode returns the instance
            // without constructing anything.
            this.constructor = singleton == null ? constructorOf(type, fields) : null;
        }

        int indexOf(final int number) {
            for (int i = 0; i < slots.size(); i++) {
                if (slots.get(i).number == number) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Primitive parameters cannot take null, so an absent optional primitive field becomes its
         * default value, such as 0 or false. The values go in as positional arguments, whose order
         * takes() matched when the constructor was chosen.
         */
        Object construct(final Object[] values) {
            if (constructor == null) {
                throw new IllegalArgumentException("No constructor of " + type.getName() + " takes its fields");
            }
            final Class<?>[] parameters = constructor.getParameterTypes();
            for (int i = 0; i < values.length; i++) {
                if (values[i] == null && parameters[i].isPrimitive()) {
                    values[i] = Defaults.defaultValue(parameters[i]);
                }
            }
            try {
                return constructor.newInstance(values);
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof RuntimeException) {
                    throw (RuntimeException) e.getCause();
                }
                throw new IllegalArgumentException(e.getCause());
            } catch (InstantiationException | IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * Superclass fields come first, but only while the superclass is itself a Protocol. So
         * Error's cause comes before the fields of each error class. Synthetic fields, such as an
         * inner class's outer reference, are left out.
         */
        private static List<Field> fieldsOf(final Class<?> type) {
            final List<Field> fields = Protocol.class.isAssignableFrom(type.getSuperclass())
                    ? fieldsOf(type.getSuperclass()) : new ArrayList<>();
            for (Field field : type.getDeclaredFields()) {
                final int modifiers = field.getModifiers();
                if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isSynthetic()) {
                    fields.add(field);
                }
            }
            return fields;
        }

        /**
         * A class qualifies only if it declares no instance fields of its own and has a static
         * SINGLETON field holding an instance of itself. Its body is then written empty, and it
         * decodes to that instance.
         */
        private static Object singletonOf(final Class<?> type) {
            for (Field field : type.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                    return null;
                }
            }
            try {
                final Field field = type.getDeclaredField("SINGLETON");
                field.trySetAccessible();
                final Object value = field.get(null);
                return Modifier.isStatic(field.getModifiers()) && type.isInstance(value) ? value : null;
            } catch (NoSuchFieldException e) {
                return null;
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * Among the declared constructors that take the fields, a JsonCreator one replaces any
         * earlier match; otherwise the first match is kept. It returns null when none match, which
         * is reported only at construct time, so such a class can still be encoded.
         */
        private static Constructor<?> constructorOf(final Class<?> type, final List<Field> fields) {
            Constructor<?> found = null;
            for (Constructor<?> candidate : type.getDeclaredConstructors()) {
                if (takes(candidate, fields) && (found == null || candidate.isAnnotationPresent(JsonCreator.class))) {
                    found = candidate;
                }
            }
            if (found != null) {
                found.trySetAccessible();
            }
            return found;
        }

        /**
         * Parameters must match the fields in count and position, each able to hold its field's
         * type once both are boxed, so an int parameter accepts an Integer field and the reverse.
         */
        private static boolean takes(final Constructor<?> constructor, final List<Field> fields) {
            final Class<?>[] parameters = constructor.getParameterTypes();
            if (parameters.length != fields.size()) {
                return false;
            }
            for (int i = 0; i < parameters.length; i++) {
                if (!boxed(parameters[i]).isAssignableFrom(boxed(fields.get(i).getType()))) {
                    return false;
                }
            }
            return true;
        }
    }
}
