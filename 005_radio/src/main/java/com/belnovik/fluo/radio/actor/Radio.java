/*
 * Builds and runs one radio station as an Akka actor. Receiving a RadioConfiguration creates the
 * station's child actors (playlist, program, users, schedule manager, optional lobby and
 * microphones, links, breaks, event logger, optional encoder, pilot). It connects their control
 * links, chains their audio from the playlist through links and breaks, then the optional stages,
 * to a drain, and registers websocket controllers with authenticators. Later messages are passed
 * on to those children and acknowledged with Loaded. The static idOf methods derive the station id
 * from an actor path, and postStop undoes the adapter and registry entries.
 */
package com.belnovik.fluo.radio.actor;

import static akka.actor.Props.create;
import static akka.event.Logging.getLogger;
import static com.belnovik.actor.ActorPathUtil.toUriWithoutUser;
import static com.belnovik.actor.spring.AkkaSpring.get;

import akka.actor.ActorContext;
import akka.actor.ActorPath;
import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.OneForOneStrategy;
import akka.actor.Props;
import akka.actor.SupervisorStrategy;
import akka.actor.UntypedActor;
import akka.event.LoggingAdapter;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.belnovik.actor.ActorMap;
import com.belnovik.actor.ActorMap.Mutable;
import com.belnovik.actor.ActorMap.NamespaceResolver;
import com.belnovik.audio.actor.AudioActor;
import com.belnovik.audio.actor.ClockedAudioDrain;
import com.belnovik.audio.actor.JavaAudioMonitor;
import com.belnovik.audio.control.AudioControl.AudioControlLink;
import com.belnovik.audio.control.actor.AudioController;
import com.belnovik.audio.control.actor.TrackSequencer.CrossFadeOptions;
import com.belnovik.audio.control.websocket.WebSocketAdapter;
import com.belnovik.audio.stream.actor.MountPointEncoder;
import com.belnovik.fluo.Constants;
import com.belnovik.fluo.conference.actor.RoomController.RoomOptions;
import com.belnovik.fluo.conference.websocket.WebRtcSocketAdapter;
import com.belnovik.fluo.radio.RadioConfiguration;
import com.belnovik.fluo.radio.actor.auth.Authenticator;
import com.belnovik.fluo.radio.actor.auth.Authenticator.MicrophonesAuthenticator;
import com.belnovik.fluo.radio.actor.auth.Authenticator.SignalingAuthenticator;
import com.belnovik.fluo.radio.actor.auth.UsersController;
import com.belnovik.fluo.radio.actor.spring.ConfigurationRegistry;
import com.belnovik.fluo.radio.actor.spring.RestAgentFactory.RestAgentBean;
import com.belnovik.fluo.radio.actor.spring.StorageFactory.StorageBean;
import com.belnovik.fluo.radio.audio.RadioAudioUtils;
import com.belnovik.fluo.radio.breaks.actor.BreakController;
import com.belnovik.fluo.radio.conference.actor.LobbyController;
import com.belnovik.fluo.radio.conference.actor.PeerController;
import com.belnovik.fluo.radio.interruptions.InterruptionsRS;
import com.belnovik.fluo.radio.link.LinkEventBus;
import com.belnovik.fluo.radio.link.LinkMountPointRegistry;
import com.belnovik.fluo.radio.link.actor.LinkController;
import com.belnovik.fluo.radio.logging.actor.EventLogger;
import com.belnovik.fluo.radio.media.actor.MetadataProvider;
import com.belnovik.fluo.radio.program.actor.ProgramController;
import com.belnovik.fluo.radio.schedule.ScheduleRS;
import com.belnovik.fluo.radio.schedule.actor.ScheduleManager;
import com.belnovik.media.Media.Storage;
import com.belnovik.media.Media.Storage.Load;
import com.belnovik.media.Media.Storage.Loaded;
import com.belnovik.program.Program;
import com.belnovik.streaming.context.StreamingComponentException;
import com.belnovik.streaming.context.StreamingContext;
import com.xuggle.xuggler.ISimpleMediaFile;

import io.netty.channel.local.LocalAddress;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import scala.concurrent.duration.Duration;

@Scope("prototype")
@Component
public class Radio extends UntypedActor implements AudioControlLink, Storage {

