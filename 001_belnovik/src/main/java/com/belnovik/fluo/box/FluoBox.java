/*
 * Defines the immutable message and value types for a media box. The nested interfaces Program,
 * Library, Manage, Events and Sync group them by area. Most classes implement one of those areas
 * together with Message, Act or Feedback. Many Act types have a Feedback counterpart that holds
 * the same payload type, such as CreateBreak and BreakCreated, which both hold a Break.
 * Constructors check their preconditions with ProtocolUtil.checkArg, copy incoming collections
 * into unmodifiable lists, and use Jackson annotations to map JSON property names onto parameters.
 * Three mutable helpers, MutableTag, MutableSettings and MutableProfile, collect values one field
 * at a time and build immutable instances through immutable().
 */
package com.belnovik.fluo.box;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.belnovik.protocol.Protocol;
import com.belnovik.protocol.ProtocolUtil;

import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Root type of the message hierarchy. Its five nested interfaces split the messages into areas, so
 * code can ask which area a message belongs to with an instanceof test on Program, Library,
 * Manage, Events or Sync.
 */
public interface FluoBox extends Protocol {

    /**
     * Groups the messages about breaks, schedules and immediate play or stop commands, together
     * with their value types and the URL check in Util.
     */
    interface Program extends FluoBox {

        /**
         * Chooses how SchedulePlaylist.option is read. Only STREAM makes the SchedulePlaylist
         * constructor require option to pass Util.isValid; the other two values accept any
         * non-null string.
         */
        @Protobuf
        enum SchedulePlaylistType implements Program, Message {BLEND, TAG, STREAM}

        /**
         * Value of ScheduleRecurrence.repeats; the ScheduleRecurrence constructor requires it to
         * be non-null.
         */
        @Protobuf
        enum RecurrenceRepeat implements Program, Message {NEVER, DAILY, WEEKLY}

        /**
         * Value of ScheduleRecurrence.endType. The constructor stores endOccurrences and endDate
         * whichever constant is chosen, so readers must look at this value to know which of the
         * two applies.
         */
        @Protobuf
        enum RecurrenceEnd implements Program, Message {OCCURRENCES, DATE}

        /**
         * Carries no data, so one instance is enough. The private constructor makes SINGLETON the
         * only instance, and callers pass ListBreaks.SINGLETON rather than creating one.
         */
        @Protobuf
        final class ListBreaks implements Program, Act {
            public static final ListBreaks SINGLETON = new ListBreaks();

            private ListBreaks() {
            }
        }

        @Protobuf
        final class ListSchedules implements Program, Act {
            public static final ListSchedules SINGLETON = new ListSchedules();

            private ListSchedules() {
            }
        }

        /**
         * Copies the given collection into an unmodifiable list, so later changes to the source
         * collection do not reach items. A null collection fails inside the ArrayList copy
         * constructor with a NullPointerException.
         */
        @Protobuf
        final class BreaksListed implements Program, Feedback {
            public final List<Break> items;

            public BreaksListed(Collection<Break> items) {
                this.items = Collections.unmodifiableList(new ArrayList<>(items));
            }
        }

        /**
         * The key is stored without a check, so a null key passes through to whatever reads it.
         */
        @Protobuf
        final class ReadBreak implements Program, Act {
            public final String key;

            public ReadBreak(String key) {
                this.key = key;
            }
        }

        /**
         * item is marked Optional, so code that reads it must allow for null.
         */
        @Protobuf
        final class BreakRead implements Program, Feedback {
            @Optional
            public final Break item;

            public BreakRead(Break item) {
                this.item = item;
            }
        }

        /**
         * The Break passed in was already validated by its own constructor; this wrapper only
         * stores the reference.
         */
        @Protobuf
        final class CreateBreak implements Program, Act {
            public final Break item;

            public CreateBreak(Break item) {
                this.item = item;
            }
        }

        @Protobuf
        final class BreakCreated implements Program, Feedback {
            @Optional
            public final Break item;

            public BreakCreated(Break item) {
                this.item = item;
            }
        }

        @Protobuf
        final class UpdateBreak implements Program, Act {
            public final Break item;

            public UpdateBreak(Break item) {
                this.item = item;
            }
        }

        /**
         * Holds both the previous Break and the new one, each of which may be null. Break.equals
         * ignores key and order, so the two compare equal when only those two fields differ.
         */
        @Protobuf
        final class BreakUpdated implements Program, Feedback {
            @Optional
            public final Break original;
            @Optional
            public final Break item;

            public BreakUpdated(Break original, Break item) {
                this.original = original;
                this.item = item;
            }
        }

        /**
         * Names the break by key alone, the same way ReadBreak does.
         */
        @Protobuf
        final class DeleteBreak implements Program, Act {
            public final String key;

            public DeleteBreak(String key) {
                this.key = key;
            }
        }

        /**
         * key is required while the Break is Optional, so the key is present even when no item
         * comes with it.
         */
        @Protobuf
        final class BreakDeleted implements Program, Feedback {
            public final String key;
            @Optional
            public final Break item;

            public BreakDeleted(String key, Break item) {
                this.key = key;
                this.item = item;
            }
        }

        /**
         * Copies the schedules into an unmodifiable list. As with BreaksListed, a null collection
         * fails in the ArrayList constructor.
         */
        @Protobuf
        final class SchedulesListed implements Program, Feedback {
            public final List<Schedule> schedules;

            public SchedulesListed(Collection<Schedule> schedules) {
                this.schedules = Collections.unmodifiableList(new ArrayList<>(schedules));
            }
        }

        @Protobuf
        final class ReadSchedule implements Program, Act {
            public final String key;

            public ReadSchedule(String key) {
                this.key = key;
            }
        }

        /**
         * schedule is Optional here, so a null value has to be allowed by readers.
         */
        @Protobuf
        final class ScheduleRead implements Program, Feedback {
            @Optional
            public final Schedule schedule;

            public ScheduleRead(Schedule schedule) {
                this.schedule = schedule;
            }
        }

        /**
         * Stores the Schedule reference as given; all validation happens in Schedule's own
         * constructor.
         */
        @Protobuf
        final class CreateSchedule implements Program, Act {
            public final Schedule schedule;

            public CreateSchedule(Schedule schedule) {
                this.schedule = schedule;
            }
        }

        @Protobuf
        final class ScheduleCreated implements Program, Feedback {
            @Optional
            public final Schedule schedule;

            public ScheduleCreated(Schedule schedule) {
                this.schedule = schedule;
            }
        }

        @Protobuf
        final class UpdateSchedule implements Program, Act {
            public final Schedule schedule;

            public UpdateSchedule(Schedule schedule) {
                this.schedule = schedule;
            }
        }

        /**
         * Carries the schedule before and after the change. Schedule.equals skips key and order,
         * so a change limited to those fields leaves the two equal.
         */
        @Protobuf
        final class ScheduleUpdated implements Program, Feedback {
            @Optional
            public final Schedule original;
            @Optional
            public final Schedule schedule;

            public ScheduleUpdated(Schedule original, Schedule schedule) {
                this.original = original;
                this.schedule = schedule;
            }
        }

        /**
         * Identifies the schedule only by key, with no check on null or empty.
         */
        @Protobuf
        final class DeleteSchedule implements Program, Act {
            public final String key;

            public DeleteSchedule(String key) {
                this.key = key;
            }
        }

        /**
         * The key is always a required field, while the removed Schedule may be null.
         */
        @Protobuf
        final class ScheduleDeleted implements Program, Feedback {
            public final String key;
            @Optional
            public final Schedule schedule;

            public ScheduleDeleted(String key, Schedule schedule) {
                this.key = key;
                this.schedule = schedule;
            }
        }

        /**
         * Holds a break's option flags, two long values, a priority and an optional color. equals
         * and hashCode use all seven fields, and color is the only one that may be null.
         */
        @Protobuf
        final class BreakOptions implements Program, Message {
            public final boolean enabled;
            public final boolean canBreak;
            public final boolean changeTrack;
            public final long timeToWait;
            public final long maxDuration;
            public final int priority;
            @Optional
            public final String color;

            /**
             * No range checks are made: negative timeToWait, maxDuration or priority values are
             * stored as given.
             */
            @JsonCreator
            public BreakOptions(@JsonProperty("enabled") boolean enabled,
                                @JsonProperty("canBreak") boolean canBreak,
                                @JsonProperty("changeTrack") boolean changeTrack,
                                @JsonProperty("timeToWait") long timeToWait,
                                @JsonProperty("maxDuration") long maxDuration,
                                @JsonProperty("priority") int priority,
                                @JsonProperty("color") String color) {
                this.enabled = enabled;
                this.canBreak = canBreak;
                this.changeTrack = changeTrack;
                this.timeToWait = timeToWait;
                this.maxDuration = maxDuration;
                this.priority = priority;
                this.color = color;
            }

            /**
             * Comparing with getClass() rather than instanceof keeps equals symmetric across
             * classes. Fields are checked cheapest first, and color is compared null-safely at the
             * end.
             */
            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;

                BreakOptions options = (BreakOptions) o;

                if (enabled != options.enabled) return false;
                if (canBreak != options.canBreak) return false;
                if (changeTrack != options.changeTrack) return false;
                if (timeToWait != options.timeToWait) return false;
                if (maxDuration != options.maxDuration) return false;
                if (priority != options.priority) return false;
                // Two null colors match; a null color never matches a non-null one.
                return color != null ? color.equals(options.color) : options.color == null;

            }

            /**
             * Combines the fields with the usual multiply-by-31 chain, in the same order equals
             * checks them, so equal objects get equal hashes. Booleans contribute 1 or 0.
             */
            @Override
            public int hashCode() {
                int result = (enabled ? 1 : 0);
                result = 31 * result + (canBreak ? 1 : 0);
                result = 31 * result + (changeTrack ? 1 : 0);
                // Folds the 64-bit value into an int by XOR-ing its high and low halves. For
                // example, 4294967301 (2^32 + 5) has high half 1 and low half 5, and 1 XOR 5 gives
                // 4.
                result = 31 * result + (int) (timeToWait ^ (timeToWait >>> 32));
                result = 31 * result + (int) (maxDuration ^ (maxDuration >>> 32));
                result = 31 * result + priority;
                result = 31 * result + (color != null ? color.hashCode() : 0);
                return result;
            }
        }

        /**
         * A break's ordered list of track references plus shuffle and playCount. Because the list
         * order counts in equals, the same tracks in a different order make a different playlist.
         */
        @Protobuf
        final class BreakPlaylist implements Program, Message {
            public final boolean shuffle;
            public final int playCount;
            public final List<String> tracks;

            @JsonCreator
            public BreakPlaylist(@JsonProperty("shuffle") boolean shuffle,
                                 @JsonProperty("playCount") int playCount,
                                 @JsonProperty("tracks") List<String> tracks) {
                // tracks is checked before the copy below, which would otherwise meet null inside
                // the ArrayList constructor. playCount has no range check.
                ProtocolUtil.checkArg(tracks != null, "Tracks cannot be null.");
                this.shuffle = shuffle;
                this.playCount = playCount;
                // The unmodifiable copy keeps callers from changing the playlist after
                // construction, which keeps equals and hashCode stable.
                this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;

                BreakPlaylist that = (BreakPlaylist) o;

                if (shuffle != that.shuffle) return false;
                if (playCount != that.playCount) return false;
                // Delegates to List.equals, which compares element by element in order.
                return tracks.equals(that.tracks);

            }

            @Override
            public int hashCode() {
                int result = (shuffle ? 1 : 0);
                result = 31 * result + playCount;
                result = 31 * result + tracks.hashCode();
                return result;
            }
        }

        /**
         * Pairs an int day with a list of int minute values. Neither the day nor the minutes are
         * range-checked, and duplicate minutes are kept.
         */
        @Protobuf
        final class DaySlots implements Program, Message {
            public final int day;
            public final List<Integer> minutes;

            @JsonCreator
            public DaySlots(@JsonProperty("day") int day,
                            @JsonProperty("minutes") List<Integer> minutes) {
                // minutes must be non-null; an empty list is accepted.
                ProtocolUtil.checkArg(minutes != null, "Minutes cannot be null.");
                this.day = day;
                this.minutes = Collections.unmodifiableList(new ArrayList<>(minutes));
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;

                DaySlots daySlots = (DaySlots) o;

                if (day != daySlots.day) return false;
                return minutes.equals(daySlots.minutes);

            }

            @Override
            public int hashCode() {
                int result = day;
                result = 31 * result + minutes.hashCode();
                return result;
            }
        }

