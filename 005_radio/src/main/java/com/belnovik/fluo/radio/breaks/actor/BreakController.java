package com.belnovik.fluo.radio.breaks.actor;

import akka.actor.ActorRef;
import akka.actor.Props;
import akka.event.Logging;
import akka.event.LoggingAdapter;

import com.belnovik.audio.AudioProtocol;
import com.belnovik.audio.AudioTimeUnit;
import com.belnovik.audio.actor.AudioActor;
import com.belnovik.audio.actor.DynamicSource;
import com.belnovik.audio.control.AudioControl;
import com.belnovik.audio.control.actor.AudioController;
import com.belnovik.audio.control.actor.TrackSequencer;
import com.belnovik.fluo.radio.RadioConfiguration;
import com.belnovik.fluo.radio.actor.NormalizedPlaylistSequencer;
import com.belnovik.fluo.radio.interruptions.Interruption;
import com.belnovik.fluo.radio.interruptions.InterruptionItem;
import com.belnovik.fluo.radio.interruptions.InterruptionsRS;
import com.belnovik.media.Media;
import com.belnovik.program.Program;
import com.belnovik.protocol.Protocol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;

import scala.Option;

/**
 * Switches an inner track sequencer between prepared break playlists and an optional dynamic
 * source. It reports break start, end and the next break time to attached views.
 */
public class BreakController extends AudioController
{
	/*
	 * Constants
	 */
	public static final String CONTROLLER = "breaks";
	/**
	 * An audio attach on the drain with this tag makes its sender the dynamic source. Only one
	 * source may be attached at a time.
	 */
	public static final String SOURCE_TAG = CONTROLLER + "/source";

	/*
	 * Static.
	 */
	private static final String BREAKS_KEY = CONTROLLER;
	/**
	 * Used as the transition time of both source cue points.
	 */
	private final static int TRANSITION_TIME = 100;

	// Time units
	private final AudioProtocol.AudioClock clock = new AudioTimeUnit.DefaultClock();

	private final Scene scene = new Scene();

	private final Model model = new Model();

	// Radio playlist contoller
	private final ActorRef radioPlaylist;

	// Inner sequencer
	private final ActorRef sequencer;

	// Breaks manager
	private final ActorRef manager;

	// Source stream actor
	private ActorRef source;

	// Track for the source stream actor
	private Media.Track sourceTrack;

	/*
	 * Current interruption data.
	 */
	// Pending interruptions
	private Interruption pendingInterruption;

	// Transition in progress, for a new track
	private boolean startingNewTrack = false;

	// Interruption is waiting for the end of the track
	// Wait in bytes, or -1 for no wait
	private long pendingWait = -1;

	/**
	 * Each break playlist is a child built from these props and named by its interruption start
	 * time in milliseconds.
	 */
	private final Props breakPlaylistProps;

	// List of waiting break playlists
	private final List<BreakPlaylistHandle> breakPlaylists = new ArrayList<>();

	// Currently active break playlist
	private BreakPlaylistHandle activeHandle = null;

	/**
	 * Handle used for break playlists.
	 */
	private static final class BreakPlaylistHandle
	{
		public final ActorRef playlist;
		public final Media.Track track;
		public final Interruption interruption;

		/**
		 * The track key is always BREAKS_KEY, which is how the sequence model tells a break from
		 * the source. The uri is the playlist actor path, so breakId yields the child name.
		 */
		private BreakPlaylistHandle(ActorRef playlist, Interruption interruption, long duration)
		{
			this.playlist = playlist;
			this.interruption = interruption;
			this.track = new Media.Track(BREAKS_KEY, playlist.path()
				.toString(), duration, BreakPlaylistHandle.cues(duration));
		}

		// Cue points for a break track
		private static Media.CuePoints cues(long duration)
		{
			Media.CuePoint cueIn = new Media.CuePoint(-100, 0);
			// Cue out sits at the full loaded duration, so the break plays to its end.
			Media.CuePoint cueOut = new Media.CuePoint(duration, 0);
			return new Media.CuePoints(cueIn, cueOut);
		}
	}

