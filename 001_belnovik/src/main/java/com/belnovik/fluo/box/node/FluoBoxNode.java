/*
 * Message types for managing a box's streams: a BoxStream value, list, read, create, update and
 * delete requests implementing Act, each matched by a Feedback type with a past-tense name, and an
 * error type for failed creation. Every class is a final-field holder marked @Protobuf, and
 * @Optional marks fields that may be absent. BoxStream is the shared payload; its constructor
 * turns a missing isPrivate flag into false, so equality and hashing never meet a null flag.
 */
package com.belnovik.fluo.box.node;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.belnovik.protocol.Protocol;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public interface FluoBoxNode extends Protocol {

    interface Control extends FluoBoxNode {

        @Protobuf
        final class BoxStream implements Control, Message {
            /**
             * Must be non-null: equals and hashCode call methods on it without a null check.
             */
            public final String key;
            @Optional
            public final String  stream;
            @Optional
            public final Boolean isPrivate;

            @JsonCreator
            public BoxStream(@JsonProperty("key") final String key,
                             @JsonProperty("stream") final String stream,
                             @JsonProperty("isPrivate") final Boolean isPrivate) {
                this.key = key;
                this.stream = stream;
                // Defaulting null to false makes a message that omits isPrivate equal to one that
                // sends false explicitly, and lets equals and hashCode use isPrivate directly.
                this.isPrivate = isPrivate == null ? false : isPrivate;
            }

            @Override
            public boolean equals(final Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;

                final Control.BoxStream boxStream = (Control.BoxStream) o;

                if (!key.equals(boxStream.key)) return false;
                // stream is the only field compared null-safely; two BoxStreams whose streams are
                // both null count as equal on this field.
                if (stream != null ? !stream.equals(boxStream.stream) : boxStream.stream != null) return false;
                return isPrivate.equals(boxStream.isPrivate);
            }

            @Override
            public int hashCode() {
                // Standard 31-multiplier combination; with a null stream and isPrivate false it
                // gives 31 * (31 * key.hashCode()) + 1237, since Boolean.FALSE hashes to 1237 and
                // Boolean.TRUE to 1231.
                int result = key.hashCode();
                result = 31 * result + (stream != null ? stream.hashCode() : 0);
                result = 31 * result + isPrivate.hashCode();
                return result;
            }

            @Override
            public String toString() {
                return String.format("BoxStream{key='%s', stream='%s', isPrivate=%s}", key, stream, isPrivate);
            }
        }

        @Protobuf
        final class ListBoxStreams implements Control, Act {
            @Optional
            public final Integer limit;
            @Optional
            public final String  cursor;

            /**
             * Leaves both optional fields unset.
             */
            public ListBoxStreams() {
                this(null, null);
            }

            public ListBoxStreams(final Integer limit, final String cursor) {
                this.limit = limit;
                this.cursor = cursor;
            }
        }

        @Protobuf
        final class BoxStreamsListed implements Control, Feedback {
            public final List<Control.BoxStream> streams;
            @Optional
            public final String                  cursor;

            public BoxStreamsListed(final Collection<Control.BoxStream> streams) {
                this(streams, null);
            }

            public BoxStreamsListed(final Collection<Control.BoxStream> streams, final String cursor) {
                // Copies into a new list before wrapping it unmodifiable, so later changes to the
                // caller's collection do not reach this message; a null collection cannot be
                // passed, because the ArrayList copy constructor needs one.
                this.streams = Collections.unmodifiableList(new ArrayList<>(streams));
                this.cursor = cursor;
            }
        }

        @Protobuf
        final class ReadBoxStream implements Control, Act {
            public final String key;

            public ReadBoxStream(final String key) {
                this.key = key;
            }
        }

        @Protobuf
        final class BoxStreamRead implements Control, Feedback {
            @Optional
            public final Control.BoxStream stream;

            public BoxStreamRead(final Control.BoxStream stream) {
                this.stream = stream;
            }
        }

        @Protobuf
        final class CreateBoxStream implements Control, Act {
            public final Control.BoxStream stream;

            public CreateBoxStream(final Control.BoxStream stream) {
                this.stream = stream;
            }
        }

        @Protobuf
        final class BoxStreamCreated implements Control, Feedback {
            @Optional
            public final Control.BoxStream stream;

            public BoxStreamCreated(final Control.BoxStream stream) {
                this.stream = stream;
            }
        }

        @Protobuf
        final class CreateBoxStreamError extends Protocol.Error implements Control {
            public final String key;

            public CreateBoxStreamError(final String key) {
                // Without an explicit cause, a new Exception with the message "Invalid level" is
                // handed to the superclass as the error.
                this(new Exception("Invalid level"), key);
            }

            public CreateBoxStreamError(final Throwable error, final String key) {
                super(error);
                this.key = key;
            }
        }

        @Protobuf
        final class UpdateBoxStream implements Control, Act {
            public final Control.BoxStream stream;

            public UpdateBoxStream(final Control.BoxStream stream) {
                this.stream = stream;
            }
        }

        @Protobuf
        final class BoxStreamUpdated implements Control, Feedback {
            @Optional
            public final Control.BoxStream stream;

            public BoxStreamUpdated(final Control.BoxStream stream) {
                this.stream = stream;
            }
        }

        @Protobuf
        final class DeleteBoxStream implements Control, Act {
            public final String key;

            public DeleteBoxStream(final String key) {
                this.key = key;
            }
        }

        @Protobuf
        final class BoxStreamDeleted implements Control, Feedback {
            /**
             * Optional, so a deletion result may carry no key.
             */
            @Optional
            public final String key;

            public BoxStreamDeleted(final String key) {
                this.key = key;
            }
        }
    }
}
