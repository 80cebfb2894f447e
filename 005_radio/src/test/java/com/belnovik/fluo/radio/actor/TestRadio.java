/*
 * Runs one radio node in-process for tests, against a local HTTP server that stands in for every
 * remote service the radio calls. The constructor starts the server and only registers beans.
 * start() refreshes the Spring context, which builds the actor system, the storage actor and the
 * streaming context; it then creates RadioController and blocks until the radio is loaded. Tests
 * steer later answers through the volatile fields nextTracks, schedule and interruptions, and read
 * what the radio requested through hits and posted. close() closes the context, then the streaming
 * context, then the server.
 */
package com.belnovik.fluo.radio.actor;

import akka.actor.ActorIdentity;
import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Identify;
import akka.actor.Props;
import akka.testkit.javadsl.TestKit;

import com.belnovik.actor.ActorMap;
import com.belnovik.actor.spring.AkkaSpring;
import com.belnovik.audio.control.actor.AudioController;
import com.belnovik.audio.control.websocket.WebSocketAdapter;
import com.belnovik.fluo.conference.websocket.WebRtcSocketAdapter;
import com.belnovik.fluo.radio.RadioConfiguration;
import com.belnovik.fluo.radio.actor.auth.AuthProvider;
import com.belnovik.fluo.radio.actor.spring.AuthProviderFactory;
import com.belnovik.fluo.radio.actor.spring.ConfigurationRegistry;
import com.belnovik.fluo.radio.actor.spring.RestAgentFactory;
import com.belnovik.fluo.radio.actor.spring.StorageFactory;
import com.belnovik.fluo.radio.audio.actor.NormalizedAudioDecoder;
import com.belnovik.fluo.radio.breaks.actor.BreakManager;
import com.belnovik.fluo.radio.interruptions.InterruptionsRS;
import com.belnovik.fluo.radio.link.LinkEventBus;
import com.belnovik.fluo.radio.link.LinkMountPointRegistry;
import com.belnovik.fluo.radio.node.NettyHttpAdapter;
import com.belnovik.fluo.radio.schedule.ScheduleRS;
import com.belnovik.fluo.radio.schedule.actor.ScheduleManager;
import com.belnovik.fluo.radio.websocket.ProtobufCoder;
import com.belnovik.media.Media;
import com.belnovik.media.TestMedia;
import com.belnovik.media.actor.ProviderConfiguration;
import com.belnovik.media.actor.TrackStorage;
import com.belnovik.streaming.context.StreamingContext;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.netty.channel.local.LocalAddress;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.task.SimpleAsyncTaskExecutor;
import org.springframework.http.client.AsyncClientHttpRequestFactory;
import org.springframework.http.client.SimpleClientHttpRequestFactory;

/**
 * A radio as the node builds it: the Spring beans that Radio and its Spring-made actors take,
 * made here, and RadioController at /user/radios, which loads the configuration of instance
 * "radio-1" from a JDK HTTP server on 127.0.0.1. The server also answers the configuration's URLs:
 * /media/{id} (MP3 files made with {@link #track}), /next (the next-track ids), /meta/{id}
 * (metadata, loudness -13; none for an id with no file), /events (posts kept in {@link #posted}),
 * /schedule, /interruptions and /auth.
 */
public final class TestRadio implements AutoCloseable {

    /**
     * One mapper serves the settings, schedule and interruptions answers.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Numbers each TestRadio in the JVM, so each one gets its own local address name, "playout-1",
     * "playout-2" and so on.
     */
    private static final AtomicInteger RADIOS = new AtomicInteger();

    public final File media;
    public final HttpServer server;
    public final String url;
    /**
     * Request count per URI path. serve() counts a request before it dispatches, so 404s and
     * unknown paths are counted too.
     */
    public final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    /**
     * Each body sent to /events, read whole as UTF-8, in the order received.
     */
    public final BlockingQueue<String> posted = new LinkedBlockingQueue<>();
    /**
     * Read again on every /next request, so a test can change the next-track ids while the radio
     * runs.
     */
    public volatile String nextTracks = "";
    /**
     * Called once per /schedule request, so a test may swap it between the radio's polls. The
     * default is an empty response last updated at 1000 ms after the epoch.
     */
    public volatile Supplier<ScheduleRS> schedule = () -> updated(new ScheduleRS(), 1000);
    public volatile Supplier<InterruptionsRS> interruptions = () -> updated(new InterruptionsRS(), 1000);
    /**
     * Serialized afresh on every /settings/ request, so a change a test makes here shows in the
     * next load.
     */
    public final RadioConfiguration config = new RadioConfiguration();