	// Cue points for the source stream actor, for storage
	private final static Media.CuePoints SOURCE_CUE_POINTS = new Media
		.CuePoints(new Media.CuePoint(0, TRANSITION_TIME), new Media
			.CuePoint(Long.MAX_VALUE, TRANSITION_TIME));

	/**********************************************************************************************
	 * Construction.
	 *********************************************************************************************/
	public BreakController(ActorRef storage, ActorRef metadata, ActorRef radioPlaylist, RadioConfiguration config,
		final Props deckProps)
	{
		// Attach to the main radio playlist
		this.radioPlaylist = radioPlaylist;
		// Registers for control feedback from the radio playlist, which feeds radioSequence.
		controlAttach(self(), radioPlaylist);

		// Dynamic source
		Props sourceProps = Props.create(DynamicSource.class);

		// Attach the dynamic source through a track sequencer
		this.sequencer = context().actorOf(Props.create(TrackSequencer.class, sourceProps), "sequencer");
		attach(sequencer, self());

		// Props prototype for a new break playlist
		final boolean normalize = config.isNormalizeEnabled();
		this.breakPlaylistProps = Props.create(BreakPlaylist.class, storage, deckProps, metadata, normalize);

		// Breaks manager
		this.manager = context().actorOf(BreakManager.props(context()
			.system()), "manager");
	}

	/**********************************************************************************************
	 * Interruptions manager.
	 *********************************************************************************************/

	@Override
	public void onReceive(Object msg) throws Exception
	{
		if (msg instanceof Interruption)
		{
			onInterruption((Interruption) msg);
		}
		else if (msg instanceof InterruptionLoaded)
		{
			onInterruptionLoaded((InterruptionLoaded) msg);
		}
		else if (msg instanceof Program.Breaks.NextBreak && sender().equals(manager))
		{
			scene.nextBreak((Program.Breaks.NextBreak) msg);
		}
		else if (msg instanceof InterruptionsRS)
		{
			// Forward response to the manager
			manager.tell(msg, sender());
		}
		else
		{
			super.onReceive(msg);
		}
	}

	@Override
	protected void onFeedback(Protocol.Feedback feedback)
	{
		model.update(feedback);
	}

	/**
	 * Link a control attach carrying a tag to the break playlist with that id.
	 *
	 * @param attach Attachment
	 */
	@Override
	protected void onAttach(AudioControl.AudioControlLink.AudioControlAttach attach)
	{
		// A tagged attach is meant for the break playlist child with that name,
		// untagged ones are handled by the default controller logic
		if (attach.tag != null)
		{
			// The tag must equal a child name, which is the interruption start time in
			// milliseconds.
			Option<ActorRef> playlist = context().child(attach.tag);

			// Attach
			if (playlist.isDefined())
			{
				controlAttach(sender(), playlist.get(), attach.tag);
			}
			else
			{
				log.warning("Break playlist with id: [{}] not found.", attach.tag);
			}
		}
		else
		{
			super.onAttach(attach);
		}
	}

	/**
	 * pendingWait is a byte deadline on this clock, with -1 meaning no wait. Once the clock passes
	 * it, the pending interruption starts without waiting any longer.
	 */
	@Override
	protected void onPacket(AudioProtocol.Flow.Packet packet)
	{
		// Tick the clock
		clock.tick(packet);

		// Check if we have a pending interruption and if the wait period elapsed
		if (pendingWait != -1 && clock.bytes() > pendingWait)
		{
			// Beging interruption
			doInterruption(pendingInterruption, false);
		}

		// Invoke super
		super.onPacket(packet);
	}

	@Override
	protected AudioActor.Processor.Design makeDesign()
	{
		return new BreakControllerDesign();
	}

