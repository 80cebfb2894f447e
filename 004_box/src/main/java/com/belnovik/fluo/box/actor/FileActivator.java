/*
 * Watches a base directory for a JSON key file and forwards each readable, changed activation to
 * an adapter actor, with one more FileActivator per subdirectory. At construction it may send the
 * key file's activation, then starts a loop in which a self-message every 30 seconds polls the
 * watch key, registering it first if the directory was missing. Subdirectory watchers are created
 * at system level and tracked by name so deletions and stopping can end them. A failed activation
 * reported back is retried after a doubling delay capped at 1800 seconds, reset to 30 on success.
 */
package com.belnovik.fluo.box.actor;

import akka.actor.ActorRef;
import akka.actor.Props;
import akka.actor.UntypedActor;
import akka.event.Logging;
import akka.event.LoggingAdapter;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.belnovik.fluo.box.Cache;
import com.belnovik.fluo.box.FluoBox;

import java.io.File;
import java.io.IOException;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import scala.concurrent.duration.FiniteDuration;

public class FileActivator extends UntypedActor {

  public static final String ACTIVATION_FILE_BASE_PATH = "activation.file.base.path";
  private static final String KEY_FILE = "key.txt";
  /**
   * Self-scheduled message that drives each poll.
   */
  private static final String POLL = "pollEvents";

  private static final ObjectMapper MAPPER = new ObjectMapper();

  private final LoggingAdapter log = Logging.getLogger(context().system(), this);

  private final WatchService watcher;
  private final String basePath;
  private final Cache cache;
  private final ActorRef adapter;
  /**
   * Keyed by subdirectory name, which is what a delete event reports.
   */
  private final Map<String, ActorRef> activators = new HashMap<>();

  /**
   * Stays null while the base path does not exist, so each poll tries to register again.
   */
  private WatchKey watchKey;
  /**
   * Retry delay in seconds for failed activations.
   */
  private int delay = 30;

  /**
   * Constructor: will also watch subdirectories for activations keys
   *
   * @param basePath  The base path for this activator to watch for files
   * @param cache     Cache
   * @param adapter   Actor that receives the activation requests
   * @throws IOException thrown from newWatchService
   */
  public FileActivator(String basePath, Cache cache, ActorRef adapter) throws IOException {
    this.basePath = basePath;
    this.cache = cache;
    this.adapter = adapter;

    Path keyPath = Paths.get(basePath);
    watcher = keyPath.getFileSystem().newWatchService();

    // At startup a readable key file is sent if no license is cached yet, or if it differs from
    // the cached activation.
    File file = new File(basePath, KEY_FILE);
    if (file.exists()) {
      FluoBox.Manage.Activation activation = readActivation();
      if (activation != null && cache.license() == null) {
        activate(activation);
      }
      else if (activation != null && !activation.equals(cache.activation())) {
        activate(activation);
      }
    }

    // Schedules the first poll and registers the watch key.
    pollEvents();
  }

  @Override
  public void postStop() throws Exception {
    // These watchers are created with the system, not as children, so they are stopped here
    // explicitly.
    activators.values().forEach(a -> context().stop(a));
    activators.clear();
    if (watchKey != null) {
      watchKey.cancel();
    }
    watcher.close();
  }

  @Override
  public void onReceive(Object msg) throws Exception {
    if (POLL.equals(msg)) {
      pollEvents();
    }
    else if (msg instanceof FluoBox.Manage.Activate) {
      onActivate((FluoBox.Manage.Activate) msg);
    }
    else if (msg instanceof FluoBox.Manage.Activated) {
      onActivated((FluoBox.Manage.Activated) msg);
    }
    else {
      unhandled(msg);
    }
  }

