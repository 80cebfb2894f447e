/*
 * Runs radio actors, one per instance name, and answers load requests for them as a Media.Storage
 * actor. A Load, or a configuration POSTed to the HTTP endpoint, fetches or stores the instance's
 * RadioConfiguration and then starts, keeps or stops its Radio child. Stopped children come back
 * through Terminated and are restarted with a growing delay. Callers waiting on an instance share
 * one promise per instance. That promise is completed by the radio's Loaded reply, by a failure,
 * or by an abort when this actor stops. The HTTP interceptor turns authenticated POSTs into the
 * messages this actor handles.
 */
package com.belnovik.fluo.radio.actor;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Cancellable;
import akka.actor.OneForOneStrategy;
import akka.actor.Props;
import akka.actor.Status;
import akka.actor.SupervisorStrategy;
import akka.actor.Terminated;
import akka.actor.UntypedActor;
import akka.dispatch.Futures;
import akka.event.Logging;
import akka.event.LoggingAdapter;
import akka.japi.pf.DeciderBuilder;
import akka.pattern.Patterns;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.belnovik.actor.spring.AkkaSpring;
import com.belnovik.audio.control.actor.TrackSequencer;
import com.belnovik.fluo.Constants;
import com.belnovik.fluo.radio.RadioConfiguration;
import com.belnovik.fluo.radio.actor.spring.RestAgentFactory;
import com.belnovik.fluo.radio.interruptions.InterruptionsRS;
import com.belnovik.fluo.radio.node.NettyHttpAdapter;
import com.belnovik.fluo.radio.schedule.ScheduleRS;
import com.belnovik.media.Media;
import com.belnovik.spring.web.actor.REST;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponseStatus;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.http.RequestEntity;
import org.springframework.web.util.UriTemplate;

import scala.concurrent.Future;
import scala.concurrent.Promise;
import scala.concurrent.duration.Duration;

/**
 *
 * RESTful controller of Radio instances.
 *
 */
public class RadioController extends UntypedActor implements Media.Storage, REST
{
	/**
	 * Top-level actor name used by make, so the controller lives at /user/radios.
	 */
	public static final String NAME = "radios";

	public static final String MAX_RESTART_DELAY_PROP = "fluo.max.restart.delay";

	/**
	 * Upper bound, in seconds, for the restart backoff. It is read once at class load from the
	 * system property, default 30, and a non-numeric value makes Integer.parseInt fail class
	 * initialisation.
	 */
	private static final int MAX_RESTART_DELAY = Integer.parseInt(System.getProperty(MAX_RESTART_DELAY_PROP, "30"));

	/**
	 * Used as seconds for the first delayed restart and as minutes for how long a loaded radio
	 * must run before its backoff is reset.
	 */
	private static final int INITIAL_RESTART_DELAY = 5;

	public static ActorRef make(ActorSystem system)
	{
		Props props = AkkaSpring.get(system).props(RadioController.class);
		return system.actorOf(props, NAME);
	}

	/**
	 * The decider sends every child failure to monitor, which always answers stop. With -1 retries
	 * and an infinite window, Akka's own restart limit never applies, and restarts go through
	 * Terminated instead.
	 */
	private final LoggingAdapter log = Logging.getLogger(context().system(), this);

	private final SupervisorStrategy strategy = new OneForOneStrategy(
			-1, Duration.Inf(),
			DeciderBuilder.match(Throwable.class, throwable -> monitor(throwable)).build()
	);

	/**
	 * Instance name to running Radio child. A name is present only between startRadio and that
	 * child's Terminated.
	 */
	private final Map<String, ActorRef> radios = new HashMap<>();

	/**
	 * Last known configuration per instance. It is removed on Load and on child failure, so the
	 * next start fetches a fresh one over REST.
	 */
	private final Map<String, RadioConfiguration> configurations = new HashMap<>();

	/**
	 * One open promise per instance that every observer is piped from. tellObservers completes it
	 * and removes it, and a later addObserver creates a new one.
	 */
	private final Map<String, Promise<Media.Storage>> pending = new HashMap<>();

	private final ActorRef rest;

	private final NettyHttpAdapter httpAdapter;

