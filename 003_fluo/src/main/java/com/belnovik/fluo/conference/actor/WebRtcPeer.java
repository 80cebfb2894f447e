/*
 * Connects one client to a conference room as an Akka actor: room feedback feeds a local model,
 * and once the model sees this user join, a WebRTC factory is built on an actor-backed audio
 * device module. The client's SDP offer and ICE candidates then arrive through the signal adapter;
 * the offer's audio bandwidth line is rewritten and set as the remote description, and the answer
 * is rewritten again and returned, while client candidates wait until the local description is
 * set. When the data channel opens, a child adapter actor encodes conference messages onto it and
 * decodes what the client sends, the model's users and gains are replayed to it, and the signal
 * adapter is stopped. Losing the room, the data channel, ICE connectivity or the signal side
 * before the channel opens stops the peer, and postStop releases the WebRTC objects.
 */
package com.belnovik.fluo.conference.actor;

import akka.actor.ActorRef;
import akka.actor.Props;
import akka.actor.Terminated;
import akka.actor.UntypedActor;
import akka.event.Logging;
import akka.event.LoggingAdapter;

import com.belnovik.audio.actor.AudioBridgeFadedDemixer;
import com.belnovik.audio.actor.AudioBridgeMutedAdapter;
import com.belnovik.audio.control.AudioControl;
import com.belnovik.audio.control.actor.AudioController;
import com.belnovik.audio.webrtc.actor.ActorAudioDeviceModule;
import com.belnovik.conference.Conference;
import com.belnovik.conference.ConferenceCodec;
import com.belnovik.fluo.webrtc.TurnUtil;
import com.belnovik.fluo.webrtc.WebRTCObservers.DataChannelObserver;
import com.belnovik.fluo.webrtc.WebRTCObservers.DataChannelRead;
import com.belnovik.fluo.webrtc.WebRTCObservers.DataChannelReady;
import com.belnovik.fluo.webrtc.WebRTCObservers.DataChannelStateChanged;
import com.belnovik.fluo.webrtc.WebRTCObservers.IceCandidateMessage;
import com.belnovik.fluo.webrtc.WebRTCObservers.IceConnectionStateChanged;
import com.belnovik.fluo.webrtc.WebRTCObservers.PeerConnectionMessage;
import com.belnovik.fluo.webrtc.WebRTCObservers.PeerConnectionObserver;
import com.belnovik.fluo.webrtc.WebRTCObservers.SDPCreated;
import com.belnovik.fluo.webrtc.WebRTCObservers.SDPMessage;
import com.belnovik.fluo.webrtc.WebRTCObservers.SDPObserver;
import com.belnovik.fluo.webrtc.WebRTCObservers.SDPSet;
import com.belnovik.fluo.webrtc.WebRTCObservers.SignalingStateChanged;
import com.belnovik.protocol.Protocol;
import com.belnovik.protocol.protobuf.NettyProtocolSetup;

import io.netty.buffer.ByteBuf;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.webrtc.AppAudioDeviceModule;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;

import scala.concurrent.duration.Duration;

/**
 * WebRTC observers are given self(), and their results come back here as messages, so SDP, ICE and
 * data channel events are handled in onReceive like any other message.
 */
public class WebRtcPeer extends UntypedActor implements Conference {

    private final LoggingAdapter log = Logging.getLogger(context().system(), this);

    private final RoomModel model = new RoomModel();
    /**
     * Client ICE candidates that arrive before the local description is set are held here and
     * flushed by the LOCAL SDPSet branch.
     */
    private final List<org.webrtc.IceCandidate> iceCandidateList = new ArrayList<>();

    private final RoomController.RoomOptions options;
    private final boolean fullDuplex;

    /**
     * Set once, on this user's first Joined; before that, WebRTC messages are dropped.
     */
    private boolean joinedRoom = false;
    private final RoomController.User user;
    /**
     * module and factory stay null until the join, so createPeerConnection must not run before it.
     */
    private AppAudioDeviceModule module;
    private PeerConnectionFactory factory;
    /**
     * Cleared when the signal side terminates or an attach error is passed to it; every send to it
     * after that point is guarded or skipped.
     */
    private ActorRef signalAdapter;


