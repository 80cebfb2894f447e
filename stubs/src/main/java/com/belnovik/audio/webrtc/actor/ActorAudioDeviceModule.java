// Replacement for the maker's platform library class com.belnovik.audio.webrtc.actor.ActorAudioDeviceModule: only the members Fluo calls.
package com.belnovik.audio.webrtc.actor;

import akka.actor.Actor;
import akka.actor.ActorContext;
import akka.actor.ActorRef;

import org.webrtc.AppAudioDeviceModule;

/**
 * A WebRTC audio device module backed by the audio graph: a bridge actor of the given class takes
 * the peer's audio from source and hands the peer's received audio to drain, under tag.
 */
public class ActorAudioDeviceModule extends AppAudioDeviceModule {

    private final ActorContext context;
    private final ActorRef drain;
    private final ActorRef source;
    private final String tag;
    private final Class<? extends Actor> bridgeClass;

    public ActorAudioDeviceModule(ActorContext context, ActorRef drain, ActorRef source, String tag, Class<? extends Actor> bridgeClass) {
        this.context = context;
        this.drain = drain;
        this.source = source;
        this.tag = tag;
        this.bridgeClass = bridgeClass;
    }

    @Override
    public void dispose() {
        throw new UnsupportedOperationException("not built yet");
    }
}