	/**
	 * Current restart delay in seconds per instance. No entry means the next termination restarts
	 * at once, and 0 means one immediate restart has already been used.
	 */
	private final Map<String, Integer> radioDelays = new HashMap<>();

	/**
	 * Pending RemoveDelay timers. Each is cancelled when the radio terminates again before the
	 * timer fires.
	 */
	private final Map<String, Cancellable> removeRadioDelays = new HashMap<>();

	@Autowired
	public RadioController(RestAgentFactory.RestAgentBean restAgentBean, NettyHttpAdapter adapter)
	{
		this(restAgentBean, adapter, null);
	}

	public RadioController(RestAgentFactory.RestAgentBean restAgentBean, NettyHttpAdapter adapter, String settingsUrl)
	{
		// The REST agent actor that loadConfiguration sends configuration queries to.
		this.rest = restAgentBean.get();
		this.httpAdapter = adapter;
		// Requests under /endpoint are turned into messages by the interceptor and delivered to
		// this actor.
		this.httpAdapter.addController(EndpointRequestInterceptor.ENDPOINT_PATH, self(), new EndpointRequestInterceptor());
		// The instance name is appended directly after the base URL. The same template both builds
		// query URIs and extracts the instance back from REST results and failures.
		CONFIG_URI = new UriTemplate((settingsUrl != null ? settingsUrl : Constants.RADIO_SETTINGS_URL) + "{instance}");
	}

	@Override
	public void onReceive(Object msg) throws Exception
	{
		if (msg instanceof Media.Storage.Load)
			onLoad((Media.Storage.Load) msg);

		else if (msg instanceof RestResult)
			onRestResult((RestResult) msg);

		else if (msg instanceof Status.Failure)
			onFailure(((Status.Failure) msg).cause());

		else if (msg instanceof InstanceMessage)
			onInstanceMessage((InstanceMessage) msg);

		else if (msg instanceof Media.Storage.Loaded)
			onLoaded((Media.Storage.Loaded) msg);

		else if (msg instanceof StartRadio)
			onStartRadio((StartRadio) msg);

		else if (msg instanceof RemoveDelay)
			onRemoveDelay((RemoveDelay) msg);

		else if (msg instanceof Terminated)
			onTerminated((Terminated) msg);

		else
			unhandled(msg);
	}

	@Override
	public void postStop() throws Exception
	{
		// Stopping the controller stops every child. Every waiting caller then receives
		// LoadAborted instead of hanging on an uncompleted future.
		log.debug("Stopping radios..");
		this.httpAdapter.removeController(EndpointRequestInterceptor.ENDPOINT_PATH);

		radios.values().forEach(radio -> context().stop(radio));
		radios.clear();

		pending.forEach((instance, promise) -> promise.success(new Media.Storage.LoadAborted(instance)));
		pending.clear();
	}

	@Override
	public SupervisorStrategy supervisorStrategy()
	{
		return strategy;
	}


	/**
	 * Called while the failure is being handled, so sender() is the failing child. Dropping its
	 * configuration makes the restart triggered by the following Terminated fetch it again.
	 */
	private SupervisorStrategy.Directive monitor(Throwable t)
	{
		log.warning("Unexpected exception from {}: {}", sender(), t);

		String instance = instanceForRadio(sender());
		if (instance == null)
			throw new IllegalStateException("Monitor from unknown radio instance.");

		configurations.remove(instance);
		tellObservers(instance, t);

		return SupervisorStrategy.stop();
	}

	/**
	 * Forces a reload. With a running radio, the stop leads to Terminated and then StartRadio,
	 * which finds no configuration and fetches it. Without one, the fetch starts here. In both
	 * cases the sender waits on the instance promise.
	 */
	private void onLoad(Media.Storage.Load load)
	{
		log.debug("Received load request for [{}]", load.uri);

		configurations.remove(load.uri);

		ActorRef radio = radios.get(load.uri);

		if (radio != null)
			context().stop(radio);
		else
			loadConfiguration(load.uri);

		addObserver(load.uri, sender());
	}

	private void onRestResult(RestResult restResult)
	{
		// A result whose URI does not fit CONFIG_URI throws, and the actor's own supervisor then
		// handles it.
		String uri = restResult.query.uri().toString();

		if (!CONFIG_URI.matches(uri))
			throw new IllegalArgumentException("Unexpected REST result URI: " + restResult.query.uri());

		String instance = CONFIG_URI.match(uri).get("instance");
		RadioConfiguration configuration = (RadioConfiguration) restResult.response.getBody();

		onInstanceConfiguration(new InstanceConfiguration(instance, configuration));
	}

