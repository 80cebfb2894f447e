/*
 * Defines the immutable messages used to manage a tree of levels, where each level has a key and
 * the key of its parent, together with the licenses bound to those levels and the proxy traffic
 * sent for them. The messages are grouped under three marker interfaces, Control, Licensing and
 * Proxy, plus a Util helper. Most messages come as an Act and Feedback pair, and failures are
 * Protocol.Error subclasses. Classes that implement LevelResource wrap a plain FluoBox message
 * together with a level key: level() names the target level and toFluoBox() returns the unwrapped
 * message. Level fills in defaults for its optional fields in its constructor, so equals and
 * hashCode can dereference them without null checks. Util builds activation keys by packing two
 * SHA-1-derived longs into a UUID and can read each half back.
 */
package com.belnovik.fluo.box.manage;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.belnovik.fluo.box.FluoBox;
import com.belnovik.protocol.Protocol;
import com.belnovik.protocol.ProtocolUtil;

import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Manage-facing box interface.
 */
public interface FluoBoxManage extends FluoBox {

    /**
     * Parameter key for cluster data.
     */
    String DATA_PARAM = "com.belnovik.fluo.manage.cluster.data";
    /**
     * Parameter key for authentication data.
     */
    String AUTH_PARAM = "com.belnovik.fluo.manage.auth";

    /**
     * Marker for level management messages. Every class nested here implements it, including the
     * enum and the error types; the nested LevelResource interface does not extend it. A handler
     * can therefore accept the whole family through this one type.
     */
    interface Control extends FluoBoxManage {
        @Protocol.Protobuf(tag = 6)
        enum LevelType implements Control, Protocol.Message {
            STREAM,
            ONLINE_STREAM;

            /**
             * Jackson factory. It upper-cases the text before calling valueOf, so "stream" and
             * "Stream" both give STREAM. A null name returns null. A name that matches no constant
             * makes valueOf throw IllegalArgumentException.
             */
            @JsonCreator
            public static LevelType fromString(String name) {
                return name == null ? null : LevelType.valueOf(name.toUpperCase());
            }

            /**
             * Treats any non-null type as a stream: STREAM and ONLINE_STREAM both give true, and
             * only null gives false. Level uses this to derive its stream flag when the caller
             * supplies none.
             */
            public static boolean isStream(LevelType type) {
                return type != null;
            }
        }

        /**
         * Message bound to a level that maps to a plain FluoBox message.
         */
        interface LevelResource {
            /**
             * Key of the level that the wrapped message targets. Several feedback implementations
             * return null here when their payload is null.
             */
            String level();

            /**
             * Returns the plain FluoBox message with the level key dropped. The list requests
             * return shared singletons that carry none of the wrapper's filters. LevelUpdated
             * throws UnsupportedOperationException instead of converting.
             */
            FluoBox toFluoBox();
        }

        /**
         * A node in the level tree. key identifies the node and parent holds the key of its parent
         * node. The other fields carry settings, profile, channel metadata, activation data, type,
         * lock state and creation time. After construction, stream, settings, profile and locked
         * are never null, and equals and hashCode rely on that.
         */
        @Protocol.Protobuf
        final class Level implements Control, Protocol.Message {
            /**
             * Identity of the level. It takes no part in equals or hashCode.
             */
            @Protocol.Optional
            public final String key;
            @Protocol.Optional
            public final String parent;
            @Protocol.Optional
            public final String name;
            /**
             * Boxed flag that the main constructor always fills. When no value is given, it is
             * derived from type.
             */
            @Protocol.Optional
            public final Boolean stream;
            @Protocol.Optional
            public final Manage.Settings settings;
            @Protocol.Optional
            public final Manage.Profile profile;
            /**
             * Nullable, and compared null-aware in equals.
             */
            @Protocol.Optional
            public final ChannelMetadata metadata;
            /**
             * Activation record for the level. It stays null when none is supplied.
             */
            @Protocol.Optional
            public final Licensing.ActivatedStream activated;
            @Protocol.Optional
            public final LevelType type;
            /**
             * Boxed lock flag. The constructor turns a missing value into false.
             */
            @Protocol.Optional
            public final Boolean locked;
            /**
             * Carried through and printed by toString. Like key, it is ignored by equals and
             * hashCode.
             */
            @Protocol.Optional
            public final Long created;

            /**
             * Copies every field of other except the key, which is replaced by the given one. The
             * call goes through the main constructor, which reapplies defaults that any
             * constructed Level already has. other must be non-null, or reading its fields throws
             * NullPointerException.
             */
            public Level(String key, Level other) {
                this(key, other.parent, other.name, other.stream, other.settings, other.profile,
                        other.metadata, other.activated, other.type, other.locked, other.created);
            }

            /**
             * Short form for a bare level. The boolean is boxed, and type is derived: STREAM when
             * stream is true, null when it is false. settings and profile get fresh default
             * instances, and locked becomes false.
             */
            public Level(String key, String parent, String name, boolean stream) {
                this(key, parent, name, stream, null, null, null, null, null, null, null);
            }

            /**
             * Main constructor, also used by Jackson. Both other constructors delegate here, so
             * all defaulting and derivation live in this body.
             */
            @JsonCreator
            public Level(@JsonProperty("key") String key, @JsonProperty("parent") String parent,
                         @JsonProperty("name") String name, @JsonProperty("stream") Boolean stream,
                         @JsonProperty("settings") Manage.Settings settings,
                         @JsonProperty("profile") Manage.Profile profile,
                         @JsonProperty("metadata") ChannelMetadata metadata,
                         @JsonProperty("activated") Licensing.ActivatedStream activated,
                         @JsonProperty("type") LevelType type,
                         @JsonProperty("locked") Boolean locked,
                         @JsonProperty("created") Long created) {
                this.key = key;
                this.parent = parent;
                this.name = name;

                // A missing flag follows the type: stream=null with type=ONLINE_STREAM gives true,
                // and stream=null with type=null gives false. After this line this.stream is never
                // null, which the unboxing on the next statement requires.
                this.stream = stream == null ? LevelType.isStream(type) : stream;
                // a stream level without a type defaults to STREAM
                this.type = (type == null && this.stream) ? LevelType.STREAM : type;

                // Missing settings and profile become fresh default instances rather than null.
                // That way equals, hashCode and any reader can call them directly.
                this.settings = settings == null ? new Manage.Settings() : settings;
                this.profile = profile == null ? new Manage.Profile() : profile;
                // metadata and activated stay nullable, which is why equals and hashCode check
                // them for null.
                this.metadata = metadata;
                this.activated = activated;

                // A missing lock flag means unlocked.
                this.locked = locked == null ? false : locked;
                this.created = created;
            }

            /**
             * Compares nine fields: parent, name, type, stream, settings, profile, metadata,
             * activated and locked. key and created are left out. As a result, a copy made by
             * Level(String, Level) under another key equals its source.
             */
            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;

                Level level = (Level) o;

                if (parent != null ? !parent.equals(level.parent) : level.parent != null)
                    return false;
                if (name != null ? !name.equals(level.name) : level.name != null) return false;
                // Enum constants are singletons, so comparing references is exact, and it also
                // covers the case where both types are null.
                if (type != level.type) return false;
                // stream, settings, profile and locked are dereferenced without null checks
                // because the constructor always assigns them.
                if (!stream.equals(level.stream)) return false;
                if (!settings.equals(level.settings)) return false;
                if (!profile.equals(level.profile)) return false;
                if (metadata != null ? !metadata.equals(level.metadata) : level.metadata != null)
                    return false;
                if (activated != null ? !activated.equals(level.activated) : level.activated != null)
                    return false;
                return locked.equals(level.locked);

            }

            /**
             * Mixes the same nine fields as equals through the usual multiply-by-31 chain, so
             * equal levels always get equal hashes. Nullable fields contribute 0 when absent.
             */
            @Override
            public int hashCode() {
                int result = parent != null ? parent.hashCode() : 0;
                result = 31 * result + (name != null ? name.hashCode() : 0);
                result = 31 * result + (type != null ? type.hashCode() : 0);
                result = 31 * result + stream.hashCode();
                result = 31 * result + settings.hashCode();
                result = 31 * result + profile.hashCode();
                result = 31 * result + (metadata != null ? metadata.hashCode() : 0);
                result = 31 * result + (activated != null ? activated.hashCode() : 0);
                result = 31 * result + locked.hashCode();
                return result;
            }

            /**
             * Unlike equals, prints all eleven fields, including key and created, through
             * String.format.
             */
            @Override
            public String toString() {
                return String.format(
                        "Level{key='%s', parent='%s', name='%s', type=%s, stream=%s, settings=%s, " +
                                "profile=%s, metadata=%s, activated=%s, locked=%s, created=%s}",
                        key, parent, name, type, stream, settings, profile, metadata, activated, locked, created);
            }
        }

        /**
         * Pairs a schedule with the key of the level it belongs to. The level-scoped schedule
         * messages below carry this pair and unwrap it when converting.
         */
        @Protocol.Protobuf
        final class LevelSchedule implements Control, Protocol.Message {
            public final String level;
            public final Program.Schedule schedule;

            public LevelSchedule(String level, Program.Schedule schedule) {
                this.level = level;
                this.schedule = schedule;
            }

            /**
             * Dereferences level and schedule directly, so equals and hashCode need both to be
             * non-null.
             */
            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;

                LevelSchedule that = (LevelSchedule) o;

                if (!level.equals(that.level)) return false;
                return schedule.equals(that.schedule);

            }

