// Replacement for the maker's platform library class com.belnovik.audio.webrtc.actor.ActorAudioDeviceModule: only the members Fluo calls.
package com.belnovik.audio.webrtc.actor;

import akka.actor.Actor;
import akka.actor.ActorContext;
import akka.actor.ActorRef;
import akka.actor.Props;

import com.belnovik.audio.AudioProtocol;
import com.belnovik.audio.actor.AudioActor;

import io.netty.buffer.Unpooled;

import java.util.function.Consumer;

import org.webrtc.AppAudioDeviceModule;

/**
 * A WebRTC audio device module backed by the audio graph: a bridge actor of the given class,
 * made in the given context, is attached to drain under tag and hands it the peer's audio, and is
 * attached to source, whose audio it hands the peer. The bridge is built with a Consumer of the
 * packets for the peer.
 */
public class ActorAudioDeviceModule extends AppAudioDeviceModule {

    private final ActorRef bridge;

    public ActorAudioDeviceModule(ActorContext context, ActorRef drain, ActorRef source, String tag, Class<? extends Actor> bridgeClass) {
        bridge = context.actorOf(Props.create(bridgeClass, (Consumer<AudioProtocol.Flow.Packet>) this::toPeer), "audio-bridge");
        AudioActor.attach(bridge, drain, tag);
        AudioActor.attach(source, bridge);
    }

    private void toPeer(AudioProtocol.Flow.Packet packet) {
        final byte[] pcm = new byte[packet.data.readableBytes()];
        packet.data.getBytes(packet.data.readerIndex(), pcm);
        record(pcm);
    }

    @Override
    protected void onPlayout(byte[] pcm) {
        bridge.tell(new AudioProtocol.Flow.Packet(Unpooled.wrappedBuffer(pcm)), ActorRef.noSender());
    }
}
