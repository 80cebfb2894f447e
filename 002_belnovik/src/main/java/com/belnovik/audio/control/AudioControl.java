/*
 * Defines the message types of an audio-control protocol as nested interfaces that all extend
 * AudioControl: Act and Feedback classes, Protocol.Error subclasses that keep the failed request,
 * and Link lifecycle wrappers. Sequence.Model, TrackList.Model and Transport.Model each hold local
 * state that changes only when update is passed a Feedback they recognise; any other Feedback is
 * ignored. Sequence.Model keeps the switched state and the current and next tracks, and computes
 * elapsed times from its clock when read. TrackList.Model keeps an ordered list of keys plus uri
 * and source maps. PlaylistSequence.Model adds one swap track held outside that list.
 */
package com.belnovik.audio.control;

import com.belnovik.media.Media;
import com.belnovik.protocol.Protocol;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

/**
 * Root marker that every nested message, error and model type implements.
 */
public interface AudioControl extends Media {

  /**
   * Keeps the uri that failed to decode alongside the causing throwable.
   */
  final class DecodeError extends Protocol.Error implements AudioControl {
    public final String uri;

    public DecodeError(Throwable source, String uri) {
      super(source);
      this.uri = uri;
    }
  }

  /**
   * Each class subclasses the matching Link lifecycle base and adds the AudioControlLink type
   * without adding any state.
   */
  interface AudioControlLink extends AudioControl, Link {
    class AudioControlAttach extends Link.Attach implements AudioControlLink {
      public AudioControlAttach(String endpoint) {
        super(endpoint);
      }
    }

    class AudioControlAttached extends Link.Attached implements AudioControlLink {
      public AudioControlAttached(String endpoint) {
        super(endpoint);
      }
    }

    /**
     * Keeps the Attach request that failed, next to its cause.
     */
    class AudioControlAttachError extends Link.AttachError implements AudioControlLink {
      public AudioControlAttachError(Throwable source, Link.Attach attach) {
        super(source, attach);
      }
    }

    class AudioControlDetach extends Link.Detach implements AudioControlLink {
      public AudioControlDetach(String reason) {
        super(reason);
      }
    }

    class AudioControlDetached extends Link.Detached implements AudioControlLink {
      public AudioControlDetached(String reason) {
        super(reason);
      }
    }
  }

  interface Sequence extends AudioControl {

    /**
     * Declaration order matters: Fall stores a state as its ordinal and maps it back through
     * STATES, so reordering the constants changes what stored ordinals mean.
     */
    @Protobuf
    enum State implements Sequence, Message {
      IDLE,
      SEMI_ACTIVE,
      FALL_IDLE,
      ACTIVE,
      FALL_SEMI_ACTIVE;
      /**
       * Read-only list in declaration order, so index i holds the constant whose ordinal() is i.
       */
      public static final List<State> STATES = Collections.unmodifiableList(Arrays.asList(values()));
      /**
       * The two falling states; isFall tests membership in this set.
       */
      public static final EnumSet<State> FALLS = EnumSet.of(FALL_IDLE, FALL_SEMI_ACTIVE);

      public boolean isFall() {
        return FALLS.contains(this);
      }
    }

    final class Raise implements Sequence, Act {
      public final Track track;

      public Raise(Track track) {
        this.track = track;
      }
    }

    /**
     * Keeps the Raise that failed so its track stays reachable.
     */
    final class RaiseError extends Protocol.Error implements Sequence {
      public final Raise raise;

      public RaiseError(Throwable source, Raise raise) {
        super(source);
        this.raise = raise;
      }
    }

    final class Lower implements Sequence, Act {
      /**
       * Lower has no fields, so one shared instance serves every request.
       */
      public static final Lower SINGLETON = new Lower();

      private Lower() {
      }
    }

    final class Lowered implements Sequence, Feedback {
      public final Track track;

      public Lowered(Track track) {
        this.track = track;
      }
    }

    /**
     * Key strings for the current and next slots; PlaylistSequence.Model.isSwap treats exactly
     * these two values as swap bases.
     */
    String CURRENT_KEY = "current";
    String NEXT_KEY = "next";

    @Protobuf
    final class Fall implements Sequence, Act {
      /**
       * Built with a null state, so its ordinal is -1 and state() returns null.
       */
      public static final Fall SINGLETON = new Fall(null);
      public final int ordinal;

