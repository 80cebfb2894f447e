/*
 * Akka actor that connects the box to the remote manager over REST, handling three requests:
 * listing preset channels, cloning a preset and activating a license. Each request is built into a
 * RequestEntity and sent with an ask to the child RestAgent, with a 30 second timeout. A
 * completion handler then runs on the dispatcher and answers the sender captured when the message
 * arrived, because sender() is no longer valid once the future completes. Clone and activation
 * results also go to the actor registered under "fluo.box.data.path" in the ActorMap; for
 * activation, only that actor receives the outcome.
 */
package com.belnovik.fluo.box.actor;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Props;
import akka.actor.UntypedActor;
import akka.dispatch.OnComplete;
import akka.event.Logging;
import akka.event.LoggingAdapter;
import akka.pattern.Patterns;

import com.belnovik.actor.ActorMap;
import com.belnovik.actor.spring.AkkaSpring;
import com.belnovik.fluo.box.Cache;
import com.belnovik.fluo.box.FluoBox;
import com.belnovik.fluo.box.FluoBox.Manage.Activated;
import com.belnovik.fluo.box.FluoBox.Manage.Activation;
import com.belnovik.fluo.box.FluoBox.Manage.BoxLicense;
import com.belnovik.fluo.box.FluoBox.Manage.PresetCloned;
import com.belnovik.fluo.box.FluoBox.Manage.Settings;
import com.belnovik.fluo.box.manage.FluoBoxManage;
import com.belnovik.fluo.box.manage.FluoBoxManage.Control.Level;
import com.belnovik.fluo.box.manage.FluoBoxManage.Licensing.ActivateStream;
import com.belnovik.fluo.box.manage.FluoBoxManage.Licensing.StreamActivated;
import com.belnovik.fluo.box.util.Constants;
import com.belnovik.fluo.box.util.Hardware;
import com.belnovik.fluo.box.util.LicenseUtil;
import com.belnovik.protocol.Protocol;
import com.belnovik.spring.web.actor.REST;
import com.belnovik.spring.web.actor.REST.RestResult;
import com.belnovik.spring.web.actor.RestAgent;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.RequestEntity;
import org.springframework.stereotype.Component;

@Scope("prototype")
@Component
public class ManagerAdapter extends UntypedActor {

  /**
   * URL-safe Base64 alphabet, used only to encode the license signature for the X-Auth-Token
   * header.
   */
  private static final Base64.Encoder BASE64_ENCODER = Base64.getUrlEncoder();
  private static final String BASE_URL_FORMAT =
      (Constants.SECURE ? "https" : "http") + "://%s/api/box";
  /**
   * The first %s is the manager host and the second is the root level, giving
   * ".../api/box/{root}/presetChannels".
   */
  private static final String PRESET_CHANNELS_FORMAT = BASE_URL_FORMAT + "/%s/presetChannels";
  private static final String CLONE_FORMAT = BASE_URL_FORMAT + "/%s/clone";
  /**
   * Ask timeout in milliseconds; if the REST agent does not answer within it, the handler receives
   * the timeout failure.
   */
  private static final long TIMEOUT = 30000;
  /**
   * Shared failure instances are reported inside PresetChannelsListed and never thrown, so one
   * instance per cause is enough.
   */
  private static final Throwable PRESET_CHANNELS_ARE_NOT_VISIBLE =
      new Throwable("Preset channels are not visible");
  private static final Throwable MANAGER_NOT_SET = new Throwable("Manager url not set.");
  private static final Throwable ROOT_LEVEL_NOT_FOUND = new Throwable("Root level not set.");

  private final Cache cache;
  private final ActorMap actors;
  private final LicenseUtil.Verifier verifier;
  private final LoggingAdapter log = Logging.getLogger(context().system(), this);

  private final ActorRef rest;

  @Autowired
  public ManagerAdapter(Cache cache, ActorMap actors, LicenseUtil.Verifier verifier) {
    this.cache = cache;
    this.actors = actors;
    this.verifier = verifier;
    // The REST child is created once per adapter; every request of this actor goes through it.
    rest = context().actorOf(RestAgent.props(context().system()), "rest");
    String file = System.getProperty("activation.file.base.path");
    if (file != null) {
      // The file activator child exists only when the "activation.file.base.path" system property
      // is set; it gets that path, the cache and this actor's reference.
      context().actorOf(Props.create(FileActivator.class, file, cache, self()), "file-activator");
    }
  }