	/**
	 * Override for checks.
	 *
	 * @param act Act.
	 */
	protected void onActChecked(Protocol.Act act)
	{
		// Ignore acts from unknown views
		if (!views.contains(sender()))
		{
			log.warning("Act [{}] from unknown view: [{}], ignoring..", act.getClass(), sender());
			return;
		}

		onAct(act);
	}

	/**
	 * New interruption received from the manager. Create a break playlist and load it.
	 */
	private void onInterruption(final Interruption interruption)
	{
		// While a master is connected and cannot be interrupted, the interruption is dropped and
		// no playlist is created.
		log.info("Received new interruption.");

		// Do not perform if we can't
		if (model.schedule.masterConnected() && !model.schedule.canInterruptMaster())
		{
			log.info("Can't interrupt master, ignoring interruption.");
			return;
		}

		// Create a break playlist and ask it to load the interruption
		ActorRef playlist = context().actorOf(breakPlaylistProps, interruption.getStart()
			.getTime() + "");
		// The child name is the start time in milliseconds. onInterruptionLoaded and onAttach find
		// the playlist again by this same name.
		playlist.tell(new LoadInterruption(interruption), self());
	}

	/**
	 * Interruption loaded. Perform the interruption.
	 */
	private void onInterruptionLoaded(InterruptionLoaded loaded)
	{
		String id = loaded.interruption.getStart()
			.getTime() + "";
		ActorRef playlist = getContext().getChild(id);
		if (playlist == null)
		{
			// Thrown when the child for this start time no longer exists when its load reply
			// arrives.
			throw new IllegalStateException("Break playlist not found: " + id);
		}

		// Register the loaded break
		breakPlaylists.add(new BreakPlaylistHandle(playlist, loaded.interruption, loaded.track.duration));

		// Perform
		doInterruption(loaded.interruption, true);
	}

	/**
	 * Perform the interruption, either now or after the current track. Ignored while
	 * another break is active.
	 *
	 * @param interruption Interruption object.
	 * @param wait         Wait for current track.
	 */
	private void doInterruption(Interruption interruption, boolean wait)
	{
		// Ignore new interruptions while playing other
		if (activeHandle != null)
		{
			// The loaded handle stays queued in breakPlaylists and is picked up by updateSequencer
			// after the active break ends.
			return;
		}

		// Check if we can play immediately
		if (!wait || !interruption.isWaitCurrentTrack() || model.schedule.isLinkOn())
		{
			// Start now
			log.info("Performing interruption.");
			// Cleared so neither onPacket nor the radio fall handler starts this interruption a
			// second time.
			pendingWait = -1;
			pendingInterruption = null;

			// Reset the radio track change flag
			model.radioSequence.currentChanged = false;

			// Update the internal sequencer and start the changes
			updateSequencer();
		}
		else
		{
			// Update pending
			log.info("Waiting current track to end. Max wait is: [{}]ms.", interruption.getMaxWait() * 1000);
			// Max wait is in seconds. For example, 30 gives a deadline of 30000 ms worth of bytes
			// past the current clock position.
			pendingInterruption = interruption;
			pendingWait = clock.bytes() + AudioTimeUnit.MILLISECONDS.toBytes(interruption.getMaxWait() * 1000);
		}
	}

	/**
	 * Update sequencer with changes. This happens when current break is changed from
	 * dynamic source to a prepared break or vice-versa.
	 */
	private void updateSequencer()
	{
		// Start or top dynamic source based on the next handle
		if (!breakPlaylists.isEmpty())
		{
			// Next break
			activeHandle = breakPlaylists.remove(0);

			// Start immediately
			scene.raise(new AudioControl.Sequence.Raise(activeHandle.track));
		}
		else if (this.source != null)
		{
			// With no queued break, the dynamic source is raised if one is attached. With neither,
			// nothing is raised.
			scene.raise(new AudioControl.Sequence.Raise(sourceTrack));
		}
	}

