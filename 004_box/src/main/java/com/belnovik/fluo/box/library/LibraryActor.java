/*
 * Serves the stream's default playlist in batches of up to five track ids, regenerating it when
 * exhausted or when a DefaultBlendSet message arrives. The defaultBlend setting either names a
 * cached track list with a "trackList:" prefix, which is copied unchanged, or a key passed to the
 * generator for ten tracks. On DefaultBlendSet it finds the stream's defaultPlaylist actor, clears
 * it and the pilot, then rebuilds. An attachment reply makes it watch the playlist actor, and
 * Terminated drops the reference. It also answers metadata lookups from the cache and subscribes
 * itself to SettingsTopic on construction.
 */
package com.belnovik.fluo.box.library;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Props;
import akka.actor.Terminated;
import akka.actor.UntypedActor;

import com.belnovik.actor.ActorMap;
import com.belnovik.actor.spring.AkkaSpring;
import com.belnovik.akka.util.PubSubEventBus;
import com.belnovik.audio.control.AudioControl;
import com.belnovik.audio.control.actor.AudioController;
import com.belnovik.fluo.box.Cache;
import com.belnovik.fluo.box.FluoBox;
import com.belnovik.fluo.box.actor.FluoBoxCore;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Scope("prototype")
@Component
public class LibraryActor extends UntypedActor implements FluoBox.Library {

	private final Cache cache;
	private final ActorMap actors;
	private final FluoBoxCore.BoxParams params;
	private final BlendPlaylistGenerator generator;

	/**
	 * Remaining tracks of the current default playlist, consumed from the front.
	 */
	private BlendPlaylistGenerator.Playlist defaultPlaylist;
	/**
	 * Playlist actor being controlled; null until found or attached, and reset when it terminates.
	 */
	private ActorRef playlist;

	@Autowired
	public LibraryActor(Cache cache, BlendPlaylistGenerator generator,
	                    ActorMap actors, FluoBoxCore.BoxParams params) {
		this.cache = cache;
		this.generator = generator;
		this.actors = actors;
		this.params = params;
		this.defaultPlaylist = new BlendPlaylistGenerator.Playlist();

		PubSubEventBus.bus(context().system())
				.subscribe(self(), "SettingsTopic");
	}

	@Override
	public void onReceive(Object msg) throws Exception {
		if (ListNextTracks.SINGLETON.equals(msg))
			onListNextTracks();
		else if (msg instanceof DefaultBlendSet)
			onDefaultBlendSet();
		else if (msg instanceof ReadMetadata)
			onReadMetadata((ReadMetadata) msg);
		else if (msg instanceof AudioControl.AudioControlLink.AudioControlAttached)
			onAudioControlAttached();
		else if (msg instanceof Terminated)
			onTerminated((Terminated) msg);
		else
			unhandled(msg);
	}

	private void onListNextTracks() {
		List<String> tracks = new ArrayList<>();
		// Regeneration happens only when nothing is left, so a partial batch such as the last
		// three tracks is sent as is, and the next request regenerates.
		while (!defaultPlaylist.empty() && tracks.size() != 5)
			tracks.add(defaultPlaylist.next());
		// If regeneration also yields nothing, the reply carries an empty list.
		if (tracks.isEmpty()) {
			generateDefaultPlaylist();
			while (!defaultPlaylist.empty() && tracks.size() != 5)
				tracks.add(defaultPlaylist.next());
		}

		sender().tell(new TracksListed(tracks), self());
	}

	private void onDefaultBlendSet() {
		// Lookup and attach happen only while no playlist is known; until AudioControlAttached
		// arrives, the looked-up reference receives the Clear.
		if (playlist == null) {
			playlist = actors.get(params.stream, "defaultPlaylist");
			if (playlist != null)
				AudioController.controlAttach(self(), playlist);
		}
		if (playlist != null)
			playlist.tell(AudioControl.TrackList.Clear.SINGLETON, self());
		ActorRef pilot = actors.get(params.stream, "pilot");
		if (pilot != null)
			pilot.tell(AudioControl.TrackList.Clear.SINGLETON, self());
		// If the key is null or names a missing track list, generateDefaultPlaylist leaves the old
		// remaining tracks in place.
		generateDefaultPlaylist();
	}

	private void onReadMetadata(ReadMetadata read) {
		// The reply is sent even when the cache has no metadata for the url.
		sender().tell(new MetadataRead(cache.metadata().get(read.url)), self());
	}

	private void onAudioControlAttached() {
		// The attachment reply's sender replaces any looked-up reference and is watched, so its
		// termination is reported here.
		playlist = sender();
		context().watch(playlist);
	}

	private void onTerminated(Terminated terminated) {
		// Terminated messages for other watched actors leave the reference alone.
		if (terminated.actor().equals(playlist))
			playlist = null;
	}

	private void generateDefaultPlaylist() {
		String key = cache.settings().defaultBlend;
		if (key == null)
			return;

		if (key.startsWith("trackList:")) {
			// "trackList:morning" looks up the cached track list "morning".
			key = key.replaceFirst("trackList:", "");
			TrackList trackList = cache.trackLists().get(key);
			if (trackList == null)
				return;
			defaultPlaylist = new BlendPlaylistGenerator.Playlist();
			defaultPlaylist.tracks.addAll(trackList.tracks);
		} else
			defaultPlaylist = generator.generate(key, 10);
	}

	public static Props props(ActorSystem system) {
		return AkkaSpring.get(system).props(LibraryActor.class);
	}
}
