/*
 * Actor that answers track metadata requests keyed by a track id, either from a bounded cache or
 * from a REST lookup. A miss issues a GET for the track details URL through RetryFuture and the
 * agent, piping the outcome back to this actor as a RestResult or Status.Failure. Callers are
 * answered through one promise per id kept in pending, so concurrent requests for the same id
 * share a single lookup, and the entry is removed once completed.
 */
package com.belnovik.fluo.radio.media.actor;

import akka.actor.ActorRef;
import akka.actor.Status;
import akka.actor.UntypedActor;
import akka.dispatch.Futures;
import akka.event.Logging;
import akka.event.LoggingAdapter;
import akka.pattern.Patterns;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.belnovik.fluo.radio.RadioConfiguration;
import com.belnovik.fluo.radio.media.TrackMetadata;
import com.belnovik.media.Media;
import com.belnovik.spring.web.actor.REST;

import java.net.URI;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.http.HttpMethod;
import org.springframework.http.RequestEntity;
import org.springframework.web.util.UriTemplate;

import scala.concurrent.Future;
import scala.concurrent.Promise;

public class MetadataProvider extends UntypedActor implements REST, Media {
	
	public static final String NAME = "MetadataProvider";
	protected final LoggingAdapter log = Logging.getLogger(context().system(), this);
	
	private static final int META_CACHE_CAPACITY = 200;
	private static final int MAX_ATTEMPTS = 3;
	private static final int TIMEOUT = 30 * 1000;
	private static final ObjectMapper MAPPER = new ObjectMapper().configure(SerializationFeature.INDENT_OUTPUT, true);
	
	/**
	 * Insertion-ordered LinkedHashMap, so once it passes 200 entries the earliest inserted one is
	 * dropped; reads do not refresh an entry's position.
	 */
	private final Map<String, TrackMetadata> cache = new Cache<>(META_CACHE_CAPACITY);
	private final Map<String, Promise<MetadataResponse>> pending = new HashMap<>();
	private final ActorRef agent;
	private final UriTemplate metaUri;

	public MetadataProvider(ActorRef agent, RadioConfiguration config) {
		this.agent = agent;
		// The same template expands ids into request URIs and later matches response URIs to
		// recover the id.
		this.metaUri = new UriTemplate(config.getTrackDetailsUrl() + "{trackId}");
	}
	
	@Override
	public void onReceive(Object msg) throws Exception {
		if (msg instanceof Track) {
			onTrack((Track) msg);
		} else if (msg instanceof Storage.Load) {
			onLoad((Storage.Load) msg);
		} else if (msg instanceof RestResult) {
			onRestResult((RestResult) msg);
		} else if (msg instanceof Status.Failure) {
			onFailure(((Status.Failure) msg).cause());
		} else {
			unhandled(msg);
		}
	}
	
	@Override
	public void postStop() throws Exception {
		pending.forEach((id, promise) -> {
			if (promise != null) {
				// Entries still pending are those whose lookup has not come back; they complete
				// with no cause and no metadata, so success() is true while metadata is null.
				promise.success(new MetadataResponse(null, id, null));
			}
		});
	}
	
	private void onTrack(Track track) {
		loadMetadata(track.uri);
	}
	
	private void onLoad(Storage.Load load) {
		loadMetadata(load.uri);
	}
	
	private void onRestResult(RestResult restResult) {
		// The query URI is the only link from a reply to its request, so the id is recovered by
		// matching it against the template.
		String uri = restResult.query.uri().toString();
		if (!metaUri.matches(uri)) {
			throw new RuntimeException("Unexpected RestQuery response.");
		}
		
		String trackId = metaUri.match(uri).get("trackId");
		TrackMetadata[] found = (TrackMetadata[]) restResult.response.getBody();
		// An empty array means the id is unknown; the caller gets a failed response.
		if (found.length == 0) {
			pending.remove(trackId).success(new MetadataResponse(new IllegalArgumentException("No metadata for: " + trackId), trackId, null));
			return;
		}
		TrackMetadata meta = found[0];
		log.debug("Loaded track metadata:\n{}", jsonString(meta));
		
		cache.put(trackId, meta);
		MetadataResponse response = new MetadataResponse(null, trackId, meta);
		
		pending.remove(trackId).success(response);
	}