      /**
       * -1 stands for no state; any non-null state stores its own ordinal.
       */
      public Fall(State state) {
        this.ordinal = state == null ? -1 : state.ordinal();
      }

      /**
       * Out-of-range input falls back to null and so to -1: 7 or -3 gives -1, while 2 gives
       * FALL_IDLE and ordinal 2. Because both constructors end here, ordinal is always -1 or a
       * valid index.
       */
      public Fall(int ordinal) {
        this((ordinal >= 0 && ordinal < State.STATES.size()) ? State.STATES.get(ordinal) : null);
      }

      /**
       * Inverse of the constructor; it cannot go out of range because ordinal is only ever -1 or
       * valid.
       */
      public State state() {
        return ordinal == -1 ? null : State.STATES.get(ordinal);
      }
    }

    @Protobuf
    final class Switched implements Sequence, Feedback {
      public final State state;

      public Switched(State state) {
        this.state = state;
      }
    }

    /**
     * elapsed is how far into the track playback was when this was reported; Model.onCurrent
     * backdates currentStart by it.
     */
    @Protobuf
    final class Current implements Sequence, Feedback {
      public final Track track;
      public final long elapsed;

      public Current(Track track, long elapsed) {
        this.track = track;
        this.elapsed = elapsed;
      }
    }

    /**
     * A negative elapsed is passed through unchanged by Model.nextElapsed, and Model.onNext then
     * leaves nextStart as it was.
     */
    @Protobuf
    final class Next implements Sequence, Feedback {
      public final Track track;
      public final long elapsed;

      public Next(Track track, long elapsed) {
        this.track = track;
        this.elapsed = elapsed;
      }
    }

    @Protobuf
    final class Seek implements Sequence, Act {
      public final String key;
      public final long target;

      public Seek(String key, long target) {
        this.key = key;
        this.target = target;
      }
    }

    /**
     * Holds the refused Act; despite its name, the field accepts any Act and not only Sequence
     * requests.
     */
    final class Rejected implements Sequence, Feedback {
      public final Act sequence;

      public Rejected(Act sequence) {
        this.sequence = sequence;
      }
    }

    /**
     * Null fields mean no matching feedback has arrived yet, or it was cleared by a switch to IDLE
     * or SEMI_ACTIVE.
     */
    class Model implements Sequence, Protocol.Model {
      protected final Protocol.Clock clock;

      protected Switched switched;
      protected Current current;
      protected Next next;

      /**
       * Clock times at which each track would have started, that is the clock reading at arrival
       * minus the reported elapsed.
       */
      protected long currentStart;
      protected long nextStart;

      public Model(Protocol.Clock clock) {
        this.clock = clock;
      }

      public Track currentTrack() {
        return current != null ? current.track : null;
      }

      public String currentKey() {
        return currentTrack() == null ? null : currentTrack().key;
      }

      /**
       * Returns -1 without a current track. Example: Current with elapsed 5000 arrives at clock
       * 100000, so currentStart is 95000; a read at 103000 returns 8000.
       */
      public long currentElapsed() {
        if (current == null) return -1;
        return clock.milliseconds() - currentStart;
      }

      public Track nextTrack() {
        return next != null ? next.track : null;
      }

      public String nextKey() {
        return nextTrack() == null ? null : nextTrack().key;
      }

      /**
       * The next track's elapsed advances only in FALL_SEMI_ACTIVE; in other states the reported
       * value is returned frozen. Example: elapsed 2000 arrives at 50000, so nextStart is 48000;
       * at 51000 FALL_SEMI_ACTIVE gives 3000 and any other state gives 2000.
       */
      public long nextElapsed() {
        if (next == null) return -1;
        if (next.elapsed < 0) return next.elapsed;
        if (State.FALL_SEMI_ACTIVE.equals(state()))
          return clock.milliseconds() - nextStart;
        else return next.elapsed;
      }

      public State state() {
        return switched != null ? switched.state : null;
      }

      /**
       * False before any Switched arrives, and for IDLE, SEMI_ACTIVE and ACTIVE.
       */
      public boolean falling() {
        return switched != null && switched.state.isFall();
      }

