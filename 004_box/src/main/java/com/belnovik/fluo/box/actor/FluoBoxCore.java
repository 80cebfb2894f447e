/*
 * Root actor of the box: it creates the data, library, program, event, manager-adapter,
 * bandwidth-control and dead-letter listener actors as children, and runs a radio controller as a
 * system-level actor named "radios" once activation succeeds. Children are published into the
 * shared actor map only after a READY message. Radio state rests on two flags, where activated
 * gates every start and radioStarted records whether a controller is wanted, while the radio field
 * tracks the live controller; watching it lets a controller that stops while still wanted be
 * restarted. Nested classes wire things up: App starts this actor, the factory builds controller
 * Props, and BoxParams derives URLs and a radio configuration.
 */
package com.belnovik.fluo.box.actor;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.DeadLetter;
import akka.actor.InvalidActorNameException;
import akka.actor.Props;
import akka.actor.Terminated;
import akka.actor.UntypedActor;
import akka.event.Logging;
import akka.event.LoggingAdapter;

import com.belnovik.actor.ActorMap;
import com.belnovik.fluo.box.FluoBox;
import com.belnovik.fluo.box.events.EventsActor;
import com.belnovik.fluo.box.library.LibraryActor;
import com.belnovik.fluo.box.program.ProgramActor;
import com.belnovik.fluo.radio.RadioConfiguration;
import com.belnovik.fluo.radio.StreamingMediaType;
import com.belnovik.fluo.radio.actor.RadioController;
import com.belnovik.fluo.radio.actor.spring.RestAgentFactory;
import com.belnovik.fluo.radio.node.NettyHttpAdapter;
import com.belnovik.fluo.radio.node.RadioDeadLetterListener;
import com.belnovik.media.Media;

import java.util.concurrent.TimeUnit;

import scala.concurrent.duration.FiniteDuration;

public class FluoBoxCore extends UntypedActor {

  public static final String DATA_PATH = "fluo.box.data.path";
  public static final String LIBRARY_PATH = "fluo.box.library.path";
  public static final String PROGRAM_PATH = "fluo.box.program.path";
  public static final String EVENT_PATH = "fluo.box.event.path";
  public static final String MANAGER_ADAPTER_PATH = "fluo.box.manager.adapter.path";

  public static final String READY = "ready";
  public static final String DEACTIVATED = "deactivated";
  private static final String START_RADIO = "startRadio";

  /**
   * Sent to every new controller; its uri also forms radioUrl in BoxParams.
   */
  private static final Media.Storage.Load INSTANCE_LOAD = new Media.Storage.Load("radio-1");

  private final LoggingAdapter log = Logging.getLogger(context().system(), this);
  private final ActorMap.Mutable actors;
  private final Props controllerProps;
  private final ActorRef data;
  private final ActorRef library;
  private final ActorRef program;
  private final ActorRef event;
  private final ActorRef managerAdapter;
  /**
   * Null when no controller exists; may still point at a stopped controller until its Terminated
   * arrives.
   */
  private ActorRef radio;
  private boolean activated;
  private boolean radioStarted;

  public FluoBoxCore(ActorMap.Mutable actors, Props controllerProps) {
    this.actors = actors;
    this.controllerProps = controllerProps;
    this.data = context().actorOf(LocalData.props(context().system()), "data");
    this.library = context().actorOf(LibraryActor.props(context().system()), "library");
    this.program = context().actorOf(ProgramActor.props(context().system()), "program");
    this.event = context().actorOf(EventsActor.props(context().system()), "event");
    this.managerAdapter = context().actorOf(ManagerAdapter.props(context().system()), "manager-adapter");
    context().actorOf(BoxBandwidthControl.props(context().system()), "bw-control");
    ActorRef listener = context().actorOf(Props.create(RadioDeadLetterListener.class), "deadLetterListener");
    // Dead letters from the whole actor system are delivered to the listener.
    context().system().eventStream().subscribe(listener, DeadLetter.class);
    log.debug("Started.");
  }

  @Override
  public void postStop() {
    log.debug("Stopped.");
  }

  @Override
  public void onReceive(Object msg) {
    if (READY.equals(msg)) {
      onReady();
    }
    else if (msg instanceof Terminated) {
      onTerminated((Terminated) msg);
    }
    else if (msg instanceof Media.Storage.Loaded) {
      onLoaded();
    }
    else if (msg instanceof FluoBox.Manage.Activated) {
      onActivated((FluoBox.Manage.Activated) msg);
    }
    else if (DEACTIVATED.equals(msg)) {
      onDeactivated();
    }
    else if (START_RADIO.equals(msg)) {
      startRadio();
    }
    else if (msg instanceof FluoBox.Manage.SwitchRadio) {
      onSwitchRadio();
    }
    else if (msg instanceof FluoBox.Manage.ReadRadioStatus) {
      onReadRadioStatus();
    }
    else {
      unhandled(msg);
    }
  }

  private void onSwitchRadio() {
    // The reply shows the flag after the toggle: without activation, or when the name is still
    // taken, the start leaves it false.
    if (radioStarted) stopRadio();
    else startRadio();
    onReadRadioStatus();
  }

  private void onReadRadioStatus() {
    // The status goes back to whoever asked, not to a fixed actor.
    sender().tell(new FluoBox.Manage.RadioStatusRead(new FluoBox.Manage.RadioStatus(radioStarted)), self());
  }

  private void onReady() {
    log.debug("App is ready.");
    // Children become reachable through the shared map only from here on.
    actors.add(DATA_PATH, data);
    actors.add(LIBRARY_PATH, library);
    actors.add(PROGRAM_PATH, program);
    actors.add(EVENT_PATH, event);
    actors.add(MANAGER_ADAPTER_PATH, managerAdapter);
  }