	/**
	 * Both accepted failure kinds carry the original RestQuery, which is needed to find the
	 * pending id; any other cause is rethrown.
	 */
	private void onFailure(Throwable cause) {
		RestQuery query;
		if (cause instanceof RestException) {
			query = ((RestException) cause).query;
		} else if (cause instanceof RetryTimeoutException) {
			query = (RestQuery) ((RetryTimeoutException) cause).message;
		} else {
			throw new RuntimeException("Unexpected failure cause.", cause);
		}
		
		String uri = query.uri().toString();
		if (!metaUri.matches(uri)) {
			throw new RuntimeException("Unexpected RestQuery URI: " + query.uri());
		}
		
		String trackId = metaUri.match(uri).get("trackId");
		log.error(cause, "Failed to get metadata for [{}].", trackId);
		// The promise is completed successfully with the cause inside, so callers get a
		// MetadataResponse whose success() is false rather than a failed future.
		pending.remove(trackId).success(new MetadataResponse(cause, trackId, null));
	}

	/**
	 * Checked in order: a cache hit is replied to directly, an in-flight lookup is shared, and
	 * otherwise a new lookup is started.
	 */
	private void loadMetadata(String trackId) {
		TrackMetadata metadata = cache.get(trackId);
		if (metadata != null) {
			sender().tell(new MetadataResponse(null, trackId, metadata), self());
			return;
		}
		
		Promise<MetadataResponse> promise = pending.get(trackId);
		if (promise != null) {
			// this request is already pending
			// send a new future to the caller
			Patterns.pipe(promise.future(), context().dispatcher()).to(sender());
			return;
		}
		
		URI uri = metaUri.expand(trackId);
		RestQuery query = new RestQuery(new RequestEntity(HttpMethod.GET, uri), TrackMetadata[].class);
		Future<Object> future = RetryFuture.create(agent, query, MAX_ATTEMPTS, context().system(), TIMEOUT);
		Patterns.pipe(future, context().dispatcher()).to(self());
		
		// sender() is read while handling this message, so the promise goes to this requester;
		// registering it now lets later requests for the id join it.
		promise = Futures.promise();
		Patterns.pipe(promise.future(), context().dispatcher()).to(sender());
		pending.put(trackId, promise);
	}
	
	public static final class MetadataResponse {
		
		public final Throwable cause;
		public final String trackId;
		public final TrackMetadata metadata;
		
		public MetadataResponse(Throwable cause, String trackId, TrackMetadata metadata) {
			this.cause = cause;
			this.trackId = trackId;
			this.metadata = metadata;
		}
		
		public boolean success() {
			return cause == null;
		}
	}
	
	private static class Cache<K, V> extends LinkedHashMap<K, V> {
		
		private final long maxCapacity;

		public Cache(long maxCapacity) {
			this.maxCapacity = maxCapacity;
		}

		@Override
		protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
			return size() > maxCapacity;
		}
	}
	
	private static String jsonString(Object o) {
		try {
			return MAPPER.writeValueAsString(o);
		} catch (Exception e) {
			throw new RuntimeException("JSON conversion failed: " + o, e);
		}
	}
	
	/**
	 * Takes the last path segment and cuts it at the first dot, e.g. "tracks/123.mp3" gives "123";
	 * a uri made only of slashes splits to an empty array and yields null.
	 */
	public static String extractTrackId(Track track) {
		String[] split = track.uri.split("/");
		if (split.length == 0) {
			return null;
		}
		
		String id = split[split.length - 1];
		return id.split("\\.")[0];
	}
}