      @Override public void update(Feedback change) {
        if      (change instanceof Switched) onSwitched((Switched) change);
        else if (change instanceof Current) onCurrent((Current) change);
        else if (change instanceof Next)    onNext((Next) change);
      }

      /**
       * IDLE drops both tracks and SEMI_ACTIVE drops only next; ACTIVE and the two falling states
       * keep whatever tracks are held.
       */
      protected void onSwitched(Switched switched) {
        this.switched = switched;
        switch (switched.state) {
          default: break;
          case IDLE:
            current = null;
            next = null;
            break;
          case SEMI_ACTIVE:
            next = null;
            break;
        }
      }

      /**
       * Storing a start time instead of the elapsed value lets currentElapsed keep counting
       * between updates.
       */
      protected void onCurrent(Current current) {
        this.current = current;
        currentStart = clock.milliseconds() - current.elapsed;
      }

      /**
       * Only a non-negative elapsed moves nextStart; nextElapsed returns a negative value before
       * it would read nextStart.
       */
      protected void onNext(Next next) {
        this.next = next;
        if (next.elapsed >= 0) nextStart = clock.milliseconds() - next.elapsed;
      }

    }
  }

  interface TrackList extends AudioControl {

    @Protobuf
    enum SourceType implements TrackList, Message {
      PRODUCER,
      PLAYLIST,
      PILOT
    }

    @Protobuf
    final class Source implements TrackList, Message {
      public final SourceType type;
      public final String id;

      public Source(SourceType type, String id) {
        this.type = type;
        this.id = id;
      }
    }

    /**
     * In Model, a null base appends the key and a non-null base inserts it before that base;
     * toString leaves out source.
     */
    @Protobuf
    final class Add implements TrackList, Act {
      public final String key;
      @Optional public final String base;
      public final String uri;
      @Optional public final Source source;

      public Add(String key, String base, String uri) {
        this(key, base, uri, null);
      }

      public Add(String key, String base, String uri, Source source) {
        this.key = key;
        this.uri = uri;
        this.base = base;
        this.source = source;
      }

      @Override public String toString() {
        return "Add{" +
               "key='" + key + '\'' +
               ", base='" + base + '\'' +
               ", uri='" + uri + '\'' +
               '}';
      }
    }

    @Protobuf
    final class Added implements TrackList, Feedback {
      public final String key;
      @Optional public final String base;
      public final String uri;
      @Optional public final Source source;

      public Added(String key, String base, String uri, Source source) {
        this.key = key;
        this.uri = uri;
        this.base = base;
        this.source = source;
      }
    }

    /**
     * Model reads base the same way as for Add: null moves the key to the end, otherwise it goes
     * just before base.
     */
    @Protobuf
    final class Move implements TrackList, Act {
      public final String key;
      @Optional public final String base;

      public Move(String key, String base) {
        this.key = key;
        this.base = base;
      }

      @Override public String toString() {
        return "Move{" +
               "key='" + key + '\'' +
               ", base='" + base + '\'' +
               '}';
      }
    }

    @Protobuf
    final class Moved implements TrackList, Feedback {
      public final String key;
      @Optional public final String base;

      public Moved(String key, String base) {
        this.key = key;
        this.base = base;
      }
    }

    @Protobuf
    final class Remove implements TrackList, Act {
      public final String key;

      public Remove(String key) {
        this.key = key;
      }

      @Override public String toString() {
        return "Remove{" +
               "key='" + key + '\'' +
               '}';
      }
    }

    @Protobuf
    final class Removed implements TrackList, Feedback {
      public final String key;

      public Removed(String key) {
        this.key = key;
      }
    }

    /**
     * No fields, so one shared instance; AutoPlayFlipped carries the resulting value.
     */
    @Protobuf
    final class FlipAutoPlay implements TrackList, Act {
      public static final FlipAutoPlay SINGLETON = new FlipAutoPlay();

      private FlipAutoPlay() {
      }
    }

    @Protobuf
    final class AutoPlayFlipped implements TrackList, Feedback {
      public final boolean autoPlay;

      public AutoPlayFlipped(boolean autoPlay) {
        this.autoPlay = autoPlay;
      }
    }

    @Protobuf
    final class FlipPilot implements TrackList, Act {
      public static final FlipPilot SINGLETON = new FlipPilot();

      private FlipPilot() {
      }
    }

    @Protobuf
    final class PilotFlipped implements TrackList, Feedback {
      public final boolean pilotOn;