	/*
     * Drains
 	 */
	class BreakControllerDesign extends AudioActor.Processor.Design
	{
		BreakControllerDesign()
		{
			super(BreakController.this);
		}

		protected AudioActor.ProcessorDesign.ProcessorDrainDesign makeDrainDesign()
		{
			return new BreakControllerDrainDesign();
		}

		class BreakControllerDrainDesign extends AudioActor.ProcessorDesign.ProcessorDrainDesign
		{
			BreakControllerDrainDesign()
			{
				super(BreakControllerDesign.this);
			}

			/**
			 * A second tagged source attach while one is attached throws instead of replacing it.
			 */
			protected void onAttach(AudioProtocol.AudioLink.AudioAttach attach)
			{
				// Attach the source stream actor as a dynamic source
				if (SOURCE_TAG.equals(attach.tag))
				{
					if (source != null)
					{
						throw new IllegalStateException("Source already attached: " + source);
					}

					// The interruption stream actor
					source = sender();

					// Track for sequencer
					sourceTrack = new Media.Track("source", source.path()
						.toString(), -1, SOURCE_CUE_POINTS);

					// Update current with the interruption stream
					updateSequencer();

					log.debug("Source [{}] attached.", source);
				}
				else
				{
					super.onAttach(attach);
				}
			}

			protected void onDetach(AudioProtocol.AudioLink.AudioDetach detach)
			{
				// Detach the source stream actor
				if (SOURCE_TAG.equals(detach.tag))
				{
					// A tagged detach is accepted only from the current source; any other sender
					// throws.
					if (sender().equals(source))
					{
						source = null;
						sourceTrack = null;

						// Update sequencer
						updateSequencer();

						log.debug("Source [{}] detached.", sender());
					}
					else
					{
						throw new IllegalArgumentException("Unexpected detach from: " + sender());
					}
				}
				else
				{
					super.onDetach(detach);
				}
			}
		}
	}

	protected void projectScene(ActorRef view)
	{
		scene.project(view);
	}

	/**
	 * Scene.
	 */
	private class Scene extends Program.Breaks.Model implements AudioController.Scene
	{
		// Last seen raise
		AudioControl.Sequence.Raise lastRaise;

		/**
		 * Replays the current break state to a single view so a newly attached view is in sync.
		 */
		public void project(ActorRef view)
		{
			// Started
			if (started != null)
			{
				view.tell(new Program.Breaks.BreakStarted(started.end, started.id), self());
			}

			// Next
			if (next != null)
			{
				view.tell(new Program.Breaks.NextBreak(next.start), self());
			}
		}

		/**
		 * Raises are skipped when the uri matches the last raise, so updateSequencer can be called
		 * repeatedly without re-sending.
		 */
		public void raise(AudioControl.Sequence.Raise raise)
		{
			// Ignore duplicates
			if (lastRaise != null && lastRaise.track.uri.equals(raise.track.uri))
			{
				return;
			}

			// Still, send
			log.info("Switching to: [{}].", raise.track.uri);
			sequencer.tell(lastRaise = raise, self());

			// This is to start it
			if (model.sequence.sourceIsActive())
			{
				// The extra Fall is sent only while the source is the current track; it starts the
				// raised track.
				sequencer.tell(AudioControl.Sequence.Fall.SINGLETON, self());
			}
		}

		public void breakStarted(Media.Track track)
		{
			String id = breakId(track.uri);
			// The expected end is now plus the break duration in milliseconds. For example, a
			// 60000 ms break ends one minute from now.
			Program.Breaks.BreakStarted started = new Program.Breaks.BreakStarted(track.duration + System.currentTimeMillis(), id);
			update(started);
			respond(started);
		}

		public void breakEnded()
		{
			// This relies on breakStarted having set started; the id is the break child name taken
			// from the track uri.
			Program.Breaks.BreakEnded ended = new Program.Breaks.BreakEnded(Scene.this.started.id);
			update(ended);
			respond(ended);

			// Notify the manager so it announces the next break
			manager.tell(ended, self());
		}