	private void onFailure(Throwable cause)
	{
		// Only failures from the configuration fetch are expected here. Either the agent's
		// RestException or the retry timeout carries the original query, from which the instance
		// is recovered.
		REST.RestQuery query;

		if (cause instanceof RestException)
			query = ((RestException) cause).query;

		else if (cause instanceof RetryTimeoutException)
			query = (REST.RestQuery) ((RetryTimeoutException) cause).message;

		else
			throw new RuntimeException("Unexpected failure cause.", cause);

		String uri = query.uri().toString();

		if (!CONFIG_URI.matches(uri))
			throw new IllegalArgumentException("Unexpected REST query URI: " + query.uri());

		String instance = CONFIG_URI.match(uri).get("instance");

		log.error(cause, "Failed to get radio config for instance [{}].", instance);

		// Fails the shared promise, so every observer of the instance receives a Status.Failure.
		tellObservers(instance, cause);
	}

	/**
	 * Handles both fetched and POSTed configurations. An equal configuration for a running radio
	 * replies Loaded at once. A changed one only stops the radio, and the restart path then starts
	 * it with the configuration saved here. A null configuration with no radio also replies Loaded
	 * without starting anything.
	 */
	private void onInstanceConfiguration(InstanceConfiguration instanceConfiguration)
	{
		log.debug("Received configuration for instance [{}].", instanceConfiguration.instance);

		String instance = instanceConfiguration.instance;
		RadioConfiguration config = instanceConfiguration.message;

		addObserver(instance, sender());

		// Saved before the radio is stopped, because onStartRadio reads it back from this map
		// after Terminated.
		RadioConfiguration saved = configurations.put(instance, config);

		ActorRef radio = radios.get(instance);

		if (radio != null)
		{
			if (!configurationChanged(saved, config))
			{
				log.debug("Configuration for instance [{}] is the same, abort radio start.", instance);
				tellObservers(instance, new Media.Storage.Loaded(instance, 100));
				return;
			}

			log.debug("Stopping radio [{}].", radio);

			context().stop(radio);
		}
		else //
			if (config == null)
		{
			log.debug("Configuration for instance [{}], is not available yet.", instance);
			tellObservers(instance, new Media.Storage.Loaded(instance, 100));
			return;
		}
		else //
			startRadio(instance, config);
	}

	/**
	 * Configuration updates are handled here. Schedule, interruption and crossfade payloads are
	 * forwarded with the original sender, so the radio replies straight to the requester.
	 */
	private void onInstanceMessage(InstanceMessage msg)
	{
		if (msg instanceof InstanceConfiguration)
		{ onInstanceConfiguration((InstanceConfiguration) msg); return; }

		ActorRef radio = radios.get(msg.instance);

		if (radio == null)
		{
			log.warning("Unknown instance: [{}]", msg.instance);
			// An unknown instance is answered directly, without an observer being registered.
			sender().tell(new Media.Storage.LoadError(new Exception("Unknown instance.", null), msg.instance), self());
			return;
		}

		radio.tell(msg.message, sender());
	}

	/**
	 * A radio's Loaded completes the instance promise. If the radio was restarted after a failure,
	 * a RemoveDelay is scheduled INITIAL_RESTART_DELAY minutes later, so that backoff only resets
	 * after five minutes of running.
	 */
	private void onLoaded(Media.Storage.Loaded loaded)
	{
		String instance = instanceForRadio(sender());

		tellObservers(instance, loaded);

		if (!radioDelays.containsKey(instance))
			return;

		Cancellable cancellable = context().system().scheduler().scheduleOnce(
				Duration.create(INITIAL_RESTART_DELAY, TimeUnit.MINUTES),
				self(), new RemoveDelay(instance), context().dispatcher(), self()
		);

		removeRadioDelays.put(instance, cancellable);
	}

