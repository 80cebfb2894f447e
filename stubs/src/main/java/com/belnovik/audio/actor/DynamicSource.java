// Replacement for the maker's platform library class com.belnovik.audio.actor.DynamicSource: only the members Fluo calls.
package com.belnovik.audio.actor;

import akka.actor.ActorIdentity;
import akka.actor.ActorRef;
import akka.actor.Identify;
import akka.actor.Terminated;

import com.belnovik.audio.AudioProtocol;
import com.belnovik.audio.control.AudioControl;
import com.belnovik.media.Media;
import com.belnovik.streaming.context.StreamingContext;

/**
 * A deck that plays a track whose uri is either the path of a source actor or "mp://" plus a
 * mount path of the streaming context. A source actor is looked up and answered Loaded 100, then
 * pulled as this deck's drain while a FlipPlay has the deck on; while off, or until the source is
 * found, or once it has stopped, pulls are answered with silence. A source that cannot be played is reported as a
 * DecodeError. An "mp://" uri is read and decoded by a MountPointDecoder, answered Loaded 100
 * at once, or a DecodeError when the mount point is missing or its stream cannot be decoded.
 */
public class DynamicSource extends AudioActor {

    private final StreamingContext streamingContext;

    private String uri;
    private ActorRef source;
    private ActorRef drain;
    private MountPointDecoder mount;
    private boolean playing;
    // Packets pulled from the source and not yet passed on
    private int owed;

    public DynamicSource() {
        this(null);
    }

    public DynamicSource(StreamingContext streamingContext) {
        this.streamingContext = streamingContext;
    }

    @Override
    public void onReceive(Object message) throws Exception {
        if (message instanceof Media.Storage.Load) {
            onLoad((Media.Storage.Load) message);
        } else if (message instanceof ActorIdentity) {
            onIdentity((ActorIdentity) message);
        } else if (message instanceof AudioControl.Transport.FlipPlay) {
            Boolean on = ((AudioControl.Transport.FlipPlay) message).on;
            playing = on == null ? !playing : on;
        } else if (message instanceof AudioProtocol.Flow.Pull) {
            onPull(((AudioProtocol.Flow.Pull) message).force);
        } else if (message instanceof AudioProtocol.Flow.Packet) {
            if (owed > 0 && sender().equals(source)) {
                owed--;
                drain.tell(new AudioProtocol.Flow.Packet(((AudioProtocol.Flow.Packet) message).data, false), self());
            }
        } else if (message instanceof Terminated && ((Terminated) message).actor().equals(source)) {
            source = null;
            for (; owed > 0; owed--) drain.tell(silence(), self());
        } else if (!(message instanceof AudioProtocol.AudioLink.AudioAttached
                || message instanceof AudioControl.Sequence.Seek)) {
            unhandled(message);
        }
    }

    @Override
    public void postStop() {
        if (source != null) source.tell(new AudioProtocol.AudioLink.AudioDetached(null), self());
        if (mount != null) mount.close();
    }

    private void onLoad(Media.Storage.Load load) {
        uri = load.uri;
        if (uri.startsWith("mp://")) {
            ActorRef parent = context().parent(), self = self();
            String loaded = uri;
            try {
                mount = new MountPointDecoder(streamingContext, loaded, e -> parent.tell(new AudioControl.DecodeError(e, loaded), self));
                parent.tell(new Media.Storage.Loaded(loaded, 100), self);
            } catch (Exception e) {
                parent.tell(new AudioControl.DecodeError(e, loaded), self);
            }
        } else {
            context().actorSelection(uri).tell(new Identify(uri), self());
        }
    }

    private void onIdentity(ActorIdentity identity) {
        if (identity.getActorRef().isPresent()) {
            source = identity.getActorRef().get();
            context().watch(source);
            source.tell(new AudioProtocol.AudioLink.AudioAttached(null), self());
            context().parent().tell(new Media.Storage.Loaded(uri, 100), self());
        } else {
            context().parent().tell(new AudioControl.DecodeError(
                    new IllegalArgumentException("No source actor at " + uri), uri), self());
        }
    }

    private void onPull(int force) {
        drain = sender();
        if (playing && source != null) {
            owed += force;
            source.tell(new AudioProtocol.Flow.Pull(force), self());
        } else if (playing && mount != null) {
            for (int i = 0; i < force; i++) drain.tell(mount.packet(), self());
        } else {
            for (int i = 0; i < force; i++) drain.tell(silence(), self());
        }
    }
}