        /**
         * A period bounded by periodFrom and periodTo, plus the per-day slot lists that apply
         * within it.
         */
        @Protobuf
        final class BreakSchedule implements Program, Message {
            public final long periodFrom;
            public final long periodTo;
            public final List<DaySlots> slots;

            @JsonCreator
            public BreakSchedule(@JsonProperty("periodFrom") long periodFrom,
                                 @JsonProperty("periodTo") long periodTo,
                                 @JsonProperty("slots") List<DaySlots> slots) {
                // Unlike the other messages here, this one has no period at the end; only the text
                // differs.
                ProtocolUtil.checkArg(slots != null, "Slots cannot be null");
                // A zero-length period passes: for example, from 100 to 100 is accepted, while
                // from 100 to 99 is refused.
                ProtocolUtil.checkArg(periodTo >= periodFrom, "Invalid schedule.");
                this.periodFrom = periodFrom;
                this.periodTo = periodTo;
                // The list of DaySlots is copied. The DaySlots themselves are immutable, so the
                // whole value cannot change after construction.
                this.slots = Collections.unmodifiableList(new ArrayList<>(slots));
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;

                BreakSchedule schedule = (BreakSchedule) o;

                if (periodFrom != schedule.periodFrom) return false;
                if (periodTo != schedule.periodTo) return false;
                // Slot order matters because List.equals compares elements by position.
                return slots.equals(schedule.slots);

            }

            @Override
            public int hashCode() {
                int result = (int) (periodFrom ^ (periodFrom >>> 32));
                result = 31 * result + (int) (periodTo ^ (periodTo >>> 32));
                result = 31 * result + slots.hashCode();
                return result;
            }
        }

        /**
         * A break, made of a name, a position order, and its required playlist, schedule and
         * options, with an optional key. equals and hashCode leave out key and order, so a stored
         * Break and a copy re-keyed through the three-argument constructor compare equal. Keep
         * equals and hashCode in agreement if fields are added.
         */
        @Protobuf
        final class Break implements Program, Message {
            @Optional
            public final String key;
            public final String name;
            public final int order;
            public final BreakPlaylist breakPlaylist;
            public final BreakSchedule breakSchedule;
            public final BreakOptions breakOptions;

            /**
             * Copies name, playlist, schedule and options from other while replacing both key and
             * order. other must be non-null because its fields are read directly.
             */
            public Break(String key, int order, Break other) {
                this(key, other.name, order, other.breakPlaylist, other.breakSchedule, other.breakOptions);
            }

            @JsonCreator
            public Break(@JsonProperty("key") String key,
                         @JsonProperty("name") String name,
                         @JsonProperty("order") int order,
                         @JsonProperty("breakPlaylist") BreakPlaylist breakPlaylist,
                         @JsonProperty("breakSchedule") BreakSchedule breakSchedule,
                         @JsonProperty("breakOptions") BreakOptions breakOptions) {
                // The name and the three parts are checked in this order before any field is set.
                // key may be null, and order has no range.
                ProtocolUtil.checkArg(name != null, "Name cannot be null.");
                ProtocolUtil.checkArg(breakPlaylist != null, "Playlist cannot be null.");
                ProtocolUtil.checkArg(breakSchedule != null, "BreakSchedule cannot be null.");
                ProtocolUtil.checkArg(breakOptions != null, "BreakOptions cannot be null.");
                this.key = key;
                this.name = name;
                this.order = order;
                this.breakPlaylist = breakPlaylist;
                this.breakSchedule = breakSchedule;
                this.breakOptions = breakOptions;
            }

            /**
             * Compares only content fields. For example, two Breaks with keys "a" and "b" and
             * orders 1 and 2 but the same name and parts are equal.
             */
            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;

                Break aBreak = (Break) o;

                if (!name.equals(aBreak.name)) return false;
                if (!breakPlaylist.equals(aBreak.breakPlaylist)) return false;
                if (!breakSchedule.equals(aBreak.breakSchedule)) return false;
                return breakOptions.equals(aBreak.breakOptions);

            }

            /**
             * Uses the same four fields as equals, so the rule that equal objects have equal
             * hashes holds even when key or order differ.
             */
            @Override
            public int hashCode() {
                int result = name.hashCode();
                result = 31 * result + breakPlaylist.hashCode();
                result = 31 * result + breakSchedule.hashCode();
                result = 31 * result + breakOptions.hashCode();
                return result;
            }

