// Replacement for the maker's platform library class com.belnovik.audio.stream.actor.MountPointEncoder: only the members Fluo calls.
package com.belnovik.audio.stream.actor;

import com.belnovik.audio.AudioProtocol;
import com.belnovik.audio.actor.AudioActor;
import com.belnovik.streaming.context.StreamingContext;
import com.belnovik.streaming.metadata.MetadataUpdate;
import com.belnovik.streaming.metadata.MetadataUtil;
import com.belnovik.streaming.mountpoint.DefaultHttpMountPoint;
import com.belnovik.streaming.mountpoint.MountPoint;
import com.xuggle.xuggler.ICodec;
import com.xuggle.xuggler.ISimpleMediaFile;

import de.sciss.jump3r.lowlevel.LameEncoder;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.DefaultEventLoopGroup;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.local.LocalAddress;
import io.netty.channel.local.LocalChannel;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;

/**
 * Encodes the audio that passes through it in the format of streamInfo and publishes it, as a
 * source over localAddress, to the mount point at streamInfo's URL, which it adds when it starts
 * and removes when it stops; a MetadataUpdate.ShoutcastMetadataUpdate sets the stream title. The
 * audio passes on unchanged. The stream is MP3, encoded with jump3r at streamInfo's bit rate
 * (bit/s), sample rate and channels, on a thread of its own so that the audio is not held up;
 * no served encoder does AAC or Vorbis, so a stream asking for them is encoded as MP3 too.
 */
public class MountPointEncoder extends AudioActor.Processor {

    private final StreamingContext streamingContext;
    private final ISimpleMediaFile streamInfo;
    private final LocalAddress localAddress;

    // The encoding thread, which also carries the source connection
    private final EventLoopGroup group = new DefaultEventLoopGroup(1);
    // Used on the encoding thread only
    private LameEncoder encoder;
    private byte[] mp3;
    private MountPoint mountPoint;
    private Channel source;

    public MountPointEncoder(StreamingContext streamingContext, ISimpleMediaFile streamInfo, LocalAddress localAddress) {
        this.streamingContext = streamingContext;
        this.streamInfo = streamInfo;
        this.localAddress = localAddress;
    }

    @Override
    public void preStart() throws Exception {
        if (streamInfo.getAudioCodec() != ICodec.ID.CODEC_ID_MP3) {
            log.warning("No encoder for [{}]: [{}] is encoded as MP3.", streamInfo.getAudioCodec(), streamInfo.getURL());
        }
        Map<String, Object> properties = new HashMap<>();
        properties.put(LameEncoder.P_BITRATE, streamInfo.getAudioBitRate() / 1000);
        properties.put(LameEncoder.P_CHMODE, streamInfo.getAudioChannels() == 1 ? "mono" : "jointstereo");
        AudioFormat format = new AudioFormat(LameEncoder.MPEG1L3, streamInfo.getAudioSampleRate(), AudioSystem.NOT_SPECIFIED,
                streamInfo.getAudioChannels(), AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false, properties);
        group.execute(() -> {
            encoder = new LameEncoder(new AudioFormat(AudioProtocol.SAMPLE_RATE, AudioProtocol.BIT_DEPTH,
                    AudioProtocol.CHANNELS, true, false), format);
            mp3 = new byte[encoder.getMP3BufferSize()];
        });

        String password = UUID.randomUUID().toString();
        mountPoint = new DefaultHttpMountPoint(streamInfo.getURL(), "source", password);
        streamingContext.addMountPoint(mountPoint);
        source = new Bootstrap().group(group).channel(LocalChannel.class).handler(new ChannelHandlerAdapter())
                .connect(localAddress).sync().channel();
        String credentials = Base64.getEncoder().encodeToString(("source:" + password).getBytes(StandardCharsets.UTF_8));
        source.writeAndFlush(Unpooled.copiedBuffer("SOURCE " + streamInfo.getURL() + " HTTP/1.0\r\nAuthorization: Basic "
                + credentials + "\r\nContent-Type: audio/mpeg\r\n\r\n", StandardCharsets.ISO_8859_1));
    }

    @Override
    public void postStop() throws Exception {
        group.execute(() -> encoder.close());
        source.close();
        group.shutdownGracefully();
        streamingContext.removeMountPoint(mountPoint.getUri());
    }

    @Override
    public void onReceive(Object message) throws Exception {
        if (message instanceof MetadataUpdate.ShoutcastMetadataUpdate) {
            mountPoint.setMetadata(MetadataUtil.icyMetadata(((MetadataUpdate.ShoutcastMetadataUpdate) message).title));
        } else {
            super.onReceive(message);
        }
    }

    @Override
    protected void onPacket(AudioProtocol.Flow.Packet packet) {
        byte[] pcm = new byte[packet.data.readableBytes()];
        packet.data.getBytes(packet.data.readerIndex(), pcm);
        group.execute(() -> {
            int length = encoder.encodeBuffer(pcm, 0, pcm.length, mp3);
            if (length > 0) source.writeAndFlush(Unpooled.copiedBuffer(mp3, 0, length));
        });
        emit(packet);
    }
}
