// Replacement for the maker's platform library class com.belnovik.streaming.mountpoint.MountPoint: only the members Fluo calls.
package com.belnovik.streaming.mountpoint;

import com.belnovik.streaming.connection.StreamingConnection;

import io.netty.buffer.ByteBuf;

import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A path of the streaming context that one source feeds and listeners read. What the source sends
 * is written to every listener as it comes; the metadata is the raw ICY form of the stream title
 * ("StreamTitle='...';").
 */
public abstract class MountPoint {

    private final URI uri;
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private volatile StreamingConnection source;
    private volatile String contentType = "audio/mpeg";
    private volatile String metadata;

    protected MountPoint(String path) {
        this.uri = URI.create(path);
    }

    public URI getUri() {
        return uri;
    }

    /**
     * Returns null while no source is connected.
     */
    public StreamingConnection getSource() {
        return source;
    }

    public void setSource(StreamingConnection source) {
        this.source = source;
    }

    /**
     * Whether a source may push to this mount point with these credentials; none may by default.
     */
    public boolean authenticate(String user, String password) {
        return false;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getMetadata() {
        return metadata;
    }

    public void setMetadata(String metadata) {
        this.metadata = metadata;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Passes the source's data on to every listener; the caller keeps its reference.
     */
    public void write(ByteBuf data) {
        listeners.forEach(listener -> listener.write(data));
    }

    /**
     * Closes the source and every listener.
     */
    public void close() {
        StreamingConnection connection = source;
        if (connection != null) connection.getChannel().close();
        listeners.forEach(Listener::close);
        listeners.clear();
    }

    /**
     * Receives the stream of a mount point.
     */
    public interface Listener {

        /**
         * Called on the source's thread; the data stays valid only during the call.
         */
        void write(ByteBuf data);

        void close();
    }
}
