/*
 * Extends the playlist sequencer so that each track waits for its metadata before it is sequenced,
 * and then carries cue points and, when normalization is on, a loudness parameter. Every track
 * added to the scene triggers a metadata request. Responses are cached by track URI, and a track
 * that arrives before its metadata is parked in pending until the response comes. A cache entry is
 * used up when its track is built, and it is dropped if the storage load for that URI fails.
 */
package com.belnovik.fluo.radio.actor;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.belnovik.audio.control.AudioControl;
import com.belnovik.audio.control.actor.PlaylistSequencer;
import com.belnovik.fluo.radio.media.TrackMetadata;
import com.belnovik.fluo.radio.media.actor.MetadataProvider;
import com.belnovik.media.Media;

import java.util.Map;

public class NormalizedPlaylistSequencer extends PlaylistSequencer {

	private final ActorRef metaProvider;
	private final boolean normalize;

	/**
	 * Both maps are keyed by track URI. A second parked track with the same URI replaces the
	 * first.
	 */
	private final Map<String, Media.Track> pending = new java.util.HashMap<>();
	private final Map<String, TrackMetadata> metas = new java.util.HashMap<>();


	public NormalizedPlaylistSequencer(ActorRef storage, Props deckProps, ActorRef metaProvider, boolean normalize) {
		super(storage, deckProps);
		this.metaProvider = metaProvider;
		this.normalize = normalize;
	}

	@Override
	protected Scene createScene() {
		return new NormalizedScene();
	}

	@Override
	protected PlaylistStorageScene createStorageScene() {
		return new NormalizedPlaylistStorageScene();
	}

	@Override
	public void onReceive(Object message) throws Exception {
		if (message instanceof MetadataProvider.MetadataResponse) {
			onMetadataResponse((MetadataProvider.MetadataResponse) message);
		} else {
			super.onReceive(message);
		}
	}

	private void onMetadataResponse(MetadataProvider.MetadataResponse response) {
		// The metadata is cached whatever its success flag says, and a track already waiting for
		// it is released at once.
		metas.put(response.trackId, response.metadata);
		if (pending.containsKey(response.trackId)) onTrack(pending.remove(response.trackId));
	}

	@Override
	protected final void onTrack(Media.Track track) {
		// Subclasses cannot override this; they receive the finished tracks through onCheckedTrack
		// instead.
		if (!metas.containsKey(track.uri)) pending.put(track.uri, track);
		else onCheckedTrack(checkedTrack(track));
	}

	@Override
	protected void dumpState() {
		super.dumpState();
		log.debug("Pending tracks ({}): {}", pending.size(), pending.keySet());
		log.debug("Metadata ({}): {}", metas.size(), metas.keySet());
	}

	protected void onCheckedTrack(Media.Track track) {
		super.onTrack(track);
	}

	private Media.Track checkedTrack(Media.Track track) {
		// The entry is removed, so each response serves one track. A later onTrack for the same
		// URI is parked until another response arrives.
		TrackMetadata meta = metas.remove(track.uri);

		// Any missing cue field becomes -1, and a missing loudness leaves params null. For
		// example, normalize with a loudness of -14.2 gives "loudness=-14.2".
		Double loudness = null;
		long outLength = -1;
		long outStart = -1;
		long inLength = -1;
		long inStart = -1;

		if (meta != null) {
			if (meta.loudness != null) loudness = meta.loudness;
			if (meta.cuePoints != null) {
				if (meta.cuePoints.in != null) inStart = meta.cuePoints.in;
				if (meta.cuePoints.inLength != null) inLength = meta.cuePoints.inLength;
				if (meta.cuePoints.out != null) outStart = meta.cuePoints.out;
				if (meta.cuePoints.outLength != null) outLength = meta.cuePoints.outLength;
			}
		}

		String uri = track.uri;
		String params = null;
		if (normalize && loudness != null) params = "loudness=" + loudness;

		Media.CuePoints cues = new Media.CuePoints(new Media.CuePoint(inStart, inLength), new Media.CuePoint(outStart, outLength));

		return new Media.Track(track.key, uri, track.duration, cues, params);
	}

	private class NormalizedScene extends PlaylistSequencer.Scene {

		private NormalizedScene() {
			super(NormalizedPlaylistSequencer.this);
		}

		@Override
		protected void add(String key, String base, String uri, AudioControl.TrackList.Source source) {
			super.add(key, base, uri, source);
			// Each scene addition requests metadata at once, so the response is usually cached
			// before onTrack needs it.
			metaProvider.tell(new Media.Track(key, uri, -1L), self());
		}
	}

	private class NormalizedPlaylistStorageScene extends PlaylistSequencer.PlaylistStorageScene {

		private NormalizedPlaylistStorageScene() {
			super(NormalizedPlaylistSequencer.this);
		}

		@Override
		public void onLoadError(Media.Storage.LoadError error) {
			super.onLoadError(error);
			// Drops the cached metadata for a URI whose load failed, so it is not applied to a
			// later track.
			metas.remove(error.uri);
		}
	}

}