  @Override
  public void onReceive(Object msg) throws Exception {
    if (msg instanceof ListPresetChannels) {
      onListPresetChannels();
    } else if (msg instanceof FluoBox.Manage.ClonePreset) {
      onClone((FluoBox.Manage.ClonePreset) msg);
    } else if (msg instanceof FluoBox.Manage.Activate) {
      onActivate((FluoBox.Manage.Activate) msg);
    } else unhandled(msg);
  }

  public static Props props(ActorSystem system) {
    return AkkaSpring.get(system).props(ManagerAdapter.class);
  }

  /////////////
  // Act

  /**
   * Read all available preset channels from FluoBox Manage. GET
   * /api/box/{root}/presetChannels
   */
  public static final class ListPresetChannels implements Protocol.Act {
    public static final ListPresetChannels SINGLETON = new ListPresetChannels();

    private ListPresetChannels() {}
  }

  /**
   * Preconditions are checked in order (stations visible, manager URL, root level); the first that
   * fails is answered at once with null levels and its own failure, and no request is sent.
   */
  private void onListPresetChannels() {
    final String managerUrl = cache.settings().sync.remoteManager;
    final String root = cache.settings().presetChannelRoot;
    if (!cache.profile().onlineStations.visible) {
      sender().tell(new PresetChannelsListed(null, PRESET_CHANNELS_ARE_NOT_VISIBLE), self());
    } else if (managerUrl == null) {
      sender().tell(new PresetChannelsListed(null, MANAGER_NOT_SET), self());
    } else if (root == null) {
      sender().tell(new PresetChannelsListed(null, ROOT_LEVEL_NOT_FOUND), self());
    } else {
      URI uri = URI.create(String.format(PRESET_CHANNELS_FORMAT, managerUrl, root));
      REST.RestQuery query = new REST.RestQuery(requestEntity(uri), Level[].class);
      // sender() is read here, while this message is being processed, and handed to the handler
      // for the later reply.
      Patterns.ask(rest, query, TIMEOUT)
          .onComplete(new ListPresetChannelsHandler(sender()), context().dispatcher());
    }
  }

  /** Clone a preset channel. GET /api/box/{channel}/clone */
  private void onClone(FluoBox.Manage.ClonePreset clone) {
    final String managerUrl = cache.settings().sync.remoteManager;
    final ActorRef data = actors.get("fluo.box.data.path");
    // Without a manager URL or a registered data actor there is nowhere to clone from or to, so an
    // empty PresetCloned is the failure answer.
    if (managerUrl == null || data == null) {
      sender().tell(new PresetCloned(), self());
    } else {
      URI uri = URI.create(String.format(CLONE_FORMAT, managerUrl, clone.channel));
      REST.RestQuery query = new REST.RestQuery(requestEntity(uri), PresetCloned.class);
      Patterns.ask(rest, query, TIMEOUT)
          .onComplete(new CloneHandler(sender(), data), context().dispatcher());
    }
  }

  /** Activate FluoBox Manage. Activation API. POST /api/box/activate X-Activation-Key: {key} */
  private void onActivate(FluoBox.Manage.Activate activate) {
    // The key is hashed locally first; a malformed key throws IllegalArgumentException and is
    // answered with Activated(null) without contacting the server.
    Activation activation = activate.activation;
    long license, level;
    try {
      license = FluoBoxManage.Util.licenseHash(activation.key);
      level = FluoBoxManage.Util.levelHash(activation.key);
    } catch (IllegalArgumentException e) {
      // Activation key has wrong format
      log.debug("Invalid activation key.", e);
      sender().tell(new Activated(null), self());
      return;
    }
    // The host comes from the activation message, not from the cached settings, so activation
    // works before a manager is configured.
    final URI uri = URI.create(String.format(BASE_URL_FORMAT, activation.url) + "/activate");
    String username = activate.activation.username;
    // The POST body carries both key hashes, this machine's MAC address and the username; the raw
    // key travels only in the X-Activation-Key header.
    final ActivateStream activateStream =
        new ActivateStream(license, level, Hardware.MAC_ADDRESS, username);
    final RequestEntity entity = activationEntity(activateStream, uri, activation.key);

    final REST.RestQuery query = new REST.RestQuery(entity, StreamActivated.class);
    Patterns.ask(rest, query, TIMEOUT)
        .onComplete(
            new ActivationHandler(sender(), activation, actors, verifier, log),
            context().dispatcher());
  }

  /////////////
  // Feedback

  public static final class PresetChannelsListed implements Protocol.Feedback {
    public final Throwable failure;
    public final List<FluoBoxManage.Control.Level> levels;

