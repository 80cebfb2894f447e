/*
 * Acts as a browser-like peer for the conference tests. The constructor opens the websocket and
 * starts a 10 ms tone pusher; join must be called next, since it creates the peer connection and
 * data channel that the ICE handler, send and next rely on. The signals queue is read in order by
 * join: first Joined, then Answer. The codec channel is shared by the data channel callback and
 * send, so both lock on it. close stops the pusher before it releases the socket, the peer
 * connection and the native objects.
 */
package com.belnovik.fluo.conference.websocket;

import com.belnovik.conference.Conference;
import com.belnovik.conference.ConferenceCodec;
import com.belnovik.fluo.stun.StunStandIn;
import com.belnovik.io.endpoint.Connector;
import com.belnovik.io.endpoint.http.HttpProxyConfig;
import com.belnovik.io.endpoint.http.websocket.WebSocketConnector;
import com.belnovik.protocol.protobuf.NettyProtocolSetup;

import dev.onvoid.webrtc.CreateSessionDescriptionObserver;
import dev.onvoid.webrtc.PeerConnectionFactory;
import dev.onvoid.webrtc.PeerConnectionObserver;
import dev.onvoid.webrtc.PortAllocatorConfig;
import dev.onvoid.webrtc.RTCConfiguration;
import dev.onvoid.webrtc.RTCDataChannel;
import dev.onvoid.webrtc.RTCDataChannelBuffer;
import dev.onvoid.webrtc.RTCDataChannelInit;
import dev.onvoid.webrtc.RTCDataChannelObserver;
import dev.onvoid.webrtc.RTCDataChannelState;
import dev.onvoid.webrtc.RTCIceCandidate;
import dev.onvoid.webrtc.RTCIceServer;
import dev.onvoid.webrtc.RTCOfferOptions;
import dev.onvoid.webrtc.RTCPeerConnection;
import dev.onvoid.webrtc.RTCPeerConnectionState;
import dev.onvoid.webrtc.RTCRtpTransceiver;
import dev.onvoid.webrtc.RTCSdpType;
import dev.onvoid.webrtc.RTCSessionDescription;
import dev.onvoid.webrtc.SetSessionDescriptionObserver;
import dev.onvoid.webrtc.media.audio.AudioTrack;
import dev.onvoid.webrtc.media.audio.CustomAudioSource;
import dev.onvoid.webrtc.media.audio.HeadlessAudioDeviceModule;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerAppender;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.embedded.EmbeddedChannel;

import java.net.SocketException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * A webrtc-java client of the conference websocket, as a browser would be: it opens the websocket
 * with user and session, offers once it has joined, trickles ICE over the websocket through the
 * STUN stand-in, opens a data channel, and sends a 1 kHz tone of the given amplitude. It keeps
 * the signalling and data channel messages it receives and the peak of the audio it hears.
 */
public class WebRtcClient implements AutoCloseable {

    /**
     * Passed as the websocket protocol name; it matches the conference codec's protocol name.
     */
    public static final String PROTOCOL = "conference";
    /**
     * The only ICE server of peers and clients, the STUN stand-in on loopback, one for the JVM
     * since the peer reads its setting once.
     */
    public static final String STUN = stun();
    /**
     * One setup for every client; its decoder and handler sit in each websocket pipeline and in
     * each client's codec channel.
     */
    private static final NettyProtocolSetup SETUP = new NettyProtocolSetup(ConferenceCodec.CODEC);
    private static final Connector.Socket SOCKETS = new Connector.Socket();

    /**
     * signals holds every websocket message except remote ICE candidates, in arrival order; data
     * holds decoded data channel messages.
     */
    public final BlockingQueue<Object> signals = new LinkedBlockingQueue<>(), data = new LinkedBlockingQueue<>();
    public final Channel socket;
    /**
     * tone is the sine amplitude that push reads every 10 ms; heard is the largest absolute sample
     * of the last received audio buffer, from 0 to 32768.
     */
    public volatile int tone, heard;
    public volatile RTCDataChannelState dataState = RTCDataChannelState.CONNECTING;