    /**
     * Null until an offer arrives; ICE candidates are buffered while it or its local description
     * is missing.
     */
    private PeerConnection pc = null;
    /**
     * Kept because the answer is created with this same REMOTE observer, so the resulting
     * SDPCreated carries type REMOTE.
     */
    private SDPObserver sdpRemoteObserver;

    private ActorRef dcAdapter;
    private DataChannel dataChannel;


    /**
     * Defaults to full duplex, which makes the audio module use AudioBridgeFadedDemixer rather
     * than AudioBridgeMutedAdapter.
     */
    public WebRtcPeer(final ActorRef signalAdapter, final RoomController.RoomOptions options, final String uri) {
        this(signalAdapter, options, uri, true);
    }


    public WebRtcPeer(final ActorRef signalAdapter, final RoomController.RoomOptions options, final String uri, boolean fullDuplex) {
        this.options = options;
        this.fullDuplex = fullDuplex;
        // user.id is what onJoined compares against to recognise this peer's own join.
        this.user = new RoomController.User(uri, self());

        this.signalAdapter = signalAdapter;
        // Watched so that losing the signal side before the data channel is open stops the peer.
        context().watch(signalAdapter);

        // A failed attach comes back as an AudioControlAttachError and ends the peer in
        // onAttachError.
        AudioController.controlAttach(self(), options.room, uri);
        context().watch(options.room);
    }

    @Override
    public void onReceive(final Object message) throws Exception {

        // Messages of none of these types fall through silently rather than reaching unhandled.
        if (message instanceof WebRTC)                                                      onWebRTC((WebRTC) message);
        else if (message instanceof Conference)                                             onConference((Conference) message);
        else if (message instanceof SDPMessage)                                             onSDPMessage((SDPMessage) message);
        else if (message instanceof PeerConnectionMessage)                                  onPeerConnectionMessage((PeerConnectionMessage) message);
        else if (message instanceof Terminated)                                             onTerminated((Terminated) message);
        else if (message instanceof AudioControl.AudioControlLink.AudioControlAttachError)  onAttachError((AudioControl.AudioControlLink.AudioControlAttachError) message);
    }

    /**
     * The signal side receives the error before the peer stops, and closes the websocket with it:
     * postStop does not stop it, since a stop would overtake the error.
     */
    private void onAttachError(final AudioControl.AudioControlLink.AudioControlAttachError attachError) {
        log.warning("Audio control attach error: [{}]", attachError.cause);

        signalAdapter.tell(attachError, self());
        // Cleared so that postStop does not stop it and its later Terminated lands in the
        // unknown-actor branch.
        signalAdapter = null;
        stopSelf();
    }

    private void stopSelf() {
        context().stop(self());
    }

    private void onTerminated(final Terminated terminated) {
        final ActorRef actor = terminated.actor();

        if (actor.equals(signalAdapter)) {

            signalAdapter = null;

            // Once the data channel is OPEN the peer stopped the signal adapter itself, so its end
            // is expected and the peer keeps running.
            if (dataChannel == null || !DataChannel.State.OPEN.equals(dataChannel.state())) {
                log.warning("Signal channel closed, before signaling is completed.");
                stopSelf();
            }

        } else if (actor.equals(dcAdapter)) {

            log.warning("DataChannel is closed, stopping peer.");
            dcAdapter = null;
            stopSelf();

        } else if (actor.equals(options.room)) {

            log.warning("Room is closed, stopping peer.");
            stopSelf();

        } else {
            log.warning("Unknown terminated actor: [{}]", actor);
        }
    }


    private void onWebRTC(final WebRTC message) {

        // Offers and candidates before the join are dropped, not queued, because no factory exists
        // yet.
        if (!joinedRoom) {
            return;
        }

        if (message instanceof WebRTC.Offer) {

            final String sdp = ((WebRTC.Offer) message).sdp;
            log.debug("Received offer SDP: [{}]", sdp);

            // The offer's last audio section gets its b= lines replaced by b=AS:128; an offer
            // without an m=audio line yields null and ends the peer.
            final String answerSdp = setAudioBandwidth(sdp, BW_OUT);

            if (answerSdp == null) {
                log.error("Failed to alter offer SDP: [{}]", sdp);
                stopSelf();
                return;
            }

            createPeerConnection(answerSdp);
        }

        else if (message instanceof WebRTC.SendIceCandidate) {

            final WebRTC.IceCandidate candidate = ((WebRTC.SendIceCandidate) message).candidate;
            final org.webrtc.IceCandidate iceCandidate = new org.webrtc.IceCandidate(candidate.sdpMid, candidate.sdpMLineIndex, candidate.candidate);

            // A candidate can only be added once a local description exists; until then it waits
            // in iceCandidateList.
            if (pc == null || pc.getLocalDescription() == null) {
                iceCandidateList.add(iceCandidate);

            } else {
                pc.addIceCandidate(iceCandidate);
            }
        }
    }