		public void nextBreak(Program.Breaks.NextBreak nextBreak)
		{
			update(nextBreak);
			respond(nextBreak);
		}
	}

	/************************************************************************
	 * Models.
	 ***********************************************************************/
	private class Model implements Protocol.Model
	{
		SequenceModel sequence = new SequenceModel();
		RadioSequenceModel radioSequence = new RadioSequenceModel();
		ScheduleModel schedule = new ScheduleModel();

		/**
		 * Sequence feedback is routed by sender: the inner sequencer or the radio playlist.
		 * Sequence feedback from anyone else is ignored.
		 */
		public void update(Protocol.Feedback feedback)
		{
			if (feedback instanceof AudioControl.Sequence)
			{
				if (sender().equals(sequencer))
				{
					sequence.update(feedback);
				}
				else if (sender().equals(radioPlaylist))
				{
					radioSequence.update(feedback);
				}
			}
			else if (feedback instanceof Program.Schedule)
			{
				schedule.update(feedback);
			}
		}
	}

	private class SequenceModel extends AudioControl.Sequence.Model
	{
		public SequenceModel()
		{
			super(new AudioTimeUnit.DefaultClock());
		}

		protected void onCurrent(AudioControl.Sequence.Current current)
		{
			super.onCurrent(current);
			log.info("Switched to [{}].", currentKey());
		}

		protected void onSwitched(AudioControl.Sequence.Switched switched)
		{
			super.onSwitched(switched);
			// SEMI_ACTIVE on the breaks key marks the break start, and FALL_IDLE on the same key
			// marks its end.
			if (AudioControl.Sequence.State.SEMI_ACTIVE.equals(state()) && BREAKS_KEY.equals(currentKey()))
			{
				log.info("Interruption started.");
				scene.breakStarted(currentTrack());
				if (shouldStartNewTrack())
				{
					log.info("Starting a new track.");
					// When the radio track already changed after doInterruption reset the flag, no
					// further track change is requested.
					if (model.radioSequence.currentChanged)
					{
						log.info("Current track already changed.");
					}
					else
					{
						startingNewTrack = true;
						radioPlaylist.tell(new AudioControl.Sequence
							.Fall(model.radioSequence.state()), self());
					}
				}
			}
			else if (AudioControl.Sequence.State.FALL_IDLE.equals(state()) && BREAKS_KEY.equals(currentKey()))
			{
				// End
				log.info("Interruption complete.");
				scene.breakEnded();

				// Stop current playlist
				context().stop(activeHandle.playlist);
				// Cleared before updateSequencer so the next queued break can become active.
				activeHandle = null;

				// Restore the new sequence
				updateSequencer();
			}
		}

		public boolean sourceIsActive()
		{
			return sourceTrack != null && sourceTrack.key.equals(currentKey());
		}

		/**
		 * When the master cannot be interrupted, a new track is started only if the producer link
		 * is also off.
		 */
		private boolean shouldStartNewTrack()
		{
			if (model.schedule.canInterruptMaster())
			{
				return activeHandle.interruption.isStartNewTrack();
			}
			return activeHandle.interruption.isStartNewTrack() && !model.schedule.isLinkOn();
		}
	}

	private class RadioSequenceModel extends AudioControl.Sequence.Model
	{
		boolean currentChanged = false;

		public RadioSequenceModel()
		{
			super(new AudioTimeUnit.DefaultClock());
		}

		protected void onCurrent(AudioControl.Sequence.Current current)
		{
			final String lastKey = currentKey();
			super.onCurrent(current);
			// A change is flagged whenever the current key differs from the previous one,
			// including the first current after none.
			currentChanged = !Objects.equals(lastKey, currentKey());
		}