  /**
   * Read once at class load from system properties: mics and encoder default to enabled, the
   * monitor to disabled, and any value other than a case-insensitive "true" disables a stage.
   */
  private static final boolean ENABLE_MICS = Boolean
      .parseBoolean(System.getProperty("fluo.mics.enable", "true"));
  private static final boolean ENABLE_ENCODER = Boolean
      .parseBoolean(System.getProperty("fluo.encoder.enable", "true"));
  private static final boolean ENABLE_MONITOR = Boolean
      .parseBoolean(System.getProperty("fluo.monitor.enable", "false"));

  /**
   * Radio actors are named PREFIX + name by make, and idOf strips PREFIX_LENGTH characters to
   * recover the name, e.g. "radio-abc" gives "abc".
   */
  public static final String PREFIX = "radio-";
  public static final int PREFIX_LENGTH = PREFIX.length();

  /**
   * Exposes idOf as a NamespaceResolver so that other code can map an actor path to its station
   * id.
   */
  public static final NamespaceResolver RESOLVER = Radio::idOf;

  private final LoggingAdapter log = getLogger(context().system(), this);

  private static final ObjectWriter PRETTY_WRITER = new ObjectMapper()
      .writer()
      .withDefaultPrettyPrinter();

  /**
   * No retry limit and no time window, and the decider escalates every child failure, so no child
   * is restarted here and the failure goes to this actor's own supervisor.
   */
  private final SupervisorStrategy supervisorStrategy = new OneForOneStrategy(-1,
      Duration.Inf(),
      failure -> {
        log.warning("Exception from [{}], will escalate..", sender());
        return SupervisorStrategy.escalate();
      });

  /**
   * Station id parsed from this actor's own path; the constructor refuses to start without one.
   */
  private final String id;

  private final StreamingContext streamingContext;
  private final LinkMountPointRegistry linkRegistry;

  private final Props deckProps;

  private LinkEventBus linkEventBus;
  private final WebSocketAdapter webSocketAdapter;
  private final WebRtcSocketAdapter webRtcSocketAdapter;
  private final ConfigurationRegistry configurationRegistry;

  /**
   * Shared actor registry: authenticatorFor looks up "users" and "programController" under the
   * station id, so both must be added before any authenticator is created.
   */
  private final Mutable actors;

  private final ActorRef storage;
  private final ActorRef restAgent;

  private final LocalAddress localStreamingAddress;

  /**
   * Assigned only in onRadioConfiguration and null before it; lobby and microphones also stay null
   * when mics are disabled, which postStop and the chain building check.
   */
  private ActorRef scheduleManager;
  private ActorRef playlist;
  private ActorRef program;
  private ActorRef microphones;
  private ActorRef users;

  private ActorRef pilot;

  private ActorRef breaks;

  private ActorRef lobby;

  @Autowired
  public Radio(LinkMountPointRegistry mountPointRegistry,
      LinkEventBus linkEventBus,
      ConfigurationRegistry configurationRegistry,
      WebSocketAdapter webSocketAdapter,
      WebRtcSocketAdapter webRtcSocketAdapter,
      StorageBean storage,
      RestAgentBean restAgentBean,
      Mutable actors,
      Props deckProps,
      LocalAddress localStreamingAddress) {

    // Example: a path /user/radio-abc gives id "abc", while a name without the prefix gives null
    // and the exception aborts actor creation.
    id = idOf(self().path());
    if (id == null) {
      throw new RuntimeException("Null ID.");
    }

    this.configurationRegistry = configurationRegistry;

    this.linkRegistry = mountPointRegistry;
    this.linkEventBus = linkEventBus;
    // The encoder created in onRadioConfiguration streams through this context.
    this.streamingContext = mountPointRegistry.context();

    this.webSocketAdapter = webSocketAdapter;
    this.webRtcSocketAdapter = webRtcSocketAdapter;

    this.storage = storage.storage();
    this.restAgent = restAgentBean.get();

    this.actors = actors;
    this.deckProps = deckProps;
    this.localStreamingAddress = localStreamingAddress;

    log.info("Started: [{}].", id);
  }