      public PilotFlipped(boolean pilotOn) {
        this.pilotOn = pilotOn;
      }
    }

    /**
     * Carries no data, and TrackList.Model.onProjected does nothing with it.
     */
    @Protobuf
    final class Projected implements TrackList, Feedback {
      public static final Projected SINGLETON = new Projected();

      private Projected() {
      }
    }

    final class Clear implements TrackList, Act {
      public static final Clear SINGLETON = new Clear();

      private Clear() {
      }
    }

    @Protobuf
    final class AddError extends Protocol.Error implements TrackList {
      public final Add add;

      public AddError(Throwable source, Add add) {
        super(source);
        this.add = add;
      }
    }

    @Protobuf
    final class MoveError extends Protocol.Error implements TrackList {
      public final Move move;

      public MoveError(Throwable source, Move move) {
        super(source);
        this.move = move;
      }
    }

    /**
     * Keeps only the key, not a Remove request.
     */
    @Protobuf
    final class RemoveError extends Protocol.Error implements TrackList {
      public final String key;

      public RemoveError(Throwable source, String key) {
        super(source);
        this.key = key;
      }
    }

    /**
     * keys holds the order, while uris and sources are keyed by track key; inKeys and uri read the
     * map, not the list.
     */
    class Model implements TrackList, Protocol.Model {
      protected final LinkedList<String> keys = new LinkedList<>();
      /**
       * Read-only view over keys, so callers of keys() see later changes but cannot modify the
       * list.
       */
      protected final List<String> immutableKeys = Collections.unmodifiableList(keys);
      protected final HashMap<String, String> uris = new HashMap<>();
      protected final HashMap<String, Source> sources = new HashMap<>();
      protected AutoPlayFlipped autoPlayFlipped;
      protected PilotFlipped pilotFlipped;

      public List<String> keys()       { return immutableKeys; }
      public boolean inKeys(String key){ return uris.containsKey(key); }
      public String uri(String key)    { return uris.get(key); }
      /**
       * Scans every map value, so its cost grows with the number of tracks.
       */
      public boolean inUris(String uri){ return uris.containsValue(uri); }
      public Source source(String key) { return sources.get(key); }
      /**
       * Formats a random long in base 36 and drops any minus sign, then retries while inKeys
       * reports the key in use. Because inKeys is overridable, the PlaylistSequence override also
       * avoids the swap key.
       */
      public String randomKey() {
        String key;
        do {
          key = Long.toString(random.nextLong(), 36).replace("-", "");
        } while (inKeys(key));
        return key;
      }
      /**
       * Both flags read false until the matching feedback arrives, and again after clear.
       */
      public boolean autoPlay() {
        return autoPlayFlipped != null && autoPlayFlipped.autoPlay;
      }
      public boolean pilotOn() {
        return pilotFlipped != null && pilotFlipped.pilotOn;
      }
      /**
       * With no base: true only for an unseen uri while fewer than topN keys are held, so topN 3
       * with [a,b] allows it and [a,b,c] does not. With a base: true only if base is among the
       * first topN keys, so topN 2 with [a,b,c] and base c gives false.
       */
      public boolean canLoad(int topN, String uri, String base) {
        if (base == null) {
          return !inUris(uri) && keys.size() < topN;
        } else {
          for (int k = 0; k < keys.size(); k++) {
            if (k < topN && keys.get(k).equals(base))
              return true;
          }
          return false;
        }
      }

      @Override public void update(Feedback change) {
        if      (change instanceof Added)           onAdded((Added) change);
        else if (change instanceof Moved)           onMoved((Moved) change);
        else if (change instanceof Removed)         onRemoved((Removed) change);
        else if (change instanceof Projected)       onProjected();
        else if (change instanceof AutoPlayFlipped) onAutoPlayFlipped((AutoPlayFlipped) change);
        else if (change instanceof PilotFlipped)    onPilotFlipped((PilotFlipped) change);
      }

      public void clear() {
        keys.clear();
        uris.clear();
        sources.clear();
        autoPlayFlipped = null;
        pilotFlipped = null;
      }

