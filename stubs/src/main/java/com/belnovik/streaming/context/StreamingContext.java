// Replacement for the maker's platform library class com.belnovik.streaming.context.StreamingContext: only the members Fluo calls.
package com.belnovik.streaming.context;

import com.belnovik.streaming.mountpoint.MountPoint;

import java.net.URI;

/**
 * The in-process streaming server: holds the mount points that sources publish to and listeners
 * read from, and reports mount point, connection and metadata events to its event bus.
 */
public class StreamingContext {

    private final EventBus eventBus;

    public StreamingContext(EventBus eventBus) {
        this.eventBus = eventBus;
    }

    /**
     * Returns null when no mount point is registered under the URI.
     */
    public MountPoint getMountPoint(URI uri) {
        throw new UnsupportedOperationException("not built yet");
    }

    public void addMountPoint(MountPoint mountPoint) throws StreamingComponentException {
        throw new UnsupportedOperationException("not built yet");
    }

    public void removeMountPoint(URI uri) throws StreamingComponentException {
        throw new UnsupportedOperationException("not built yet");
    }

    /**
     * Receives every event of the context.
     */
    public interface EventBus {
        void publish(Event event);
    }

    /**
     * An event of the context; each kind carries the URI of its mount point.
     */
    public interface Event {

        enum PeerType {SOURCE, LISTENER}

        final class MountPointEvent implements Event {
            public final URI uri;

            public MountPointEvent(URI uri) {
                this.uri = uri;
            }
        }

        /**
         * A source or listener connected to or disconnected from a mount point.
         */
        final class ConnectionEvent implements Event {
            public final URI uri;
            public final PeerType type;
            public final State state;

            public enum State {CONNECTED, DISCONNECTED}

            public ConnectionEvent(URI uri, PeerType type, State state) {
                this.uri = uri;
                this.type = type;
                this.state = state;
            }
        }

        /**
         * A source sent stream metadata, in its raw ICY form (for example "StreamTitle='...';").
         */
        final class MetadataEvent implements Event {
            public final URI uri;
            public final String metadata;

            public MetadataEvent(URI uri, String metadata) {
                this.uri = uri;
                this.metadata = metadata;
            }
        }
    }
}
