/*
 * Chooses the title the radio's encoder broadcasts and sends it as a Shoutcast metadata update
 * whenever the state behind that choice changes. Feedback is routed into schedule, sequence and
 * transport models. Sequence and transport feedback counts only when it comes from the attached
 * active playlist. When the schedule names a new playlist, the actor detaches from the old one,
 * resolves the new path and attaches once the resolution matches. Track titles come from a
 * metadata provider, and the next track's title is fetched in advance so a track change can update
 * the broadcast without waiting.
 */
package com.belnovik.fluo.radio.actor;

import akka.actor.ActorRef;
import akka.actor.UntypedActor;
import akka.event.Logging;
import akka.event.LoggingAdapter;

import com.belnovik.actor.ActorPathUtil;
import com.belnovik.actor.ActorSelectionUtil;
import com.belnovik.audio.AudioTimeUnit;
import com.belnovik.audio.control.AudioControl;
import com.belnovik.audio.control.actor.AudioController;
import com.belnovik.fluo.radio.RadioConfiguration;
import com.belnovik.fluo.radio.media.TrackMetadata;
import com.belnovik.fluo.radio.media.actor.MetadataProvider;
import com.belnovik.media.Media;
import com.belnovik.program.Program;
import com.belnovik.protocol.Protocol;
import com.belnovik.streaming.metadata.MetadataUpdate;

import java.util.Objects;

public class MetadataView extends UntypedActor implements AudioControl.Sequence, AudioControl.Transport, Program.Schedule {

	protected final LoggingAdapter log = Logging.getLogger(context().system(), this);

	private final Model model = new Model();
	private final ActorRef endEncoder;
	private final ActorRef provider;
	private final String radioId;

	public MetadataView(RadioConfiguration config, ActorRef endEncoder, ActorRef metaProvider) {
		this.radioId = config.getRadioId();
		this.endEncoder = endEncoder;
		this.provider = metaProvider;
		// Sends an initial title before any feedback arrives, so the encoder starts from the
		// defaults of the fresh schedule model.
		updateCurrentMetadata();
	}

	@Override
	public void onReceive(Object msg) throws Exception {
		if (msg instanceof AudioControl.AudioControlLink.AudioControlAttached) {
			onAudioControlAttached();
		} else if (msg instanceof MetadataProvider.MetadataResponse) {
			model.onMetadataResponse((MetadataProvider.MetadataResponse) msg);
		} else if (msg instanceof Protocol.Feedback) {
			model.update((Protocol.Feedback) msg);
		}  else if (msg instanceof ActorSelectionUtil.SelectionResolved) {
			model.onSelectionResolved((ActorSelectionUtil.SelectionResolved) msg);
		} else {
			unhandled(msg);
		}
	}

	private void onAudioControlAttached() {
		// The attachment is accepted only if the sender's path equals the schedule's active
		// playlist. Otherwise activePlaylist stays null and sequence and transport feedback keeps
		// being ignored.
		String uri = ActorPathUtil.toUriWithoutUser(sender()).toString();
		if (uri.equals(model.schedule.activePlaylist())) model.activePlaylist = sender();
	}

	private void updateCurrentMetadata() {
		String title = model.currentMetadata();
		// currentMetadata returns null while paused, before the current track's title arrives, or
		// when the chosen link has sent no title yet; the default title covers those gaps.
		if (title == null) title = model.defaultMetadata();
		endEncoder.tell(new MetadataUpdate.ShoutcastMetadataUpdate(title), self());
	}

	private class Model implements Protocol.Model {

		final Protocol.Clock clock = AudioTimeUnit.clock();

		ScheduleModel schedule = new ScheduleModel();
		SequenceModel sequence = new SequenceModel(clock);
		TransportModel transport = new TransportModel();

		/**
		 * Stays null between a playlist change and the matching attachment.
		 */
		ActorRef activePlaylist = null;
		String lastMasterMetadata;
		String lastLinkMetadata;
		String currentTrackMeta;