    private void onConference(final Conference msg) {

        if (msg instanceof Protocol.Feedback) {
            // RoomModel.update also forwards the feedback to the data channel adapter once it
            // exists.
            model.update((Protocol.Feedback) msg);
        }
        else if (msg instanceof Protocol.Act) {
            // Acts decoded from the data channel are relayed to the room with this peer as sender.
            options.room.tell(msg, self());
        }
        else unhandled(msg);
    }


    private void onSDPMessage(final SDPMessage msg) {

        if (msg instanceof SDPCreated) {

            final SDPCreated created = (SDPCreated) msg;

            // The answer is created through sdpRemoteObserver, so a created answer arrives tagged
            // REMOTE; LOCAL creations are never requested.
            if (SDPObserver.Type.REMOTE.equals(created.type)) {

                if (created.error == null) {

                    SessionDescription sdp = created.sdp;
                    final String answerSdp = setAudioBandwidth(sdp.description, BW_IN);

                    if (answerSdp == null) {
                        log.error("Failed to alter answer SDP: [{}]", sdp.description);
                        stopSelf();
                        return;
                    }

                    // The answer's audio section is rewritten to b=AS:96 before it is applied and
                    // sent.
                    sdp = new SessionDescription(sdp.type, answerSdp);
                    // The LOCAL observer's SDPSet is what releases the buffered ICE candidates.
                    pc.setLocalDescription(new SDPObserver(self(), SDPObserver.Type.LOCAL), sdp);
                    // The answer goes to the client right away, without waiting for the local
                    // description to be confirmed.
                    signalAdapter.tell(new WebRTC.Answer(sdp.description), self());

                } else log.error("Failed to create local SDP: [{}]", created.error);
            }
        }

        else if (msg instanceof SDPSet) {

            final SDPSet set = (SDPSet) msg;

            if (SDPObserver.Type.REMOTE.equals(set.type)) {

                if (set.error == null) {
                    // Step two of the chain: the remote offer is set, so an answer can now be
                    // created.
                    pc.createAnswer(sdpRemoteObserver, new MediaConstraints());

                } else log.error("Failed to set remote sd: [{}]", set.error);

            } else if (SDPObserver.Type.LOCAL.equals(set.type)) {

                if (set.error == null) {

                    // Flushes candidates that came in before the local description; later ones go
                    // straight to pc in onWebRTC.
                    iceCandidateList.forEach(pc::addIceCandidate);
                    iceCandidateList.clear();

                } else log.error("Failed to set local sd: [{}]", set.error);

            } else throw new IllegalArgumentException("Unexpected Type: " + set.type);
        }
    }