    /**
     * Only registrations happen in the constructor; no bean exists until start() calls refresh().
     */
    private final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
    public ActorSystem system;
    /**
     * Set as a side effect when Spring creates the StreamingContext bean; it stays null if that
     * never happens.
     */
    public StreamingContext streaming;
    public TestKit probe;

    public TestRadio(File folder) throws IOException {
        media = new File(folder, "manager");
        media.mkdirs();
        // Port 0 lets the OS pick a free port. The actual port is read back into url below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A single root handler, so serve() does all dispatch on the path.
        server.createContext("/", this::serve);
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        // actor() looks the radio up as radio-r1 under /user/radios, which pairs with this id
        // rather than with the instance name radio-1.
        config.setRadioId("r1");
        config.setNextTrackUrl(url + "/next");
        config.setTrackDetailsUrl(url + "/meta/");
        config.setEventLogUrl(url + "/events");
        config.setScheduleUrl(url + "/schedule");
        config.setInterruptionsUrl(url + "/interruptions");
        config.setAuthenticationUrl(url + "/auth");
        config.setMasterLinkPassword("master");
        // Local root shared by TrackStorage and the decoder Props below. Served files live in the
        // separate "manager" folder.
        File root = new File(folder, "tracks");
        int n = RADIOS.incrementAndGet();
        // The bus and the local address are each made once and handed both to their own beans and
        // to the StreamingContext, so all of them share the same instances.
        LinkEventBus.Internal bus = new LinkEventBus.Internal();
        LocalAddress local = new LocalAddress("playout-" + n);
        // The beans registered after this reach the actor system through system(). That works only
        // inside their suppliers, which Spring runs during refresh().
        context.registerBean("system", AkkaSpring.SystemFactory.class, () -> new AkkaSpring.SystemFactory("playout"));
        context.registerBean(ActorMap.Mutable.class, () -> new ActorMap.Mutable(Radio.RESOLVER));
        context.registerBean(ConfigurationRegistry.class);
        context.registerBean("rest", RestAgentFactory.class, () -> new RestAgentFactory("rest"));
        context.registerBean("auth", AuthProviderFactory.class, () -> new AuthProviderFactory("auth"));
        // The storage actor is made inside the supplier, so it is created at refresh time on the
        // context's actor system. It is named "storage", reads and writes under root, and has a
        // provider configuration that points at this server's /media.
        context.registerBean(StorageFactory.StorageBean.class, () -> {
            ActorRef storage = system().actorOf(Props.create(TrackStorage.class, root, 1,
                    ProviderConfiguration.azureConfiguration(url + "/media", system()), null), "storage");
            return () -> storage;
        });
        context.registerBean(LinkEventBus.Internal.class, () -> bus);
        context.registerBean(LocalAddress.class, () -> local);
        // Assigning the field here is what lets close() close the streaming context later.
        context.registerBean(StreamingContext.class, () -> streaming = streaming(bus, local));
        context.registerBean(LinkMountPointRegistry.class);
        context.registerBean(WebSocketAdapter.class, () -> new WebSocketAdapter(system(), new ProtobufCoder(), "control"));
        context.registerBean(WebRtcSocketAdapter.class, () -> new WebRtcSocketAdapter(system(), "conference"));
        context.registerBean(Props.class, () -> Props.create(NormalizedAudioDecoder.class, root, "MEDIA_KEY_PLACEHOLDER"));
        context.registerBean(AsyncClientHttpRequestFactory.class, () -> {
            SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
            factory.setTaskExecutor(new SimpleAsyncTaskExecutor());
            return factory;
        });
        // Akka needs a new actor instance for each actor it creates, so these actor classes are
        // prototypes and each getBean makes a fresh one.
        for (Class<?> type : new Class<?>[]{Radio.class, ScheduleManager.class, BreakManager.class, Pilot.Source.class, AuthProvider.class})
            context.registerBean(type, bd -> bd.setScope(BeanDefinition.SCOPE_PROTOTYPE));
    }