  @Override
  public void postStop() throws StreamingComponentException {
    // Each removal mirrors a registration made in onRadioConfiguration or onRoomOptions under the
    // same user-less URI; the null checks cover a stop before configuration or with mics disabled.
    if (playlist != null) {
      webSocketAdapter.removeController(toUriWithoutUser(playlist));
    }

    if (microphones != null) {
      webSocketAdapter.removeController(toUriWithoutUser(microphones));
      webRtcSocketAdapter.removeRoomOptions(toUriWithoutUser(microphones));
    }

    if (lobby != null) {
      webSocketAdapter.removeController(toUriWithoutUser(lobby));
      webRtcSocketAdapter.removeRoomOptions(toUriWithoutUser(lobby));
    }

    if (program != null) {
      webSocketAdapter.removeController(toUriWithoutUser(program));
    }

    if (users != null) {
      webSocketAdapter.removeController(toUriWithoutUser(users));
    }

    // Drops every registry entry under this station's id, including those added in
    // onRadioConfiguration.
    actors.removeAll(idOf(self()));

    log.info("Stopped: [{}].", id);
  }

  @Override
  public void onReceive(Object message) throws Exception {
    if (message instanceof RadioConfiguration) {
      onRadioConfiguration((RadioConfiguration) message);
    } else if (message instanceof Loaded) {
      onLoaded((Loaded) message);
    } else if (message instanceof ScheduleRS) {
      onScheduleRS((ScheduleRS) message);
    } else if (message instanceof InterruptionsRS) {
      onInterruptionRS((InterruptionsRS) message);
    } else if (message instanceof CrossFadeOptions) {
      onCrossFadeOptions((CrossFadeOptions) message);
    } else if (message instanceof RoomOptions) {
      onRoomOptions((RoomOptions) message);
    } else {
      unhandled(message);
    }
  }

  @Override
  public SupervisorStrategy supervisorStrategy() {
    return supervisorStrategy;
  }