    public PresetChannelsListed(List<FluoBoxManage.Control.Level> levels, Throwable failure) {
      // The list is copied and wrapped as unmodifiable, so later changes to the caller's list do
      // not show; a null list stays null to signal failure.
      this.levels = levels == null ? null : Collections.unmodifiableList(new ArrayList<>(levels));
      this.failure = failure;
    }
  }

  /** Internal, act, should be followed by propagation to the data actor. */
  public static final class ActivationCompleted {
    public final ActorRef sender;
    public final StreamActivated activated;
    public final Activation activation;

    public ActivationCompleted(ActorRef sender, StreamActivated activated, Activation activation) {
      this.sender = sender;
      this.activated = activated;
      this.activation = activation;
    }
  }

  /////////////
  // REST

  private RequestEntity requestEntity(URI uri) {
    HttpHeaders headers = new HttpHeaders();
    BoxLicense license = cache.license();
    Settings settings = cache.settings();
    if (license != null)
      headers.set("X-Auth-Token", BASE64_ENCODER.encodeToString(license.signature.getBytes()));
    if (settings != null) headers.set("X-Box-Key", settings.key);
    return new RequestEntity(null, headers, HttpMethod.GET, uri);
  }

  private static RequestEntity activationEntity(
      ActivateStream activate, URI uri, String activationKey) {
    HttpHeaders headers = new HttpHeaders();
    headers.set("X-Activation-Key", activationKey);
    return new RequestEntity(activate, headers, HttpMethod.POST, uri);
  }

  private static final class CloneHandler extends OnComplete<Object> {

    private final ActorRef requestor;
    private final ActorRef data;

    private CloneHandler(ActorRef requestor, ActorRef data) {
      this.requestor = requestor;
      this.data = data;
    }

    @Override
    public void onComplete(Throwable failure, Object result) throws Throwable {
      PresetCloned cloned;
      if (failure == null) {
        RestResult rs = (RestResult) result;
        PresetCloned response = (PresetCloned) rs.response.getBody();
        // An empty body or one without a channel counts as failure. Only a successful clone goes
        // to the data actor, but the requester always gets an answer.
        if (response != null && response.channel != null) {
          cloned = response;
          data.tell(response, null);
        } else cloned = new PresetCloned();
      } else cloned = new PresetCloned();
      // Replies are sent without a sender reference because the handler runs outside the actor.
      requestor.tell(cloned, null);
    }
  }

  private static final class ListPresetChannelsHandler extends OnComplete<Object> {
    private final ActorRef requestor;

    private ListPresetChannelsHandler(ActorRef requestor) {
      this.requestor = requestor;
    }

    @Override
    public void onComplete(Throwable failure, Object result) throws Throwable {
      if (failure == null) {
        RestResult rs = (RestResult) result;
        Level[] response = (Level[]) rs.response.getBody();
        // The response body is expected as a Level array and is wrapped as a list;
        // PresetChannelsListed then copies it.
        requestor.tell(new PresetChannelsListed(Arrays.asList(response), null), null);
      } else {
        requestor.tell(new PresetChannelsListed(null, failure), null);
      }
    }
  }


  private static final class ActivationHandler extends OnComplete<Object> {
    private final ActorRef requestor;
    private final Activation activation;
    private final ActorMap actors;
    private final LicenseUtil.Verifier verifier;
    private final LoggingAdapter log;

    private ActivationHandler(
        ActorRef requestor,
        Activation activation,
        ActorMap actors,
        LicenseUtil.Verifier verifier,
        LoggingAdapter log) {
      this.requestor = requestor;
      this.activation = activation;
      this.actors = actors;
      this.verifier = verifier;
      this.log = log;
    }

    @Override
    public void onComplete(Throwable failure, Object result) throws Throwable {
      // The data actor is looked up when the response arrives, not when the request was sent; if
      // none is registered, the requester gets Activated(null) whatever the REST outcome.
      final ActorRef data = actors.get("fluo.box.data.path");
      if (data == null) {
        requestor.tell(new Activated(null), null);
        return;
      }
      ActivationCompleted completed;
      if (failure == null) {
        RestResult rs = (RestResult) result;
        StreamActivated response = (StreamActivated) rs.response.getBody();
        // A response that fails the verifier is treated like a transport failure: the data actor
        // receives a null activation result and a warning is logged.
        if (!verifier.verify(response)) {
          log.warning("License verification failed.");
          completed = new ActivationCompleted(requestor, null, activation);
        } else completed = new ActivationCompleted(requestor, response, activation);

      } else {
        completed = new ActivationCompleted(requestor, null, activation);
      }
      // Every path past the data-actor check ends here, so the data actor always learns the
      // outcome and holds the requester reference for the reply.
      data.tell(completed, null);
    }
  }
}