		protected void onSwitched(AudioControl.Sequence.Switched switched)
		{
			super.onSwitched(switched);
			// A falling radio track ends the wait, and the pending interruption starts without any
			// further wait.
			if (falling() && pendingInterruption != null)
			{
				doInterruption(pendingInterruption, false);
			}
			// Cleared after one switch, whether or not a second Fall was sent.
			if (startingNewTrack)
			{
				if (falling())
				{
					radioPlaylist.tell(new AudioControl.Sequence.Fall(state()), self());
				}
				startingNewTrack = false;
			}
		}
	}

	private class ScheduleModel extends Program.Schedule.Model
	{
		protected void onMaster(Program.Schedule.Master master)
		{
			super.onMaster(master);
			// Master connected and interruptible: end the wait so the break starts on the next packet
			if (master.connected && canInterruptMaster() && pendingWait != -1)
			{
				// Pulls the deadline to now; because onPacket compares strictly, the break starts
				// on the next packet that advances the clock.
				pendingWait = clock.bytes();
			}
		}

		protected void onProducerLink(Program.Schedule.ProducerLink producerLink)
		{
			super.onProducerLink(producerLink);
			// A connected producer link ends the wait as well, without the master check.
			if (producerLink.connected && pendingWait != -1)
			{
				pendingWait = clock.bytes();
			}
		}
	}

	/**********************************************************************************************
	 * Break playlist - caches break (that can have multiple tracks) and returns a single track back
	 * to the manager for use during break.
	 *********************************************************************************************/
	private static class BreakPlaylist extends NormalizedPlaylistSequencer
	{
		private final LoggingAdapter log = Logging.getLogger(context().system(), this);

		// Transition
		private final static int TRANSITION_TIME = 0;

		/**
		 * Replaced by the interruption's max duration in milliseconds. A value of 0 means no
		 * limit.
		 */
		private long maxDuration = Long.MAX_VALUE;
		private Random random = new Random(System.nanoTime());
		private HashSet<String> keys = new HashSet<>();
		private Set<String> loading = new HashSet<>();
		/**
		 * Insertion order keeps the duration sum in item order.
		 */
		private Map<String, String> playlistKeys = new LinkedHashMap<>();
		private Map<String, Long> loadedItems = new HashMap<>();
		private int tracks = 0;

		// Interruption
		private Interruption interruption;

		public BreakPlaylist(ActorRef storage, Props deckProps, ActorRef metaProvider, boolean normalize) throws Exception
		{
			super(storage, deckProps, metaProvider, normalize);

			// No transitions for the break playlist
			onReceive(new TrackSequencer.CrossFadeOptions(TRANSITION_TIME, TRANSITION_TIME));
		}

		@Override
		public void onReceive(Object message) throws Exception
		{
			if (message instanceof LoadInterruption)
			{
				onLoadInterruption((LoadInterruption) message);
			}
			else
			{
				super.onReceive(message);
			}
		}

		@Override
		public void postStop() throws Exception
		{
			keys.clear();
			playlistKeys.clear();
			loading.clear();
			super.postStop();
		}

		/**
		 * Load the interruption.
		 *
		 * @param load Interruption to load.
		 */
		private void onLoadInterruption(LoadInterruption load)
		{
			// Set interruption and it's id
			interruption = load.interruption;
			long id = interruption.getStart()
				.getTime();

			// Create tracks with unique keys
			for (InterruptionItem item : interruption.getItems())
			{
				// Key for the item
				String key = randomKey();
				playlistKeys.put(key, item.getMedia());

				// Add and start storage get
				onAct((AudioControl.TrackList) new AudioControl.TrackList.Add(key, null, item.getMedia(), new AudioControl.TrackList.Source(AudioControl.TrackList.SourceType.PLAYLIST, id + "")));

				// Waiting
				loading.add(item.getMedia());
			}

			// Updated max duration
			maxDuration = interruption.getMaxDuration() * 1000;

			// If there are not items, we are done
			if (interruption.getItems()
				.isEmpty())
			{
				// With no items no load feedback will arrive, so a zero-length break is reported
				// at once.
				interruptionLoaded(0);
			}
		}

