/*
 * Shares mount points in the streaming context by reference count. push and pull both go through
 * allocate, which either builds a new mount point and adds it to the context or checks the
 * existing one against the requested kind. Each successful call counts one reference under the
 * mount point's URI, and release takes one away, removing the mount point from the context when
 * the count reaches zero. allocate and release are synchronized on the registry, which guards the
 * plain HashMap of counts. Each push or pull is meant to be paired with one release.
 */
package com.belnovik.fluo.radio.link;

import com.belnovik.streaming.context.StreamingComponentException;
import com.belnovik.streaming.context.StreamingContext;
import com.belnovik.streaming.mountpoint.DefaultHttpMountPoint;
import com.belnovik.streaming.mountpoint.MountPoint;
import com.belnovik.streaming.mountpoint.RelayMountPoint;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class LinkMountPointRegistry {
    private static final Logger LOGGER = LoggerFactory.getLogger(LinkMountPointRegistry.class);
    private final StreamingContext context;
    /**
     * Mount point URI to number of outstanding push/pull calls, kept only while above zero.
     */
    private final Map<URI, AtomicInteger> references = new HashMap<>();

    @Autowired
    public LinkMountPointRegistry(StreamingContext context) {
        this.context = context;
    }

    public StreamingContext context() {
        return context;
    }

    public MountPoint push(URI uri, String password) {
        // A push mount point is an HTTP mount point with source user "source" and the given
        // password.
        return allocate(uri, () -> makePush(uri, password), m -> validatePush(m, uri, password));
    }

    public MountPoint pull(URI uri, String sourceUri) {
        // A pull mount point relays from the single given source URI.
        return allocate(uri, () -> makePull(uri, sourceUri), m -> validatePull(m, uri, sourceUri));
    }

    private synchronized <M extends MountPoint> M allocate(URI uri, Supplier<M> factory, Function<MountPoint, M> validator) {
        M result;
        // With no existing mount point a new one is built; otherwise the validator decides whether
        // the existing one may be shared.
        MountPoint mountPoint = context.getMountPoint(uri);
        if (mountPoint == null) {
            try {
                // If building or adding fails, the call throws and no reference is counted.
                context.addMountPoint(result = factory.get());
            } catch (Exception e) {
                throw new RuntimeException("Error adding mount point: " + uri, e);
            }
            LOGGER.info("Added mount point: [{}].", uri);
        } else {
            // The validator throws on a path or type mismatch, so a rejected request also leaves
            // the counts unchanged.
            result = validator.apply(mountPoint);
        }

        // Counts every push or pull call. For example, two callers on "/show" give 2, and the
        // first release leaves the mount point in place.
        // Kept under the mount point's own path-only URI, which release looks it up by.
        AtomicInteger refCount = references.get(result.getUri());
        if (refCount == null) {
            refCount = new AtomicInteger();
            references.put(result.getUri(), refCount);
        }

        int count = refCount.incrementAndGet();
        LOGGER.debug("Mount point [{}] requested. Reference count: [{}].", uri, count);

        return result;
    }

    private static MountPoint makePush(URI uri, String password) {
        // Only the path of the requested URI is used, so a scheme, host or query is dropped.
        return new DefaultHttpMountPoint(uri.getPath(), "source", password);
    }

    private static MountPoint makePull(URI uri, String sourceUri) {
        return new RelayMountPoint(uri.getPath(), new String[]{sourceUri});
    }

    public static boolean isPush(MountPoint mountPoint) {
        // Exact class match, so a subclass of DefaultHttpMountPoint does not count as push.
        return DefaultHttpMountPoint.class.equals(mountPoint.getClass());
    }

    public static boolean isPull(MountPoint mountPoint) {
        return RelayMountPoint.class.equals(mountPoint.getClass());
    }

    private static DefaultHttpMountPoint validatePush(MountPoint subject, URI uri, String password) {
        DefaultHttpMountPoint result = validate(subject, uri, DefaultHttpMountPoint.class);
        // A different password only logs a warning; the existing mount point is still returned and
        // counted.
        if (!result.getSourcePassword().equals(password)) {
            LOGGER.warn("Mount point with URI [{}] requested with different password.", uri);
        }

        return result;
    }

    private static RelayMountPoint validatePull(MountPoint subject, URI uri, String sourceUri) {
        RelayMountPoint result = validate(subject, uri, RelayMountPoint.class);
        // A different relay source is likewise only logged; the existing relay keeps its own
        // source.
        if (!result.getSourceUri().toString().equals(sourceUri)) {
            LOGGER.warn("Mount point with URI [{}] requested with different source URI.", uri);
            LOGGER.warn("Existing/given URI: [{}]/[{}].", result.getSourceUri(), sourceUri);
        }

        return result;
    }

    private static <M extends MountPoint> M validate(MountPoint subject, URI uri, Class<M> type) {
        // Paths alone are compared, e.g. "/show" matches a mount point at "/show" whatever the
        // rest of the URI.
        if (!uri.getPath().equals(subject.getUri().getPath())) {
            throw new RuntimeException(
                    "Mount point URI mismatch: " + uri + ", " + subject.getUri());
        }

        // Exact class equality again, e.g. asking to push onto an existing relay throws here.
        if (!type.equals(subject.getClass())) {
            throw new RuntimeException(
                    "Unexpected mount point type: " + subject.getClass());
        }

        return type.cast(subject);
    }

    public synchronized void release(MountPoint mountPoint) {
        URI uri = mountPoint.getUri();
        // Looked up by the mount point's own URI, the same key allocate counted under.
        AtomicInteger refCount = references.get(uri);
        LOGGER.debug("Mount point with URI [{}] was released. Reference count: [{}]", uri, refCount);

        // Releasing with no count, e.g. a second release after the mount point was removed, logs
        // and does nothing.
        if (refCount == null) {
            LOGGER.error("Mount point released, but there is no reference count.");
            return;
        }

        if (refCount.decrementAndGet() == 0) {
            try {
                // Removal happens before the counter is dropped; if it fails the exception leaves
                // the zeroed counter in the map.
                context.removeMountPoint(uri);
            } catch (StreamingComponentException e) {
                throw new RuntimeException("Could not remove a mount point with URI: " + uri, e);
            }

            references.remove(uri);
            LOGGER.debug("Removed mount point with URI [{}].", uri);
        }
    }
}