    private void onPeerConnectionMessage(final PeerConnectionMessage msg) {

        if (msg instanceof IceCandidateMessage) {

            final IceCandidate candidate = ((IceCandidateMessage) msg).candidate;
            log.info("New ICE candidate: [{}]", candidate.sdp);

            final WebRTC.IceCandidateReceived received =
                    new WebRTC.IceCandidateReceived(
                            new WebRTC.IceCandidate(
                                    candidate.sdpMid,
                                    candidate.sdpMLineIndex,
                                    candidate.sdp
                            )
                    );

            // The signal side is gone once the data channel is open.
            if (signalAdapter != null)
                signalAdapter.tell(received, self());
        }

        else if (msg instanceof SignalingStateChanged) {

            final PeerConnection.SignalingState state = ((SignalingStateChanged) msg).state;
            log.info("Signaling state changed: [{}]", state);
        }

        else if (msg instanceof IceConnectionStateChanged) {

            final PeerConnection.IceConnectionState state = ((IceConnectionStateChanged) msg).state;
            log.info("Ice connection state changed: [{}]", state);

            // A DISCONNECTED ICE state ends the peer at once; other states are only logged.
            if (PeerConnection.IceConnectionState.DISCONNECTED.equals(state)) {
                stopSelf();
            }
        }

        else if (msg instanceof DataChannelReady) {

            // The channel is announced while it still connects; it is taken once open, so that
            // the replay below reaches the client and the signal adapter's end keeps the peer.
            if (DataChannel.State.CONNECTING.equals(((DataChannelReady) msg).dc.state())) {
                // Re-sends the same message to itself every 10 ms while the channel is CONNECTING;
                // any other state proceeds below.
                context().system().scheduler().scheduleOnce(Duration.create(10, TimeUnit.MILLISECONDS), self(), msg, context().dispatcher(), null);
                return;
            }

            log.info("Data channel is ready.");

            dataChannel = ((DataChannelReady) msg).dc;
            // The adapter owns the channel from here and closes and disposes it when it stops.
            dcAdapter = context().actorOf(Props.create(DataChannelAdapter.class, dataChannel), "adapter");
            context().watch(dcAdapter);
            // Brings the client up to date with users and gains gathered before the channel
            // existed.
            model.projectToDataChannel();

            // The Terminated that follows is ignored, as the data channel is OPEN.
            context().stop(signalAdapter);
        }
    }


    @Override
    public void postStop() throws Exception {

        // Both adapters are this actor's responsibility; the signal adapter is skipped when it was
        // already lost or handed an attach error.
        if (signalAdapter != null)
            context().stop(signalAdapter);

        if (dcAdapter != null)
            context().stop(dcAdapter);

        // Released in reverse of creation: the connection, then the factory that made it, then the
        // audio module the factory was built on.
        if (pc != null) {
            pc.close();
            pc.dispose();
        }

        if (factory != null)
            factory.dispose();

        if (module != null)
            module.dispose();
    }


    /**
     * Extends the room model so that feedback, besides updating state, reaches the data channel
     * and so that this user's own join starts the WebRTC setup.
     */
    private class RoomModel extends User.Model {

        @Override
        public void update(final Protocol.Feedback feedback) {
            // Base state is updated first; before the adapter exists the feedback only
            // accumulates, for projectToDataChannel to replay.
            super.update(feedback);
            if (dcAdapter != null)
                dcAdapter.tell(feedback, self());

        }

        @Override
        protected void onJoined(Conference.User.Joined joined) {

            super.onJoined(joined);

            // Guarded by joinedRoom so that a repeated Joined for this user does not build a
            // second factory.
            if (!joinedRoom && joined.user.equals(user.id)) {

                joinedRoom = true;

                // Tells the signal side the join succeeded, after which it can send the offer.
                signalAdapter.tell(joined, self());

                // The module is kept in its own field as well, so postStop can dispose it after
                // the factory.
                factory = new PeerConnectionFactory(module =
                        new ActorAudioDeviceModule(
                                context(),
                                options.drain,
                                options.source,
                                user.id,
                                fullDuplex ? AudioBridgeFadedDemixer.class : AudioBridgeMutedAdapter.class
                        )
                );

                final PeerConnectionFactory.Options factoryOptions = new PeerConnectionFactory.Options();
                // A zero mask means no network adapter type is excluded from ICE gathering.
                factoryOptions.networkIgnoreMask = 0;
                factory.setOptions(factoryOptions);
            }
        }


        public void projectToDataChannel() {
            // Joins are replayed before gains, so the client knows each user before its gain
            // arrives.
            this.users.forEach(u -> WebRtcPeer.this.dcAdapter.tell(new Conference.User.Joined(u), WebRtcPeer.this.self()));
            this.gains.forEach((u, g) -> WebRtcPeer.this.dcAdapter.tell(new Conference.User.GainSet(u, g), WebRtcPeer.this.self()));
        }
    }


    // --------------------------------------------------------------------------
    // DataChannel adapter, encapsulates DataChannel -> protocol message transformations.


    private final static class DataChannelAdapter extends UntypedActor {

        /**
         * Static, so one codec setup is shared by every adapter instance.
         */
        private static final NettyProtocolSetup SETUP = new NettyProtocolSetup(ConferenceCodec.CODEC);