    /**
     * Wraps the checked InterruptedException so the call can run inside a bean supplier lambda.
     * Port 0 again takes any free port.
     */
    private static StreamingContext streaming(LinkEventBus.Internal bus, LocalAddress local) {
        try {
            return new StreamingContext(bus, "127.0.0.1", 0, local);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Looks the bean up on each call; before refresh() the context cannot supply it.
     */
    private ActorSystem system() {
        return context.getBean(ActorSystem.class);
    }

    /**
     * Writes a tone of the given seconds that the server gives as /media/{id}.
     */
    public void track(String id, double seconds) throws IOException {
        // The file is named by the bare id. Once it exists, /meta/{id} also answers with metadata
        // instead of "[]".
        TestMedia.mp3(new File(media, id), seconds);
    }

    /**
     * Starts the beans and the radio controller, and loads the radio.
     */
    public TestRadio start() {
        // Runs every supplier registered above. This is where the actor system, the storage actor
        // and the streaming context come into being.
        context.refresh();
        system = system();
        probe = new TestKit(system);
        // RadioController gets the settings base URL; serve() answers any path under /settings/
        // with config.
        ActorRef radios = system.actorOf(Props.create(RadioController.class, context.getBean(RestAgentFactory.RestAgentBean.class),
                new NettyHttpAdapter(), url + "/settings/"), RadioController.NAME);
        radios.tell(new Media.Storage.Load("radio-1"), probe.getRef());
        // Fails start() with the test kit's assertion error if Loaded does not arrive within 10 s.
        probe.expectMsgClass(Duration.ofSeconds(10), Media.Storage.Loaded.class);
        return this;
    }

    /**
     * The radio's actor at the path under it, such as "playlist", or the radio for "".
     */
    public ActorRef actor(String path) {
        // The path doubles as the Identify correlation id. An empty path selects the radio actor
        // itself.
        system.actorSelection("/user/radios/radio-r1" + (path.isEmpty() ? "" : "/" + path)).tell(new Identify(path), probe.getRef());
        // getActorRef() is an Optional, so get() throws when nothing lives at that path.
        return probe.expectMsgClass(ActorIdentity.class).getActorRef().get();
    }

    /**
     * The context's bean of the type, such as an adapter the radio registers with.
     */
    public <T> T bean(Class<T> type) {
        return context.getBean(type);
    }

    /**
     * A view of the controller at the path.
     */
    public TestKit view(String path) {
        TestKit view = new TestKit(system);
        // Makes the new probe a control client of the actor at path; the caller then reads the
        // controller's answers from it.
        AudioController.controlAttach(view.getRef(), actor(path));
        return view;
    }

    @Override
    public void close() {
        context.close();
        if (streaming != null) streaming.close();
        // stop(0) returns without waiting for exchanges still in progress.
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
        // The last path segment, for example "t1" for /media/t1. Only the /media/ and /meta/
        // branches use it.
        String id = path.substring(path.lastIndexOf('/') + 1);
        byte[] body;
        if (path.startsWith("/settings/")) {
            body = JSON.writeValueAsBytes(config);
        } else if (path.startsWith("/media/")) {
            File file = new File(media, id);
            // A null body means the file is missing; it becomes a 404 further down.
            body = file.exists() ? Files.readAllBytes(file.toPath()) : null;
        } else if (path.equals("/next")) {
            body = nextTracks.getBytes(StandardCharsets.UTF_8);
        } else if (path.startsWith("/meta/")) {
            // For /meta/t1 with a file present: one entry with title "title-t1" and loudness
            // -13.0. With no file, an empty JSON array.
            body = (!new File(media, id).exists() ? "[]" : "[{\"id\":\"" + id + "\",\"title\":\"title-" + id + "\",\"artist\":\"artist\",\"album\":\"album\","
                    + "\"loudness\":-13.0}]").getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/events")) {
            // The body is read whatever the HTTP method. The answer is 200 with no body.
            posted.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            body = new byte[0];
        } else if (path.equals("/schedule")) {
            body = JSON.writeValueAsBytes(schedule.get());
        } else if (path.equals("/interruptions")) {
            body = JSON.writeValueAsBytes(interruptions.get());
        } else {
            // /auth and every other unmatched path get the plain text "owner".
            body = "owner".getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", path.startsWith("/media/") ? "audio/mpeg"
                : path.equals("/next") || path.equals("/auth") ? "text/plain" : "application/json");
        // A length of -1 tells the JDK server there is no body. That covers 404s, /events, and a
        // /next while nextTracks is empty.
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null || body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        // Closing the exchange finishes it even on paths where the body stream was never opened.
        exchange.close();
    }

    /**
     * A schedule or interruptions response last updated at the time, polled again after a minute.
     */
    public static <T> T updated(T response, long time) {
        // Precondition: response is a ScheduleRS or an InterruptionsRS, since anything that is not
        // a ScheduleRS is cast to InterruptionsRS. time is in milliseconds since the epoch.
        if (response instanceof ScheduleRS) {
            ((ScheduleRS) response).setLastUpdated(new Date(time));
            ((ScheduleRS) response).setExpiresIn(60);
        } else {
            ((InterruptionsRS) response).setLastUpdated(new Date(time));
            ((InterruptionsRS) response).setExpiresIn(60);
        }
        return response;
    }
}