            @Override
            public int hashCode() {
                int result = level.hashCode();
                result = 31 * result + schedule.hashCode();
                return result;
            }
        }

        /**
         * Pairs a break item with its level key. It is used by the level-scoped break messages the
         * same way LevelSchedule is used for schedules.
         */
        @Protocol.Protobuf
        final class LevelBreak implements Control, Protocol.Message {
            public final String level;
            public final Program.Break item;

            public LevelBreak(String level, Program.Break item) {
                this.level = level;
                this.item = item;
            }

            /**
             * level and item must be non-null for equals and hashCode to work.
             */
            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;

                LevelBreak that = (LevelBreak) o;

                if (!level.equals(that.level)) return false;
                return item.equals(that.item);

            }

            @Override
            public int hashCode() {
                int result = level.hashCode();
                result = 31 * result + item.hashCode();
                return result;
            }
        }

        /**
         * Pairs a blend with its level key, for the level-scoped blend messages.
         */
        @Protocol.Protobuf
        final class LevelBlend implements Control, Protocol.Message {
            public final String level;
            public final Library.Blend blend;

            public LevelBlend(String level, Library.Blend blend) {
                this.level = level;
                this.blend = blend;
            }

            /**
             * Both fields are dereferenced, so neither may be null when comparing or hashing.
             */
            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;

                LevelBlend that = (LevelBlend) o;

                if (!level.equals(that.level)) return false;
                return blend.equals(that.blend);

            }

            @Override
            public int hashCode() {
                int result = level.hashCode();
                result = 31 * result + blend.hashCode();
                return result;
            }
        }

        /**
         * Pairs a track list with its level key, for the level-scoped track list messages.
         */
        @Protocol.Protobuf(tag = 9)
        final class LevelTrackList implements Control, Protocol.Message {
            public final String level;
            public final Library.TrackList trackList;

            public LevelTrackList(String level, Library.TrackList trackList) {
                this.level = level;
                this.trackList = trackList;
            }

            /**
             * Same rule as the other pairs: level and trackList must be non-null here.
             */
            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;

                LevelTrackList that = (LevelTrackList) o;

                if (!level.equals(that.level)) return false;
                return trackList.equals(that.trackList);

            }

            @Override
            public int hashCode() {
                int result = level.hashCode();
                result = 31 * result + trackList.hashCode();
                return result;
            }
        }

        /**
         * Descriptive data attached to a level. The three strings are marked optional, but tags is
         * not; the constructor makes sure tags is never null.
         */
        @Protocol.Protobuf
        final class ChannelMetadata implements Control, Protocol.Message {
            @Protocol.Optional
            public final String description;
            @Protocol.Optional
            public final String listenUrl;
            @Protocol.Optional
            public final String imageUrl;
            public final List<String> tags;

            @JsonCreator
            public ChannelMetadata(@JsonProperty("description") String description,
                                   @JsonProperty("listenUrl") String listenUrl,
                                   @JsonProperty("imageUrl") String imageUrl,
                                   @JsonProperty("tags") List<String> tags) {
                this.description = description;
                this.listenUrl = listenUrl;
                this.imageUrl = imageUrl;
                // A null tag list becomes an empty list. Otherwise the entries are copied into a
                // new list, so later changes to the caller's list do not show through, and the
                // stored list rejects modification.
                if (tags == null) {
                    this.tags = Collections.unmodifiableList(new ArrayList<String>());
                } else {
                    this.tags = Collections.unmodifiableList(new ArrayList<>(tags));
                }
            }
        }

        /**
         * Binds a level key to the URL of its stream. streamUrl may be null.
         */
        @Protocol.Protobuf(tag = 8)
        final class StreamConfiguration implements Control, Protocol.Message {
            public final String level;
            @Protocol.Optional
            public final String streamUrl;

            @JsonCreator
            public StreamConfiguration(@JsonProperty("level") String level,
                                       @JsonProperty("streamUrl") String streamUrl) {
                this.level = level;
                this.streamUrl = streamUrl;
            }

            /**
             * Parses streamUrl with URI.create, takes its path and drops the first character; for
             * a path of "/abc" the result is "abc". A null streamUrl gives null. A string that is
             * not a valid URI makes URI.create throw IllegalArgumentException.
             */
            public String streamKey() {
                if (streamUrl == null) return null;
                return URI.create(streamUrl).getPath().substring(1);
            }

            /**
             * level must be non-null, and streamUrl is compared null-aware. hashCode mirrors the
             * same two fields.
             */
            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;

                StreamConfiguration that = (StreamConfiguration) o;

                if (!level.equals(that.level)) return false;
                return streamUrl != null ? streamUrl.equals(that.streamUrl) : that.streamUrl == null;

            }

            @Override
            public int hashCode() {
                int result = level.hashCode();
                result = 31 * result + (streamUrl != null ? streamUrl.hashCode() : 0);
                return result;
            }
        }

        /**
         * Paged request for levels. Both paging fields are optional and passed along untouched;
         * the LevelsListed feedback carries a cursor back.
         */
        @Protocol.Protobuf
        final class ListLevels implements Control, Protocol.Act {
            @Protocol.Optional
            public final Integer limit;
            @Protocol.Optional
            public final String cursor;

            public ListLevels(Integer limit, String cursor) {
                this.limit = limit;
                this.cursor = cursor;
            }
        }

        /**
         * One page of levels, with an optional cursor.
         */
        @Protocol.Protobuf
        final class LevelsListed implements Control, Protocol.Feedback {
            @Protocol.Optional
            public final String cursor;
            public final List<Level> levels;

            public LevelsListed(String cursor,
                                Collection<Level> levels) {
                this.cursor = cursor;
                // Copies the collection into an unmodifiable list. A null collection makes the
                // ArrayList constructor throw NullPointerException.
                this.levels = Collections.unmodifiableList(new ArrayList<>(levels));
            }
        }

        /**
         * Asks for the levels under parent. recursive is a nullable Boolean, so leaving it out can
         * be told apart from an explicit false.
         */
        @Protocol.Protobuf
        final class ListLevelChildren implements Control, Protocol.Act {
            public final String parent;
            @Protocol.Optional
            public final Boolean recursive;

            public ListLevelChildren(String parent,
                                     Boolean recursive) {
                this.parent = parent;
                this.recursive = recursive;
            }
        }

        @Protocol.Protobuf
        final class LevelChildrenListed implements Control, Protocol.Feedback {
            @Protocol.Optional
            public final String parent;
            public final List<Level> children;

            public LevelChildrenListed(String parent,
                                       Collection<Level> children) {
                this.parent = parent;
                // Copied into an unmodifiable list, so the caller's collection can change
                // afterwards without affecting the message.
                this.children = Collections.unmodifiableList(new ArrayList<>(children));
            }
        }

        /**
         * Asks for the ancestors of the level with this key.
         */
        @Protocol.Protobuf
        final class ListLevelAncestors implements Control, Protocol.Act {
            public final String level;

            public ListLevelAncestors(String level) {
                this.level = level;
            }
        }

        @Protocol.Protobuf
        final class LevelAncestorsListed implements Control, Protocol.Feedback {
            @Protocol.Optional
            public final String level;
            public final List<Level> ancestors;

            public LevelAncestorsListed(String level,
                                        Collection<Level> ancestors) {
                this.level = level;
                // Same copying rule as the other listings; the collection must be non-null.
                this.ancestors = Collections.unmodifiableList(new ArrayList<>(ancestors));
            }
        }

        /**
         * Reads one level by key. LevelRead answers it, and its level field is optional, so it may
         * be null.
         */
        @Protocol.Protobuf
        final class ReadLevel implements Control, Protocol.Act {
            public final String key;

            public ReadLevel(String key) {
                this.key = key;
            }
        }

        @Protocol.Protobuf
        final class LevelRead implements Control, Protocol.Feedback {
            @Protocol.Optional
            public final Level level;

            public LevelRead(Level level) {
                this.level = level;
            }
        }

        /**
         * Requests creation of the given level. LevelCreated answers with an optional level.
         */
        @Protocol.Protobuf
        final class CreateLevel implements Control, Protocol.Act {
            public final Level level;

            public CreateLevel(Level level) {
                this.level = level;
            }
        }

        @Protocol.Protobuf
        final class LevelCreated implements Control, Protocol.Feedback {
            @Protocol.Optional
            public final Level level;

            public LevelCreated(Level level) {
                this.level = level;
            }
        }

        /**
         * Requests an update to the given level. Its answer, LevelUpdated, is the only Control
         * feedback for levels that is also a LevelResource.
         */
        @Protocol.Protobuf
        final class UpdateLevel implements Control, Protocol.Act {
            public final Level level;

            public UpdateLevel(Level level) {
                this.level = level;
            }
        }

        /**
         * Implements LevelResource for its level() key only. Its toFluoBox throws, so code that
         * converts every LevelResource must handle this type separately.
         */
        @Protocol.Protobuf
        final class LevelUpdated implements Control, Protocol.Feedback, LevelResource {
            @Protocol.Optional
            public final Level level;

            public LevelUpdated(Level level) {
                this.level = level;
            }

            @Override
            public String level() {
                // Gives null when the update carries no level, and otherwise the level's key.
                return level != null ? level.key : null;
            }

            @Override
            public FluoBox toFluoBox() {
                // There is no plain FluoBox counterpart here. Any caller that converts this type
                // gets UnsupportedOperationException.
                throw new UnsupportedOperationException();
            }
        }

        /**
         * Deletes the level with this key. LevelDeleted echoes an optional key.
         */
        @Protocol.Protobuf
        final class DeleteLevel implements Control, Protocol.Act {
            public final String key;

            public DeleteLevel(String key) {
                this.key = key;
            }
        }

        @Protocol.Protobuf
        final class LevelDeleted implements Control, Protocol.Feedback {
            @Protocol.Optional
            public final String key;

            public LevelDeleted(String key) {
                this.key = key;
            }
        }

        /**
         * Every error type below follows one pattern. The one-argument constructor builds a
         * default cause with a fixed message and delegates to the two-argument one. That
         * constructor passes the cause to Protocol.Error and keeps the key of the offending level.
         */
        @Protocol.Protobuf
        final class ParentLevelNotFound extends Protocol.Error implements Control {
            public final String key;

            public ParentLevelNotFound(String key) {
                this(new Exception("Parent level not found."), key);
            }

            public ParentLevelNotFound(Throwable cause, String key) {
                super(cause);
                this.key = key;
            }
        }

        /**
         * Error for a parent level that is not allowed to have children. Same two-constructor
         * pattern as above.
         */
        @Protocol.Protobuf
        final class InvalidParentLevel extends Protocol.Error implements Control {
            public final String key;

            public InvalidParentLevel(String key) {
                this(new Exception("Level can't have children"), key);
            }

            public InvalidParentLevel(Throwable cause, String key) {
                super(cause);
                this.key = key;
            }
        }

        /**
         * Error raised around a level's stream value, following the same pattern.
         */
        @Protocol.Protobuf
        final class StreamUpdateError extends Protocol.Error implements Control {
            public final String key;

            public StreamUpdateError(String key) {
                this(new Exception("Stream value cannot be set"), key);
            }

            public StreamUpdateError(Throwable cause, String key) {
                super(cause);
                this.key = key;
            }
        }

        /**
         * Builds its default cause as a plain Throwable rather than an Exception, as LevelNotFound
         * does too. The key is stored as level, not key.
         */
        @Protocol.Protobuf
        final class DeleteLevelError extends Protocol.Error implements Control {
            public final String level;

            public DeleteLevelError(String level) {
                this(new Throwable("Level cannot be deleted."), level);
            }

            public DeleteLevelError(Throwable cause, String level) {
                super(cause);
                this.level = level;
            }
        }

        /**
         * Error for a level key that resolves to nothing. The key is stored in level.
         */
        @Protocol.Protobuf
        final class LevelNotFound extends Protocol.Error implements Control {
            public final String level;

            public LevelNotFound(String level) {
                this(new Throwable("Level not found."), level);
            }

            public LevelNotFound(Throwable cause, String level) {
                super(cause);
                this.level = level;
            }
        }

        /**
         * Error for a resource that the given level cannot hold. Same two-constructor pattern.
         */
        @Protocol.Protobuf
        final class InvalidLevelError extends Protocol.Error implements Control {
            public final String key;

            public InvalidLevelError(String key) {
                this(new Exception("Level can't have this resource"), key);
            }

            public InvalidLevelError(Throwable cause, String key) {
                super(cause);
                this.key = key;
            }
        }

        /**
         * Level-scoped schedule creation. It wraps a LevelSchedule, and toFluoBox hands only the
         * inner schedule to Program.CreateSchedule, so the level key is not passed on.
         */
        @Protocol.Protobuf
        final class CreateLevelSchedule implements Control, Protocol.Act, LevelResource {
            public final LevelSchedule schedule;

            /**
             * Builds the LevelSchedule pair from its two parts and delegates.
             */
            public CreateLevelSchedule(String level, Program.Schedule item) {
                this(new LevelSchedule(level, item));
            }

            public CreateLevelSchedule(LevelSchedule schedule) {
                this.schedule = schedule;
            }

            /**
             * Dereferences schedule, so the wrapped pair must be non-null.
             */
            @Override
            public String level() {
                return schedule.level;
            }

            @Override
            public FluoBox toFluoBox() {
                return new Program.CreateSchedule(schedule.schedule);
            }
        }

        /**
         * Feedback for a created level schedule. The pair is optional on the protocol side.
         */
        @Protocol.Protobuf
        final class LevelScheduleCreated implements Control, Protocol.Feedback, LevelResource {
            @Protocol.Optional
            public final LevelSchedule schedule;

            public LevelScheduleCreated(LevelSchedule schedule) {
                this.schedule = schedule;
            }

            @Override
            public String level() {
                // Tolerates a null pair and returns null. toFluoBox below does not: it needs a
                // schedule to unwrap and throws NullPointerException without one.
                return schedule == null ? null : schedule.level;
            }

            @Override
            public FluoBox toFluoBox() {
                return new Program.ScheduleCreated(schedule.schedule);
            }
        }

        /**
         * Level-scoped schedule update, built the same way as CreateLevelSchedule.
         */
        @Protocol.Protobuf
        final class UpdateLevelSchedule implements Control, Protocol.Act, LevelResource {
            public final LevelSchedule schedule;

            public UpdateLevelSchedule(String level, Program.Schedule item) {
                this(new LevelSchedule(level, item));
            }

            public UpdateLevelSchedule(LevelSchedule schedule) {
                this.schedule = schedule;
            }

            @Override
            public String level() {
                return schedule.level;
            }

            @Override
            public FluoBox toFluoBox() {
                // Only the inner schedule reaches Program.UpdateSchedule.
                return new Program.UpdateSchedule(schedule.schedule);
            }
        }

        @Protocol.Protobuf
        final class LevelScheduleUpdated implements Control, Protocol.Feedback, LevelResource {
            @Protocol.Optional
            public final LevelSchedule schedule;

            public LevelScheduleUpdated(LevelSchedule schedule) {
                this.schedule = schedule;
            }

            @Override
            public String level() {
                // Returns null for a missing pair.
                return schedule == null ? null : schedule.level;
            }

            @Override
            public FluoBox toFluoBox() {
                // Program.ScheduleUpdated takes two arguments, and this wrapper has nothing to
                // supply for the first, so it passes null. The schedule goes in second.
                return new Program.ScheduleUpdated(null, schedule.schedule);
            }
        }

        /**
         * Lists schedules in one of two modes. The level mode takes a level and optionally merge;
         * the paged mode takes limit and cursor. Each convenience constructor fills the other
         * mode's fields with null or false.
         */
        @Protocol.Protobuf
        final class ListLevelSchedules implements Control, Protocol.Act, LevelResource {
            @Protocol.Optional
            public final String level;
            /**
             * A plain boolean, so it is always present. The shorter constructors set it to false.
             */
            public final boolean merge;
            @Protocol.Optional
            public final Integer limit;
            @Protocol.Optional
            public final String cursor;

            public ListLevelSchedules(String level) {
                this(level, false);
            }

            public ListLevelSchedules(String level, boolean merge) {
                this(level, merge, null, null);
            }

            /**
             * Paged form: level is null and merge is false, so level() returns null for requests
             * built this way.
             */
            public ListLevelSchedules(Integer limit, String cursor) {
                this(null, false, limit, cursor);
            }

            public ListLevelSchedules(String level, boolean merge, Integer limit, String cursor) {
                this.level = level;
                this.merge = merge;
                this.limit = limit;
                this.cursor = cursor;
            }

            @Override
            public String level() {
                return level;
            }

            @Override
            public FluoBox toFluoBox() {
                // The plain request is a shared singleton with no level, merge or paging fields,
                // so all four values are dropped on conversion.
                return Program.ListSchedules.SINGLETON;
            }
        }

        @Protocol.Protobuf
        final class LevelSchedulesListed implements Control, Protocol.Feedback, LevelResource {
            @Protocol.Optional
            public final String level;
            public final List<LevelSchedule> schedules;
            @Protocol.Optional
            public final String cursor;

            public LevelSchedulesListed(String level,
                                        Collection<LevelSchedule> schedules) {
                // Delegates with a null cursor.
                this(level, schedules, null);
            }

            public LevelSchedulesListed(String level,
                                        Collection<LevelSchedule> schedules,
                                        String cursor) {
                this.level = level;
                // Copies the schedule pairs into an unmodifiable list; a null collection throws
                // NullPointerException.
                this.schedules = Collections.unmodifiableList(new ArrayList<>(schedules));
                this.cursor = cursor;
            }

            @Override
            public String level() {
                return level;
            }

            /**
             * Unwraps each pair in order and keeps only its schedule; level and cursor do not
             * reach Program.SchedulesListed. For example, pairs for levels A and B become a
             * two-element list holding their two schedules in the same order.
             */
            @Override
            public FluoBox toFluoBox() {
                List<Program.Schedule> boxSchedules = new ArrayList<>();
                for (LevelSchedule s : schedules) {
                    boxSchedules.add(s.schedule);
                }
                return new Program.SchedulesListed(boxSchedules);
            }
        }

        /**
         * Reads one schedule of a level. It is not a LevelResource, so it has no plain-message
         * conversion. The same holds for its answer, LevelScheduleRead.
         */
        @Protocol.Protobuf
        final class ReadLevelSchedule implements Control, Protocol.Act {
            public final String level;
            public final String key;

            public ReadLevelSchedule(String level, String key) {
                this.level = level;
                this.key = key;
            }
        }

        @Protocol.Protobuf
        final class LevelScheduleRead implements Control, Protocol.Feedback {
            @Protocol.Optional
            public final LevelSchedule schedule;

            /**
             * Builds the pair from level and item.
             */
            public LevelScheduleRead(String level, Program.Schedule item) {
                this(new LevelSchedule(level, item));
            }

            public LevelScheduleRead(LevelSchedule schedule) {
                this.schedule = schedule;
            }
        }

        /**
         * Deletes a schedule by key within a level.
         */
        @Protocol.Protobuf
        final class DeleteLevelSchedule implements Control, Protocol.Act, LevelResource {
            public final String level;
            public final String key;

            public DeleteLevelSchedule(String level, String key) {
                this.level = level;
                this.key = key;
            }

            @Override
            public String level() {
                return level;
            }

            @Override
            public FluoBox toFluoBox() {
                // Only the schedule key travels to Program.DeleteSchedule; the level stays with
                // the wrapper.
                return new Program.DeleteSchedule(key);
            }
        }

        @Protocol.Protobuf
        final class LevelScheduleDeleted implements Control, Protocol.Feedback, LevelResource {
            @Protocol.Optional
            public final String level;
            @Protocol.Optional
            public final String key;

            public LevelScheduleDeleted(String level, String key) {
                this.level = level;
                this.key = key;
            }

            @Override
            public String level() {
                return level;
            }

            @Override
            public FluoBox toFluoBox() {
                // Program.ScheduleDeleted gets the key first and null second, because this wrapper
                // has no value for the second argument.
                return new Program.ScheduleDeleted(key, null);
            }
        }

        /**
         * Level-scoped break creation, mirroring CreateLevelSchedule but for Program.Break items.
         */
        @Protocol.Protobuf
        final class CreateLevelBreak implements Control, Protocol.Act, LevelResource {
            public final LevelBreak item;

            public CreateLevelBreak(String level, Program.Break item) {
                this(new LevelBreak(level, item));
            }

            public CreateLevelBreak(LevelBreak item) {
                this.item = item;
            }

            @Override
            public String level() {
                // Requires a non-null wrapped pair.
                return item.level;
            }

            @Override
            public FluoBox toFluoBox() {
                // Passes only the inner break to Program.CreateBreak.
                return new Program.CreateBreak(item.item);
            }
        }

        @Protocol.Protobuf
        final class LevelBreakCreated implements Control, Protocol.Feedback, LevelResource {
            @Protocol.Optional
            public final LevelBreak item;

            public LevelBreakCreated(LevelBreak item) {
                this.item = item;
            }

            @Override
            public String level() {
                // Null-tolerant. toFluoBox below still needs a non-null item.
                return item == null ? null : item.level;
            }

            @Override
            public FluoBox toFluoBox() {
                return new Program.BreakCreated(item.item);
            }
        }

        /**
         * Level-scoped break update.
         */
        @Protocol.Protobuf
        final class UpdateLevelBreak implements Control, Protocol.Act, LevelResource {
            public final LevelBreak item;

            public UpdateLevelBreak(String level, Program.Break item) {
                this(new LevelBreak(level, item));
            }

            public UpdateLevelBreak(LevelBreak item) {
                this.item = item;
            }

            @Override
            public String level() {
                // Requires a non-null wrapped pair.
                return item.level;
            }

            @Override
            public FluoBox toFluoBox() {
                return new Program.UpdateBreak(item.item);
            }
        }

        @Protocol.Protobuf
        final class LevelBreakUpdated implements Control, Protocol.Feedback, LevelResource {
            @Protocol.Optional
            public final LevelBreak item;

            public LevelBreakUpdated(LevelBreak item) {
                this.item = item;
            }

            @Override
            public String level() {
                return item == null ? null : item.level;
            }

            @Override
            public FluoBox toFluoBox() {
                // Like the schedule variant, passes null as the first argument of
                // Program.BreakUpdated and the break second.
                return new Program.BreakUpdated(null, item.item);
            }
        }

        /**
         * Lists breaks, with the same two modes (level or paging) as ListLevelSchedules.
         */
        @Protocol.Protobuf
        final class ListLevelBreaks implements Control, Protocol.Act, LevelResource {
            @Protocol.Optional
            public final String level;
            public final boolean merge;
            @Protocol.Optional
            public final Integer limit;
            @Protocol.Optional
            public final String cursor;

            public ListLevelBreaks(String level) {
                this(level, false);
            }

            public ListLevelBreaks(String level, boolean merge) {
                this(level, merge, null, null);
            }

            /**
             * Paged form with no level and merge false.
             */
            public ListLevelBreaks(Integer limit, String cursor) {
                this(null, false, limit, cursor);
            }

            public ListLevelBreaks(String level, boolean merge, Integer limit, String cursor) {
                this.level = level;
                this.merge = merge;
                this.limit = limit;
                this.cursor = cursor;
            }

            @Override
            public String level() {
                return level;
            }

            @Override
            public FluoBox toFluoBox() {
                // Converts to a shared singleton, so level, merge, limit and cursor are not
                // carried over.
                return Program.ListBreaks.SINGLETON;
            }
        }

        @Protocol.Protobuf
        final class LevelBreaksListed implements Control, Protocol.Feedback, LevelResource {
            @Protocol.Optional
            public final String level;
            public final List<LevelBreak> breaks;
            @Protocol.Optional
            public final String cursor;

            public LevelBreaksListed(String level,
                                     Collection<LevelBreak> breaks) {
                this(level, breaks, null);
            }

            public LevelBreaksListed(String level,
                                     Collection<LevelBreak> breaks,
                                     String cursor) {
                this.level = level;
                // Defensive, unmodifiable copy of the break pairs.
                this.breaks = Collections.unmodifiableList(new ArrayList<>(breaks));
                this.cursor = cursor;
            }

            @Override
            public String level() {
                return level;
            }

            /**
             * Unwraps each pair in order into a list of Program.Break. The level and cursor are
             * dropped.
             */
            @Override
            public FluoBox toFluoBox() {
                List<Program.Break> boxBreaks = new ArrayList<>();
                for (LevelBreak b : breaks) {
                    boxBreaks.add(b.item);
                }
                return new Program.BreaksListed(boxBreaks);
            }
        }

        /**
         * Reads one break of a level. Neither this request nor its answer converts to a plain
         * message.
         */
        @Protocol.Protobuf
        final class ReadLevelBreak implements Control, Protocol.Act {
            public final String level;
            public final String key;

            public ReadLevelBreak(String level, String key) {
                this.level = level;
                this.key = key;
            }
        }

        @Protocol.Protobuf
        final class LevelBreakRead implements Control, Protocol.Feedback {
            @Protocol.Optional
            public final LevelBreak item;

            public LevelBreakRead(String level, Program.Break item) {
                this(new LevelBreak(level, item));
            }

            public LevelBreakRead(LevelBreak item) {
                this.item = item;
            }
        }

        /**
         * Deletes a break by key within a level.
         */
        @Protocol.Protobuf
        final class DeleteLevelBreak implements Control, Protocol.Act, LevelResource {
            public final String level;
            public final String key;

            public DeleteLevelBreak(String level, String key) {
                this.level = level;
                this.key = key;
            }

            @Override
            public String level() {
                return level;
            }

            @Override
            public FluoBox toFluoBox() {
                // Only the break key goes to Program.DeleteBreak.
                return new Program.DeleteBreak(key);
            }
        }

        @Protocol.Protobuf
        final class LevelBreakDeleted implements Control, Protocol.Feedback, LevelResource {
            @Protocol.Optional
            public final String level;
            @Protocol.Optional
            public final String key;

            public LevelBreakDeleted(String level, String key) {
                this.level = level;
                this.key = key;
            }

            @Override
            public String level() {
                return level;
            }

            @Override
            public FluoBox toFluoBox() {
                // Key first and null second for Program.BreakDeleted, matching the schedule delete
                // feedback.
                return new Program.BreakDeleted(key, null);
            }
        }

        /**
         * Level-scoped blend creation, which converts to Library.CreateBlend with only the inner
         * blend.
         */
        @Protocol.Protobuf
        final class CreateLevelBlend implements Control, Protocol.Act, LevelResource {
            public final LevelBlend blend;

            public CreateLevelBlend(String level, Library.Blend item) {
                this(new LevelBlend(level, item));
            }

            public CreateLevelBlend(LevelBlend blend) {
                this.blend = blend;
            }

            @Override
            public String level() {
                // Requires a non-null wrapped pair.
                return blend.level;
            }

            @Override
            public FluoBox toFluoBox() {
                return new Library.CreateBlend(blend.blend);
            }
        }

        @Protocol.Protobuf
        final class LevelBlendCreated implements Control, Protocol.Feedback, LevelResource {
            @Protocol.Optional
            public final LevelBlend blend;

            public LevelBlendCreated(LevelBlend blend) {
                this.blend = blend;
            }

            /**
             * Reads blend.level without a null check, unlike the schedule and break feedbacks. The
             * Optional blend must therefore be present whenever level() is called.
             */
            @Override
            public String level() {
                return blend.level;
            }

            @Override
            public FluoBox toFluoBox() {
                // Unwraps the blend for Library.BlendCreated.
                return new Library.BlendCreated(blend.blend);
            }
        }

        /**
         * Level-scoped blend update.
         */
        @Protocol.Protobuf
        final class UpdateLevelBlend implements Control, Protocol.Act, LevelResource {
            public final LevelBlend blend;

            public UpdateLevelBlend(String level, Library.Blend item) {
                this(new LevelBlend(level, item));
            }

            public UpdateLevelBlend(LevelBlend blend) {
                this.blend = blend;
            }

            @Override
            public String level() {
                return blend.level;
            }

            @Override
            public FluoBox toFluoBox() {
                return new Library.UpdateBlend(blend.blend);
            }
        }

        @Protocol.Protobuf
        final class LevelBlendUpdated implements Control, Protocol.Feedback, LevelResource {
            @Protocol.Optional
            public final LevelBlend blend;

            public LevelBlendUpdated(LevelBlend blend) {
                this.blend = blend;
            }

            @Override
            public String level() {
                // Like LevelBlendCreated, needs a non-null blend for level().
                return blend.level;
            }

            @Override
            public FluoBox toFluoBox() {
                return new Library.BlendUpdated(blend.blend);
            }
        }

        /**
         * Lists blends with the level or paging modes, plus a no-argument form.
         */
        @Protocol.Protobuf
        final class ListLevelBlends implements Control, Protocol.Act, LevelResource {
            @Protocol.Optional
            public final String level;
            public final boolean merge;
            @Protocol.Optional
            public final Integer limit;
            @Protocol.Optional
            public final String cursor;

            /**
             * No-argument form: no level, merge false and no paging, so level() returns null.
             */
            public ListLevelBlends() {
                this(null);
            }

            public ListLevelBlends(String level) {
                this(level, false);
            }

            public ListLevelBlends(String level, boolean merge) {
                this(level, merge, null, null);
            }

            public ListLevelBlends(Integer limit, String cursor) {
                this(null, false, limit, cursor);
            }

            public ListLevelBlends(String level, boolean merge, Integer limit, String cursor) {
                this.level = level;
                this.merge = merge;
                this.limit = limit;
                this.cursor = cursor;
            }

            @Override
            public String level() {
                return level;
            }

            @Override
            public FluoBox toFluoBox() {
                // Shared singleton; none of this request's four fields survive the conversion.
                return Library.ListBlends.SINGLETON;
            }
        }

        @Protocol.Protobuf
        final class LevelBlendsListed implements Control, Protocol.Feedback, LevelResource {
            @Protocol.Optional
            public final String level;
            public final List<LevelBlend> blends;
            @Protocol.Optional
            public final String cursor;

            public LevelBlendsListed(String level, Collection<LevelBlend> blends) {
                this(level, blends, null);
            }

            public LevelBlendsListed(String level, Collection<LevelBlend> blends, String cursor) {
                this.level = level;
                // Copies the blend pairs into an unmodifiable list.
                this.blends = Collections.unmodifiableList(new ArrayList<>(blends));
                this.cursor = cursor;
            }

            @Override
            public String level() {
                return level;
            }

            /**
             * Unwraps each pair in order into a list of Library.Blend for Library.BlendsListed,
             * dropping level and cursor.
             */
            @Override
            public FluoBox toFluoBox() {
                List<Library.Blend> boxBlends = new ArrayList<>();
                for (LevelBlend b : blends) {
                    boxBlends.add(b.blend);
                }
                return new Library.BlendsListed(boxBlends);
            }
        }

        /**
         * Blends, unlike schedules and breaks, have a level-scoped read that converts. Only the
         * key is passed to Library.ReadBlend.
         */
        @Protocol.Protobuf
        final class ReadLevelBlend implements Control, Protocol.Act, LevelResource {
            public final String level;
            public final String key;

            public ReadLevelBlend(String level, String key) {
                this.level = level;
                this.key = key;
            }

            @Override
            public String level() {
                return level;
            }

            @Override
            public FluoBox toFluoBox() {
                return new Library.ReadBlend(key);
            }
        }

        @Protocol.Protobuf
        final class LevelBlendRead implements Control, Protocol.Feedback, LevelResource {
            @Protocol.Optional
            public final LevelBlend blend;

            /**
             * Builds the pair from level and blend.
             */
            public LevelBlendRead(String level, Library.Blend item) {
                this(new LevelBlend(level, item));
            }

            public LevelBlendRead(LevelBlend blend) {
                this.blend = blend;
            }

            @Override
            public String level() {
                // Needs a non-null blend.
                return blend.level;
            }

            @Override
            public FluoBox toFluoBox() {
                return new Library.BlendRead(blend.blend);
            }
        }

        /**
         * Deletes a blend by key within a level.
         */
        @Protocol.Protobuf
        final class DeleteLevelBlend implements Control, Protocol.Act, LevelResource {
            public final String level;
            public final String key;

            public DeleteLevelBlend(String level, String key) {
                this.level = level;
                this.key = key;
            }

            @Override
            public String level() {
                return level;
            }

            @Override
            public FluoBox toFluoBox() {
                return new Library.DeleteBlend(key);
            }
        }

        @Protocol.Protobuf
        final class LevelBlendDeleted implements Control, Protocol.Feedback, LevelResource {
            @Protocol.Optional
            public final String level;
            @Protocol.Optional
            public final String key;

            public LevelBlendDeleted(String level, String key) {
                this.level = level;
                this.key = key;
            }

            @Override
            public String level() {
                return level;
            }

            @Override
            public FluoBox toFluoBox() {
                // Library.BlendDeleted takes only the key.
                return new Library.BlendDeleted(key);
            }
        }

        /**
         * Level-scoped track list creation. It converts to Library.CreateTrackList with only the
         * inner list.
         */
        @Protocol.Protobuf(tag = 32)
        final class CreateLevelTrackList implements Control, Protocol.Act, LevelResource {
            public final LevelTrackList trackList;

            public CreateLevelTrackList(String level, Library.TrackList item) {
                this(new LevelTrackList(level, item));
            }

            public CreateLevelTrackList(LevelTrackList trackList) {
                this.trackList = trackList;
            }

            @Override
            public String level() {
                // Requires a non-null wrapped pair.
                return trackList.level;
            }

            @Override
            public FluoBox toFluoBox() {
                return new Library.CreateTrackList(trackList.trackList);
            }
        }

        @Protocol.Protobuf(tag = 31)
        final class LevelTrackListCreated implements Control, Protocol.Feedback, LevelResource {
            @Protocol.Optional
            public final LevelTrackList trackList;

            public LevelTrackListCreated(LevelTrackList trackList) {
                this.trackList = trackList;
            }

            @Override
            public String level() {
                // Dereferences trackList, so the Optional pair must be present whenever level() is
                // called.
                return trackList.level;
            }

            @Override
            public FluoBox toFluoBox() {
                return new Library.TrackListCreated(trackList.trackList);
            }
        }

        /**
         * Level-scoped track list update.
         */
        @Protocol.Protobuf(tag = 33)
        final class UpdateLevelTrackList implements Control, Protocol.Act, LevelResource {
            public final LevelTrackList trackList;

            public UpdateLevelTrackList(String level, Library.TrackList item) {
                this(new LevelTrackList(level, item));
            }

            public UpdateLevelTrackList(LevelTrackList trackList) {
                this.trackList = trackList;
            }

            @Override
            public String level() {
                return trackList.level;
            }

            @Override
            public FluoBox toFluoBox() {
                // Only the inner track list reaches Library.UpdateTrackList.
                return new Library.UpdateTrackList(trackList.trackList);
            }
        }

        @Protocol.Protobuf(tag = 32)
        final class LevelTrackListUpdated implements Control, Protocol.Feedback, LevelResource {
            @Protocol.Optional
            public final LevelTrackList trackList;

            public LevelTrackListUpdated(LevelTrackList trackList) {
                this.trackList = trackList;
            }

            @Override
            public String level() {
                // Needs a non-null trackList.
                return trackList.level;
            }

            @Override
            public FluoBox toFluoBox() {
                return new Library.TrackListUpdated(trackList.trackList);
            }
        }

        /**
         * Lists track lists in level mode or paged mode, like the other list requests.
         */
        @Protocol.Protobuf(tag = 34)
        final class ListLevelTrackLists implements Control, Protocol.Act, LevelResource {
            @Protocol.Optional
            public final String level;
            public final boolean merge;
            @Protocol.Optional
            public final Integer limit;
            @Protocol.Optional
            public final String cursor;

            public ListLevelTrackLists(String level) {
                this(level, false);
            }

            public ListLevelTrackLists(String level, boolean merge) {
                this(level, merge, null, null);
            }

            public ListLevelTrackLists(Integer limit, String cursor) {
                this(null, false, limit, cursor);
            }

            public ListLevelTrackLists(String level, boolean merge, Integer limit, String cursor) {
                this.level = level;
                this.merge = merge;
                this.limit = limit;
                this.cursor = cursor;
            }

            @Override
            public String level() {
                return level;
            }

            @Override
            public FluoBox toFluoBox() {
                // Shared singleton, so level, merge, limit and cursor are not carried over.
                return Library.ListTrackLists.SINGLETON;
            }
        }

        @Protocol.Protobuf(tag = 33)
        final class LevelTrackListsListed implements Control, Protocol.Feedback, LevelResource {
            @Protocol.Optional
            public final String level;
            public final List<LevelTrackList> trackLists;
            @Protocol.Optional
            public final String cursor;

            public LevelTrackListsListed(String level, Collection<LevelTrackList> trackLists) {
                this(level, trackLists, null);
            }

            public LevelTrackListsListed(String level, Collection<LevelTrackList> trackLists, String cursor) {
                this.level = level;
                // Copies the pairs into an unmodifiable list.
                this.trackLists = Collections.unmodifiableList(new ArrayList<>(trackLists));
                this.cursor = cursor;
            }

            @Override
            public String level() {
                return level;
            }

            /**
             * Unwraps each pair in order into a list of Library.TrackList, dropping level and
             * cursor.
             */
            @Override
            public FluoBox toFluoBox() {
                List<Library.TrackList> boxTrackLists = new ArrayList<>();
                for (LevelTrackList t : trackLists) {
                    boxTrackLists.add(t.trackList);
                }
                return new Library.TrackListsListed(boxTrackLists);
            }
        }

        /**
         * Level-scoped read of one track list, converting to Library.ReadTrackList with only the
         * key.
         */
        @Protocol.Protobuf(tag = 35)
        final class ReadLevelTrackList implements Control, Protocol.Act, LevelResource {
            public final String level;
            public final String key;

            public ReadLevelTrackList(String level, String key) {
                this.level = level;
                this.key = key;
            }

            @Override
            public String level() {
                return level;
            }

            @Override
            public FluoBox toFluoBox() {
                return new Library.ReadTrackList(key);
            }
        }

        @Protocol.Protobuf(tag = 34)
        final class LevelTrackListRead implements Control, Protocol.Feedback, LevelResource {
            @Protocol.Optional
            public final LevelTrackList trackList;

            /**
             * Builds the pair from level and list.
             */
            public LevelTrackListRead(String level, Library.TrackList item) {
                this(new LevelTrackList(level, item));
            }

            public LevelTrackListRead(LevelTrackList trackList) {
                this.trackList = trackList;
            }

            @Override
            public String level() {
                // Needs a non-null trackList.
                return trackList.level;
            }

            @Override
            public FluoBox toFluoBox() {
                return new Library.TrackListRead(trackList.trackList);
            }
        }

        /**
         * Deletes a track list by key within a level.
         */
        @Protocol.Protobuf(tag = 36)
        final class DeleteLevelTrackList implements Control, Protocol.Act, LevelResource {
            public final String level;
            public final String key;

            public DeleteLevelTrackList(String level, String key) {
                this.level = level;
                this.key = key;
            }

            @Override
            public String level() {
                return level;
            }

            @Override
            public FluoBox toFluoBox() {
                return new Library.DeleteTrackList(key);
            }
        }

        @Protocol.Protobuf(tag = 35)
        final class LevelTrackListDeleted implements Control, Protocol.Feedback, LevelResource {
            @Protocol.Optional
            public final String level;
            @Protocol.Optional
            public final String key;

            public LevelTrackListDeleted(String level, String key) {
                this.level = level;
                this.key = key;
            }

            @Override
            public String level() {
                return level;
            }

            @Override
            public FluoBox toFluoBox() {
                // Only the key goes to Library.TrackListDeleted.
                return new Library.TrackListDeleted(key);
            }
        }

        /**
         * Reads a level's settings. It converts to the shared Manage.ReadSettings singleton, which
         * names no level.
         */
        @Protocol.Protobuf
        final class ReadLevelSettings implements Control, Protocol.Act, LevelResource {
            public final String level;

            public ReadLevelSettings(String level) {
                this.level = level;
            }

            @Override
            public String level() {
                return level;
            }

            @Override
            public FluoBox toFluoBox() {
                return Manage.ReadSettings.SINGLETON;
            }
        }

        /**
         * Answer carrying a level's settings; settings may be null.
         */
        @Protocol.Protobuf
        final class LevelSettingsRead implements Control, Protocol.Feedback, LevelResource {
            public final String level;
            @Protocol.Optional
            public final Manage.Settings settings;

            public LevelSettingsRead(String level, Manage.Settings settings) {
                this.level = level;
                this.settings = settings;
            }

            @Override
            public String level() {
                return level;
            }

            @Override
            public FluoBox toFluoBox() {
                // Drops the level key and passes settings on as is, including null.
                return new Manage.SettingsRead(settings);
            }
        }

        /**
         * Reads a level's profile, converting to the shared Manage.ReadProfile singleton.
         */
        @Protocol.Protobuf
        final class ReadLevelProfile implements Control, Protocol.Act, LevelResource {
            public final String level;

            public ReadLevelProfile(String level) {
                this.level = level;
            }

            @Override
            public String level() {
                return level;
            }

            @Override
            public FluoBox toFluoBox() {
                return Manage.ReadProfile.SINGLETON;
            }
        }

        @Protocol.Protobuf
        final class LevelProfileRead implements Control, Protocol.Feedback, LevelResource {
            public final String level;
            @Protocol.Optional
            public final Manage.Profile profile;

            public LevelProfileRead(String level, Manage.Profile profile) {
                this.level = level;
                this.profile = profile;
            }

            @Override
            public String level() {
                return level;
            }

            @Override
            public FluoBox toFluoBox() {
                // Drops the level key and passes the possibly null profile on.
                return new Manage.ProfileRead(profile);
            }
        }

        /**
         * Replaces a level's channel metadata. metadata is optional, so the request may carry
         * null.
         */
        @Protocol.Protobuf
        final class UpdateLevelMetadata implements Control, Protocol.Act {
            public final String level;
            @Protocol.Optional
            public final ChannelMetadata metadata;

            public UpdateLevelMetadata(String level,
                                       ChannelMetadata metadata) {
                this.level = level;
                this.metadata = metadata;
            }
        }

        /**
         * Carries no Protocol.Protobuf marker. The same is true of ActivationKeyGenerated and of
         * the stream status list and read messages below. Its two strings match the parameters of
         * Util.activationKey.
         */
        final class GenerateActivationKey implements Control, Protocol.Act {
            public final String level;
            public final String license;

            public GenerateActivationKey(String level, String license) {
                this.level = level;
                this.license = license;
            }
        }

        final class ActivationKeyGenerated implements Control, Protocol.Feedback {
            public final String level;
            public final String license;
            /**
             * The key produced for this license and level pair.
             */
            public final String activationKey;

            public ActivationKeyGenerated(String level, String license, String activationKey) {
                this.level = level;
                this.license = license;
                this.activationKey = activationKey;
            }
        }

        /**
         * lock is a primitive boolean and so always present, unlike Level.locked, which is a
         * Boolean normalized by the constructor.
         */
        @Protocol.Protobuf
        final class LockLevel implements Control, Protocol.Act {
            public final String level;
            public final boolean lock;

            public LockLevel(String level, boolean lock) {
                this.level = level;
                this.lock = lock;
            }
        }

        /**
         * Connection state of one stream. connected is always set, while the synchronization
         * status is optional.
         */
        @Protocol.Protobuf
        final class StreamStatus implements Control, Protocol.Message {
            public final String stream;
            public final boolean connected;
            @Protocol.Optional
            public final Sync.Status status;

            @JsonCreator
            public StreamStatus(@JsonProperty("stream") String stream,
                                @JsonProperty("connected") boolean connected,
                                @JsonProperty("status") Sync.Status status) {
                this.stream = stream;
                this.connected = connected;
                this.status = status;
            }
        }

        /**
         * Lists stream status under a parent. Here recursive is a primitive boolean, whereas
         * ListLevelChildren takes a nullable Boolean.
         */
        final class ListStreamStatus implements Control, Protocol.Act {
            public final String parent;
            public final boolean recursive;

            public ListStreamStatus(String parent, boolean recursive) {
                this.parent = parent;
                this.recursive = recursive;
            }
        }

        final class StreamStatusListed implements Control, Protocol.Feedback {
            public final String parent;
            public final List<StreamStatus> status;

            public StreamStatusListed(String parent,
                                      List<StreamStatus> status) {
                this.parent = parent;
                // Copies the entries into an unmodifiable list; a null list throws
                // NullPointerException.
                this.status = Collections.unmodifiableList(new ArrayList<>(status));
            }
        }

        /**
         * Paged request for synchronization status entries; both paging fields are optional.
         */
        @Protocol.Protobuf
        final class ListStatus implements Control, Protocol.Act {
            @Protocol.Optional
            public final Integer limit;
            @Protocol.Optional
            public final String cursor;

            public ListStatus(Integer limit, String cursor) {
                this.limit = limit;
                this.cursor = cursor;
            }
        }

        @Protocol.Protobuf
        final class StatusListed implements Control, Protocol.Feedback {
            @Protocol.Optional
            public final String cursor;
            public final List<Sync.Status> status;

            public StatusListed(String cursor,
                                Collection<Sync.Status> status) {
                // Copies the status entries into an unmodifiable list; the cursor stays nullable.
                this.status = Collections.unmodifiableList(new ArrayList<>(status));
                this.cursor = cursor;
            }
        }

        /**
         * Reads the status of one stream by key. StatusRead answers with a StreamStatus.
         */
        final class ReadStatus implements Control, Protocol.Act {
            public final String stream;

            public ReadStatus(String stream) {
                this.stream = stream;
            }
        }

        final class StatusRead implements Control, Protocol.Feedback {
            public final StreamStatus status;

            public StatusRead(StreamStatus status) {
                this.status = status;
            }
        }

        /**
         * Sends an optional synchronization status update. StreamStatusUpdated echoes it.
         */
        @Protocol.Protobuf
        final class UpdateStreamStatus implements Control, Protocol.Act {
            @Protocol.Optional
            public final Sync.Status status;

            public UpdateStreamStatus(Sync.Status status) {
                this.status = status;
            }
        }

        @Protocol.Protobuf
        final class StreamStatusUpdated implements Control, Protocol.Feedback {
            @Protocol.Optional
            public final Sync.Status status;

            public StreamStatusUpdated(Sync.Status status) {
                this.status = status;
            }
        }

        /**
         * Paged request for stream configurations.
         */
        @Protocol.Protobuf
        final class ListStreamConfigurations implements Control, Protocol.Act {
            @Protocol.Optional
            public final Integer limit;
            @Protocol.Optional
            public final String cursor;

            public ListStreamConfigurations(Integer limit, String cursor) {
                this.limit = limit;
                this.cursor = cursor;
            }
        }

        @Protocol.Protobuf
        final class StreamConfigurationsListed implements Control, Protocol.Feedback {
            @Protocol.Optional
            public final String cursor;
            public final List<StreamConfiguration> configurations;

            public StreamConfigurationsListed(String cursor,
                                              Collection<StreamConfiguration> configurations) {
                this.cursor = cursor;
                // Copies the configurations into an unmodifiable list.
                this.configurations = Collections.unmodifiableList(new ArrayList<>(configurations));
            }
        }

        /**
         * Reads the stream configuration of one level.
         */
        @Protocol.Protobuf
        final class ReadStreamConfiguration implements Control, Protocol.Act {
            public final String level;

            public ReadStreamConfiguration(String level) {
                this.level = level;
            }
        }

        /**
         * Repeats the level next to the optional config, so the answer names its level even when
         * config is null.
         */
        @Protocol.Protobuf
        final class StreamConfigurationRead implements Control, Protocol.Feedback {
            @Protocol.Optional
            public final String level;
            @Protocol.Optional
            public final StreamConfiguration config;

            public StreamConfigurationRead(String level, StreamConfiguration config) {
                this.level = level;
                this.config = config;
            }
        }

        /**
         * Replaces a stream configuration. The config carries its own level key.
         */
        @Protocol.Protobuf
        final class UpdateStreamConfiguration implements Control, Protocol.Act {
            public final StreamConfiguration config;

            public UpdateStreamConfiguration(StreamConfiguration config) {
                this.config = config;
            }
        }

        @Protocol.Protobuf
        final class StreamConfigurationUpdated implements Control, Protocol.Feedback {
            @Protocol.Optional
            public final StreamConfiguration config;

            public StreamConfigurationUpdated(StreamConfiguration config) {
                this.config = config;
            }
        }

        /**
         * Stateless version read, exposed as one shared instance.
         */
        @Protocol.Protobuf
        final class ReadVersion implements Control, Protocol.Act {
            public static final ReadVersion SINGLETON = new ReadVersion();

            /**
             * Private, so SINGLETON is the only instance.
             */
            private ReadVersion() {
            }
        }

        /**
         * version is optional here but required in UpdateVersion and VersionUpdated.
         */
        @Protocol.Protobuf
        final class VersionRead implements Control, Protocol.Feedback {
            @Protocol.Optional
            public final Manage.Version version;

            public VersionRead(Manage.Version version) {
                this.version = version;
            }
        }

        @Protocol.Protobuf
        final class UpdateVersion implements Control, Protocol.Act {
            public final Manage.Version version;

            public UpdateVersion(Manage.Version version) {
                this.version = version;
            }
        }

        @Protocol.Protobuf
        final class VersionUpdated implements Control, Protocol.Feedback {
            public final Manage.Version version;

            public VersionUpdated(Manage.Version version) {
                this.version = version;
            }
        }
    }

    /**
     * Marker for license messages: licenses defined against a level, the streams activated under
     * them, and the errors raised when activation fails. Every class nested here implements it.
     */
    interface Licensing extends FluoBoxManage {
        /**
         * A license for a level, limited by a number of usages, a duration and an expiration date.
         * key is optional, and the other fields are validated in the constructor.
         */
        @Protocol.Protobuf
        final class License implements Licensing, Protocol.Message {
            @Protocol.Optional
            public final String key;
            public final String name;
            public final String level;
            public final int usages;
            public final int duration;
            public final long expirationDate;

            @JsonCreator
            public License(@JsonProperty("key") String key,
                           @JsonProperty("name") String name,
                           @JsonProperty("level") String level,
                           @JsonProperty("usages") int usages,
                           @JsonProperty("duration") int duration,
                           @JsonProperty("expirationDate") long expirationDate) {
                // The conditions require level and name to be non-null and non-empty, and usages,
                // duration and expirationDate to be strictly positive, so zero fails its check
                // just as a negative value does. Each null test comes before the isEmpty call that
                // would dereference the same value. key is not checked.
                ProtocolUtil.checkArg(level != null, "Reference id cannot be null");
                ProtocolUtil.checkArg(!level.isEmpty(), "Reference id cannot be empty");
                ProtocolUtil.checkArg(name != null, "Name cannot be null");
                ProtocolUtil.checkArg(!name.isEmpty(), "Name cannot be empty");
                ProtocolUtil.checkArg(usages > 0, "Number of usages must be positive");
                ProtocolUtil.checkArg(duration > 0, "Duration must be positive");
                ProtocolUtil.checkArg(expirationDate > 0, "Expiration date must be positive");

                this.key = key;
                this.name = name;
                this.level = level;
                this.usages = usages;
                this.duration = duration;
                this.expirationDate = expirationDate;
            }

            /**
             * Compares usages, duration, expirationDate, name and level. key takes no part, so two
             * licenses that differ only in key are equal.
             */
            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;

                License license = (License) o;

                if (usages != license.usages) return false;
                if (duration != license.duration) return false;
                if (expirationDate != license.expirationDate) return false;
                // name is guaranteed non-null by the constructor, so only the non-null branch is
                // reached for constructed licenses.
                if (name != null ? !name.equals(license.name) : license.name != null) return false;
                return level.equals(license.level);

            }

            /**
             * Uses the same five fields as equals, starting from name and chaining with 31.
             */
            @Override
            public int hashCode() {
                int result = name != null ? name.hashCode() : 0;
                result = 31 * result + level.hashCode();
                result = 31 * result + usages;
                result = 31 * result + duration;
                // Folds the 64-bit date into an int by XOR-ing its two halves, the same as
                // Long.hashCode. For 0x0000000100000002 this gives 1 ^ 2 = 3.
                result = 31 * result + (int) (expirationDate ^ (expirationDate >>> 32));
                return result;
            }
        }

        /**
         * One activation of a license for a stream level and a MAC address, with start and end
         * times and a disabled flag.
         */
        @Protocol.Protobuf
        final class ActivatedStream implements Licensing, Protocol.Message {
            public final String license;
            public final String stream;
            public final String mac;
            public final long start;
            public final long end;
            @Protocol.Optional
            public final Boolean disabled;

            @JsonCreator
            public ActivatedStream(@JsonProperty("license") String license,
                                   @JsonProperty("stream") String stream,
                                   @JsonProperty("mac") String mac,
                                   @JsonProperty("start") long start,
                                   @JsonProperty("end") long end,
                                   @JsonProperty("disabled") Boolean disabled) {
                // Requires license, stream and mac to be non-null and non-empty. start and end are
                // stored without any check.
                ProtocolUtil.checkArg(license != null, "License key cannot be null");
                ProtocolUtil.checkArg(!license.isEmpty(), "License key cannot be empty");
                ProtocolUtil.checkArg(stream != null, "Stream level key cannot be null");
                ProtocolUtil.checkArg(!stream.isEmpty(), "Stream level key cannot be empty");
                ProtocolUtil.checkArg(mac != null, "Mac address cannot be null");
                ProtocolUtil.checkArg(!mac.isEmpty(), "Mac address cannot be empty");
                this.license = license;
                this.stream = stream;
                this.mac = mac;
                this.start = start;
                this.end = end;
                // A missing disabled flag is treated as false.
                this.disabled = disabled == null ? false : disabled;
            }
        }

        /**
         * A license together with its activated streams.
         */
        @Protocol.Protobuf
        final class StreamLicense implements Licensing, Protocol.Message {
            public final License license;
            public final List<ActivatedStream> streams;

            public StreamLicense(License license, Collection<ActivatedStream> streams) {
                // The license must be non-null and must already have a key. The second condition
                // dereferences license, so the null test comes first.
                ProtocolUtil.checkArg(license != null, "License cannot be null");
                ProtocolUtil.checkArg(license.key != null, "License key cannot be null");
                this.license = license;
                // Copies the activations into an unmodifiable list; a null collection throws
                // NullPointerException.
                this.streams = Collections.unmodifiableList(new ArrayList<>(streams));
            }
        }

        /**
         * Lists licenses, optionally for one level, with optional paging.
         */
        @Protocol.Protobuf
        final class ListLicenses implements Licensing, Protocol.Act {
            @Protocol.Optional
            public final String level;
            @Protocol.Optional
            public final Integer limit;
            @Protocol.Optional
            public final String cursor;

            public ListLicenses(String level) {
                this(level, null, null);
            }

            public ListLicenses(String level, Integer limit, String cursor) {
                this.level = level;
                this.limit = limit;
                this.cursor = cursor;
            }
        }

        /**
         * Its constructor takes level, cursor and then licenses, which is a different order from
         * the request's level, limit and cursor.
         */
        @Protocol.Protobuf
        final class LicensesListed implements Licensing, Protocol.Feedback {
            @Protocol.Optional
            public final String level;
            @Protocol.Optional
            public final String cursor;
            public final List<License> licenses;

            public LicensesListed(String level, Collection<License> licenses) {
                this(level, null, licenses);
            }

            public LicensesListed(String level, String cursor, Collection<License> licenses) {
                this.level = level;
                this.cursor = cursor;
                // Copies the licenses into an unmodifiable list.
                this.licenses = Collections.unmodifiableList(new ArrayList<>(licenses));
            }
        }

        /**
         * Reads a license by key. The level is optional.
         */
        @Protocol.Protobuf
        final class ReadLicense implements Licensing, Protocol.Act {
            public final String key;
            @Protocol.Optional
            public final String level;

            public ReadLicense(String key, String level) {
                this.key = key;
                this.level = level;
            }
        }

        @Protocol.Protobuf
        final class LicenseRead implements Licensing, Protocol.Feedback {
            @Protocol.Optional
            public final License license;

            public LicenseRead(License license) {
                this.license = license;
            }
        }

        /**
         * Creation request carrying a full License, already validated by its constructor.
         */
        @Protocol.Protobuf
        final class CreateLicense implements Licensing, Protocol.Act {
            public final License license;

            public CreateLicense(License license) {
                this.license = license;
            }
        }

        @Protocol.Protobuf
        final class LicenseCreated implements Licensing, Protocol.Feedback {
            @Protocol.Optional
            public final License license;

            public LicenseCreated(License license) {
                this.license = license;
            }
        }

        /**
         * Update request carrying a full License.
         */
        @Protocol.Protobuf
        final class UpdateLicense implements Licensing, Protocol.Act {
            public final License license;

            public UpdateLicense(License license) {
                this.license = license;
            }
        }

        @Protocol.Protobuf
        final class LicenseUpdated implements Licensing, Protocol.Feedback {
            @Protocol.Optional
            public final License license;

            public LicenseUpdated(License license) {
                this.license = license;
            }
        }

        /**
         * Deletes a license by key, optionally scoped to a level.
         */
        @Protocol.Protobuf
        final class DeleteLicense implements Licensing, Protocol.Act {
            public final String key;
            @Protocol.Optional
            public final String level;

            public DeleteLicense(String key, String level) {
                this.key = key;
                this.level = level;
            }
        }

        /**
         * key is required here, unlike the optional keys in the level delete feedbacks.
         */
        @Protocol.Protobuf
        final class LicenseDeleted implements Licensing, Protocol.Feedback {
            public final String key;

            public LicenseDeleted(String key) {
                this.key = key;
            }
        }

        /**
         * Paged request for licenses together with their activations, answered by
         * StreamLicensesListed.
         */
        @Protocol.Protobuf
        final class ListStreamLicenses implements Licensing, Protocol.Act {
            @Protocol.Optional
            public final Integer limit;
            @Protocol.Optional
            public final String cursor;

            public ListStreamLicenses(Integer limit, String cursor) {
                this.limit = limit;
                this.cursor = cursor;
            }
        }

        /**
         * Error carrying the whole rejected license. The single-argument constructor supplies a
         * fixed Throwable cause.
         */
        @Protocol.Protobuf
        final class InvalidLicenseError extends Protocol.Error implements Licensing {
            public final License license;

            public InvalidLicenseError(License license) {
                this(new Throwable("Invalid license."), license);
            }

            public InvalidLicenseError(Throwable cause, License license) {
                super(cause);
                this.license = license;
            }
        }

        @Protocol.Protobuf
        final class StreamLicensesListed implements Licensing, Protocol.Feedback {
            @Protocol.Optional
            public final String cursor;
            public final List<StreamLicense> licenses;

            public StreamLicensesListed(String cursor, Collection<StreamLicense> licenses) {
                this.cursor = cursor;
                // Copies the entries into an unmodifiable list.
                this.licenses = Collections.unmodifiableList(new ArrayList<>(licenses));
            }
        }

        /**
         * Lists the activations of one license, optionally for one level. It has no Protobuf
         * marker, like its answer.
         */
        final class ListActivatedStreams implements Licensing, Protocol.Act {
            public final String license;
            @Protocol.Optional
            public final String level;

            public ListActivatedStreams(String license, String level) {
                this.license = license;
                this.level = level;
            }
        }

        final class ActivatedStreamsListed implements Licensing, Protocol.Feedback {
            public final String license;
            public final List<ActivatedStream> streams;

            public ActivatedStreamsListed(String license, Collection<ActivatedStream> streams) {
                this.license = license;
                // Copies the activations into an unmodifiable list.
                this.streams = Collections.unmodifiableList(new ArrayList<>(streams));
            }
        }

        /**
         * Activation request. license and level are longs rather than string keys;
         * Util.licenseHash and Util.levelHash return longs of this type from an activation key
         * string.
         */
        @Protocol.Protobuf
        final class ActivateStream implements Licensing, Protocol.Act {
            public final long license;
            public final long level;
            public final String mac;
            @Protocol.Optional
            public final String username;

            /**
             * Delegates with a null username.
             */
            public ActivateStream(long license, long level, String mac) {
                this(license, level, mac, null);
            }

            @JsonCreator
            public ActivateStream(@JsonProperty("license") long license,
                                  @JsonProperty("level") long level,
                                  @JsonProperty("mac") String mac,
                                  @JsonProperty("username") String username) {
                this.license = license;
                this.level = level;
                this.mac = mac;
                this.username = username;
            }
        }

        /**
         * Answer to an activation. It carries the full Control.Level plus an optional license name
         * and signature.
         */
        @Protocol.Protobuf
        final class StreamActivated implements Licensing, Protocol.Feedback {
            @Protocol.Optional
            public final String licenseName;
            public final Control.Level level;
            @Protocol.Optional
            public final String signature;

            @JsonCreator
            public StreamActivated(@JsonProperty("licenseName") String licenseName,
                                   @JsonProperty("level") Control.Level level,
                                   @JsonProperty("signature") String signature) {
                this.licenseName = licenseName;
                this.level = level;
                this.signature = signature;
            }
        }

        /**
         * Disables the stream on a level; StreamDisabled echoes the level.
         */
        @Protocol.Protobuf
        final class DisableStream implements Licensing, Protocol.Act {
            public final String level;

            public DisableStream(String level) {
                this.level = level;
            }
        }

        @Protocol.Protobuf
        final class StreamDisabled implements Licensing, Protocol.Feedback {
            @Protocol.Optional
            public final String level;

            public StreamDisabled(String level) {
                this.level = level;
            }
        }

        /**
         * Re-enables the stream on a level; StreamEnabled echoes the level.
         */
        @Protocol.Protobuf
        final class EnableStream implements Licensing, Protocol.Act {
            public final String level;

            public EnableStream(String level) {
                this.level = level;
            }
        }

        @Protocol.Protobuf
        final class StreamEnabled implements Licensing, Protocol.Feedback {
            @Protocol.Optional
            public final String level;

            public StreamEnabled(String level) {
                this.level = level;
            }
        }

        /**
         * Error for a failed activation, carrying the request that failed.
         */
        @Protocol.Protobuf
        final class ActivateStreamError extends Protocol.Error implements Licensing {
            /**
             * The five causes are created once, when the class is initialized, and shared by every
             * error that uses them. Their stack traces therefore point at class initialization,
             * not at the place where the failure occurred.
             */
            public static final Throwable WRONG_KEY = new Throwable("Wrong activation key");
            public static final Throwable MISMATCHED_LEVEL = new Throwable("Mismatched stream level.");
            public static final Throwable MAX_USAGES = new Throwable("Max usages reached.");
            public static final Throwable EXPIRED = new Throwable("License expired.");
            public static final Throwable DISABLED = new Throwable("License disabled.");
            /**
             * The activation request that produced this error.
             */
            public final ActivateStream activate;

            public ActivateStreamError(Throwable cause, ActivateStream activate) {
                super(cause);
                this.activate = activate;
            }
        }
    }

    /**
     * Marker for proxy messages. It covers box authentication and termination, and level-scoped
     * wrappers around library, event, license, version, settings and profile messages. Each
     * wrapper implements Control.LevelResource and converts to its plain FluoBox form.
     */
    interface Proxy extends FluoBoxManage {
        /**
         * Authentication request carrying a level key and a token.
         */
        @Protocol.Protobuf
        final class AuthenticateBox implements Proxy, Protocol.Act {
            public final String level;
            public final String token;

            public AuthenticateBox(String level, String token) {
                this.level = level;
                this.token = token;
            }
        }

        /**
         * Answer naming the level that was authenticated.
         */
        @Protocol.Protobuf
        final class BoxAuthenticated implements Proxy, Protocol.Feedback {
            public final String level;

            public BoxAuthenticated(String level) {
                this.level = level;
            }
        }

        /**
         * Asks for the box on the given level to be terminated.
         */
        @Protocol.Protobuf
        final class TerminateBox implements Proxy, Protocol.Act {
            public final String level;

            public TerminateBox(String level) {
                this.level = level;
            }
        }

        // library

        @Protocol.Protobuf
        final class ListLevelMetadata implements Proxy, Protocol.Act, Control.LevelResource {
            /**
             * Wraps a library synchronization request for a level. The library value is passed on
             * unchanged by toFluoBox.
             */
            public final String level;
            public final Sync.LibrarySync library;

            public ListLevelMetadata(String level, Sync.LibrarySync library) {
                this.level = level;
                this.library = library;
            }

            @Override
            public String level() {
                return level;
            }

            @Override
            public FluoBox toFluoBox() {
                // The level key is dropped in the conversion.
                return new Library.ListMetadata(library);
            }
        }

        @Protocol.Protobuf
        final class LevelMetadataListed implements Proxy, Protocol.Feedback, Control.LevelResource {
            /**
             * Page of track metadata for a library. The metadata list is stored as given, so later
             * changes to the caller's list show through.
             */
            public final String level;
            public final String libraryId;
            public final List<Library.TrackMetadata> metadata;
            public final boolean last;

            public LevelMetadataListed(String level, String libraryId, List<Library.TrackMetadata> metadata, boolean last) {
                this.level = level;
                this.libraryId = libraryId;
                this.metadata = metadata;
                this.last = last;
            }

            @Override
            public String level() {
                return level;
            }

            @Override
            public FluoBox toFluoBox() {
                // Passes libraryId, metadata and last through unchanged.
                return new Library.MetadataListed(libraryId, metadata, last);
            }
        }

        // events

        @Protocol.Protobuf
        final class LogLevelEvents implements Proxy, Protocol.Act, Control.LevelResource {
            /**
             * Event reports logged for a level. The reports list is stored as given, without a
             * copy.
             */
            public final String level;
            public final List<Events.Report> reports;

            public LogLevelEvents(String level, List<Events.Report> reports) {
                this.level = level;
                this.reports = reports;
            }

            @Override
            public String level() {
                return level;
            }

            @Override
            public FluoBox toFluoBox() {
                // Only the reports reach Events.LogEvents.
                return new Events.LogEvents(reports);
            }
        }

        @Protocol.Protobuf
        final class LevelEventsLogged implements Proxy, Protocol.Feedback, Control.LevelResource {
            public final String level;
            /**
             * Primitive long, so a value is always present.
             */
            public final long lastKey;

            public LevelEventsLogged(String level, long lastKey) {
                this.level = level;
                this.lastKey = lastKey;
            }

            @Override
            public String level() {
                return level;
            }

            @Override
            public FluoBox toFluoBox() {
                // Converts to Events.ReportsPosted with the same lastKey.
                return new Events.ReportsPosted(lastKey);
            }
        }

        // box

        @Protocol.Protobuf
        final class GetLevelLicenseStatus implements Proxy, Protocol.Act, Control.LevelResource {
            /**
             * Asks for a level's license status.
             */
            public final String level;

            public GetLevelLicenseStatus(String level) {
                this.level = level;
            }

            @Override
            public String level() {
                return level;
            }

            @Override
            public FluoBox toFluoBox() {
                // Converts to a shared singleton, so the level key is dropped.
                return Manage.GetLicenseStatus.SINGLETON;
            }
        }

        @Protocol.Protobuf
        final class LevelLicenseEnabled implements Proxy, Protocol.Feedback, Control.LevelResource {
            /**
             * The enabled and disabled outcomes are two separate feedback types rather than a
             * flag. Each converts to its own Manage singleton.
             */
            public final String level;

            public LevelLicenseEnabled(String level) {
                this.level = level;
            }

            @Override
            public String level() {
                return level;
            }

            @Override
            public FluoBox toFluoBox() {
                // Level key dropped; returns the shared enabled singleton.
                return Manage.LicenseEnabled.SINGLETON;
            }
        }

        @Protocol.Protobuf
        final class LevelLicenseDisabled implements Proxy, Protocol.Feedback, Control.LevelResource {
            public final String level;

            public LevelLicenseDisabled(String level) {
                this.level = level;
            }

            @Override
            public String level() {
                return level;
            }

            @Override
            public FluoBox toFluoBox() {
                // Level key dropped; returns the shared disabled singleton.
                return Manage.LicenseDisabled.SINGLETON;
            }
        }

        /**
         * Status update sent for a level.
         */
        @Protocol.Protobuf
        final class UpdateLevelStatus implements Proxy, Protocol.Act, Control.LevelResource {
            public final String level;
            public final Sync.Status status;

            public UpdateLevelStatus(String level, Sync.Status status) {
                this.level = level;
                this.status = status;
            }

            @Override
            public String level() {
                return level;
            }

            @Override
            public FluoBox toFluoBox() {
                // Only the status reaches Sync.UpdateStatus.
                return new Sync.UpdateStatus(status);
            }
        }

        /**
         * Asks for the latest version for a level, converting to a shared singleton.
         */
        @Protocol.Protobuf
        final class LevelReadLatestVersion implements Proxy, Protocol.Act, Control.LevelResource {
            public final String level;

            public LevelReadLatestVersion(String level) {
                this.level = level;
            }

            @Override
            public String level() {
                return level;
            }

            @Override
            public FluoBox toFluoBox() {
                return Manage.ReadLatestVersion.SINGLETON;
            }
        }

        /**
         * Latest version and update URL for a level; both may be null.
         */
        @Protocol.Protobuf
        final class LevelLatestVersionRead implements Proxy, Protocol.Feedback, Control.LevelResource {
            public final String level;
            @Protocol.Optional
            public final Manage.Version version;
            @Protocol.Optional
            public final String updateUrl;

            public LevelLatestVersionRead(String level, Manage.Version version, String updateUrl) {
                this.level = level;
                this.version = version;
                this.updateUrl = updateUrl;
            }

            @Override
            public String level() {
                return level;
            }

            @Override
            public FluoBox toFluoBox() {
                // Passes version and updateUrl through, including nulls.
                return new Manage.LatestVersionRead(version, updateUrl);
            }
        }

        /**
         * Same payload as LevelLatestVersionRead, but it converts to the updated variant.
         */
        @Protocol.Protobuf
        final class LevelLatestVersionUpdated implements Proxy, Protocol.Feedback, Control.LevelResource {
            public final String level;
            @Protocol.Optional
            public final Manage.Version version;
            @Protocol.Optional
            public final String updateUrl;

            public LevelLatestVersionUpdated(String level, Manage.Version version, String updateUrl) {
                this.level = level;
                this.version = version;
                this.updateUrl = updateUrl;
            }

            @Override
            public String level() {
                return level;
            }

            @Override
            public FluoBox toFluoBox() {
                // Passes the possibly null version and URL on unchanged.
                return new Manage.LatestVersionUpdated(version, updateUrl);
            }
        }

        @Protocol.Protobuf
        final class LevelSettingsUpdated implements Proxy, Protocol.Feedback, Control.LevelResource {
            public final String level;
            /**
             * Not optional here, unlike settings in LevelSettingsRead.
             */
            public final Manage.Settings settings;

            public LevelSettingsUpdated(String level, Manage.Settings settings) {
                this.level = level;
                this.settings = settings;
            }

            @Override
            public String level() {
                return level;
            }

            @Override
            public FluoBox toFluoBox() {
                // The level key is dropped and the settings are passed on.
                return new Manage.SettingsUpdated(settings);
            }
        }

        @Protocol.Protobuf
        final class LevelProfileUpdated implements Proxy, Protocol.Feedback, Control.LevelResource {
            public final String level;
            public final Manage.Profile profile;

            public LevelProfileUpdated(String level, Manage.Profile profile) {
                this.level = level;
                this.profile = profile;
            }

            @Override
            public String level() {
                return level;
            }

            @Override
            public FluoBox toFluoBox() {
                // The level key is dropped and the profile is passed on.
                return new Manage.ProfileUpdated(profile);
            }
        }

        // proxy

        final class ProxyStatus implements Proxy, Protocol.Message {
            /**
             * Connection state of one proxy. Neither this type nor the other proxy status messages
             * below carry a Protobuf marker.
             */
            public final String proxy;
            public final boolean connected;

            public ProxyStatus(String proxy, boolean connected) {
                this.proxy = proxy;
                this.connected = connected;
            }
        }

        /**
         * Reads the status of one proxy by name.
         */
        final class ReadProxyStatus implements Proxy, Protocol.Act {
            public final String proxy;

            public ReadProxyStatus(String proxy) {
                this.proxy = proxy;
            }
        }

        final class ProxyStatusRead implements Proxy, Protocol.Feedback {
            public final ProxyStatus status;

            public ProxyStatusRead(ProxyStatus status) {
                this.status = status;
            }
        }

        final class ListProxyStatus implements Proxy, Protocol.Act {
            /**
             * Stateless list request exposed as one shared instance. The private constructor
             * prevents any other instance.
             */
            public static final ListProxyStatus SINGLETON = new ListProxyStatus();

            private ListProxyStatus() {}
        }

        final class ProxyStatusListed implements Proxy, Protocol.Feedback {
            public final List<ProxyStatus> status;

            /**
             * Stores the given list without copying it.
             */
            public ProxyStatusListed(List<ProxyStatus> status) {
                this.status = status;
            }
        }
    }

    /**
     * Static helpers for level keys and activation keys. It implements FluoBoxManage but holds no
     * state of its own. The private constructor keeps it from being instantiated.
     */
    final class Util implements FluoBoxManage {
        /**
         * One MessageDigest created at class load and shared by every hashOf call.
         */
        private static final MessageDigest SHA1;

        static {
            // Every Java platform must provide SHA-1, so the catch is not expected to run. If it
            // did, the RuntimeException would abort class initialization and make Util unusable.
            try {
                SHA1 = MessageDigest.getInstance("SHA-1");
            } catch (NoSuchAlgorithmException e) {
                throw new RuntimeException(e);
            }
        }

        private Util() {}

        /**
         * Joins level and mac with a hyphen: "L1" and "M2" give "L1-M2". A null part appears as
         * the text null because of string concatenation.
         */
        public static String levelKey(String level, String mac) {
            return level + "-" + mac;
        }

        /**
         * Packs the 64-bit hashes of license and level into the high and low halves of a UUID and
         * returns its canonical 36-character text. licenseHash and levelHash read those halves
         * back, so licenseHash(activationKey(a, b)) equals hashOf(a) and levelHash of the same key
         * equals hashOf(b).
         */
        public static String activationKey(String license, String level) {
            return new UUID(hashOf(license), hashOf(level)).toString();
        }

        /**
         * Parses the text with UUID.fromString, which throws IllegalArgumentException for
         * malformed input, and returns the high 64 bits as a boxed Long.
         */
        public static Long licenseHash(String activation) {
            return UUID.fromString(activation).getMostSignificantBits();
        }

        /**
         * Same parse as licenseHash, but returns the low 64 bits, which hold the level hash.
         */
        public static Long levelHash(String activation) {
            return UUID.fromString(activation).getLeastSignificantBits();
        }

        /**
         * Hashes the bytes of key in the platform default charset with SHA-1, which yields 20
         * bytes, and keeps the first 8 as a big-endian long. A given key maps to the same value
         * only where the default charset encodes it the same way. key must be non-null.
         */
        public static long hashOf(String key) {
            // digest completes the hash and resets the shared MessageDigest, so each call starts
            // from an empty state.
            return bytesToLong(SHA1.digest(key.getBytes()));
        }

        /**
         * Reads bytes 0 to 7 as a big-endian long: the bytes 01 02 03 04 05 06 07 08 give
         * 0x0102030405060708. It needs at least 8 bytes, and any bytes beyond the eighth are
         * ignored.
         */
        private static long bytesToLong(byte[] bytes) {
            // Each lower byte is masked with 0xffL before shifting so that its sign extension
            // cannot set higher bits. For example, byte 0x80 is -128, which widened to a long has
            // ones in all upper 56 bits. bytes[0] needs no mask because the shift by 56 pushes its
            // extended bits out. The parentheses are needed because & binds more loosely than <<.
            return ((long) bytes[0]) << 56 |
                    (bytes[1] & 0xffL) << 48 |
                    (bytes[2] & 0xffL) << 40 |
                    (bytes[3] & 0xffL) << 32 |
                    (bytes[4] & 0xffL) << 24 |
                    (bytes[5] & 0xffL) << 16 |
                    (bytes[6] & 0xffL) << 8 |
                    bytes[7] & 0xffL;
        }
    }
}