        private final LoggingAdapter log = Logging.getLogger(context().system(), this);

        private final DataChannel dc;

        private DataChannelAdapter(final DataChannel dc) {

            this.dc = dc;

            // Reads and state changes of the channel come back to this adapter as messages.
            this.dc.registerObserver(new DataChannelObserver(self()));

            // The in-memory pipeline decodes inbound bytes to protocol messages and encodes
            // outbound messages to bytes, without any socket.
            embedded =
                    new EmbeddedChannel(
                            SETUP.protobufDecoder,
                            NettyProtocolSetup.PROTOBUF_ENCODER,
                            SETUP.handler
                    );
        }


        /**
         * Assigned once in the constructor and closed in postStop.
         */
        public EmbeddedChannel embedded;

        @Override
        public void postStop() throws Exception {

            // The adapter owns the channel: stopping it, also via the parent's postStop, closes
            // and disposes it.
            dc.close();
            dc.dispose();

            embedded.close();
        }

        @Override
        public void onReceive(Object msg) throws Exception {

            if (msg instanceof Conference)                  write((Conference) msg);
            else if (msg instanceof DataChannelRead)        onRead((DataChannelRead) msg);
            else if (msg instanceof DataChannelStateChanged)onStateChanged((DataChannelStateChanged) msg);
            else unhandled(msg);
        }


        private void write(final Conference msg) {

            // Each message is encoded and then read back out of the pipeline as exactly one
            // buffer.
            embedded.writeOutbound(msg);
            final ByteBuf buf = embedded.readOutbound();

            // Sent as a binary frame; a refused send is only logged and the message is lost.
            if (!dc.send(new DataChannel.Buffer(buf.nioBuffer(), true)))
                log.warning("Failed to write message.");
        }


        private void onRead(final DataChannelRead read) {

            // Decodes the received bytes; the decoded message is handed to the parent, whose
            // onConference routes it.
            embedded.writeInbound(read.data);
            context().parent().tell(embedded.readInbound(), self());
        }


        private void onStateChanged(final DataChannelStateChanged changed) {

            log.info("DataChannel's current state: [{}]", dc.state());

            // A CLOSED channel stops this adapter, and the parent's Terminated handling then stops
            // the peer.
            if (DataChannel.State.CLOSED.equals(dc.state())) {
                context().stop(self());
            }
        }

    }


    // --------------------------------------------------------------------------
    // ICE servers: STUN servers plus TURN servers, each taken from a system property.


    private static final List<PeerConnection.IceServer> ICE_SERVERS = new LinkedList<>();
    /**
     * 60 * 60 * 24 * 365 = 31,536,000; passed to TurnUtil unchanged for secret-based TURN entries.
     */
    private static final long CREDENTIALS_EXPIRATION_TIME = 60 * 60 * 24 * 365;

    /**
     * b=AS value written into the client's offer before it is set as the remote description.
     */
    private static final int BW_OUT = 128;
    /**
     * b=AS value written into the answer sent back to the client.
     */
    private static final int BW_IN = 96;

    static {
        // STUN servers ("host:port" separated by ';') come from a system property, the public
        // Google ones without it; runs and tests point it at loopback.
        for (String stun : System.getProperty("com.belnovik.stun.servers", "stun.l.google.com:19302;stun1.l.google.com:19302;"
                + "stun2.l.google.com:19302;stun3.l.google.com:19302;stun4.l.google.com:19302").split(";"))
            ICE_SERVERS.add(new PeerConnection.IceServer("stun:" + stun));

        // Without this property only STUN servers are used.
        final String turnServers = System.getProperty("com.belnovik.turn.servers");

        // Parsed once at class load; a malformed value throws here and prevents the class from
        // loading.
        if (turnServers != null) {
            ICE_SERVERS.addAll(WebRtcPeer.parseTurnServers(turnServers));
        }
    }

