package com.belnovik.protocol;

import java.io.Serializable;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Root of every message catalogue: messages, acts (requests), feedback (replies) and errors,
 * with the annotations that drive their protobuf encoding.
 */
public interface Protocol extends Serializable {

    /** A data value carried inside acts and feedback. */
    interface Message extends Protocol {}

    /** A request sent to an actor. */
    interface Act extends Protocol {}

    /** A reply or notification sent back by an actor. */
    interface Feedback extends Protocol {}

    /** Feedback telling that something went wrong, with its cause. */
    abstract class Error implements Feedback {
        public final Throwable cause;

        protected Error(final Throwable cause) {
            this.cause = cause;
        }
    }

    /**
     * Marks a type as carried by the protobuf codecs. On a type, tag pins the type's number in its
     * group; on a field, it pins the field's number. Otherwise numbers follow declaration order.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.TYPE, ElementType.FIELD})
    @interface Protobuf {
        int tag() default 0;
    }

    /** Marks a field that may be absent (null); every other field is required. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    @interface Optional {}

    /** State that is kept up to date from a stream of feedback. */
    interface Model {
        void update(Feedback feedback);
    }

    /** A source of time. */
    interface Clock {
        long milliseconds();
    }

    /** Attaching to and detaching from an actor under a tag. */
    interface Link extends Protocol {

        class Attach implements Link, Act {
            public final String tag;

            public Attach(final String tag) {
                this.tag = tag;
            }
        }

        class Attached implements Link, Feedback {
            public final String tag;

            public Attached(final String tag) {
                this.tag = tag;
            }
        }

        class Detach implements Link, Act {
            public final String tag;

            public Detach(final String tag) {
                this.tag = tag;
            }
        }

        class Detached implements Link, Feedback {
            public final String tag;

            public Detached(final String tag) {
                this.tag = tag;
            }
        }

        class AttachError extends Error implements Link {
            public final Attach attach;

            public AttachError(final Throwable cause, final Attach attach) {
                super(cause);
                this.attach = attach;
            }
        }
    }
}