      /**
       * Inserting at the base's index puts the new key just before it: [a,b] plus x with base b
       * gives [a,x,b]. If base is absent, indexOf returns -1 and LinkedList.add throws
       * IndexOutOfBoundsException.
       */
      protected void onAdded(Added change) {
        if (change.base == null) keys.add(change.key);
        else keys.add(keys.indexOf(change.base), change.key);
        uris.put(change.key, change.uri);
        sources.put(change.key, change.source);
      }

      /**
       * The key is removed before indexOf runs, so positions are computed on the shortened list:
       * moving c before a in [a,b,c] gives [a,b], then insert at 0 gives [c,a,b].
       */
      protected void onMoved(Moved change) {
        keys.remove(change.key);
        if (change.base == null) keys.add(change.key);
        else keys.add(keys.indexOf(change.base), change.key);
      }

      /**
       * Clears all three structures; a key that is not present leaves them unchanged.
       */
      protected void onRemoved(Removed change) {
        keys.remove(change.key);
        uris.remove(change.key);
        sources.remove(change.key);
      }

      /**
       * Intentionally empty here; subclasses can override this protected method.
       */
      protected void onProjected() {

      }

      protected void onAutoPlayFlipped(AutoPlayFlipped change) {
        this.autoPlayFlipped = change;
      }

      protected void onPilotFlipped(PilotFlipped change) {
        this.pilotFlipped = change;
      }

      /**
       * Seeded from System.nanoTime and used only by randomKey.
       */
      private Random random = new Random(System.nanoTime());
    }
  }

  interface PlaylistSequence extends TrackList, Storage, Sequence {

    String CURRENT_KEY = Sequence.CURRENT_KEY;
    String NEXT_KEY = Sequence.NEXT_KEY;

    /**
     * One extra track can sit in swap outside keys, uris and sources; it is the track whose base
     * is CURRENT_KEY or NEXT_KEY. The overrides make it count for inKeys, uri and inUris, but
     * keys() never lists it.
     */
    class Model extends TrackList.Model implements PlaylistSequence {
      protected Added swap;

      @Override public boolean inKeys(String key) {
        return isSwapKey(key) || super.inKeys(key);
      }

      @Override public String uri(String key) {
        return isSwapKey(key) ? swap.uri : super.uri(key);
      }

      @Override public boolean inUris(String uri) {
        return isSwapUri(uri) || super.inUris(uri);
      }

      /**
       * The swap track comes first; otherwise peek returns the list head, or null when keys is
       * empty.
       */
      public String topKey() {
        return swap != null ? swap.key : keys.peek();
      }

      /**
       * Checks the swap track first, then returns the first listed key whose uri matches; null if
       * none match.
       */
      public String firstKey(String uri) {
        if (isSwapUri(uri)) return swap.key;
        for (String key : keys)
          if (uris.get(key).equals(uri))
            return key;
        return null;
      }

      public boolean isSwapKey(String key) {
        return swap != null && swap.key.equals(key);
      }

      public boolean isSwapUri(String uri) {
        return swap != null && swap.uri.equals(uri);
      }

      /**
       * A swap base is always loadable, bypassing both the topN limit and the duplicate-uri check.
       */
      @Override public boolean canLoad(int topN, String uri, String base) {
        if (base != null && isSwap(base))
          return true;
        else
          return super.canLoad(topN, uri, base);
      }

      public Added swap() {
        return swap;
      }

      /**
       * A swap-based Added replaces swap outright, and any earlier swap track is dropped without
       * entering keys.
       */
      @Override public void onAdded(Added change) {
        if (isSwap(change.base)) swap = change; else super.onAdded(change);
      }

      /**
       * The swap track being moved first goes back into uris and sources. Moving onto a swap base
       * then takes the track out of keys and uris and rebuilds it as an Added that carries its
       * source; any other move places it in keys.
       */
      @Override public void onMoved(Moved change) {
        // The uri and source are restored to the maps only; if the move then goes to the list,
        // super.onMoved's remove finds nothing and the key is inserted by base.
        if (isSwapKey(change.key)) {
          uris.put(change.key, swap.uri);
          sources.put(change.key, swap.source);
          swap = null;
        }
        // Any earlier swap track is replaced. sources keeps its entry (it is read, not removed),
        // so source(key) still answers for the new swap track.
        if (isSwap(change.base)) {
          keys.remove(change.key);
          String uri = uris.remove(change.key);
          swap = new Added(change.key, change.base, uri, sources.get(change.key));
        } else {
          super.onMoved(change);
        }
      }