    private final HeadlessAudioDeviceModule module = new HeadlessAudioDeviceModule();
    private final PeerConnectionFactory factory = new PeerConnectionFactory(module);
    private final CustomAudioSource mic = new CustomAudioSource();
    /**
     * An in-memory pipeline of the same handlers, used to turn Conference messages into bytes and
     * back for the data channel.
     */
    private final EmbeddedChannel codec = new EmbeddedChannel(SETUP.protobufDecoder, NettyProtocolSetup.PROTOBUF_ENCODER, SETUP.handler);
    private final ScheduledExecutorService pusher = Executors.newSingleThreadScheduledExecutor();
    /**
     * System.nanoTime at the moment the connection became CONNECTED, or 0; it is written on the
     * observer thread and read by the pusher.
     */
    private volatile long connected;
    private RTCPeerConnection pc;
    private RTCDataChannel channel;
    /**
     * Running count of frames pushed, so the sine keeps its phase across buffers; each 441-frame
     * buffer at 1 kHz holds exactly 10 cycles.
     */
    private long frames;

    public WebRtcClient(int port, String path, String user) throws InterruptedException {
        // For user "ann" the query is user=ann&session=ann-session.
        socket = new WebSocketConnector(SOCKETS, HttpProxyConfig.DEFAULT).connect(
                URI.create("ws://127.0.0.1:" + port + path + "?user=" + user + "&session=" + user + "-session"), PROTOCOL,
                new ChannelHandlerAppender(new ChannelHandler[]{SETUP.protobufDecoder, NettyProtocolSetup.PROTOBUF_ENCODER, SETUP.handler,
                        new ChannelHandlerAdapter() {
                            @Override
                            public void channelRead(ChannelHandlerContext ctx, Object msg) {
                                if (msg instanceof Conference.WebRTC.IceCandidateReceived) {
                                    Conference.WebRTC.IceCandidate c = ((Conference.WebRTC.IceCandidateReceived) msg).candidate;
                                    // Candidates are applied at once, so pc must already be set by
                                    // join when one arrives.
                                    pc.addIceCandidate(new RTCIceCandidate(c.sdpMid, c.sdpMLineIndex, c.candidate));
                                } else {
                                    signals.add(msg);
                                }
                            }
                        }})).sync().channel();
        // The pusher runs from construction, but push returns early until the connection is up.
        pusher.scheduleAtFixedRate(this::push, 10, 10, TimeUnit.MILLISECONDS);
    }

    /**
     * Offers once the peer has joined, with an audio track and a data channel, and takes the answer.
     * Returns the id the room gave this client.
     */
    public String join() throws InterruptedException {
        // The first signal must be Joined; if the poll times out it returns null and reading user
        // throws NullPointerException.
        final String id = ((Conference.User.Joined) signals.poll(10, TimeUnit.SECONDS)).user;
        final RTCConfiguration configuration = new RTCConfiguration();
        final RTCIceServer server = new RTCIceServer();
        server.urls = List.of("stun:" + STUN);
        configuration.iceServers.add(server);
        // Adapter enumeration and the default local candidate are turned off, which leaves the
        // STUN server configured above as the route for candidates.
        configuration.portAllocatorConfig = new PortAllocatorConfig().setDisableAdapterEnumeration(true).setDisableDefaultLocalCandidate(true);
        pc = factory.createPeerConnection(configuration, new PeerConnectionObserver() {
            @Override
            public void onIceCandidate(RTCIceCandidate c) {
                socket.writeAndFlush(new Conference.WebRTC.SendIceCandidate(new Conference.WebRTC.IceCandidate(c.sdpMid, c.sdpMLineIndex, c.sdp)));
            }

            @Override
            public void onConnectionChange(RTCPeerConnectionState state) {
                // Any state other than CONNECTED resets this to 0, which stops push until a new
                // CONNECTED starts a fresh 250 ms wait.
                connected = state == RTCPeerConnectionState.CONNECTED ? System.nanoTime() : 0;
            }

            @Override
            public void onTrack(RTCRtpTransceiver transceiver) {
                ((AudioTrack) transceiver.getReceiver().getTrack()).addSink((pcm, bits, rate, channels, n) -> {
                    int peak = 0;
                    // Little-endian 16-bit samples: bytes 0x18, 0xFC give (0x18) | (-4 << 8) =
                    // -1000, so the peak becomes 1000. Samples of every channel are counted.
                    for (int i = 0; i < pcm.length; i += 2) peak = Math.max(peak, Math.abs((short) ((pcm[i] & 0xff) | pcm[i + 1] << 8)));
                    heard = peak;
                });
            }
        });
        // The track and the data channel are added before createOffer, so the offer describes
        // both.
        pc.addTrack(factory.createAudioTrack("mic", mic), List.of("client"));
        channel = pc.createDataChannel("conference", new RTCDataChannelInit());
        channel.registerObserver(new RTCDataChannelObserver() {
            @Override
            public void onBufferedAmountChange(long previous) {
            }

            @Override
            public void onStateChange() {
                dataState = channel.getState();
            }

            @Override
            public void onMessage(RTCDataChannelBuffer buffer) {
                // Each inbound buffer must decode to exactly one message; if nothing is decoded,
                // readInbound gives null and add throws NullPointerException.
                synchronized (codec) {
                    codec.writeInbound(Unpooled.copiedBuffer(buffer.data));
                    data.add(codec.readInbound());
                }
            }
        });
        final BlockingQueue<RTCSessionDescription> offer = new LinkedBlockingQueue<>();
        // The offer arrives on a callback, so it is handed over through a queue; a failure adds
        // nothing and the poll returns null after 10 s.
        pc.createOffer(new RTCOfferOptions(), new CreateSessionDescriptionObserver() {
            @Override
            public void onSuccess(RTCSessionDescription description) {
                offer.add(description);
            }

            @Override
            public void onFailure(String error) {
            }
        });
        final RTCSessionDescription description = offer.poll(10, TimeUnit.SECONDS);
        // The result of setting the description is not awaited; the offer goes out at once.
        pc.setLocalDescription(description, NOTHING);
        socket.writeAndFlush(new Conference.WebRTC.Offer(description.sdp));
        // The next signal must be the Answer; any other message ahead of it fails the cast.
        final Conference.WebRTC.Answer answer = (Conference.WebRTC.Answer) signals.poll(10, TimeUnit.SECONDS);
        pc.setRemoteDescription(new RTCSessionDescription(RTCSdpType.ANSWER, answer.sdp), NOTHING);
        return id;
    }