    private void createPeerConnection(final String offerSDP) {

        final MediaConstraints constraints = new MediaConstraints();
        // The same constraints serve both the peer connection and the audio source below.
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));

        // All audio processing options are switched off for the server's track.
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("echoCancellation", "false"));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("googEchoCancellation", "false"));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("googEchoCancellation2", "false"));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("googDAEchoCancellation", "false"));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("googAutoGainControl", "false"));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("googAutoGainControl2", "false"));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "false"));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("googNoiseSuppression2", "false"));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("googHighpassFilter", "false"));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("googTypingNoiseDetection", "false"));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("googIPv6", "false"));

        // Every peer shares the same static server list, built once in the static initialiser.
        final PeerConnection.RTCConfiguration configuration = new PeerConnection.RTCConfiguration(ICE_SERVERS);
        // The observer turns connection events into PeerConnectionMessages for this actor.
        pc = factory.createPeerConnection(configuration, constraints, new PeerConnectionObserver(self()));

        // Attaches a local audio stream so the answer includes a track sent from the server.
        AudioSource audioSource = factory.createAudioSource(constraints);
        MediaStream localStream = factory.createLocalMediaStream("server");
        AudioTrack audioTrack = factory.createAudioTrack("serverAudioTrack", audioSource);
        localStream.addTrack(audioTrack);

        pc.addStream(localStream);

        sdpRemoteObserver = new SDPObserver(self(), SDPObserver.Type.REMOTE);
        // Starts the chain: SDPSet REMOTE, then createAnswer, then SDPCreated, then
        // setLocalDescription, then SDPSet LOCAL.
        pc.setRemoteDescription(sdpRemoteObserver, createOfferDescription(offerSDP));
    }


    private static String setAudioBandwidth(final String sdp, final int bw) {

        final StringBuilder builder = new StringBuilder();
        // Greedy group 1 makes group 2 the last audio section: for "v=0\r\nm=audio
        // 9\r\nb=AS:30\r\nm=application 9\r\n", group 1 is "v=0\r\n", group 2 is "m=audio
        // 9\r\nb=AS:30\r\n" and group 3 is "m=application 9\r\n".
        Pattern pattern = Pattern.compile("(?s)(.*)(m=audio.*?)(|m=.*)");
        final Matcher matcher = pattern.matcher(sdp);

        if (matcher.matches()) {

            final String s = matcher.group(2);
            // Without DOTALL, each match runs from a "b=" to the end of its line, "\r" included;
            // in the example the section becomes "m=audio 9\r\n".
            String replace = s.replaceAll("b=.*\\n", "");
            // The new bandwidth line goes at the end of the section, just before the next m= line;
            // with bw 128 the example gains "b=AS:128\r\n".
            replace += "b=AS:" + bw + "\r\n";

            builder.append(matcher.group(1))
                    .append(replace)
                    .append(matcher.group(3));

            return builder.toString();
        }

        // Null means no m=audio line was found; both callers stop the peer on it.
        return null;
    }


    // Entries are separated by ';', each being either "url,secret" or "url,username,password".
    public static List<PeerConnection.IceServer> parseTurnServers(final String turnServers) {
        // Example: "host:3478,user,pass;host2:3478,secret" gives two entries, the first with
        // literal credentials and the second with credentials computed from the secret.
        final List<PeerConnection.IceServer> iceServers = new ArrayList<>();

        // Trailing separators are dropped by split, but an empty property yields one empty entry,
        // which throws below.
        for (String turnServer : turnServers.split(";")) {
            final String[] parts = turnServer.split(",");
            final String url = parts[0];
            final String username;
            final String password;

            if (parts.length == 2) {
                // A two-part entry treats the second part as a shared secret and derives the
                // username and password through TurnUtil.
                final TurnUtil.TurnCredentials turnCredentials = TurnUtil.createTurnCredentials("RADIO", parts[1], CREDENTIALS_EXPIRATION_TIME);
                username = turnCredentials.username;
                password = turnCredentials.password;
            } else if (parts.length == 3) {
                username = parts[1];
                password = parts[2];
            } else {
                // Any other part count, such as a bare URL, fails the whole configuration.
                throw new RuntimeException("Invalid turn servers configuration.");
            }

            // The scheme is added here, so configured URLs are given without "turn:".
            iceServers.add(new PeerConnection.IceServer("turn:" + url, username, password));
        }

        return iceServers;
    }


    private static SessionDescription createOfferDescription(final String offerSDP) {
        // The client always sends the offer, so its SDP is wrapped as type OFFER.
        return new SessionDescription(SessionDescription.Type.OFFER, offerSDP);
    }
}