		@Override
		protected void onCheckedTrack(Media.Track track)
		{
			super.onCheckedTrack(track);
			handleLoadedTrack(track.uri, track.duration);
		}

		@Override
		protected void onFeedback(Media.Storage feedback)
		{
			super.onFeedback(feedback);

			// Count loading errors as loaded with no duration
			if (feedback instanceof Media.Storage.LoadError)
			{
				handleLoadedTrack(((Media.Storage.LoadError) feedback).uri, 0);
			}
			// Also consider abort to be an error
			else if (feedback instanceof Media.Storage.LoadAborted)
			{
				handleLoadedTrack(((Media.Storage.LoadAborted) feedback).uri, 0);
			}
		}

		protected boolean feedWithFirstLoaded()
		{
			return false;
		}

		@Override
		protected void dumpState()
		{
			// No dump for the break playlists
		}

		protected int loadThreshold()
		{
			return 50;
		}

		/**
		 * Received a loaded track. Handle check and removal.
		 *
		 * @param key Media uri of the track.
		 */
		private void handleLoadedTrack(String key, long duration)
		{
			// Only media still awaited count, so repeated or unknown feedback is ignored. Load
			// errors and aborts arrive here with duration 0.
			if (loading.remove(key))
			{
				// Add loaded
				loadedItems.put(key, duration);

				// Check if we are complete
				if (loading.isEmpty())
				{
					// Handle duration
					long breakDuration = 0;
					// Sums items in order and stops at the first one that reaches the limit,
					// counting that item whole. For example, with a 120000 ms limit and three
					// 50000 ms items, the break is 150000 ms.
					for (String s : playlistKeys.keySet())
					{
						breakDuration += loadedItems.get(playlistKeys.get(s));
						this.tracks += 1;
						if (maxDuration != 0 && breakDuration >= maxDuration)
						{
							break;
						}
					}

					// Check tracks
					if (tracks == 0)
					{
						onAct(AudioControl.Sequence.Lower.SINGLETON);
					}

					interruptionLoaded(breakDuration);
				}
			}
		}

		/**
		 * Interruption loaded, reply to the parent.
		 *
		 * @param duration Loaded interruption duration file.
		 */
		private void interruptionLoaded(long duration)
		{
			// The loaded package contains the track that will be used for this break
			Media.Track track = new Media.Track(BREAKS_KEY, self().path()
				.toString(), duration);

			// Report the interruption to controller
			log.info("Break duration: [{}]", duration);

			// Tell the controller
			context().parent()
				.tell(new InterruptionLoaded(interruption, track), self());
		}

		/**
		 * Generate a random key.
		 *
		 * @return Generated key.
		 */
		private String randomKey()
		{
			// Keys are random unsigned longs in base 36 and are retried until unused by this
			// playlist.
			String key;
			do
			{
				key = Long.toUnsignedString(random.nextLong(), 36);
			} while (keys.contains(key));
			keys.add(key);
			return key;
		}
	}

	/**
	 * Communication message.
	 */
	private static final class LoadInterruption
	{
		/**
		 * The interruption to load.
		 */
		public final Interruption interruption;

		private LoadInterruption(Interruption interruption)
		{
			this.interruption = interruption;
		}
	}

	/**
	 * Break loaded.
	 */
	private static final class InterruptionLoaded
	{
		public final Interruption interruption;
		public final Media.Track track;

		private InterruptionLoaded(Interruption interruption, Media.Track track)
		{
			this.interruption = interruption;
			this.track = track;
		}
	}

	/**
	 * Takes the uri and extracts the break id.
	 *
	 * @param path URI of the cached break.
	 * @return Break id.
	 */
	private static String breakId(String path)
	{
		// Returns the text after the last slash, for example "a/b/123" gives "123". A path with no
		// slash is returned whole.
		return path.substring(path.lastIndexOf('/') + 1);
	}
}