  private void pollEvents() {
    final FiniteDuration duration = FiniteDuration.create(30, TimeUnit.SECONDS);
    // Scheduled before any work so the loop keeps running even when registration fails below.
    context().system().scheduler().scheduleOnce(duration, self(), POLL, context().dispatcher(), self());

    if (watchKey == null) {
      register();
    }

    // Registration failed: wait for the next poll.
    if (watchKey == null) return;

    // Events are taken without blocking; all kinds in the base directory arrive here, including
    // ones for plain files.
    for (WatchEvent<?> event : watchKey.pollEvents()) {
      final String filename = event.context().toString();
      // Creating or modifying the key file triggers a read; deleting it is ignored.
      if (filename.equals(KEY_FILE) && event.kind() != StandardWatchEventKinds.ENTRY_DELETE) {
        FluoBox.Manage.Activation activation = readActivation();
        // Unreadable content or an activation equal to the cached one sends nothing.
        if (activation == null || activation.equals(cache.activation())) continue;
        activate(activation);
        continue;
      }
      final File file = new File(basePath, filename);
      if (event.kind() == StandardWatchEventKinds.ENTRY_CREATE && file.isDirectory()) {
        watchSubDirectory(file);
      }
      else if (event.kind() == StandardWatchEventKinds.ENTRY_DELETE) {
        // Any other deletion tries to drop a watcher by that name; names without one return early
        // in unwatchSubDirectory.
        unwatchSubDirectory(filename);
      }
    }
  }

  private void onActivate(FluoBox.Manage.Activate activate) {
    activate(activate.activation);
  }

  private void onActivated(FluoBox.Manage.Activated activated) {
    if (activated.activation == null) {
      log.warning("File activation failed.");
      // The file is read again so the retry uses its current content; if it is unreadable, no
      // retry is scheduled.
      FluoBox.Manage.Activation activation = readActivation();
      if (activation == null) return;

      // Example: 30 doubles to 60, 120, 240, 480, 960, then 1920 is clipped to 1800 and further
      // failures stay at 1800.
      if (delay < 1800) {
        delay = delay * 2;
      }
      if (delay > 1800) {
        delay = 1800;
      }
      log.warning("Will try to activate in [{}] seconds.", delay);

      FiniteDuration duration = FiniteDuration.create(delay, TimeUnit.SECONDS);
      context().system().scheduler().scheduleOnce(duration, self(), new FluoBox.Manage.Activate(activation), context().dispatcher(), self());
    }
    else {
      log.info("File activation completed successfully.");
      // A success resets the backoff for the next failure.
      delay = 30;
    }
  }

  private void register() {
    Path keyPath = Paths.get(basePath);
    try {
      watchKey = keyPath.register(
          watcher,
          StandardWatchEventKinds.ENTRY_CREATE,
          StandardWatchEventKinds.ENTRY_MODIFY,
          StandardWatchEventKinds.ENTRY_DELETE
      );
      log.info("Watch service registered at [{}]", basePath);

      // watch subdirectories
      final File file = new File(basePath);
      // Subdirectories already present at registration get watchers; listFiles returns null if the
      // path is no directory or cannot be read.
      final File[] subDirectories = file.listFiles(File::isDirectory);
      if (subDirectories == null) return;
      for (File subDirectory : subDirectories) {
        watchSubDirectory(subDirectory);
      }
    }
    catch (NoSuchFileException e) {
      // watchKey remains null, so the next poll retries registration.
      log.warning("Activation key base path [{}] does not exist yet.", basePath);
    }
    catch (IOException e) {
      log.error("IOException on register.", e);
    }
  }

  private void watchSubDirectory(File file) {
    // Each subdirectory watcher shares the cache and adapter and in turn watches its own
    // subdirectories.
    final ActorRef activator = context().system().actorOf(Props.create(FileActivator.class, file.getPath(), cache, adapter));
    // A second entry with the same name replaces the earlier one in the map.
    activators.put(file.getName(), activator);
  }

  private void unwatchSubDirectory(String filename) {
    final ActorRef activator = activators.remove(filename);
    if (activator == null) return;
    context().stop(activator);
  }

  private FluoBox.Manage.Activation readActivation() {
    final File file = new File(basePath, KEY_FILE);
    final ObjectReader reader = MAPPER.readerFor(FluoBox.Manage.Activation.class);
    try {
      // Jackson reads the file as JSON; a missing or malformed file raises IOException and yields
      // null.
      return reader.readValue(file);
    }
    catch (IOException e) {
      log.warning("Could not read activation from file: [{}]", file.getPath());
      return null;
    }
  }

  private void activate(FluoBox.Manage.Activation activation) {
    // Self is the sender, so a reply from the adapter comes back to this actor.
    adapter.tell(new FluoBox.Manage.Activate(activation), self());
  }
}