      @Override public void onRemoved(Removed change) {
        // The swap key is not in the maps, so the super call then changes nothing for it.
        if (isSwapKey(change.key)) swap = null;
        super.onRemoved(change);
      }

      @Override public void clear() {
        super.clear();
        swap = null;
      }

      /**
       * Calling equals on the constants keeps this null-safe, so a null base is simply not a swap.
       */
      public static boolean isSwap(String id) {
        return CURRENT_KEY.equals(id) || NEXT_KEY.equals(id);
      }

    }

  }

  /**
   * Message types only, with no Model: microphones are addressed by id, and the threshold is a
   * double passed through unchanged.
   */
  interface Microphone extends AudioControl {

    @Protobuf
    final class MicAdded implements Microphone, Feedback {
      public final String id;

      public MicAdded(String id) {
        this.id = id;
      }
    }

    @Protobuf
    final class MicSwitch implements Microphone, Act {
      public final String id;

      public MicSwitch(String id) {
        this.id = id;
      }
    }

    @Protobuf
    final class MicSwitched implements Microphone, Feedback {
      public final String id;
      public final boolean enabled;

      public MicSwitched(String id, boolean enabled) {
        this.enabled = enabled;
        this.id = id;
      }
    }

    @Protobuf
    final class RemoveMic implements Microphone, Act {
      public final String id;

      public RemoveMic(String id) {
        this.id = id;
      }
    }

    @Protobuf
    final class MicRemoved implements Microphone, Feedback {
      public final String id;

      public MicRemoved(String id) {
        this.id = id;
      }
    }

    @Protobuf
    final class SetThreshold implements Microphone, Act {
      public final double value;

      public SetThreshold(double value) {
        this.value = value;
      }
    }

    @Protobuf
    final class ThresholdSet implements Microphone, Feedback {
      public final double value;

      public ThresholdSet(double value) {
        this.value = value;
      }
    }
  }

  interface Transport extends AudioControl {

    /**
     * Every constructor delegates to the two-argument one, leaving omitted fields null; the
     * boolean overload boxes on.
     */
    @Protobuf
    final class FlipPlay implements Transport, Act {
      @Optional public final String tag;
      @Optional public final Boolean on;

      public FlipPlay() {
        this(null, null);
      }

      public FlipPlay(String tag) {
        this(tag, null);
      }

      public FlipPlay(boolean on) {
        this(null, on);
      }

      public FlipPlay(String tag, Boolean on) {
        this.tag = tag;
        this.on = on;
      }
    }

    @Protobuf
    final class PlayFlipped implements Transport, Feedback {
      public final boolean on;
      @Optional public final String tag;

      public PlayFlipped(boolean on) {
        this(on, null);
      }

      public PlayFlipped(boolean on, String tag) {
        this.on = on;
        this.tag = tag;
      }
    }

    @Protobuf
    final class SetGain implements Transport, Act {
      public final double value;
      @Optional public final String tag;

      public SetGain(double value) {
        this(value, null);
      }

      public SetGain(double value, String tag) {
        this.value = value;
        this.tag = tag;
      }
    }

    @Protobuf
    final class GainSet implements Transport, Feedback {
      public final double value;
      @Optional public final String tag;

      public GainSet(double value) {
        this(value, null);
      }

      public GainSet(double value, String tag) {
        this.value = value;
        this.tag = tag;
      }
    }

    class Model implements Transport, Protocol.Model {
      protected PlayFlipped flipped;
      protected GainSet gainSet;

      /**
       * True only after a PlayFlipped with on false; before any feedback the model reports
       * playing.
       */
      public boolean paused() {
        return flipped != null && !flipped.on;
      }

      /**
       * Reads 0 until the first GainSet arrives.
       */
      public double gain() {
        return gainSet == null ? 0 : gainSet.value;
      }

      @Override public void update(Feedback change) {
        if      (change instanceof PlayFlipped) onPlayFlipped((PlayFlipped) change);
        else if (change instanceof GainSet)     onGainSet((GainSet) change);
      }

      protected void onPlayFlipped(PlayFlipped flipped) {
        this.flipped = flipped;
      }

      protected void onGainSet(GainSet gainSet) {
        this.gainSet = gainSet;
      }

    }
  }
}