	private void onStartRadio(StartRadio start)
	{
		// A Load or a pushed configuration may have started the radio while this restart waited.
		if (radios.containsKey(start.radio))
			return;

		// A missing configuration, cleared by Load or by a failure, is fetched first. The REST
		// result then starts the radio through onInstanceConfiguration.
		RadioConfiguration configuration = configurations.get(start.radio);

		if (configuration == null)
			loadConfiguration(start.radio);
		else
			startRadio(start.radio, configuration);
	}

	private void onRemoveDelay(RemoveDelay remove)
	{
		radioDelays.remove(remove.radio);
	}

	/**
	 * Every watched child stop ends here, whether it was a stop on purpose or a failure. The first
	 * stop restarts at once. Later ones wait 5 seconds and then double the wait. With the default
	 * maximum of 30, the waits run 5, 10, 20, 40, and then 30 from then on, until a RemoveDelay
	 * clears the entry.
	 */
	private void onTerminated(Terminated terminated)
	{
		log.warning("Actor [{}] terminated.", terminated.actor());

		String instance = instanceForRadio(terminated.actor());
		if (instance == null)
			throw new IllegalStateException("Received termination message from unknown actor.");

		radios.remove(instance);

		Integer delay = radioDelays.get(instance);

		if (delay == null)
		{
			radioDelays.put(instance, 0);
			self().tell(new StartRadio(instance), self());
			return;
		}

		if (delay == 0)
			delay = INITIAL_RESTART_DELAY;

		else if (delay < MAX_RESTART_DELAY)
			delay *= 2;

		else if (delay > MAX_RESTART_DELAY)
			delay = MAX_RESTART_DELAY;

		radioDelays.put(instance, delay);

		context().system().scheduler().scheduleOnce(
				Duration.create(delay, TimeUnit.SECONDS),
				self(), new StartRadio(instance), context().dispatcher(), self()
		);

		// A radio that stops again before running five minutes keeps its grown delay, because its
		// pending reset is cancelled.
		if (removeRadioDelays.containsKey(instance))
			removeRadioDelays.remove(instance).cancel();
	}

	private void startRadio(String instance, RadioConfiguration configuration)
	{
		log.debug("Starting radio [{}] - [{}].", instance, configuration.getRadioId());

		// The child is named by the configuration's radio id, while all maps here are keyed by
		// instance name.
		ActorRef radio = Radio.make(context(), configuration.getRadioId());

		// Watching is what delivers Terminated, which removes the map entry and drives the
		// restart.
		context().watch(radio);

		radios.put(instance, radio);

		configurations.put(instance, configuration);

		// The configuration itself is the child's start signal. Its Loaded reply comes back
		// through onLoaded.
		radio.tell(configuration, self());
	}

	private void addObserver(String instance, ActorRef observer)
	{
		Promise<Media.Storage> promise = pending.get(instance);

		if (promise == null)
			pending.put(instance, promise = Futures.promise());

		// Several callers for one instance all receive the same outcome, as a value or as a
		// Status.Failure.
		Patterns.pipe(promise.future(), context().dispatcher()).to(observer);
	}

	private void tellObservers(String instance, Object msg)
	{
		// Completes at most once per promise. With no one waiting, the message is dropped.
		Promise<Media.Storage> promise = pending.remove(instance);
		if (promise == null)
			return;

		if (msg instanceof Throwable)
			promise.failure((Throwable) msg);

		else if (msg instanceof Media.Storage)
			promise.success((Media.Storage) msg);

		else
			throw new IllegalArgumentException("Unexpected message.");
	}

	/**
	 * Linear reverse lookup over the running children. It returns null for an actor that is not
	 * currently registered.
	 */
	private String instanceForRadio(ActorRef radio)
	{
		for (Map.Entry<String, ActorRef> entry : radios.entrySet())
			if (entry.getValue().equals(radio))
				return entry.getKey();

		return null;
	}

	/**
	 * Null-tolerant equality that checks both directions, so two nulls count as unchanged and only
	 * one null counts as changed.
	 */
	private boolean configurationChanged(RadioConfiguration old, RadioConfiguration config)
	{
		if (old == null && config == null)
			return false;

		if (old != null && old.equals(config))
			return false;

		if (config != null && config.equals(old))
			return false;

		return true;
	}