            /**
             * Unlike equals, the text includes key and order, so two equal Breaks can print
             * differently.
             */
            @Override
            public String toString() {
                return String.format("Break{key='%s', name='%s', order=%d, breakPlaylist=%s, breakSchedule=%s, breakOptions=%s}",
                        key, name, order, breakPlaylist, breakSchedule, breakOptions);
            }
        }

        /**
         * Names the playlist source of a schedule by a type and an option string, with a shuffle
         * flag and an optional owner.
         */
        @Protobuf
        final class SchedulePlaylist implements Program, Message {
            public final SchedulePlaylistType type;
            public final String option;
            public final boolean shuffle;
            @Optional
            public final String owner;

            /**
             * Three-argument form that leaves owner null.
             */
            public SchedulePlaylist(SchedulePlaylistType type, String option, boolean shuffle) {
                this(type, option, shuffle, null);
            }

            @JsonCreator
            public SchedulePlaylist(@JsonProperty("type") SchedulePlaylistType type,
                                    @JsonProperty("option") String option,
                                    @JsonProperty("shuffle") boolean shuffle,
                                    @JsonProperty("owner") String owner) {
                // type is checked first because the STREAM comparison below depends on it.
                ProtocolUtil.checkArg(type != null, "Type cannot be null.");
                ProtocolUtil.checkArg(option != null, "Option cannot be null.");
                // Only STREAM options are parsed as URLs. For BLEND and TAG, any non-null string
                // passes, including an empty one.
                if (SchedulePlaylistType.STREAM.equals(type)) {
                    ProtocolUtil.checkArg(Program.Util.isValid(option), "Malformed url.");
                }
                this.option = option;
                this.type = type;
                this.shuffle = shuffle;
                this.owner = owner;
            }

            /**
             * All four fields take part, and owner is compared null-safely.
             */
            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;

                SchedulePlaylist that = (SchedulePlaylist) o;

                if (shuffle != that.shuffle) return false;
                // Enum constants are singletons, so == comparison is exact here.
                if (type != that.type) return false;
                if (!option.equals(that.option)) return false;
                return owner != null ? owner.equals(that.owner) : that.owner == null;

            }

            @Override
            public int hashCode() {
                int result = type.hashCode();
                result = 31 * result + option.hashCode();
                result = 31 * result + (shuffle ? 1 : 0);
                result = 31 * result + (owner != null ? owner.hashCode() : 0);
                return result;
            }
        }

        /**
         * How a schedule repeats. It holds a repeat mode, an interval count, the day list, and an
         * end given either as a number of occurrences or as a date.
         */
        @Protobuf
        final class ScheduleRecurrence implements Program, Message {
            public final RecurrenceRepeat repeats;
            public final int repeatsEvery;
            public final List<Integer> repeatsDays;
            public final RecurrenceEnd endType;
            public final int endOccurrences;
            public final long endDate;

            @JsonCreator
            public ScheduleRecurrence(@JsonProperty("repeats") RecurrenceRepeat repeats,
                                      @JsonProperty("repeatsEvery") int repeatsEvery,
                                      @JsonProperty("repeatsDays") List<Integer> repeatsDays,
                                      @JsonProperty("endType") RecurrenceEnd endType,
                                      @JsonProperty("endOccurrences") int endOccurrences,
                                      @JsonProperty("endDate") long endDate) {
                // The two enums and the day list must be present. repeatsEvery, endOccurrences and
                // endDate are not range-checked, so zero or negative values pass.
                ProtocolUtil.checkArg(repeats != null, "Repeats cannot be null.");
                ProtocolUtil.checkArg(repeatsDays != null, "Repeats days cannot be null.");
                ProtocolUtil.checkArg(endType != null, "EndType cannot be null.");
                this.repeats = repeats;
                this.repeatsEvery = repeatsEvery;
                // The day list is copied and made unmodifiable. An empty list is accepted, and
                // duplicates are kept.
                this.repeatsDays = Collections.unmodifiableList(new ArrayList<>(repeatsDays));
                this.endType = endType;
                this.endOccurrences = endOccurrences;
                this.endDate = endDate;
            }

            /**
             * Compares all six fields, so two recurrences that differ only in the unused end
             * value, such as endDate under OCCURRENCES, are still unequal.
             */
            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;

                ScheduleRecurrence that = (ScheduleRecurrence) o;

                if (repeatsEvery != that.repeatsEvery) return false;
                if (endOccurrences != that.endOccurrences) return false;
                if (endDate != that.endDate) return false;
                if (repeats != that.repeats) return false;
                if (!repeatsDays.equals(that.repeatsDays)) return false;
                return endType == that.endType;

            }

            @Override
            public int hashCode() {
                int result = repeats.hashCode();
                result = 31 * result + repeatsEvery;
                result = 31 * result + repeatsDays.hashCode();
                result = 31 * result + endType.hashCode();
                result = 31 * result + endOccurrences;
                result = 31 * result + (int) (endDate ^ (endDate >>> 32));
                return result;
            }
        }

        /**
         * A scheduled program, made of a name, an order, a playlist, a start and end, a
         * recurrence, and optional key, color, record flag and meta text. As with Break, equals
         * and hashCode skip key and order.
         */
        @Protobuf
        final class Schedule implements Program, Message {
            @Optional
            public final String key;
            public final String name;
            public final int order;
            public final SchedulePlaylist playlist;
            public final long starts;
            public final long ends;
            @Optional
            public final String color;
            public final ScheduleRecurrence recurrence;
            @Optional
            public final Boolean record;
            @Optional
            public final String meta;

            /**
             * Re-keys and re-orders other while copying every other field. The record value is
             * unboxed when it is passed on to the main constructor.
             */
            public Schedule(String key, int order, Schedule other) {
                this(key, other.name, order, other.playlist, other.starts, other.ends, other.color, other.recurrence, other.record, other.meta);
            }

            /**
             * Shortcut constructor that sets order to -1, leaves color and meta null, and sets
             * record to false.
             */
            public Schedule(String key, String name, SchedulePlaylist playlist, long starts, long ends, ScheduleRecurrence recurrence) {
                this(key, name, -1, playlist, starts, ends, null, recurrence, false, null);
            }

            /**
             * record is taken as a primitive boolean and boxed into the Boolean field, so the
             * field is never null here even though it is marked Optional. The unboxing in hashCode
             * depends on that.
             */
            @JsonCreator
            public Schedule(@JsonProperty("key") String key,
                            @JsonProperty("name") String name,
                            @JsonProperty("order") int order,
                            @JsonProperty("playlist") SchedulePlaylist playlist,
                            @JsonProperty("starts") long starts,
                            @JsonProperty("ends") long ends,
                            @JsonProperty("color") String color,
                            @JsonProperty("recurrence") ScheduleRecurrence recurrence,
                            @JsonProperty("record") boolean record,
                            @JsonProperty("meta") String meta) {
                // The checks run before any field is assigned: name, playlist and recurrence must
                // be present.
                ProtocolUtil.checkArg(name != null, "Name cannot be null.");
                ProtocolUtil.checkArg(playlist != null, "Playlist cannot be null.");
                ProtocolUtil.checkArg(recurrence != null, "Recurrence cannot be null.");
                // ends may equal starts but not come before it. For example, starts 500 and ends
                // 500 passes, while ends 499 does not.
                ProtocolUtil.checkArg(ends >= starts, "Invalid schedule.");
                this.key = key;
                this.name = name;
                this.order = order;
                this.playlist = playlist;
                this.starts = starts;
                this.ends = ends;
                this.color = color;
                this.recurrence = recurrence;
                this.record = record;
                this.meta = meta;
            }

            /**
             * Leaves key and order out, so a schedule moved to another position or given a new key
             * still equals its former self.
             */
            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;

                Schedule schedule = (Schedule) o;

                if (starts != schedule.starts) return false;
                if (ends != schedule.ends) return false;
                if (record != schedule.record) return false;
                if (!name.equals(schedule.name)) return false;
                if (!playlist.equals(schedule.playlist)) return false;
                // color is compared null-safely: two nulls match, but null against a value does
                // not.
                if (color != null ? !color.equals(schedule.color) : schedule.color != null) return false;
                if (!recurrence.equals(schedule.recurrence)) return false;
                return meta != null ? meta.equals(schedule.meta) : schedule.meta == null;

            }

            /**
             * Uses the same eight fields as equals. record is unboxed, which relies on the
             * constructor never leaving it null.
             */
            @Override
            public int hashCode() {
                int result = name.hashCode();
                result = 31 * result + playlist.hashCode();
                result = 31 * result + (int) (starts ^ (starts >>> 32));
                result = 31 * result + (int) (ends ^ (ends >>> 32));
                result = 31 * result + (color != null ? color.hashCode() : 0);
                result = 31 * result + recurrence.hashCode();
                result = 31 * result + (record ? 1 : 0);
                result = 31 * result + (meta != null ? meta.hashCode() : 0);
                return result;
            }

            /**
             * Prints key and order, which equals ignores, so log output can tell apart objects
             * that compare equal.
             */
            @Override
            public String toString() {
                return String.format(
                        "Schedule{key='%s', name='%s', order=%d, playlist=%s, starts=%d, ends=%d, color='%s', recurrence=%s, record=%s, meta=%s}",
                        key, name, order, playlist, starts, ends, color, recurrence, record, meta);
            }
        }

        final class PlayNow implements Program, Act {
            public final String uri;

            @JsonCreator
            public PlayNow(@JsonProperty("uri") String uri) {
                // Rejects a null or unparsable uri before the field is set, using the same rule as
                // STREAM playlists.
                ProtocolUtil.checkArg(Program.Util.isValid(uri), "Malformed url.");
                this.uri = uri;
            }
        }

        /**
         * Carries no data. The private constructor makes SINGLETON the only instance.
         */
        final class ReadNowPlaying implements Program, Act {
            public static final ReadNowPlaying SINGLETON = new ReadNowPlaying();

            private ReadNowPlaying() {
            }
        }

        /**
         * The uri is stored as given, with no validation and no null check.
         */
        final class NowPlaying implements Program, Feedback {
            public final String uri;

            @JsonCreator
            public NowPlaying(@JsonProperty("uri") String uri) {
                this.uri = uri;
            }
        }

        /**
         * Field-less command whose only instance is SINGLETON.
         */
        final class StopNow implements Program, Act {
            public static final StopNow SINGLETON = new StopNow();

            private StopNow() {
            }
        }

        /**
         * Holds a uri string, stored unchecked just as in NowPlaying.
         */
        final class NowStopped implements Program, Feedback {
            public final String uri;

            @JsonCreator
            public NowStopped(@JsonProperty("uri") String uri) {
                this.uri = uri;
            }
        }

        /**
         * Has no fields and serves only as a holder for the static URL check used by
         * SchedulePlaylist and PlayNow.
         */
        final class Util implements Program {

            public static boolean isValid(String url) {
                try {
                    //noinspection ResultOfMethodCallIgnored
                    new URL(url);
                    // The second parse catches strings that URL accepts but that break URI syntax,
                    // so both views of the address agree.
                    URI.create(url);
                    return true;
                } catch (Exception ignored) {
                    return false;
                }
            }
        }
    }

    /**
     * Groups the media library messages: track metadata and cue points, tags with their track sets
     * and shuffled indexes, blends of weighted tags, track lists, and the requests and results
     * about them.
     */
    interface Library extends FluoBox {

        /**
         * Metadata for one track as read from JSON. Unknown JSON properties are ignored, so extra
         * fields from a source do not break parsing. Only guid is required.
         */
        @Protobuf
        @JsonIgnoreProperties(ignoreUnknown = true)
        final class TrackMetadata implements Library, Message {
            private static final long serialVersionUID = 1L;
            public final String guid;
            @Optional
            public final String date;
            @Optional
            public final String album;
            @Optional
            public final String artist;
            @Optional
            public final String title;
            public final int durationsecs;
            public final List<String> tags;
            @Optional
            public final CuePoints cuePoints;
            @Optional
            public final Double loudness;
            @Optional
            public final Integer bpm;
            @Optional
            public final Long created;
            @Optional
            public final Long updated;
            @Optional
            public final Long deleted;
            @Optional
            public final String coverUrl;
            @Optional
            public final String key;

            /**
             * JSON names differ from field names in two places: the JSON property dateadded fills
             * date, and cue_points fills cuePoints. Renaming either parameter annotation changes
             * which input key is read.
             */
            @JsonCreator
            public TrackMetadata(@JsonProperty("guid") String guid,
                                 @JsonProperty("dateadded") String dateadded,
                                 @JsonProperty("album") String album,
                                 @JsonProperty("artist") String artist,
                                 @JsonProperty("title") String title,
                                 @JsonProperty("durationsecs") int durationsecs,
                                 @JsonProperty("tags") List<String> tags,
                                 @JsonProperty("cue_points") CuePoints cuePoints,
                                 @JsonProperty("loudness") Double loudness,
                                 @JsonProperty("bpm") Integer bpm,
                                 @JsonProperty("created") Long created,
                                 @JsonProperty("updated") Long updated,
                                 @JsonProperty("deleted") Long deleted,
                                 @JsonProperty("coverUrl") String coverUrl,
                                 @JsonProperty("key") String key) {
                // guid is the only mandatory value; every other field may be null, or zero in the
                // case of durationsecs.
                ProtocolUtil.checkArg(guid != null, "guid cannot be null");
                this.guid = guid;
                this.date = dateadded;
                this.album = album;
                this.artist = artist;
                this.title = title;
                this.durationsecs = durationsecs;
                // A missing tag list becomes an empty list, so tags is never null. A given list is
                // copied and made unmodifiable.
                this.tags = tags == null ? Collections.<String>emptyList() : Collections.unmodifiableList(new ArrayList<>(tags));
                this.cuePoints = cuePoints;
                this.loudness = loudness;
                this.bpm = bpm;
                this.created = created;
                this.updated = updated;
                this.deleted = deleted;
                this.coverUrl = coverUrl;
                this.key = key;
            }

            /**
             * Returns only the guid, so logs show the identifier rather than the full metadata.
             */
            @Override
            public String toString() {
                return guid;
            }
        }

        /**
         * Four optional boxed longs read from the JSON names in_start, in_duration, out_start and
         * out_duration. Nothing relates them or checks their ranges.
         */
        @Protobuf
        final class CuePoints implements Library, Message {
            @Optional
            public final Long in;
            @Optional
            public final Long inLength;
            @Optional
            public final Long out;
            @Optional
            public final Long outLength;

            @JsonCreator
            public CuePoints(@JsonProperty("in_start") Long in,
                             @JsonProperty("in_duration") Long inLength,
                             @JsonProperty("out_start") Long out,
                             @JsonProperty("out_duration") Long outLength) {
                this.in = in;
                this.inLength = inLength;
                this.out = out;
                this.outLength = outLength;
            }
        }

        /**
         * A named set of track guids with optional timestamps. Unlike most types here, it throws
         * IllegalArgumentException itself instead of calling ProtocolUtil.checkArg, and it reports
         * all three null checks with one message.
         */
        @Protobuf
        final class Tag implements Library, Message {
            public final String key;
            public final String name;
            public final List<String> tracks;
            @Optional
            public final Long created;
            @Optional
            public final Long updated;

            @JsonCreator
            public Tag(@JsonProperty("key") String key,
                       @JsonProperty("name") String name,
                       @JsonProperty("tracks") Collection<String> tracks,
                       @JsonProperty("created") Long created,
                       @JsonProperty("updated") Long updated) {
                // key, name and tracks are checked together, so the message does not say which of
                // the three was null.
                if (key == null || name == null || tracks == null) {
                    throw new IllegalArgumentException("Null parameter(s).");
                }
                this.key = key;
                this.name = name;
                // Accepts any Collection, including the HashSet from MutableTag, and keeps it as a
                // list in that collection's iteration order.
                this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
                this.created = created;
                this.updated = updated;
            }
        }

        /**
         * Editable form of Tag for adding and removing tracks one at a time. tracks is a HashSet,
         * so duplicate guids collapse, and the original order is not kept when immutable() builds
         * the list.
         */
        final class MutableTag {
            public String key;
            public String name;
            public Set<String> tracks;
            public Long created;
            public Long updated;

            /**
             * Goes through Tag's constructor, so a null key or name fails here with
             * IllegalArgumentException, just as it would for a Tag.
             */
            public MutableTag(String key, String name) {
                this(new Tag(key, name, new ArrayList<String>(), null, null));
            }

            /**
             * The track set is copied into a new HashSet, so edits here never reach the source
             * Tag, whose list is unmodifiable anyway.
             */
            public MutableTag(Tag tag) {
                key = tag.key;
                name = tag.name;
                tracks = new HashSet<>(tag.tracks);
                created = tag.created;
                updated = tag.updated;
            }

            /**
             * Builds a fresh Tag on each call. Tag copies the set, so the result stays fixed even
             * as this object keeps changing.
             */
            public Tag immutable() {
                return new Tag(key, name, tracks, created, updated);
            }

            /**
             * Adding a guid that is already present changes nothing, timestamps included.
             * Otherwise created is filled only while it is still null, and updated follows the
             * most recently added track. For example, on an empty tag, adding a track with created
             * 10 and updated 50 gives created 50 and updated 50. Adding another track with updated
             * 70 then keeps created at 50 and sets updated to 70.
             */
            public void add(TrackMetadata metadata) {
                if (!tracks.add(metadata.guid)) return;
                // the first added track's update time is preferred, its creation time is the fallback
                if (created == null) created = metadata.updated;
                if (created == null) created = metadata.created;
                // The track's updated value is taken even when it is null, and a null here clears
                // any earlier value.
                updated = metadata.updated;
            }

            /**
             * Removing a guid that is absent changes nothing. Otherwise updated becomes the
             * track's deleted value, which may be null. created is never touched on removal, even
             * when the set becomes empty.
             */
            public void remove(TrackMetadata metadata) {
                if (!tracks.remove(metadata.guid)) return;
                updated = metadata.deleted;
            }
        }

        /**
         * One weighted tag inside a Blend. The tag must be present and the weight must be above
         * zero.
         */
        @Protobuf
        final class Element implements Library, Message {
            public final String tag;
            public final double weight;

            @JsonCreator
            public Element(@JsonProperty("tag") String tag,
                           @JsonProperty("weight") double weight) {
                // tag is checked first and assigned before the weight test, so the weight failure
                // below happens on a partly initialised object that is then discarded.
                ProtocolUtil.checkArg(tag != null, "Tag cannot be null.");
                this.tag = tag;
                // Zero and negative weights are refused with IllegalStateException rather than
                // through checkArg. For example, 0.5 passes, while 0.0 and -1.0 fail.
                if (weight <= 0.0) {
                    throw new IllegalStateException("weight cannot be negative or zero.");
                }
                this.weight = weight;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;

                Element element = (Element) o;

                // Double.compare gives an exact bitwise-style comparison of the weights, which
                // matches the doubleToLongBits hashing below.
                if (Double.compare(element.weight, weight) != 0) return false;
                return tag.equals(element.tag);

            }

            @Override
            public int hashCode() {
                int result = tag.hashCode();
                // Hashes the double through its IEEE bit pattern, then folds the 64 bits to 32 the
                // same way as the long fields elsewhere.
                long temp = Double.doubleToLongBits(weight);
                result = 31 * result + (int) (temp ^ (temp >>> 32));
                return result;
            }
        }

        /**
         * A named, ordered list of weighted tag Elements. equals and hashCode use only name and
         * elements, so key and order do not affect equality.
         */
        @Protobuf
        final class Blend implements Library, Message {
            @Optional
            public final String key;
            public final String name;
            public final int order;
            public final List<Element> elements;

            /**
             * Re-keys other while keeping its name, order and elements. Unlike the Break and
             * Schedule copy constructors, the order is not replaced.
             */
            public Blend(String key, Blend other) {
                this(key, other.name, other.order, other.elements);
            }

            @JsonCreator
            public Blend(@JsonProperty("key") String key,
                         @JsonProperty("name") String name,
                         @JsonProperty("order") int order,
                         @JsonProperty("elements") List<Element> elements) {
                // name and elements must be present; an empty element list is accepted.
                ProtocolUtil.checkArg(name != null, "Name cannot be null.");
                ProtocolUtil.checkArg(elements != null, "Elements cannot be null.");
                this.key = key;
                this.name = name;
                this.order = order;
                // The element order is kept and counts in equals, so the same elements in another
                // order make a different Blend.
                this.elements = Collections.unmodifiableList(new ArrayList<>(elements));
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;

                Blend blend = (Blend) o;

                if (!name.equals(blend.name)) return false;
                return elements.equals(blend.elements);

            }

            @Override
            public int hashCode() {
                int result = name.hashCode();
                result = 31 * result + elements.hashCode();
                return result;
            }
        }

        /**
         * Pairs a tag with an int named i and a list of Integer indexes. It can be built either
         * fresh from a size or from previously saved values.
         */
        @Protobuf
        final class TagIndex implements Library, Message {
            public final String tag;
            public final int i;
            public final List<Integer> indexes;

            /**
             * Builds the list 0 to size - 1 and shuffles it with Collections.shuffle's default
             * random source, so two calls with the same size usually give different orders. For
             * example, a size of 3 may give [2, 0, 1]. A size of zero or less gives an empty list,
             * and i starts at 0.
             */
            public TagIndex(String tag, int size) {
                List<Integer> indexes = new ArrayList<>();
                for (int i = 0; i < size; i++) {
                    indexes.add(i);
                }
                // The shuffle has to come before wrapping, because the unmodifiable view below
                // refuses any reordering.
                Collections.shuffle(indexes);
                this.i = 0;
                this.tag = tag;
                this.indexes = Collections.unmodifiableList(indexes);
            }

            /**
             * Restores a TagIndex from saved values and copies the indexes. i is taken as given,
             * with no check against the list length.
             */
            public TagIndex(String tag, int i, List<Integer> indexes) {
                this.i = i;
                this.indexes = Collections.unmodifiableList(new ArrayList<>(indexes));
                this.tag = tag;
            }
        }

        /**
         * A named, ordered list of track references with an optional key. The constructor checks
         * nothing and keeps the tracks list passed in without copying it, so later changes to the
         * caller's list are visible through this object.
         */
        @Protobuf
        final class TrackList implements Library, Message {
            @Optional
            public final String key;
            public final String name;
            public final int order;
            public final List<String> tracks;

            @JsonCreator
            public TrackList(@JsonProperty("key") String key,
                             @JsonProperty("name") String name,
                             @JsonProperty("order") int order,
                             @JsonProperty("tracks") List<String> tracks) {
                this.key = key;
                this.name = name;
                this.order = order;
                this.tracks = tracks;
            }

            /**
             * Compares only name and tracks, so key and order do not affect equality, as in Blend.
             */
            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;

                TrackList trackList = (TrackList) o;

                if (!name.equals(trackList.name)) return false;
                return tracks.equals(trackList.tracks);

            }

            @Override
            public int hashCode() {
                int result = name.hashCode();
                result = 31 * result + tracks.hashCode();
                return result;
            }
        }

        /**
         * Field-less request whose private constructor leaves SINGLETON as its only instance.
         */
        @Protobuf
        final class ListBlends implements Library, Act {
            public static final ListBlends SINGLETON = new ListBlends();

            private ListBlends() {
            }
        }

        @Protobuf
        final class ListTrackLists implements Library, Act {
            public static final ListTrackLists SINGLETON = new ListTrackLists();

            private ListTrackLists() {
            }
        }

        /**
         * Carries a Sync.LibrarySync, which pairs a library id with a long updated value.
         */
        @Protobuf
        final class ListMetadata implements Library, Act {
            public final Sync.LibrarySync library;

            public ListMetadata(Sync.LibrarySync library) {
                this.library = library;
            }
        }

        @Protobuf
        final class ReadBlend implements Library, Act {
            public final String key;

            public ReadBlend(String key) {
                this.key = key;
            }
        }

        @Protobuf
        final class UpdateBlend implements Library, Act {
            public final Blend blend;

            public UpdateBlend(Blend blend) {
                this.blend = blend;
            }
        }

        @Protobuf
        final class DeleteBlend implements Library, Act {
            public final String key;

            public DeleteBlend(String key) {
                this.key = key;
            }
        }

        @Protobuf
        final class ReadTrackList implements Library, Act {
            public final String key;

            public ReadTrackList(String key) {
                this.key = key;
            }
        }

        @Protobuf
        final class CreateTrackList implements Library, Act {
            public final TrackList trackList;

            public CreateTrackList(TrackList trackList) {
                this.trackList = trackList;
            }
        }

        @Protobuf
        final class UpdateTrackList implements Library, Act {
            public final TrackList trackList;

            public UpdateTrackList(TrackList trackList) {
                this.trackList = trackList;
            }
        }

        @Protobuf
        final class DeleteTrackList implements Library, Act {
            public final String key;

            public DeleteTrackList(String key) {
                this.key = key;
            }
        }

        /**
         * One batch of TrackMetadata with a library id and a last flag. The metadata collection is
         * copied, and libraryId and last are stored as given.
         */
        @Protobuf
        final class MetadataListed implements Library, Feedback {
            public final String libraryId;
            public final List<TrackMetadata> metadata;
            public final boolean last;

            public MetadataListed(String libraryId, Collection<TrackMetadata> metadata, boolean last) {
                this.libraryId = libraryId;
                this.metadata = Collections.unmodifiableList(new ArrayList<>(metadata));
                this.last = last;
            }
        }

        /**
         * Names a blend by key. The matching DefaultBlendSet marks its key as Optional, while this
         * one does not.
         */
        @Protobuf
        final class SetDefaultBlend implements Library, Act {
            public final String key;

            public SetDefaultBlend(String key) {
                this.key = key;
            }
        }

        /**
         * Copies the blends into an unmodifiable list, in the collection's iteration order.
         */
        @Protobuf
        final class BlendsListed implements Library, Feedback {
            public final List<Blend> blends;

            public BlendsListed(Collection<Blend> blends) {
                this.blends = Collections.unmodifiableList(new ArrayList<>(blends));
            }
        }

        /**
         * blend is Optional, so readers must handle null.
         */
        @Protobuf
        final class BlendRead implements Library, Feedback {
            @Optional
            public final Blend blend;

            public BlendRead(Blend blend) {
                this.blend = blend;
            }
        }

        @Protobuf
        final class BlendUpdated implements Library, Feedback {
            @Optional
            public final Blend blend;

            public BlendUpdated(Blend blend) {
                this.blend = blend;
            }
        }

        /**
         * key is Optional here, unlike the key in DeleteBlend.
         */
        @Protobuf
        final class BlendDeleted implements Library, Feedback {
            @Optional
            public final String key;

            public BlendDeleted(String key) {
                this.key = key;
            }
        }

        @Protobuf
        final class CreateBlend implements Library, Act {
            public final Blend blend;

            public CreateBlend(Blend blend) {
                this.blend = blend;
            }
        }

        @Protobuf
        final class BlendCreated implements Library, Feedback {
            @Optional
            public final Blend blend;

            public BlendCreated(Blend blend) {
                this.blend = blend;
            }
        }

        /**
         * key is Optional, so this message can carry no blend key at all.
         */
        @Protobuf
        final class DefaultBlendSet implements Library, Feedback {
            @Optional
            public final String key;

            public DefaultBlendSet(String key) {
                this.key = key;
            }
        }

        final class ListTags implements Library, Act {
            public static final ListTags SINGLETON = new ListTags();

            private ListTags() {
            }
        }

        /**
         * The url string is stored without the Util.isValid check that PlayNow applies.
         */
        final class ReadMetadata implements Library, Act {
            public final String url;

            public ReadMetadata(String url) {
                this.url = url;
            }
        }

        /**
         * metadata is not marked Optional, unlike the single-item payloads in BlendRead and
         * TagRead.
         */
        final class MetadataRead implements Library, Feedback {
            public final TrackMetadata metadata;

            public MetadataRead(TrackMetadata metadata) {
                this.metadata = metadata;
            }
        }

        final class ReadTag implements Library, Act {
            public final String key;

            public ReadTag(String key) {
                this.key = key;
            }
        }

        /**
         * tag is Optional and may be null.
         */
        final class TagRead implements Library, Feedback {
            @Optional
            public final Tag tag;

            public TagRead(Tag tag) {
                this.tag = tag;
            }
        }

        /**
         * Copies the tags into an unmodifiable list; a null collection fails in the ArrayList
         * constructor.
         */
        final class TagsListed implements Library, Feedback {
            public final List<Tag> tags;

            public TagsListed(Collection<Tag> tags) {
                this.tags = Collections.unmodifiableList(new ArrayList<>(tags));
            }
        }

        /**
         * Copies the TagIndex collection. Each TagIndex is itself immutable, so the batch cannot
         * change afterwards.
         */
        final class UpdateTagIndexes implements Library, Act {
            public final List<TagIndex> indexes;

            public UpdateTagIndexes(Collection<TagIndex> indexes) {
                this.indexes = Collections.unmodifiableList(new ArrayList<>(indexes));
            }
        }

        /**
         * Copies the list of TrackList references. The TrackLists themselves may still share
         * mutable track lists with their creators.
         */
        @Protobuf
        final class TrackListsListed implements Library, Feedback {
            public final List<TrackList> trackLists;

            public TrackListsListed(Collection<TrackList> trackLists) {
                this.trackLists = Collections.unmodifiableList(new ArrayList<>(trackLists));
            }
        }

        /**
         * trackList is not marked Optional, unlike the payload of BlendRead.
         */
        @Protobuf
        final class TrackListRead implements Library, Feedback {
            public final TrackList trackList;

            public TrackListRead(TrackList trackList) {
                this.trackList = trackList;
            }
        }

        @Protobuf
        final class TrackListUpdated implements Library, Feedback {
            public final TrackList trackList;

            public TrackListUpdated(TrackList trackList) {
                this.trackList = trackList;
            }
        }

        /**
         * Carries only the key, which is not marked Optional here.
         */
        @Protobuf
        final class TrackListDeleted implements Library, Feedback {
            public final String key;

            public TrackListDeleted(String key) {
                this.key = key;
            }
        }

        @Protobuf
        final class TrackListCreated implements Library, Feedback {
            public final TrackList trackList;

            public TrackListCreated(TrackList trackList) {
                this.trackList = trackList;
            }
        }

        /**
         * Identifies a track list and a track by plain strings, neither of which is checked.
         */
        final class AddTrack implements Library, Act {
            public final String trackList;
            public final String track;

            public AddTrack(String trackList, String track) {
                this.trackList = trackList;
                this.track = track;
            }
        }

        final class TrackAdded implements Library, Feedback {
            public final String trackList;
            public final String track;

            public TrackAdded(String trackList, String track) {
                this.trackList = trackList;
                this.track = track;
            }
        }

        /**
         * Same shape as AddTrack, with both strings stored unchecked.
         */
        final class RemoveTrack implements Library, Act {
            public final String trackList;
            public final String track;

            public RemoveTrack(String trackList, String track) {
                this.trackList = trackList;
                this.track = track;
            }
        }

        final class TrackRemoved implements Library, Feedback {
            public final String trackList;
            public final String track;

            public TrackRemoved(String trackList, String track) {
                this.trackList = trackList;
                this.track = track;
            }
        }

        /**
         * Implements none of the FluoBox interfaces, so an instanceof Library test does not match
         * it or TracksListed. The private constructor leaves SINGLETON as its only instance.
         */
        final class ListNextTracks {
            public static final ListNextTracks SINGLETON = new ListNextTracks();

            private ListNextTracks() {
            }
        }

        /**
         * Copies the tracks into an unmodifiable list; a null list fails in the ArrayList
         * constructor.
         */
        final class TracksListed {
            public final List<String> tracks;

            public TracksListed(List<String> tracks) {
                this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
            }
        }
    }

    /**
     * Groups the device management messages: settings and their parts, profile and access rights,
     * activation and credentials, licence, sync options and state, version checks, radio and
     * automation switches, and preset cloning.
     */
    interface Manage extends FluoBox {

        /**
         * Name of the system property that Activation and SyncOptions read when no URL is given.
         * System.getProperty returns null when the property is not set, so the fallback value can
         * still be null.
         */
        String REMOTE_MANAGER_URL = "box.remote.manager";
        String MEDIA_SPACE_LIMIT = "com.belnovik.media.space.limit";
        String REPORT_SPACE_LIMIT = "com.belnovik.box.report.limit";

        /**
         * Collects Settings from several sources. The first source to set a field wins, because
         * merge fills only fields that are still null, while libraries are combined into a union.
         */
        final class MutableSettings {

            public String key;
            /**
             * Starts as an empty HashSet so merge can add to it directly. Duplicate library ids
             * collapse, and the order of the source lists is lost.
             */
            public Set<String> libraries = new HashSet<>();
            public String defaultBlend;
            public Boolean automation;
            public CrossfadeOptions crossfade;
            public RepeatOptions repeatOptions;
            public SyncOptions sync;
            public String presetChannelRoot;
            public String presetChannel;
            public StorageOptions storage;
            public NetworkOptions network;
            public String timezone;
            public String portalRoot;

            public MutableSettings() {
            }

            /**
             * Equivalent to merging settings into an empty instance. A null settings fails on the
             * first field read.
             */
            public MutableSettings(Settings settings) {
                this.merge(settings);
            }

            /**
             * Builds a Settings from the current fields and turns the libraries set into a list in
             * HashSet iteration order; the Settings constructor then copies that list again.
             */
            public Settings immutable() {
                return new Settings(key, new ArrayList<>(libraries), defaultBlend, automation,
                        crossfade, repeatOptions, sync, presetChannelRoot,
                        presetChannel, storage, network, timezone, portalRoot);
            }

            /**
             * Fills only the fields that are still null and adds all libraries. For example, with
             * key "a" and libraries {x}, merging a Settings with key "b" and libraries [x, y]
             * keeps key "a" and gives libraries {x, y}. A merge can never clear a field back to
             * null.
             */
            public void merge(Settings settings) {
                // Reading settings.key first means a null argument fails here before anything in
                // this object changes.
                if (key == null) key = settings.key;
                libraries.addAll(settings.libraries);
                if (defaultBlend == null) defaultBlend = settings.defaultBlend;
                if (automation == null) automation = settings.automation;
                if (crossfade == null) crossfade = settings.crossfade;
                if (sync == null) sync = settings.sync;
                if (repeatOptions == null) repeatOptions = settings.repeatOptions;
                if (presetChannelRoot == null) presetChannelRoot = settings.presetChannelRoot;
                if (presetChannel == null) presetChannel = settings.presetChannel;
                if (storage == null) storage = settings.storage;
                if (network == null) network = settings.network;
                if (timezone == null) timezone = settings.timezone;
                if (portalRoot == null) portalRoot = settings.portalRoot;
            }
        }

        /**
         * Immutable device settings. Every field except libraries may be null, and equals and
         * hashCode cover all thirteen fields, key included.
         */
        @Protobuf
        final class Settings implements Manage, Message {
            @Optional
            public final String key;
            public final List<String> libraries;
            @Optional
            public final String defaultBlend;
            @Optional
            public final Boolean automation;
            @Optional
            public final CrossfadeOptions crossfade;
            @Optional
            public final RepeatOptions repeatOptions;
            @Optional
            public final SyncOptions sync;
            @Optional
            public final String presetChannelRoot;
            @Optional
            public final String presetChannel;
            @Optional
            public final StorageOptions storage;
            @Optional
            public final NetworkOptions network;
            @Optional
            public final String timezone;
            @Optional
            public final String portalRoot;

            /**
             * No-argument form with every field null. libraries still ends up as an empty list
             * because of the constructor's null handling.
             */
            public Settings() {
                this(null, null, null, null, null, null, null, null, null, null, null, null, null);
            }

            @JsonCreator
            public Settings(@JsonProperty("key") String key,
                            @JsonProperty("libraries") List<String> libraries,
                            @JsonProperty("defaultBlend") String defaultBlend,
                            @JsonProperty("automation") Boolean automation,
                            @JsonProperty("crossfade") CrossfadeOptions crossfade,
                            @JsonProperty("repeatOptions") RepeatOptions repeatOptions,
                            @JsonProperty("sync") SyncOptions sync,
                            @JsonProperty("presetChannelRoot") String presetChannelRoot,
                            @JsonProperty("presetChannel") String presetChannel,
                            @JsonProperty("storage") StorageOptions storage,
                            @JsonProperty("network") NetworkOptions network,
                            @JsonProperty("timezone") String timezone,
                            @JsonProperty("portalRoot") String portalRoot) {
                this.key = key;
                this.defaultBlend = defaultBlend;
                this.crossfade = crossfade;
                // A missing libraries list becomes an empty unmodifiable list, so libraries is
                // never null and its null branches in equals and hashCode are never taken.
                this.libraries = Collections.unmodifiableList(libraries == null ? new ArrayList<>() : new ArrayList<>(libraries));
                this.automation = automation;
                this.repeatOptions = repeatOptions;
                this.sync = sync;
                this.presetChannelRoot = presetChannelRoot;
                this.presetChannel = presetChannel;
                this.storage = storage;
                this.network = network;
                this.timezone = timezone;
                this.portalRoot = portalRoot;
            }

            /**
             * Compares every field null-safely, in declaration order, using getClass() so that
             * subclasses cannot break symmetry.
             */
            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;

                Settings settings = (Settings) o;

                if (key != null ? !key.equals(settings.key) : settings.key != null) return false;
                if (libraries != null ? !libraries.equals(settings.libraries) : settings.libraries != null)
                    return false;
                if (defaultBlend != null ? !defaultBlend.equals(settings.defaultBlend) : settings.defaultBlend != null)
                    return false;
                if (automation != null ? !automation.equals(settings.automation) : settings.automation != null)
                    return false;
                if (crossfade != null ? !crossfade.equals(settings.crossfade) : settings.crossfade != null)
                    return false;
                if (repeatOptions != null ? !repeatOptions.equals(settings.repeatOptions) : settings.repeatOptions != null)
                    return false;
                if (sync != null ? !sync.equals(settings.sync) : settings.sync != null) return false;
                if (presetChannelRoot != null ? !presetChannelRoot.equals(settings.presetChannelRoot) : settings.presetChannelRoot != null)
                    return false;
                if (presetChannel != null ? !presetChannel.equals(settings.presetChannel) : settings.presetChannel != null)
                    return false;
                if (storage != null ? !storage.equals(settings.storage) : settings.storage != null) return false;
                if (network != null ? !network.equals(settings.network) : settings.network != null) return false;
                if (timezone != null ? !timezone.equals(settings.timezone) : settings.timezone != null) return false;
                return portalRoot != null ? portalRoot.equals(settings.portalRoot) : settings.portalRoot == null;

            }

            /**
             * Folds all thirteen fields in the same order as equals, counting a null as 0.
             */
            @Override
            public int hashCode() {
                int result = key != null ? key.hashCode() : 0;
                result = 31 * result + (libraries != null ? libraries.hashCode() : 0);
                result = 31 * result + (defaultBlend != null ? defaultBlend.hashCode() : 0);
                result = 31 * result + (automation != null ? automation.hashCode() : 0);
                result = 31 * result + (crossfade != null ? crossfade.hashCode() : 0);
                result = 31 * result + (repeatOptions != null ? repeatOptions.hashCode() : 0);
                result = 31 * result + (sync != null ? sync.hashCode() : 0);
                result = 31 * result + (presetChannelRoot != null ? presetChannelRoot.hashCode() : 0);
                result = 31 * result + (presetChannel != null ? presetChannel.hashCode() : 0);
                result = 31 * result + (storage != null ? storage.hashCode() : 0);
                result = 31 * result + (network != null ? network.hashCode() : 0);
                result = 31 * result + (timezone != null ? timezone.hashCode() : 0);
                result = 31 * result + (portalRoot != null ? portalRoot.hashCode() : 0);
                return result;
            }
        }

        /**
         * Editable form of Profile. merge fills its null fields, and immutable() fills the
         * remaining access rights with a deny-all default before building the Profile.
         */
        final class MutableProfile implements Manage {

            public Customer customer;
            public String theme;
            public AccessRights automation;
            public AccessRights nowPlaying;
            public AccessRights onlineStations;
            public AccessRights musicBlends;
            public AccessRights musicCategories;
            public AccessRights breaks;
            public AccessRights schedules;
            public AccessRights reports;
            public AccessRights settings;

            /**
             * As with MutableSettings, the first value set wins; only fields that are still null
             * are taken from profile.
             */
            public void merge(Profile profile) {
                if (customer == null) customer = profile.customer;
                if (theme == null) theme = profile.theme;
                if (automation == null) automation = profile.automation;
                if (nowPlaying == null) nowPlaying = profile.nowPlaying;
                if (onlineStations == null) onlineStations = profile.onlineStations;
                if (musicBlends == null) musicBlends = profile.musicBlends;
                if (musicCategories == null) musicCategories = profile.musicCategories;
                if (breaks == null) breaks = profile.breaks;
                if (schedules == null) schedules = profile.schedules;
                if (reports == null) reports = profile.reports;
                if (settings == null) settings = profile.settings;
            }

            /**
             * Writes one shared AccessRights(false, false, false) into each access right field
             * that is still null, inside this object, before building the Profile. After the call
             * those fields are non-null, so a later merge no longer fills them from another
             * Profile. customer and theme are not defaulted and may stay null.
             */
            public Profile immutable() {
                // A single instance can be shared across all nine fields because AccessRights has
                // only final fields.
                AccessRights defaultRights = new AccessRights(false, false, false);
                if (automation == null) automation = defaultRights;
                if (nowPlaying == null) nowPlaying = defaultRights;
                if (onlineStations == null) onlineStations = defaultRights;
                if (musicBlends == null) musicBlends = defaultRights;
                if (musicCategories == null) musicCategories = defaultRights;
                if (breaks == null) breaks = defaultRights;
                if (schedules == null) schedules = defaultRights;
                if (reports == null) reports = defaultRights;
                if (settings == null) settings = defaultRights;
                return new Profile(customer, theme, automation, nowPlaying, onlineStations, musicBlends, musicCategories, breaks, schedules, reports, settings);
            }
        }

        /**
         * Immutable profile: an optional customer and theme, plus one AccessRights value per area.
         * Every field may be null when built directly rather than through
         * MutableProfile.immutable().
         */
        @Protobuf
        final class Profile implements Manage, Message {
            @Optional
            public final Customer customer;
            @Optional
            public final String theme;
            @Optional
            public final AccessRights automation;
            @Optional
            public final AccessRights nowPlaying;
            @Optional
            public final AccessRights onlineStations;
            @Optional
            public final AccessRights musicBlends;
            @Optional
            public final AccessRights musicCategories;
            @Optional
            public final AccessRights breaks;
            @Optional
            public final AccessRights schedules;
            @Optional
            public final AccessRights reports;
            @Optional
            public final AccessRights settings;

            /**
             * All-null profile, in which every access right is absent rather than set to false.
             */
            public Profile() {
                this(null, null, null, null, null, null, null, null, null, null, null);
            }

            @JsonCreator
            public Profile(@JsonProperty("customer") Customer customer,
                           @JsonProperty("theme") String theme,
                           @JsonProperty("automation") AccessRights automation,
                           @JsonProperty("nowPlaying") AccessRights nowPlaying,
                           @JsonProperty("onlineStations") AccessRights onlineStations,
                           @JsonProperty("musicBlends") AccessRights musicBlends,
                           @JsonProperty("musicCategories") AccessRights musicCategories,
                           @JsonProperty("breaks") AccessRights breaks,
                           @JsonProperty("schedules") AccessRights schedules,
                           @JsonProperty("reports") AccessRights reports,
                           @JsonProperty("settings") AccessRights settings) {
                this.customer = customer;
                this.theme = theme;
                this.automation = automation;
                this.nowPlaying = nowPlaying;
                this.onlineStations = onlineStations;
                this.musicBlends = musicBlends;
                this.musicCategories = musicCategories;
                this.breaks = breaks;
                this.schedules = schedules;
                this.reports = reports;
                this.settings = settings;
            }

            /**
             * Compares all eleven fields null-safely, so a null right and an explicit
             * AccessRights(false, false, false) are not equal.
             */
            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;

                Profile profile = (Profile) o;

                if (customer != null ? !customer.equals(profile.customer) : profile.customer != null) return false;
                if (theme != null ? !theme.equals(profile.theme) : profile.theme != null) return false;
                if (automation != null ? !automation.equals(profile.automation) : profile.automation != null)
                    return false;
                if (nowPlaying != null ? !nowPlaying.equals(profile.nowPlaying) : profile.nowPlaying != null)
                    return false;
                if (onlineStations != null ? !onlineStations.equals(profile.onlineStations) : profile.onlineStations != null)
                    return false;
                if (musicBlends != null ? !musicBlends.equals(profile.musicBlends) : profile.musicBlends != null)
                    return false;
                if (musicCategories != null ? !musicCategories.equals(profile.musicCategories) : profile.musicCategories != null)
                    return false;
                if (breaks != null ? !breaks.equals(profile.breaks) : profile.breaks != null) return false;
                if (schedules != null ? !schedules.equals(profile.schedules) : profile.schedules != null) return false;
                if (reports != null ? !reports.equals(profile.reports) : profile.reports != null) return false;
                return settings != null ? settings.equals(profile.settings) : profile.settings == null;

            }

            /**
             * Hashes all eleven fields in the same order as equals, counting a null as 0.
             */
            @Override
            public int hashCode() {
                int result = customer != null ? customer.hashCode() : 0;
                result = 31 * result + (theme != null ? theme.hashCode() : 0);
                result = 31 * result + (automation != null ? automation.hashCode() : 0);
                result = 31 * result + (nowPlaying != null ? nowPlaying.hashCode() : 0);
                result = 31 * result + (onlineStations != null ? onlineStations.hashCode() : 0);
                result = 31 * result + (musicBlends != null ? musicBlends.hashCode() : 0);
                result = 31 * result + (musicCategories != null ? musicCategories.hashCode() : 0);
                result = 31 * result + (breaks != null ? breaks.hashCode() : 0);
                result = 31 * result + (schedules != null ? schedules.hashCode() : 0);
                result = 31 * result + (reports != null ? reports.hashCode() : 0);
                result = 31 * result + (settings != null ? settings.hashCode() : 0);
                return result;
            }
        }

        /**
         * Three independent flags for one area. No combination is rejected, so for example manage
         * can be true while visible is false.
         */
        @Protobuf
        final class AccessRights implements Manage, Message {
            public final boolean visible;
            public final boolean enabled;
            public final boolean manage;

            @JsonCreator
            public AccessRights(@JsonProperty("visible") boolean visible,
                                @JsonProperty("enabled") boolean enabled,
                                @JsonProperty("manage") boolean manage) {
                this.visible = visible;
                this.enabled = enabled;
                this.manage = manage;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;

                AccessRights that = (AccessRights) o;

                if (visible != that.visible) return false;
                if (enabled != that.enabled) return false;
                return manage == that.manage;

            }

            /**
             * Each flag contributes 1 or 0 to the chain. For example, (true, false, true) gives 1,
             * then 31 * 1 + 0 = 31, then 31 * 31 + 1 = 962.
             */
            @Override
            public int hashCode() {
                int result = (visible ? 1 : 0);
                result = 31 * result + (enabled ? 1 : 0);
                result = 31 * result + (manage ? 1 : 0);
                return result;
            }
        }

        /**
         * A customer name with a location name and id. equals and hashCode use all three strings.
         */
        @Protobuf
        final class Customer implements Manage, Message {
            public final String name;
            public final String locationName;
            public final String locationId;

            @JsonCreator
            public Customer(@JsonProperty("name") String name,
                            @JsonProperty("locationName") String locationName,
                            @JsonProperty("locationId") String locationId) {
                this.name = name;
                this.locationName = locationName;
                this.locationId = locationId;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;

                Customer customer = (Customer) o;

                if (!name.equals(customer.name)) return false;
                if (!locationName.equals(customer.locationName)) return false;
                return locationId.equals(customer.locationId);

            }

            @Override
            public int hashCode() {
                int result = name.hashCode();
                result = 31 * result + locationName.hashCode();
                result = 31 * result + locationId.hashCode();
                return result;
            }
        }

        final class Credentials implements Manage, Message {
            public final String username;
            public final String password;

            @JsonCreator
            public Credentials(@JsonProperty("username") String username,
                               @JsonProperty("password") String password) {
                ProtocolUtil.checkArg(username != null, "username cannot be null.");
                // The null check comes first because isEmpty cannot be called on null; the same
                // order applies to the password checks below.
                ProtocolUtil.checkArg(!username.isEmpty(), "username cannot be empty.");
                ProtocolUtil.checkArg(password != null, "password cannot be null.");
                ProtocolUtil.checkArg(!password.isEmpty(), "password cannot be empty.");
                this.username = username;
                this.password = password;
            }
        }

        /**
         * An activation key with a manager URL and an optional username. The key must be
         * non-empty, and a missing URL is taken from the system property.
         */
        @Protobuf
        final class Activation implements Manage, Message {
            public final String key;
            public final String url;
            @Optional
            public final String username;

            /**
             * Two-argument form with no username, which also leaves the URL to the same fallback
             * when url is null.
             */
            public Activation(String key, String url) {
                this(key, url, null);
            }

            @JsonCreator
            public Activation(@JsonProperty("key") String key,
                              @JsonProperty("url") String url,
                              @JsonProperty("username") String username) {
                ProtocolUtil.checkArg(key != null, "key cannot be null");
                ProtocolUtil.checkArg(!key.isEmpty(), "key cannot be empty");
                this.key = key;
                // Only a null url triggers the fallback. An empty string is kept as it is.
                if (url == null) url = System.getProperty(REMOTE_MANAGER_URL);
                this.url = url;
                this.username = username;
            }

            /**
             * equals and hashCode ignore url, so an Activation whose url came from the system
             * property equals one with an explicit url for the same key and username.
             */
            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;

                Activation that = (Activation) o;

                if (!key.equals(that.key)) return false;
                return username != null ? username.equals(that.username) : that.username == null;

            }

            @Override
            public int hashCode() {
                int result = key.hashCode();
                result = 31 * result + (username != null ? username.hashCode() : 0);
                return result;
            }
        }

        /**
         * Two int values stored without checks; equals and hashCode use both.
         */
        @Protobuf
        final class CrossfadeOptions implements Manage, Message {
            public final int transitionTime;
            public final int crossFadeOffset;

            @JsonCreator
            public CrossfadeOptions(@JsonProperty("transitionTime") int transitionTime,
                                    @JsonProperty("crossFadeOffset") int crossFadeOffset) {
                this.transitionTime = transitionTime;
                this.crossFadeOffset = crossFadeOffset;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;

                CrossfadeOptions that = (CrossfadeOptions) o;

                if (transitionTime != that.transitionTime) return false;
                return crossFadeOffset == that.crossFadeOffset;

            }

            @Override
            public int hashCode() {
                int result = transitionTime;
                result = 31 * result + crossFadeOffset;
                return result;
            }
        }

        /**
         * Two int repeat values stored without range checks, for example negative values pass.
         */
        @Protobuf
        final class RepeatOptions implements Manage, Message {
            public final int trackRepeat;
            public final int artistRepeat;

            @JsonCreator
            public RepeatOptions(@JsonProperty("trackRepeat") int trackRepeat,
                                 @JsonProperty("artistRepeat") int artistRepeat) {
                this.trackRepeat = trackRepeat;
                this.artistRepeat = artistRepeat;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;

                RepeatOptions that = (RepeatOptions) o;

                if (trackRepeat != that.trackRepeat) return false;
                return artistRepeat == that.artistRepeat;

            }

            @Override
            public int hashCode() {
                int result = trackRepeat;
                result = 31 * result + artistRepeat;
                return result;
            }
        }

        /**
         * Only SCHEDULE requires SyncOptions to carry a SyncSchedule.
         */
        @Protobuf
        enum SyncScheduleType implements Manage, Message {NEVER, ALWAYS, SCHEDULE}

        /**
         * Where and when to sync: a manager URL that falls back to the system property, a schedule
         * type, and a schedule that is required only for SCHEDULE.
         */
        @Protobuf
        final class SyncOptions implements Manage, Message {
            @Optional
            public final String remoteManager;
            public final SyncScheduleType scheduleType;
            @Optional
            public final SyncSchedule schedule;

            @JsonCreator
            public SyncOptions(@JsonProperty("remoteManager") String remoteManager,
                               @JsonProperty("scheduleType") SyncScheduleType scheduleType,
                               @JsonProperty("schedule") SyncSchedule schedule) {
                // The fallback happens before any check, so a null argument and an unset property
                // together still leave remoteManager null.
                if (remoteManager == null) remoteManager = System.getProperty(REMOTE_MANAGER_URL);
                ProtocolUtil.checkArg(scheduleType != null, "scheduleType cannot be null");
                // For NEVER and ALWAYS a schedule may still be passed in; it is kept and counts in
                // equals.
                if (SyncScheduleType.SCHEDULE.equals(scheduleType)) {
                    ProtocolUtil.checkArg(schedule != null, "schedule cannot be null");
                }
                this.remoteManager = remoteManager;
                this.scheduleType = scheduleType;
                this.schedule = schedule;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;

                SyncOptions that = (SyncOptions) o;

                if (remoteManager != null ? !remoteManager.equals(that.remoteManager) : that.remoteManager != null)
                    return false;
                if (scheduleType != that.scheduleType) return false;
                return schedule != null ? schedule.equals(that.schedule) : that.schedule == null;

            }

            @Override
            public int hashCode() {
                int result = remoteManager != null ? remoteManager.hashCode() : 0;
                result = 31 * result + scheduleType.hashCode();
                result = 31 * result + (schedule != null ? schedule.hashCode() : 0);
                return result;
            }
        }

        /**
         * A daily time window: from and duration may be zero but not negative, and days must
         * contain at least one entry. For example, from 0, duration 0 and days [1] passes, while
         * days [] does not. Day values themselves are not range-checked.
         */
        @Protobuf
        final class SyncSchedule implements Manage, Message {
            public final int from;
            public final int duration;
            public final List<Integer> days;

            @JsonCreator
            public SyncSchedule(@JsonProperty("from") int from,
                                @JsonProperty("duration") int duration,
                                @JsonProperty("days") List<Integer> days) {
                ProtocolUtil.checkArg(from >= 0, "from cannot be negative");
                ProtocolUtil.checkArg(duration >= 0, "duration cannot be negative");
                ProtocolUtil.checkArg(days != null, "days cannot be null");
                ProtocolUtil.checkArg(!days.isEmpty(), "days cannot be empty");
                this.from = from;
                this.duration = duration;
                // The day list is copied, so order and duplicates are kept as given, and both
                // count in equals.
                this.days = Collections.unmodifiableList(new ArrayList<>(days));
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;

                SyncSchedule that = (SyncSchedule) o;

                if (from != that.from) return false;
                if (duration != that.duration) return false;
                return days.equals(that.days);

            }

            @Override
            public int hashCode() {
                int result = from;
                result = 31 * result + duration;
                result = 31 * result + days.hashCode();
                return result;
            }
        }

        /**
         * Two sizes that must both be strictly positive: 1 passes, while 0 and negatives fail. Its
         * Protobuf annotation gives an explicit tag of 12, as NetworkOptions gives 13.
         */
        @Protobuf(tag = 12)
        final class StorageOptions implements Manage, Message {
            public final int mediaSize;
            public final int reportSize;

            @JsonCreator
            public StorageOptions(@JsonProperty("mediaSize") int mediaSize,
                                  @JsonProperty("reportSize") int reportSize) {
                ProtocolUtil.checkArg(mediaSize > 0, "Media size cannot be negative or zero.");
                ProtocolUtil.checkArg(reportSize > 0, "Report size cannot be negative or zero.");
                this.mediaSize = mediaSize;
                this.reportSize = reportSize;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;

                StorageOptions that = (StorageOptions) o;

                if (mediaSize != that.mediaSize) return false;
                return reportSize == that.reportSize;

            }

            @Override
            public int hashCode() {
                int result = mediaSize;
                result = 31 * result + reportSize;
                return result;
            }
        }

        @Protobuf(tag = 13)
        final class NetworkOptions implements Manage, Message {
            public final int downloadLimit;

            @JsonCreator
            public NetworkOptions(@JsonProperty("downloadLimit") int downloadLimit) {
                // Zero is allowed here, unlike in StorageOptions, where only values above zero
                // pass.
                ProtocolUtil.checkArg(downloadLimit >= 0, "Limit cannot be negative.");
                this.downloadLimit = downloadLimit;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;

                NetworkOptions that = (NetworkOptions) o;

                return downloadLimit == that.downloadLimit;

            }

            @Override
            public int hashCode() {
                return downloadLimit;
            }
        }

        /**
         * Stores all licence values without checks. valid is a stored flag and is not computed
         * here from start, end or signature.
         */
        @Protobuf
        final class BoxLicense implements Manage, Message {
            public final String key;
            public final String name;
            public final long start;
            public final long end;
            public final String signature;
            public final boolean valid;
            @Optional
            public final String username;

            @JsonCreator
            public BoxLicense(@JsonProperty("key") String key,
                              @JsonProperty("name") String name,
                              @JsonProperty("start") long start,
                              @JsonProperty("end") long end,
                              @JsonProperty("signature") String signature,
                              @JsonProperty("valid") boolean valid,
                              @JsonProperty("username") String username) {
                this.key = key;
                this.name = name;
                this.start = start;
                this.end = end;
                this.signature = signature;
                this.valid = valid;
                this.username = username;
            }
        }

        /**
         * Wraps an Activation, whose own constructor already enforces the non-empty key.
         */
        @Protobuf
        final class Activate implements Manage, Act {
            public final Activation activation;

            public Activate(Activation activation) {
                this.activation = activation;
            }
        }

        /**
         * activation is Optional, so it may be null.
         */
        @Protobuf
        final class Activated implements Manage, Feedback {
            @Optional
            public final Activation activation;

            public Activated(Activation activation) {
                this.activation = activation;
            }
        }

        /**
         * Field-less request whose only instance is SINGLETON.
         */
        @Protobuf
        final class ReadSettings implements Manage, Act {
            public static final ReadSettings SINGLETON = new ReadSettings();

            private ReadSettings() {
            }
        }

        /**
         * settings is not marked Optional here.
         */
        @Protobuf
        final class SettingsRead implements Manage, Feedback {
            public final Settings settings;

            public SettingsRead(Settings settings) {
                this.settings = settings;
            }
        }

        /**
         * Implements Message and Act but not Manage, so an instanceof Manage test does not match
         * it, unlike the other settings messages.
         */
        final class ResetSettings implements Message, Act {
            public static final ResetSettings SINGLETON = new ResetSettings();

            private ResetSettings() {
            }
        }

        @Protobuf
        final class SettingsUpdated implements Manage, Feedback {
            public final Settings settings;

            public SettingsUpdated(Settings settings) {
                this.settings = settings;
            }
        }

        /**
         * The timezone string is stored as given, with no parsing or null check.
         */
        final class UpdateTimezone implements Manage, Act {
            public final String timezone;

            @JsonCreator
            public UpdateTimezone(@JsonProperty("timezone") String timezone) {
                this.timezone = timezone;
            }
        }

        final class TimezoneUpdated implements Manage, Feedback {
            public final String timezone;

            public TimezoneUpdated(String timezone) {
                this.timezone = timezone;
            }
        }

        /**
         * Wraps a SyncOptions; the SCHEDULE rule is enforced when the SyncOptions itself is built.
         */
        final class UpdateSyncOptions implements Manage, Act {
            public final SyncOptions options;

            public UpdateSyncOptions(SyncOptions options) {
                this.options = options;
            }
        }

        final class SyncOptionsUpdated implements Manage, Feedback {
            public final SyncOptions options;

            public SyncOptionsUpdated(SyncOptions options) {
                this.options = options;
            }
        }

        /**
         * Carries Credentials, whose constructor already guarantees non-empty strings.
         */
        final class UpdateCredentials implements Manage, Act {
            public final Credentials credentials;

            public UpdateCredentials(Credentials credentials) {
                this.credentials = credentials;
            }
        }

        final class CredentialsUpdated implements Manage, Feedback {
            public final Credentials credentials;

            public CredentialsUpdated(Credentials credentials) {
                this.credentials = credentials;
            }
        }

        /**
         * Holds a StorageOptions, whose positive-size rule is checked at its own construction.
         */
        final class UpdateStorageOptions implements Manage, Act {
            public final StorageOptions options;

            public UpdateStorageOptions(StorageOptions options) {
                this.options = options;
            }
        }

        final class StorageOptionsUpdated implements Manage, Feedback {
            public final StorageOptions options;

            public StorageOptionsUpdated(StorageOptions options) {
                this.options = options;
            }
        }

        /**
         * Holds a NetworkOptions, whose constructor has already rejected a negative limit.
         */
        final class UpdateNetworkOptions implements Manage, Act {
            public final NetworkOptions options;

            public UpdateNetworkOptions(NetworkOptions options) {
                this.options = options;
            }
        }

        final class NetworkOptionsUpdated implements Manage, Feedback {
            public final NetworkOptions options;

            public NetworkOptionsUpdated(NetworkOptions options) {
                this.options = options;
            }
        }

        /**
         * Field-less command with a private constructor, leaving SINGLETON as the only instance;
         * StopSync below follows the same pattern.
         */
        final class StartSync implements Manage, Act {
            public static final StartSync SINGLETON = new StartSync();

            private StartSync() {
            }
        }

        final class StopSync implements Manage, Act {
            public static final StopSync SINGLETON = new StopSync();

            private StopSync() {
            }
        }

        /**
         * A single success flag, shared in shape with SyncStopped.
         */
        final class SyncStarted implements Manage, Feedback {
            public final boolean success;

            public SyncStarted(boolean success) {
                this.success = success;
            }
        }

        final class SyncStopped implements Manage, Feedback {
            public final boolean success;

            public SyncStopped(boolean success) {
                this.success = success;
            }
        }

        /**
         * Field-less request; SINGLETON is its only instance.
         */
        @Protobuf
        final class ReadProfile implements Manage, Act {
            public static final ReadProfile SINGLETON = new ReadProfile();

            private ReadProfile() {
            }
        }

        @Protobuf
        final class ProfileRead implements Manage, Feedback {
            public final Profile profile;

            public ProfileRead(Profile profile) {
                this.profile = profile;
            }
        }

        @Protobuf
        final class ProfileUpdated implements Manage, Feedback {
            public final Profile profile;

            public ProfileUpdated(Profile profile) {
                this.profile = profile;
            }
        }

        /**
         * Carries no data; the private constructor leaves SINGLETON as the only instance, as in
         * LicenseDisabled.
         */
        @Protobuf
        final class LicenseEnabled implements Manage, Feedback {

            public static final LicenseEnabled SINGLETON = new LicenseEnabled();

            private LicenseEnabled() {
            }
        }

        @Protobuf
        final class LicenseDisabled implements Manage, Feedback {

            public static final LicenseDisabled SINGLETON = new LicenseDisabled();

            private LicenseDisabled() {
            }
        }

        /**
         * Field-less request whose only instance is SINGLETON.
         */
        final class ReadClonedPreset implements Manage, Act {
            public static final ReadClonedPreset SINGLETON = new ReadClonedPreset();

            private ReadClonedPreset() {
            }
        }

        /**
         * Carries one channel string, stored unchecked.
         */
        final class ClonedPresetRead implements Manage, Feedback {
            public final String channel;

            public ClonedPresetRead(String channel) {
                this.channel = channel;
            }
        }

        /**
         * Names a channel by string only, with no validation.
         */
        final class ClonePreset implements Manage, Act {
            public final String channel;

            public ClonePreset(String channel) {
                this.channel = channel;
            }
        }

        /**
         * Bundles a channel string with libraries, schedules, blends, track lists and a default
         * blend key. Each collection is copied into an unmodifiable list, so none of them may be
         * null.
         */
        final class PresetCloned implements Manage, Feedback {
            public final String channel;
            public final List<String> libraries;
            public final List<FluoBox.Program.Schedule> schedules;
            public final List<FluoBox.Library.Blend> blends;
            public final List<FluoBox.Library.TrackList> trackLists;
            public final String defaultBlend;

            /**
             * Empty form: empty lists with a null channel and a null defaultBlend.
             */
            public PresetCloned() {
                this(null, new ArrayList<String>(), new ArrayList<FluoBox.Program.Schedule>(), new ArrayList<FluoBox.Library.Blend>(), new ArrayList<FluoBox.Library.TrackList>(), null);
            }

            /**
             * The JSON property named level fills the channel field; there is no JSON property
             * called channel.
             */
            @JsonCreator
            public PresetCloned(@JsonProperty("level") String channel,
                                @JsonProperty("libraries") Collection<String> libraries,
                                @JsonProperty("schedules") Collection<FluoBox.Program.Schedule> schedules,
                                @JsonProperty("blends") Collection<FluoBox.Library.Blend> blends,
                                @JsonProperty("trackLists") Collection<FluoBox.Library.TrackList> trackLists,
                                @JsonProperty("defaultBlend") String defaultBlend) {
                this.channel = channel;
                this.libraries = Collections.unmodifiableList(new ArrayList<>(libraries));
                this.schedules = Collections.unmodifiableList(new ArrayList<>(schedules));
                this.blends = Collections.unmodifiableList(new ArrayList<>(blends));
                this.trackLists = Collections.unmodifiableList(new ArrayList<>(trackLists));
                this.defaultBlend = defaultBlend;
            }
        }

        /**
         * Field-less request whose only instance is SINGLETON.
         */
        final class ReadBoxLicense implements Manage, Act {
            public static final ReadBoxLicense SINGLETON = new ReadBoxLicense();

            private ReadBoxLicense() {
            }
        }

        final class BoxLicenseRead implements Manage, Feedback {
            public final BoxLicense license;

            public BoxLicenseRead(BoxLicense license) {
                this.license = license;
            }
        }

        /**
         * Field-less request; the private constructor makes SINGLETON its only instance.
         */
        @Protobuf
        final class GetLicenseStatus implements Manage, Act {
            public static final GetLicenseStatus SINGLETON = new GetLicenseStatus();

            private GetLicenseStatus() {
            }
        }

        /**
         * An Error that carries a cause. SINGLETON wraps a Throwable with the message "read only",
         * and the public constructor still allows other causes.
         */
        final class ReadOnlyError extends Error implements Manage {
            public static final ReadOnlyError SINGLETON = new ReadOnlyError(new Throwable("read only"));

            public ReadOnlyError(Throwable cause) {
                super(cause);
            }
        }

        final class SwitchRadio implements Manage, Act {
            public static final SwitchRadio SINGLETON = new SwitchRadio();

            private SwitchRadio() {
            }
        }

        final class ReadRadioStatus implements Manage, Act {
            public static final ReadRadioStatus SINGLETON = new ReadRadioStatus();

            private ReadRadioStatus() {
            }
        }

        /**
         * A single on flag, stored as given.
         */
        @Protobuf
        final class RadioStatus implements Manage, Message {
            public final boolean on;

            @JsonCreator
            public RadioStatus(@JsonProperty("on") boolean on) {
                this.on = on;
            }
        }

        final class RadioStatusRead implements Manage, Feedback {
            public final RadioStatus status;

            public RadioStatusRead(RadioStatus status) {
                this.status = status;
            }
        }

        /**
         * Carries the requested on value, which AutomationSet echoes in the same shape.
         */
        final class SetAutomation implements Manage, Act {
            public final boolean on;

            public SetAutomation(boolean on) {
                this.on = on;
            }
        }

        final class AutomationSet implements Manage, Feedback {
            public final boolean on;

            public AutomationSet(boolean on) {
                this.on = on;
            }
        }

        /**
         * Wraps a CrossfadeOptions, whose values are not range-checked.
         */
        final class UpdateCrossfadeOptions implements Manage, Act {
            public final CrossfadeOptions options;

            public UpdateCrossfadeOptions(CrossfadeOptions options) {
                this.options = options;
            }
        }

        final class CrossfadeOptionsUpdated implements Manage, Feedback {
            public final CrossfadeOptions options;

            public CrossfadeOptionsUpdated(CrossfadeOptions options) {
                this.options = options;
            }
        }

        /**
         * Wraps a RepeatOptions, whose counts are stored without checks.
         */
        final class UpdateRepeatOptions implements Manage, Act {
            public final RepeatOptions options;

            public UpdateRepeatOptions(RepeatOptions options) {
                this.options = options;
            }
        }

        final class RepeatOptionsUpdated implements Manage, Feedback {
            public final RepeatOptions options;

            public RepeatOptionsUpdated(RepeatOptions options) {
                this.options = options;
            }
        }

        /**
         * Field-less request whose only instance is SINGLETON.
         */
        @Protobuf
        final class ReadLatestVersion implements Manage, Act {
            public static final ReadLatestVersion SINGLETON = new ReadLatestVersion();

            private ReadLatestVersion() {
            }
        }

        /**
         * Holds an id string; it defines neither equals nor hashCode, so Status.equals compares
         * Version objects by identity.
         */
        @Protobuf
        final class Version implements Manage, Message {
            public final String id;

            @JsonCreator
            public Version(@JsonProperty("id") String id) {
                this.id = id;
            }

            /**
             * Wraps the id in quotes, so a null id prints as 'null'.
             */
            @Override
            public String toString() {
                return "Version{" +
                        "id='" + id + '\'' +
                        '}';
            }
        }

        /**
         * Both fields are Optional, so either may be null. LatestVersionUpdated, by contrast,
         * requires version.
         */
        @Protobuf
        final class LatestVersionRead implements Manage, Feedback {
            @Optional
            public final Version version;
            @Optional
            public final String updateUrl;

            @JsonCreator
            public LatestVersionRead(@JsonProperty("version") Version version,
                                     @JsonProperty("updateUrl") String updateUrl) {
                this.version = version;
                this.updateUrl = updateUrl;
            }
        }

        @Protobuf
        final class LatestVersionUpdated implements Manage, Feedback {
            public final Version version;
            @Optional
            public final String updateUrl;

            public LatestVersionUpdated(Version version, String updateUrl) {
                this.version = version;
                this.updateUrl = updateUrl;
            }
        }

        enum SyncStatus implements Manage, Message {INACTIVE, CONNECTING, ACTIVE}

        /**
         * A sync status with last and next timestamps, an optional failure text and a forced flag.
         * Nothing is checked, so a null state is accepted.
         */
        final class SyncState implements Manage, Message {
            public final SyncStatus state;
            public final long lastSync;
            public final String failure;
            public final long nextSchedule;
            public final boolean forced;

            /**
             * Shortcut form that sets lastSync and nextSchedule to -1, failure to null and forced
             * to false.
             */
            public SyncState(SyncStatus state) {
                this.state = state;
                this.lastSync = -1;
                this.failure = null;
                this.nextSchedule = -1;
                this.forced = false;
            }

            @JsonCreator
            public SyncState(@JsonProperty("state") SyncStatus state,
                             @JsonProperty("lastSync") long lastSync,
                             @JsonProperty("failure") String failure,
                             @JsonProperty("nextSchedule") long nextSchedule,
                             @JsonProperty("forced") boolean forced) {
                this.state = state;
                this.lastSync = lastSync;
                this.failure = failure;
                this.nextSchedule = nextSchedule;
                this.forced = forced;
            }
        }

        /**
         * Field-less request whose only instance is SINGLETON.
         */
        final class ReadSyncState implements Manage, Act {
            public static final ReadSyncState SINGLETON = new ReadSyncState();

            private ReadSyncState() {
            }
        }

        final class SyncStateRead implements Manage, Feedback {
            public final SyncState status;

            public SyncStateRead(SyncState status) {
                this.status = status;
            }
        }

        final class SyncStateUpdated implements Manage, Feedback {
            public final SyncState status;

            public SyncStateUpdated(SyncState status) {
                this.status = status;
            }
        }
    }

    /**
     * Groups the play report messages: Report records, logging batches of them, listing them by
     * count or time range, and ReportsPosted, which carries a lastKey.
     */
    interface Events extends FluoBox {

        @Protobuf(tag = 2)
        enum ReportType implements Events, Message {TRACK, BREAK}

        /**
         * A record of one played item, typed TRACK or BREAK. Every String field and type is
         * non-null after construction.
         */
        @Protobuf
        final class Report implements Events, Message {
            private static final long serialVersionUID = -1L;
            @Protobuf(tag = 8)
            @Optional
            public final ReportType type;
            public final String trackId;
            @Protobuf(tag = 9)
            @Optional
            public final String breakId;
            @Optional
            public final String artist;
            @Optional
            public final String album;
            @Optional
            public final String title;
            public final int duration;
            public final long start;
            public final long stop;

            @JsonCreator
            public Report(@JsonProperty("type") ReportType type,
                          @JsonProperty("trackId") String trackId,
                          @JsonProperty("breakId") String breakId,
                          @JsonProperty("artist") String artist,
                          @JsonProperty("album") String album,
                          @JsonProperty("title") String title,
                          @JsonProperty("duration") int duration,
                          @JsonProperty("start") long start,
                          @JsonProperty("stop") long stop) {
                // Null inputs are normalised: type defaults to TRACK and each string to an empty
                // string. duration, start and stop are taken as given, so stop may be earlier than
                // start.
                this.type = type == null ? ReportType.TRACK : type;
                this.trackId = trackId == null ? "" : trackId;
                this.breakId = breakId == null ? "" : breakId;
                this.artist = artist == null ? "" : artist;
                this.album = album == null ? "" : album;
                this.title = title == null ? "" : title;
                this.duration = duration;
                this.start = start;
                this.stop = stop;
            }

            @Override
            public String toString() {
                return "Report{" +
                        "type=" + type +
                        ", trackId='" + trackId + '\'' +
                        ", breakId='" + breakId + '\'' +
                        ", artist='" + artist + '\'' +
                        ", album='" + album + '\'' +
                        ", title='" + title + '\'' +
                        ", duration=" + duration +
                        ", start=" + start +
                        ", stop=" + stop +
                        '}';
            }

            /**
             * Builds a TRACK report. breakId is passed as null, and the constructor turns it into
             * an empty string.
             */
            public static Report track(String trackId, String artist, String album, String title, int duration, long start, long stop) {
                return new Report(ReportType.TRACK, trackId, null, artist, album, title, duration, start, stop);
            }

            /**
             * Same as track but with type BREAK and an explicit breakId.
             */
            public static Report interruption(String trackId, String breakId, String artist, String album, String title, int duration, long start, long stop) {
                return new Report(ReportType.BREAK, trackId, breakId, artist, album, title, duration, start, stop);
            }
        }

        /**
         * A batch of Reports copied into an unmodifiable list; a null list fails in the ArrayList
         * constructor.
         */
        @Protobuf
        final class LogEvents implements Events, Act {
            public final List<Report> reports;

            @JsonCreator
            public LogEvents(@JsonProperty("reports") List<Report> reports) {
                this.reports = Collections.unmodifiableList(new ArrayList<>(reports));
            }

            /**
             * Prints only the number of reports, so log lines stay short however large the batch
             * is.
             */
            @Override
            public String toString() {
                return "LogEvents{" +
                        "size=" + reports.size() +
                        '}';
            }
        }

        final class EventsLogged implements Events, Feedback {
            public final LogEvents log;

            public EventsLogged(LogEvents log) {
                this.log = log;
            }
        }

        /**
         * Asks for a count of tracks that must be positive. For example, 1 passes, while 0 and -3
         * fail.
         */
        final class ListTracks implements Events, Act {
            public final int number;

            public ListTracks(int number) {
                ProtocolUtil.checkArg(number > 0, "number must be positive");
                this.number = number;
            }
        }

        /**
         * A time range in which from equal to to passes. For example, 10 to 10 is accepted, while
         * 10 to 9 is refused.
         */
        final class ListTracksPeriod implements Events, Act {
            public final long from;
            public final long to;

            public ListTracksPeriod(long from, long to) {
                ProtocolUtil.checkArg(to >= from, "Invalid range.");
                this.from = from;
                this.to = to;
            }
        }

        /**
         * Copies the reports into an unmodifiable list, in the given order.
         */
        final class ReportsListed implements Events, Feedback {
            public final List<Report> reports;

            public ReportsListed(List<Report> reports) {
                this.reports = Collections.unmodifiableList(new ArrayList<>(reports));
            }
        }

        /**
         * A single long lastKey, stored as given.
         */
        @Protobuf
        final class ReportsPosted implements Events, Feedback {
            public final long lastKey;

            public ReportsPosted(long lastKey) {
                this.lastKey = lastKey;
            }
        }
    }

    /**
     * Groups the synchronisation messages: sync bookkeeping, per-library update stamps, device
     * status, media download progress, and the Connect, Connected and ConnectError messages.
     */
    interface Sync extends FluoBox {

        /**
         * Download counters plus a per-key progress map. The map is stored as passed, without a
         * copy, and total and downloaded are not checked against each other.
         */
        final class MediaSyncState implements Sync, Message {
            public final int total;
            public final int downloaded;
            public final Map<String, Integer> progress;

            public MediaSyncState(int total, int downloaded, Map<String, Integer> progress) {
                this.total = total;
                this.downloaded = downloaded;
                this.progress = progress;
            }
        }

        /**
         * Saved sync bookkeeping. The library stamps and tag indexes are copied into unmodifiable
         * lists, and the three long stamps are stored as given.
         */
        @Protobuf
        final class SyncData implements Sync, Message {
            public final List<LibrarySync> libraries;
            public final List<Library.TagIndex> indexes;
            public final long lastSync;
            public final long reportsPosted;
            public final long lastTimeCheck;

            public SyncData(Collection<LibrarySync> libraries, Collection<Library.TagIndex> indexes,
                            long lastSync, long reportsPosted, long lastTimeCheck) {
                this.libraries = Collections.unmodifiableList(new ArrayList<>(libraries));
                this.indexes = Collections.unmodifiableList(new ArrayList<>(indexes));
                this.lastSync = lastSync;
                this.reportsPosted = reportsPosted;
                this.lastTimeCheck = lastTimeCheck;
            }
        }

        /**
         * Pairs a library id with a long updated value, with no checks.
         */
        @Protobuf
        final class LibrarySync implements Sync, Message {
            public final String libraryId;
            public final long updated;

            public LibrarySync(String libraryId, long updated) {
                this.libraryId = libraryId;
                this.updated = updated;
            }
        }

        /**
         * Device status: a stream string, a last-sync stamp, optional media counters and an
         * optional Version.
         */
        @Protobuf
        final class Status implements Sync, Message {
            public final String stream;
            public final long lastSync;
            @Optional
            public final Integer mediaTotal;
            @Optional
            public final Integer mediaDownloaded;
            @Optional
            public final FluoBox.Manage.Version version;

            @JsonCreator
            public Status(@JsonProperty("stream") String stream,
                          @JsonProperty("lastSync") long lastSync,
                          @JsonProperty("mediaTotal") Integer mediaTotal,
                          @JsonProperty("mediaDownloaded") Integer mediaDownloaded,
                          @JsonProperty("version") FluoBox.Manage.Version version) {
                this.stream = stream;
                this.lastSync = lastSync;
                this.mediaTotal = mediaTotal;
                this.mediaDownloaded = mediaDownloaded;
                this.version = version;
            }

            /**
             * Compares all five fields. The three Optional boxed fields are compared null-safely,
             * and version uses Version's equals, which here is identity.
             */
            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;

                Status status = (Status) o;

                if (lastSync != status.lastSync) return false;
                if (!stream.equals(status.stream)) return false;
                if (mediaTotal != null ? !mediaTotal.equals(status.mediaTotal) : status.mediaTotal != null)
                    return false;
                if (mediaDownloaded != null ? !mediaDownloaded.equals(status.mediaDownloaded) : status.mediaDownloaded != null)
                    return false;
                return version != null ? version.equals(status.version) : status.version == null;

            }

            /**
             * Hashes the same five fields as equals, counting null Optionals as 0.
             */
            @Override
            public int hashCode() {
                int result = stream.hashCode();
                result = 31 * result + (int) (lastSync ^ (lastSync >>> 32));
                result = 31 * result + (mediaTotal != null ? mediaTotal.hashCode() : 0);
                result = 31 * result + (mediaDownloaded != null ? mediaDownloaded.hashCode() : 0);
                result = 31 * result + (version != null ? version.hashCode() : 0);
                return result;
            }
        }

        final class ReadMediaSyncState implements Sync, Act {
            public static final ReadMediaSyncState SINGLETON = new ReadMediaSyncState();
        }

        /**
         * Wraps a MediaSyncState, whose progress map may still change because it is not copied.
         */
        final class MediaSyncStateRead implements Sync, Feedback {
            public final MediaSyncState state;

            public MediaSyncStateRead(MediaSyncState state) {
                this.state = state;
            }
        }

        /**
         * A key and a token, both stored without checks.
         */
        @Protobuf
        final class Connect implements Sync, Act {
            public final String key;
            public final String token;

            public Connect(String key, String token) {
                this.key = key;
                this.token = token;
            }
        }

        /**
         * A single tag string, which ConnectError also carries.
         */
        @Protobuf
        final class Connected implements Sync, Feedback {
            public final String tag;

            public Connected(String tag) {
                this.tag = tag;
            }
        }

        /**
         * An Error with a cause and a tag string, so a failure can be matched to the same tag a
         * Connected message would carry.
         */
        @Protobuf
        final class ConnectError extends Error implements Sync {
            public final String tag;

            public ConnectError(Throwable cause, String tag) {
                super(cause);
                this.tag = tag;
            }
        }

        /**
         * Wraps one Status built from JSON, stored as given.
         */
        @Protobuf
        final class UpdateStatus implements Sync, Act {
            public final Status status;

            @JsonCreator
            public UpdateStatus(@JsonProperty("status") Status status) {
                this.status = status;
            }
        }
    }
}