    /**
     * Sends a message on the data channel.
     */
    public void send(Conference message) throws Exception {
        final ByteBuf encoded;
        synchronized (codec) {
            codec.writeOutbound(message);
            encoded = (ByteBuf) codec.readOutbound();
        }
        // The encoded bytes are copied into a direct buffer, and flip sets position 0 and the
        // limit to the length so the whole message is sent, as binary.
        final ByteBuffer buffer = ByteBuffer.allocateDirect(encoded.readableBytes()).put(encoded.nioBuffer());
        buffer.flip();
        channel.send(new RTCDataChannelBuffer(buffer, true));
    }

    /**
     * The next data channel message of the given type, skipping others.
     */
    public <T> T next(Class<T> type) throws InterruptedException {
        // Each poll waits up to 10 s; messages of other types are dropped, not put back, and a
        // timeout ends in AssertionError.
        for (Object message; (message = data.poll(10, TimeUnit.SECONDS)) != null; )
            if (type.isInstance(message)) return type.cast(message);
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * 10 ms of the tone; the headless module's own silent recording, which starts as the
     * connection comes up, must not feed the track at the same time: the tone waits until it has
     * started, and stops it first.
     */
    private void push() {
        // The first tone goes out 250 ms (250000000 ns) after CONNECTED.
        if (connected == 0 || System.nanoTime() - connected < 250_000_000) return;
        // 441 frames × 2 channels × 2 bytes = 1764 bytes, 10 ms at 44.1 kHz, matching the schedule
        // period.
        final byte[] pcm = new byte[441 * 4];
        for (int i = 0; i < 441; i++, frames++) {
            // With tone 1000 and frames 11, the angle is 2π·1000·11/44100 ≈ 1.567 rad, so the
            // sample is 999.
            final short sample = (short) (tone * Math.sin(2 * Math.PI * 1000 * frames / 44100));
            // Low byte first, with the same sample in both channels.
            pcm[4 * i] = pcm[4 * i + 2] = (byte) sample;
            pcm[4 * i + 1] = pcm[4 * i + 3] = (byte) (sample >> 8);
        }
        module.stopRecording();
        mic.pushAudio(pcm, 16, 44100, 2, 441);
    }

    @Override
    public void close() throws InterruptedException {
        // The pusher is stopped first, waiting up to 1 s, so no push reaches mic or module after
        // they are disposed.
        pusher.shutdown();
        pusher.awaitTermination(1, TimeUnit.SECONDS);
        socket.close();
        if (pc != null) pc.close();
        factory.dispose();
        mic.dispose();
        module.dispose();
    }

    private static String stun() {
        try {
            final String stun = "127.0.0.1:" + new StunStandIn(0).port();
            System.setProperty("com.belnovik.stun.servers", stun);
            return stun;
        } catch (SocketException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Ignores both outcomes of setting a session description.
     */
    private static final SetSessionDescriptionObserver NOTHING = new SetSessionDescriptionObserver() {
        @Override
        public void onSuccess() {
        }

        @Override
        public void onFailure(String error) {
        }
    };
}