	private void loadConfiguration(String instance)
	{
		log.debug("Getting configuration for instance [{}].", instance);

		URI uri = CONFIG_URI.expand(instance);

		RestQuery query = new RestQuery(new RequestEntity(HttpMethod.GET, uri), RadioConfiguration.class);
		// The resulting RestResult, or a Status.Failure with RestException or
		// RetryTimeoutException, is piped back to this actor and handled by onRestResult or
		// onFailure.
		Future<Object> future = RetryFuture.create(this.rest, query, -1, context().system(), Integer.MAX_VALUE);

		Patterns.pipe(future, context().dispatcher()).to(self());
	}

	/**
	 * Configuration sent for an instance over HTTP, handled by onInstanceConfiguration rather than
	 * being forwarded.
	 */
	public static final class InstanceConfiguration extends InstanceMessage<RadioConfiguration>
	{
		public InstanceConfiguration(String instance, RadioConfiguration config)
		{
			super(instance, config);
		}
	}

	public static final class InstanceSchedule extends InstanceMessage<ScheduleRS>
	{
		public InstanceSchedule(String instance, ScheduleRS rs)
		{
			super(instance, rs);
		}
	}

	public static final class InstanceBreaks extends InstanceMessage<InterruptionsRS>
	{
		public InstanceBreaks(String instance, InterruptionsRS rs)
		{
			super(instance, rs);
		}
	}

	public static final class InstanceCrossFade extends InstanceMessage<TrackSequencer.CrossFadeOptions>
	{
		public InstanceCrossFade(String instance, TrackSequencer.CrossFadeOptions options)
		{
			super(instance, options);
		}
	}

	/**
	 * Addresses a payload to one instance. The controller forwards the message field to that
	 * instance's radio.
	 */
	public static class InstanceMessage<T>
	{
		public final String instance;

		public final T message;

		public InstanceMessage(String instance, T message)
		{
			this.instance = instance;
			this.message = message;
		}
	}

	public static class EndpointRequestInterceptor implements NettyHttpAdapter.HttpRequestInterceptor
	{
		private static final ObjectMapper MAPPER = new ObjectMapper();

		public static final String ENDPOINT_PATH = "/endpoint";

		/**
		 * Restart takes the instance from the query string, and the other routes take it from the
		 * path. Each route produces the message matching its payload type.
		 */
		public static final UriTemplate RESTART = new UriTemplate("/endpoint/instances/restart?instance_name={instance}");

		public static final UriTemplate CONFIGURATION = new UriTemplate("/endpoint/instances/{instance}/configuration");

		public static final UriTemplate SCHEDULE = new UriTemplate("/endpoint/instances/{instance}/schedule");

		public static final UriTemplate INTERRUPTIONS = new UriTemplate("/endpoint/instances/{instance}/interruptions");

		public static final UriTemplate CROSSFADE = new UriTemplate("/endpoint/instances/{instance}/crossfade");

		@Override
		public Object intercept(FullHttpRequest request) throws NettyHttpAdapter.HttpInterceptionException
		{
			// Checked before routing, so a request without the expected X-Auth-Token header gets
			// 401 even on an unknown path.
			authenticate(request);

			String instance;

			if (RESTART.matches(request.uri()))
			{
				ensureMethod(request, io.netty.handler.codec.http.HttpMethod.POST);

				instance = RESTART.match(request.uri()).get("instance");

				if (instance == null)
					throw new NettyHttpAdapter.HttpInterceptionException(HttpResponseStatus.BAD_REQUEST);

				// A restart request becomes the same Load a storage client would send, so the HTTP
				// caller waits for the instance's load outcome.
				return new Media.Storage.Load(instance);
			}
			else //
				if (CONFIGURATION.matches(request.uri()))
			{
				ensureMethod(request, io.netty.handler.codec.http.HttpMethod.POST);

				instance = CONFIGURATION.match(request.uri()).get("instance");

				if (instance == null)
					throw new NettyHttpAdapter.HttpInterceptionException(HttpResponseStatus.BAD_REQUEST);

				return new InstanceConfiguration(instance, JSON(request, RadioConfiguration.class));
			}
			else //
				if (SCHEDULE.matches(request.uri()))
			{
				ensureMethod(request, io.netty.handler.codec.http.HttpMethod.POST);

				instance = SCHEDULE.match(request.uri()).get("instance");

				if (instance == null)
					throw new NettyHttpAdapter.HttpInterceptionException(HttpResponseStatus.BAD_REQUEST);

				return new InstanceSchedule(instance, JSON(request, ScheduleRS.class));
			}
			else //
				if (INTERRUPTIONS.matches(request.uri()))
			{
				ensureMethod(request, io.netty.handler.codec.http.HttpMethod.POST);

				instance = INTERRUPTIONS.match(request.uri()).get("instance");

				if (instance == null)
					throw new NettyHttpAdapter.HttpInterceptionException(HttpResponseStatus.BAD_REQUEST);

				return new InstanceBreaks(instance, JSON(request, InterruptionsRS.class));
			}
			else //
				if (CROSSFADE.matches(request.uri()))
			{
				ensureMethod(request, io.netty.handler.codec.http.HttpMethod.POST);

				instance = CROSSFADE.match(request.uri()).get("instance");

				if (instance == null)
					throw new NettyHttpAdapter.HttpInterceptionException(HttpResponseStatus.BAD_REQUEST);

				return new InstanceCrossFade(instance, JSON(request, TrackSequencer.CrossFadeOptions.class));
			}

			// Any path under /endpoint that matches no template gets 404.
			throw new NettyHttpAdapter.HttpInterceptionException(HttpResponseStatus.NOT_FOUND);
		}