  /**
   * Creation order matters: the metadata provider and playlist are passed to later children, and
   * "users" and "programController" must be in the registry before the authenticatorFor calls near
   * the end.
   */
  private void onRadioConfiguration(RadioConfiguration config) throws JsonProcessingException {
    log.debug("RadioConfiguration: \n {}", PRETTY_WRITER.writeValueAsString(config));

    // Stores the configuration under the station id taken from this actor's path.
    configurationRegistry.put(idOf(self()), config);

    ActorRef monitor = null;
    if (ENABLE_MONITOR) {
      monitor = context().actorOf(create(JavaAudioMonitor.class), "monitor");
    }

    ActorRef metaProvider =
        context().actorOf(create(MetadataProvider.class, restAgent, config), "meta-provider");
    this.actors.add("MetadataProvider", metaProvider);

    boolean norm = config.isNormalizeEnabled();
    playlist =
        context().actorOf(create(RadioPlaylist.class, storage, deckProps, metaProvider, norm),
            "playlist");
    this.actors.add("defaultPlaylist", playlist);

    program = getContext().actorOf(create(ProgramController.class), "program");
    this.actors.add("programController", program);
    // Gives the program controller the playlist's path as its schedule target.
    program
        .tell(new Program.Schedule.Playlist(toUriWithoutUser(playlist).getPath()), self());

    users = context().actorOf(create(UsersController.class, program), "users");
    this.actors.add("users", users);

    scheduleManager = getContext().actorOf(ScheduleManager.props(context().system()),
        "scheduleManager");

    // The lobby sends its audio to its own drain, outside the broadcast chain; only the
    // microphones join the chain below, and their control is attached to the program.
    if (ENABLE_MICS) {
      lobby = context().actorOf(create(LobbyController.class, Constants.MAX_PEERS), "lobby");
      ActorRef lobbyDrain = context().actorOf(create(ClockedAudioDrain.class), "lobby-drain");
      AudioActor.attach(lobby, lobbyDrain);
      microphones =
          context().actorOf(create(PeerController.class, true, Constants.MAX_PEERS), "microphones");

      AudioController.controlAttach(microphones, program);
    }

    // The link controller is not added to the registry, so other code can reach it only through
    // the attachments below.
    ActorRef links = context().actorOf(create(LinkController.class,
        linkRegistry,
        linkEventBus,
        config), "links");

    breaks = context().actorOf(create(BreakController.class,
        storage,
        metaProvider,
        playlist,
        config,
        deckProps), "breaks");
    this.actors.add("breaks", breaks);

    // The event logger receives the registry itself, not a snapshot of it.
    ActorRef events =
        context().actorOf(create(EventLogger.class, config, restAgent, metaProvider, actors),
            "events");

    ActorRef endEncoder = null;
    if (ENABLE_ENCODER) {
      // A null stream info stops the setup here, before the encoder, pilot, chain and websocket
      // controllers exist.
      ISimpleMediaFile endStreamInfo = RadioAudioUtils.streamInfoFrom(config);
      if (endStreamInfo == null) {
        throw new IllegalArgumentException("Failed to create stream info.");
      }

      endEncoder = context().actorOf(create(MountPointEncoder.class,
          streamingContext,
          endStreamInfo,
          localStreamingAddress),
          "end-encoder");

      // The metadata view holds the end encoder, so it exists only when encoding is enabled.
      ActorRef metadata = context().actorOf(create(MetadataView.class,
          config,
          endEncoder,
          metaProvider),
          "metadata");

      AudioController.controlAttach(metadata, program);
    }

    ActorRef drain = context().actorOf(create(ClockedAudioDrain.class), "drain");


    // The pilot is asked to load the next track URL; its Loaded reply is only logged by onLoaded.
    pilot = context().actorOf(create(Pilot.class), "pilot");
    this.actors.add("pilot", pilot);
    pilot.tell(new Load(config.getNextTrackUrl()), self());

    AudioController.controlAttach(pilot, playlist, "pilot");


    // Control links join the program with the link controller, breaks, event logger and playlist;
    // program with breaks and program with links appear in both argument orders.
    AudioController.controlAttach(program, links);
    AudioController.controlAttach(program, breaks);
    AudioController.controlAttach(breaks, program);
    AudioController.controlAttach(events, program);
    AudioController.controlAttach(links, program);
    AudioController.controlAttach(playlist, program);


    // Compose broadcast
    AudioActor.attach(playlist, links, "link_controller_source");
    AudioActor.attach(links, breaks, "breaks/source");

    // source walks down the optional stages, e.g. with mics on, monitor off and encoder on: breaks
    // to microphones to end-encoder to drain.
    ActorRef source = breaks;
    if (microphones != null) {
      AudioActor.attach(source, microphones);
      source = microphones;
    }

    if (monitor != null) {
      AudioActor.attach(source, monitor);
      source = monitor;
    }

    if (endEncoder != null) {
      AudioActor.attach(source, endEncoder);
      source = endEncoder;
    }

    // The drain always terminates the chain, whichever optional stages were skipped.
    AudioActor.attach(source, drain);

    // Each controller gets its own authenticator child named after the controller's actor name
    // plus "-authenticator", e.g. "playlist-authenticator"; lobby and microphones use the
    // microphones variant.
    webSocketAdapter.addController(toUriWithoutUser(playlist),
        authenticatorFor(playlist, Authenticator.class));

    if (microphones != null) {
      webSocketAdapter.addController(toUriWithoutUser(microphones),
          authenticatorFor(microphones, MicrophonesAuthenticator.class));
    }

    if (lobby != null) {
      webSocketAdapter.addController(toUriWithoutUser(lobby),
          authenticatorFor(lobby, MicrophonesAuthenticator.class));
    }

    webSocketAdapter.addController(toUriWithoutUser(program),
        authenticatorFor(program, Authenticator.class));

    webSocketAdapter.addController(toUriWithoutUser(users),
        authenticatorFor(users, Authenticator.class));

    // Acknowledges the configuration to its sender with the configured radio id and the value 100.
    sender().tell(new Loaded(config.getRadioId(), 100), self());

    log.info("Started: [{}].", id);
  }

  private void onLoaded(Loaded loaded) {
    // Loaded replies from any actor other than the pilot are ignored.
    if (sender().equals(pilot)) {
      log.info("Loaded pilot playlist URL: [{}].", loaded.uri);
    }
  }

  /**
   * Forwards the schedule and acknowledges with Loaded(id, 100); scheduleManager is set only by
   * onRadioConfiguration, so that message must come first.
   */
  private void onScheduleRS(ScheduleRS rs) {
    scheduleManager.tell(rs, self());
    sender().tell(new Loaded(id, 100), self());
  }

  private void onInterruptionRS(InterruptionsRS rs) {
    // Interruptions go to the break controller and are acknowledged the same way.
    breaks.tell(rs, self());
    sender().tell(new Loaded(id, 100), self());
  }

  private void onCrossFadeOptions(CrossFadeOptions options) {
    // Cross-fade options go to the playlist and are acknowledged the same way.
    playlist.tell(options, self());
    sender().tell(new Loaded(id, 100), self());
  }

