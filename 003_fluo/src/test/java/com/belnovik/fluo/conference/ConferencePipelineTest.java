/*
 * Checks that one NettyProtocolSetup over the conference codec can serve two pipelines at once. A
 * message is written to the sender's outbound side, which encodes it to bytes; those bytes are fed
 * as inbound to the receiver, which decodes them back. The ICE candidate's fields must survive the
 * trip.
 */
package com.belnovik.fluo.conference;

import com.belnovik.conference.Conference;
import com.belnovik.conference.ConferenceCodec;
import com.belnovik.protocol.protobuf.NettyProtocolSetup;
import io.netty.buffer.ByteBuf;
import io.netty.channel.embedded.EmbeddedChannel;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ConferencePipelineTest {

    /**
     * Its decoder and handler instances go into both channels, so they must be usable from more
     * than one pipeline.
     */
    private static final NettyProtocolSetup SETUP = new NettyProtocolSetup(ConferenceCodec.CODEC);

    private static EmbeddedChannel channel() {
        return new EmbeddedChannel(SETUP.protobufDecoder, NettyProtocolSetup.PROTOBUF_ENCODER, SETUP.handler);
    }

    @Test
    public void aConferenceMessageCrossesTwoChannelsSharingOneSetup() {
        final EmbeddedChannel sender = channel();
        final EmbeddedChannel receiver = channel();

        sender.writeOutbound(new Conference.WebRTC.SendIceCandidate(
                new Conference.WebRTC.IceCandidate("audio", 0, "candidate:1 1 udp 2122260223 10.0.0.1 49152 typ host")));
        // The sender's outbound output is the encoded ByteBuf, which becomes the receiver's raw
        // input.
        receiver.writeInbound((ByteBuf) sender.readOutbound());
        final Conference.WebRTC.SendIceCandidate received = receiver.readInbound();

        assertEquals("audio", received.candidate.sdpMid);
        assertEquals(0, received.candidate.sdpMLineIndex);
        assertEquals("candidate:1 1 udp 2122260223 10.0.0.1 49152 typ host", received.candidate.candidate);
    }
}