		/**
		 * The prefetched title and the URI it belongs to; both are kept until that track becomes
		 * current.
		 */
		String nextTrackURI;
		String nextTrackMeta;

		/**
		 * Order of precedence: explicit schedule metadata, then radioId while the master is
		 * connected, then the show title, then radioId.
		 */
		public String defaultMetadata() {
			if (schedule.scheduleMetadata() != null) return schedule.scheduleMetadata();
			if (schedule.masterConnected()) return radioId;
			if (schedule.hasShow()) return schedule.currentSchedule().title;
			return radioId;
		}

		/**
		 * Order of precedence: schedule metadata, the master's title, the current link or relay
		 * title, then the track title unless transport is paused. For example, with a master
		 * connected but no master title yet, this returns null and the broadcast falls back to
		 * radioId.
		 */
		public String currentMetadata() {
			if (schedule.scheduleMetadata() != null) return schedule.scheduleMetadata();
			if (schedule.masterConnected()) return lastMasterMetadata;
			if (schedule.currentLinkIsActive() || schedule.hasRelay()) return lastLinkMetadata;
			if (transport.paused()) return null;
			return currentTrackMeta;
		}

		public void update(Protocol.Feedback feedback) {
			// Sequence is tested before Transport and Schedule, so feedback implementing several
			// of these goes only to the first match.
			if (feedback instanceof AudioControl.Sequence) sequence.update(feedback);
			else if (feedback instanceof AudioControl.Transport) transport.update(feedback);
			else if (feedback instanceof Program.Schedule) schedule.update(feedback);
			else unhandled(feedback);
		}

		public void onMetadataResponse(MetadataProvider.MetadataResponse response) {
			// A failed response is dropped. A title for the next track is only stored, while a
			// title for the current track is broadcast at once. The next-track test runs first, so
			// when the current and next tracks share a URI the title is only stored.
			if (!response.success()) return;
			Media.Track current = sequence.currentTrack();
			Media.Track next = sequence.nextTrack();
			if (next != null && response.trackId.equals(next.uri)) {
				nextTrackMeta = streamTitle(response.metadata);
				nextTrackURI = next.uri;

			} else if (current != null && response.trackId.equals(current.uri)) {
				currentTrackMeta = streamTitle(response.metadata.artist, response.metadata.title);
				updateCurrentMetadata();
			}
		}

		private void onSelectionResolved(ActorSelectionUtil.SelectionResolved resolved) {
			final String akkaURI = ActorPathUtil.toUriWithUser(schedule.activePlaylist());
			// A resolution for a playlist that is no longer the schedule's active one is logged
			// and not attached.
			if (resolved.success && resolved.path.equals(akkaURI)) {
				AudioController.controlAttach(self(), sender());
			} else {
				log.error("Failed to resolve active playlist: [{}]", resolved.path);
			}
		}



		private class SequenceModel extends AudioControl.Sequence.Model {

			public SequenceModel(Protocol.Clock clock) {
				super(clock);
			}

			@Override
			public void update(Protocol.Feedback feedback) {
				// Only act on messages that are from active playlist
				if (!sender().equals(activePlaylist)) return;
				super.update(feedback);
			}

			@Override
			protected void onCurrent(Current current) {
				// The key is compared before and after the update, so repeated Current feedback
				// for the same track causes no lookup or broadcast.
				String lastKey = currentKey();
		        super.onCurrent(current);
		        if (Objects.equals(lastKey, currentKey())) return;

		        // No track clears the title. A track matching the prefetched URI takes the stored
		        // title without a lookup. Any other track asks the provider, and the broadcast
		        // follows later in onMetadataResponse.
		        if (currentTrack() == null) {
					currentTrackMeta = null;
					updateCurrentMetadata();
				} else if (currentTrack().uri.equals(nextTrackURI)) {
		        	currentTrackMeta = nextTrackMeta;
		        	nextTrackMeta = nextTrackURI = null;
		        	updateCurrentMetadata();
				} else {
					provider.tell(currentTrack(), self());
				}
			}