  /**
   * Room options arrive from the lobby or microphones, and the options are rebuilt around a
   * signaling authenticator created here, keeping the other fields. The authenticator is named
   * "microphones-room-authenticator" or "lobby-room-authenticator", and any other sender throws.
   */
  private void onRoomOptions(RoomOptions options) {
    ActorRef conference = sender();

    ActorRef authenticator;
    if (sender().equals(microphones)) {
      authenticator = authenticatorFor(options.room,
          "microphones-room",
          SignalingAuthenticator.class);
    } else if (sender().equals(lobby)) {
      authenticator = authenticatorFor(options.room, "lobby-room", SignalingAuthenticator.class);
    } else {
      throw new RuntimeException("Unexpected room options from: " + conference);
    }

    options = new RoomOptions(authenticator,
        options.context,
        options.drain,
        options.source,
        options.compressedSource);


    webRtcSocketAdapter.addRoomOptions(toUriWithoutUser(conference), options);
  }

  /**
   * Instance overloads supply this actor's context and registry and a null schedule; the first
   * names the authenticator after the controller's actor name.
   */
  private ActorRef authenticatorFor(ActorRef controller,
      Class<? extends Authenticator> auth) {
    return authenticatorFor(context(),
        actors,
        controller,
        null,
        controller.path().name(),
        auth);
  }

  private ActorRef authenticatorFor(ActorRef controller,
      String name,
      Class<? extends Authenticator> auth) {
    return authenticatorFor(context(),
        actors,
        controller,
        null,
        name,
        auth);
  }

  /**
   * Creates the actor through the Spring-backed props at /user/radio-name, a path idOf accepts;
   * Akka rejects a second actor with the same name under the same parent.
   */
  public static ActorRef make(ActorSystem system,
      String name) {
    return system.actorOf(get(system).props(Radio.class), PREFIX + name);
  }

  public static ActorRef make(ActorContext ctx,
      String name) {
    return ctx.actorOf(get(ctx.system()).props(Radio.class), PREFIX + name);
  }

  /**
   * Climbs until the parent is "user" or "radios", then reads the prefix from that top segment,
   * e.g. /user/radio-abc/playlist stops at radio-abc and gives "abc"; a top segment without the
   * prefix gives null.
   */
  public static String idOf(ActorPath path) {
    while (!path.parent().name().equals("user") && !path.parent().name().equals("radios")) {
      path = path.parent();
    }

    String id = null;

    if (path.name().startsWith(PREFIX)) {
      id = path.name().substring(PREFIX_LENGTH);
    }
    return id;
  }

  public static String idOf(ActorRef ref) {
    return idOf(ref.path());
  }

  /**
   * Looks only at the segment after the first "radios", e.g. "/user/radios/radio-abc/program"
   * gives "abc"; unlike the ActorPath overload, a path directly under "user" gives null.
   */
  public static String idOf(String path) {
    final String[] split = path.split("/");

    for (int i = 0; i < split.length; i++) {
      if ("radios".equals(split[i])) {
        // "radios" may be the last path segment
        final String radio = i + 1 < split.length ? split[i + 1] : null;

        if (radio != null && radio.startsWith(PREFIX)) {
          return radio.substring(PREFIX_LENGTH);
        } else {
          return null;
        }
      }
    }

    return null;
  }

  /**
   * Uses the controller's actor name and the base Authenticator class.
   */
  public static ActorRef authenticatorFor(ActorContext ctx,
      ActorMap actors,
      ActorRef controller,
      String schedule) {


    return authenticatorFor(ctx,
        actors,
        controller,
        schedule,
        controller.path().name(),
        Authenticator.class);
  }

  /**
   * Needs a global "AuthProvider" and the station's "users" and "programController", found through
   * idOf(controller), so the controller must sit inside a radio's subtree. The authenticator is a
   * child of ctx named name plus "-authenticator", so the same name under one context can be
   * created only once, and its control is attached to the program.
   */
  public static ActorRef authenticatorFor(ActorContext ctx,
      ActorMap actors,
      ActorRef controller,
      String schedule,
      String name,
      Class<? extends Authenticator> authenticatorClass) {

    final ActorRef provider = actors.get("AuthProvider");
    final ActorRef users = actors.get(idOf(controller), "users");
    final ActorRef program = actors.get(idOf(controller), "programController");

    if (provider == null || program == null || users == null) {
      throw new IllegalStateException("Missing actors, can't create authenticator for "
          + controller);
    }

    ActorRef authenticator =
        ctx.actorOf(create(authenticatorClass, provider, controller, schedule, users),
            name + "-authenticator");


    AudioController.controlAttach(authenticator, program);

    return authenticator;
  }
}