		@SuppressWarnings("static-method")
		private void authenticate(FullHttpRequest request) throws NettyHttpAdapter.HttpInterceptionException
		{
			CharSequence token = request.headers().get("X-Auth-Token");

			if (!Constants.TRUSTED_CLIENT_TOKEN.equals(token))
				throw new NettyHttpAdapter.HttpInterceptionException(HttpResponseStatus.UNAUTHORIZED);
		}

		/**
		 * Requires an accepted content type, then binds the whole readable body to the given
		 * class. Reading advances the buffer's reader index. Malformed JSON becomes 400 with the
		 * parser message.
		 */
		@SuppressWarnings("static-method")
		private <T> T JSON(FullHttpRequest request, Class<T> cls) throws NettyHttpAdapter.HttpInterceptionException
		{
			if (!isJSON(request))
				throw new NettyHttpAdapter.HttpInterceptionException(HttpResponseStatus.UNSUPPORTED_MEDIA_TYPE);

			try {
				ByteBuf content = request.content();
				byte[] body = new byte[content.readableBytes()];
				content.readBytes(body);
				return MAPPER.readValue(body, cls);
			}
			catch (IOException e) {
				throw new NettyHttpAdapter.HttpInterceptionException(e.getMessage(), HttpResponseStatus.BAD_REQUEST);
			}
		}

		private static boolean isJSON(FullHttpRequest request)
		{
			CharSequence contentTypes = request.headers().get(HttpHeaderNames.CONTENT_TYPE);
			if (contentTypes == null)
				return false;

			// Parameters are split off but not trimmed. For example, "application/json;
			// charset=utf-8" matches on its first segment. "text/plain" bodies are also parsed as
			// JSON.
			for (String contentType : contentTypes.toString().split(";"))
			{
				if ("application/json".equals(contentType))
					return true;

				if ("text/plain".equals(contentType))
					return true;
			}

			return false;
		}

		private void ensureMethod(FullHttpRequest request, io.netty.handler.codec.http.HttpMethod method)
				throws NettyHttpAdapter.HttpInterceptionException
		{
			if (!method.equals(request.method()))
				throw new NettyHttpAdapter.HttpInterceptionException(HttpResponseStatus.METHOD_NOT_ALLOWED);
		}
	}

	/**
	 * Self-sent message, sent at once or after a backoff delay, that starts a radio only if none
	 * is running by then.
	 */
	private static final class StartRadio
	{
		private final String radio;

		private StartRadio(String radio)
		{
			this.radio = radio;
		}
	}

	/**
	 * Scheduled self message that clears an instance's backoff after it has run long enough.
	 */
	private static final class RemoveDelay
	{
		private final String radio;

		private RemoveDelay(String radio)
		{
			this.radio = radio;
		}
	}

	/**
	 * Assigned in the constructor from the settings URL, or from Constants.RADIO_SETTINGS_URL when
	 * none is given.
	 */
	private final UriTemplate CONFIG_URI;
}