			@Override
			protected void onNext(Next next) {
				super.onNext(next);
				if (nextTrack() != null) provider.tell(nextTrack(), self());
			}
		}

		private class TransportModel extends AudioControl.Transport.Model {
			@Override
			public void update(Protocol.Feedback feedback) {
				if (sender().equals(activePlaylist)) super.update(feedback);
			}

			@Override
			protected void onPlayFlipped(PlayFlipped flipped) {
				super.onPlayFlipped(flipped);
				// Re-evaluates the title because pausing hides the track title and playing shows
				// it again.
				updateCurrentMetadata();
			}
		}

		private class ScheduleModel extends Program.Schedule.Model {

			private static final String SHOW = "SHOW";
			private static final String RELAY = "RELAY";

			private boolean hasShow() {
				return currentSchedule() != null && SHOW.equals(currentSchedule().type);
			}

			private boolean hasRelay() {
				return currentSchedule() != null && RELAY.equals(currentSchedule().type);
			}

			@Override
			protected void onScheduleState(ScheduleState scheduleState) {
				super.onScheduleState(scheduleState);
				// Clears the link title at the end of a schedule so it cannot carry over into the
				// next one; both start and end re-evaluate the broadcast.
				if (State.END.equals(scheduleState.state)) lastLinkMetadata = null;
				if (State.START.equals(scheduleState.state) || State.END.equals(scheduleState.state)) {
					updateCurrentMetadata();
				}
			}

			@Override
			protected void onProducerLink(ProducerLink producerLink) {
				super.onProducerLink(producerLink);
				if (currentSchedule() == null) return;
				// Link changes for a schedule other than the current one are ignored.
				if (!currentSchedule().id.equals(producerLink.scheduleId)) return;
				if (!producerLink.connected) lastLinkMetadata = null;
				updateCurrentMetadata();
			}

			@Override
			protected void onScheduleMetadata(ScheduleMetadataUpdate update) {
				super.onScheduleMetadata(update);
				updateCurrentMetadata();
			}

			@Override
			protected void onMaster(Master master) {
				super.onMaster(master);
				if (!masterConnected()) lastMasterMetadata = null;
				updateCurrentMetadata();
			}

			@Override
			protected void onPlaylist(Playlist playlist) {
				super.onPlaylist(playlist);

				// Detach from current playlist
				if (activePlaylist != null) AudioController.controlDetach(self(), activePlaylist);
				// Locate new active playlist
				ActorSelectionUtil.resolveSelection(context(), ActorPathUtil.toUriWithUser(playlist.uri), self());
				activePlaylist = null;
				// Reset sequence and transport models
				sequence = new SequenceModel(clock);
				transport = new TransportModel();
				updateCurrentMetadata();
			}

			@Override
			protected void onLinkMetadata(LinkMetadata linkMetadata) {
				super.onLinkMetadata(linkMetadata);

				// A master title is always stored but broadcast only while the master is
				// connected. A link title is stored only for the current link or relay, and
				// broadcast only while that link is active or a relay is scheduled.
				boolean currentLink = currentLink(linkMetadata.uri) || currentRelay(linkMetadata.uri);
				boolean master = linkMetadata.master;

				if (master) {
					lastMasterMetadata = streamTitle(linkMetadata);
					if (masterConnected()) updateCurrentMetadata();
				} else if (currentLink) {
					lastLinkMetadata = streamTitle(linkMetadata);
					if (hasRelay() || currentLinkIsActive()) updateCurrentMetadata();
				}
			}

		}

		private String streamTitle(TrackMetadata meta) {
			return streamTitle(meta.artist, meta.title);
		}
		private String streamTitle(Program.Schedule.LinkMetadata meta) {
			return streamTitle(meta.artist, meta.title);
		}

		private String streamTitle(String artist, String title) {
			// An empty artist yields the title alone, for example ("", "News") gives "News", and
			// ("A", "B") gives "A - B".
			return (artist.isEmpty()) ? title : artist + " - " + title;
		}

	}

}