  private void onTerminated(Terminated terminated) {
    // stopRadio clears radioStarted before Terminated can arrive. So with radioStarted set, the
    // controller stopped without stopRadio, or a start waits for the stopped one: a new one starts.
    if (terminated.actor().equals(radio)) {
      // Cleared so startRadio creates a fresh controller instead of waiting.
      radio = null;
      if (radioStarted) {
        radioStarted = false;
        startRadio();
      }
    }
  }

  private void onLoaded() {
    log.debug("Radio instance loaded.");
  }

  private void onActivated(FluoBox.Manage.Activated activated) {
    // A null activation means failure: flags stay as they are, and a running radio keeps running.
    if (activated.activation == null) return;

    this.activated = true;
    startRadio();
  }

  private void onDeactivated() {
    stopRadio();
    // With activated cleared, start requests, switches and retries do nothing until a new
    // successful activation.
    this.activated = false;
  }

  private void startRadio() {
    if (radioStarted || !activated) return;

    // Set before the early return so the pending start is recorded for onTerminated.
    radioStarted = true;
    // A stopped controller keeps the name "radios" until its Terminated, which starts this one.
    if (radio != null) return;
    log.debug("Starting radio..");
    try {
      // Created at system level, so the name "radios" must be free in the whole system, not just
      // among children.
      radio = context().system().actorOf(controllerProps, "radios");
    } catch (InvalidActorNameException e) {
      // The stopped controller's name is freed just after its Terminated arrives: try again soon.
      radioStarted = false;
      context().system().scheduler().scheduleOnce(FiniteDuration.create(100, TimeUnit.MILLISECONDS), self(),
          START_RADIO, context().dispatcher(), self());
      return;
    }
    // The controller is told to load instance "radio-1" right away; the Loaded reply is only
    // logged.
    radio.tell(INSTANCE_LOAD, self());
    // Watching makes the controller's end arrive as Terminated in onTerminated.
    context().watch(radio);
  }

  private void stopRadio() {
    if (!radioStarted) return;

    log.debug("Stopping radio..");
    // Stopping is asynchronous: the radio field keeps the reference until Terminated clears it.
    context().stop(radio);
    radioStarted = false;
  }

  public static class App {

    public App(ActorMap.Mutable actors, ActorSystem system, RadioControllerPropsFactory factory) {
      // The core runs as system-level actor "fluo-box-core"; App keeps no reference to it.
      system.actorOf(Props.create(FluoBoxCore.class, actors, factory.props), "fluo-box-core");
    }
  }

  public static final class RadioControllerPropsFactory {

    public final Props props;

    public RadioControllerPropsFactory(
        RestAgentFactory.RestAgentBean restAgentBean,
        NettyHttpAdapter adapter,
        String settingsUrl) {

      // The arguments are matched to a RadioController constructor when each controller is
      // created.
      this.props = Props.create(
          RadioController.class,
          restAgentBean,
          adapter,
          settingsUrl);
    }
  }

  public static final class BoxParams {

    public final int httpPort;
    public final String dbPath;
    public final String selfUrl;
    public final String stream;
    public final int fluoPort;
    public final String radioUrl;
    public final RadioConfiguration config;

    public BoxParams(int httpPort, String dbPath, String stream, int fluoPort, String mediaType) {
      this(httpPort, dbPath, stream, fluoPort, mediaType, null);
    }

    public BoxParams(int httpPort, String dbPath, String stream, int fluoPort, String mediaType, String prefix) {
      this.httpPort = httpPort;
      this.dbPath = dbPath;
      this.stream = stream;
      this.fluoPort = fluoPort;
      this.selfUrl = "http://localhost:" + httpPort + (prefix != null ? "/" + prefix : "");
      // The controller's load target: fluoPort plus the uri of the instance loaded in startRadio.
      this.radioUrl = String.format("http://localhost:%s/endpoint/instances/%s", fluoPort, FluoBoxCore.INSTANCE_LOAD.uri);

      RadioConfiguration config = new RadioConfiguration();
      config.setRadioId(stream);
      // Fixed audio settings: 128000 bits per second, two channels, 44100 Hz sampling.
      config.setAudioBitRate(128000);
      config.setAudioChannels(2);
      config.setAudioSampleRate(44100);
      config.setMediaType(mediaType(mediaType));
      config.setMasterLinkPassword("test");
      // Every callback URL hangs off selfUrl, so it includes the optional prefix.
      config.setEventLogUrl(selfUrl + "/api/radio/events/log");
      config.setInterruptionsUrl(selfUrl + "/api/radio/program/interruptions");
      config.setScheduleUrl(selfUrl + "/api/radio/program/schedule");
      config.setTrackDetailsUrl(selfUrl + "/api/radio/library/metadata/");
      config.setNextTrackUrl(selfUrl + "/api/radio/library/next-track");
      config.setAuthenticationUrl(selfUrl + "/api/radio/users/authenticate");
      this.config = config;
    }

    /**
     * Null or empty means MP3; the match is case-sensitive, so "aac" or any other value returns
     * null, which is stored in the configuration as is.
     */
    private static StreamingMediaType mediaType(String mediaType) {
      if (mediaType == null || mediaType.isEmpty()) return StreamingMediaType.MP3;
      if ("MP3".equals(mediaType)) return StreamingMediaType.MP3;
      if ("AAC".equals(mediaType)) return StreamingMediaType.AAC;
      return null;
    }
  }
}
