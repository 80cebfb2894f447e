/*
 * Defines the program protocol's messages in two families, Breaks and Schedule, each a set of
 * immutable feedback records plus a Model that folds them into current state. A Model's update
 * checks each feedback's runtime class and hands it to a protected on* hook that subclasses can
 * override; any other feedback is ignored. Query methods then read the folded state, so their
 * answers depend on the order in which feedback arrived. Relative times such as startsIn and
 * endsIn are clamped at zero, and the shorter constructors derive them from the current clock.
 */
package com.belnovik.program;

import com.belnovik.protocol.Protocol;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public interface Program extends Protocol {

    /**
     * Messages about breaks: the next planned one, and the start and end of a running one.
     */
    interface Breaks extends Program {

        /**
         * Announces the next break with its absolute start and the milliseconds left until it.
         */
        @Protocol.Protobuf
        final class NextBreak implements Breaks, Feedback {

            public final long start;

            public final long startsIn;

            public NextBreak(long start) {
                // Measured from now: a start already 5000 ms past gives -5000, which the other
                // constructor turns into 0.
                this(start, start - System.currentTimeMillis());
            }

            public NextBreak(long start, long startsIn) {

                this.start = start;
                this.startsIn = startsIn > 0 ? startsIn : 0;
            }
        }

        /**
         * Reports a running break with its end time, the time left and an optional id that
         * BreakEnded must match.
         */
        @Protocol.Protobuf
        final class BreakStarted implements Breaks, Feedback {

            public final long end;

            public final long endsIn;

            @Protocol.Optional
            public final String id;

            public BreakStarted(long end, String id) {
                this(end, end - System.currentTimeMillis(), id);
            }

            public BreakStarted(long end, long endsIn, String id) {

                this.end = end;
                this.endsIn = endsIn > 0 ? endsIn : 0;
                this.id = id;
            }
        }

        /**
         * Ends a break; the model compares its id with the running break's id.
         */
        @Protocol.Protobuf
        final class BreakEnded implements Breaks, Feedback {

            @Protocol.Optional
            public final String id;

            public BreakEnded(String id) {
                this.id = id;
            }
        }

        /**
         * Keeps the latest NextBreak and the running BreakStarted in protected fields that
         * subclasses can read.
         */
        class Model implements Breaks, Protocol.Model {

            protected NextBreak next;
            protected BreakStarted started;

            @Override
            public void update(Feedback feedback) {
                if (feedback instanceof NextBreak) {
                    onNextBreak((NextBreak) feedback);
                } else if (feedback instanceof BreakStarted) {
                    onBreakStarted((BreakStarted) feedback);
                } else if (feedback instanceof BreakEnded) {
                    onBreakEnded((BreakEnded) feedback);
                }
            }

            /**
             * Overwrites any earlier announcement; nothing in this model clears next.
             */
            protected void onNextBreak(NextBreak next) {
                this.next = next;
            }

            /**
             * Replaces any running break without checking that it ended, and leaves next as it
             * was.
             */
            protected void onBreakStarted(BreakStarted started) {
                this.started = started;
            }

            protected void onBreakEnded(BreakEnded ended) {
                // Clears started only when the ids match. A mismatch throws and leaves started
                // unchanged. With no started break there is nothing to clear.
                if (started == null) return;
                // Objects.equals makes two null ids a match, so breaks without ids still end.
                if (Objects.equals(ended.id, started.id)) {
                    this.started = null;
                } else {
                    throw new IllegalStateException("Invalid break ended id");
                }
            }

            /**
             * Null when no break is running.
             */
            public BreakStarted started() {
                return started;
            }
        }
    }

    /**
     * Messages about schedule items and their phase changes, master and producer link connections,
     * playlist, metadata and link metadata.
     */
    interface Schedule extends Program {

        enum ScheduleType implements Schedule, Message {
            FILL, SHOW, PLAYLIST, AUTO_PILOT, RELAY
        }

        /**
         * Phases a schedule item moves through; the model acts on START, END and POST_END.
         */
        @Protocol.Protobuf
        enum State implements Schedule, Message {
            PRE_START, START, PRE_END, END, POST_END
        }

        /**
         * Full description of one schedule item; the model stores it under its id.
         */
        @Protocol.Protobuf
        class ScheduleItem implements Schedule, Feedback {

            public final String id;

            public final String title;

            @Protocol.Optional
            public final String description;

            public final long start;

            public final long startsIn;

            public final long end;

            public final long endsIn;

            public final String producerId;

            public final List<String> hosts;

            @Protocol.Optional
            public final String mountName;

            @Protocol.Optional
            public final String mountPass;

            public final long crossfadeTimeBeforeEnd;

            public final long crossfadeSpeed;

            @Protocol.Optional
            public final String relayUrl;

            public final String project;

            @Protocol.Optional
            public final String type;

            @Protocol.Optional
            public final String playlistUri;

            /**
             * startsIn and endsIn are clamped to 0. hosts must not be null, and it is wrapped
             * rather than copied, so changes to the caller's list still show.
             */
            public ScheduleItem(String id,
                                String title,
                                String description,
                                long start,
                                long startsIn,
                                long end,
                                long endsIn,
                                String producerId,
                                List<String> hosts,
                                String mountName,
                                String mountPass,
                                long crossfadeTimeBeforeEnd,
                                long crossfadeSpeed,
                                String relayUrl,
                                String project,
                                String type,
                                String playlistUri) {

                this.id = id;
                this.title = title;
                this.description = description;
                this.start = start;
                this.startsIn = startsIn > 0 ? startsIn : 0;
                this.end = end;
                this.endsIn = endsIn > 0 ? endsIn : 0;
                this.producerId = producerId;
                this.hosts = Collections.unmodifiableList(hosts);
                this.mountName = mountName;
                this.mountPass = mountPass;
                this.crossfadeTimeBeforeEnd = crossfadeTimeBeforeEnd;
                this.crossfadeSpeed = crossfadeSpeed;
                this.relayUrl = relayUrl;
                this.project = project;
                this.type = type;
                this.playlistUri = playlistUri;
            }

            /**
             * Copies every field but recomputes startsIn and endsIn against the current clock,
             * e.g. an item starting 60000 ms from now gets startsIn 60000 whatever the original
             * held.
             */
            public ScheduleItem(ScheduleItem other) {
                this(
                        other.id,
                        other.title,
                        other.description,
                        other.start,
                        other.start - System.currentTimeMillis(),
                        other.end,
                        other.end - System.currentTimeMillis(),
                        other.producerId,
                        other.hosts,
                        other.mountName,
                        other.mountPass,
                        other.crossfadeTimeBeforeEnd,
                        other.crossfadeSpeed,
                        other.relayUrl,
                        other.project,
                        other.type,
                        other.playlistUri);
            }
        }

        /**
         * Carries free-form schedule metadata; the model stores null as is.
         */
        @Protocol.Protobuf
        final class ScheduleMetadataUpdate implements Schedule, Feedback {

            @Protocol.Optional
            public final String metadata;

            public ScheduleMetadataUpdate(String metadata) {
                this.metadata = metadata;
            }
        }

        /**
         * Sets what the model's canInterruptMaster() reports.
         */
        final class CanInterruptMaster implements Schedule, Feedback {

            public final boolean interrupt;

            public CanInterruptMaster(boolean interrupt) {
                this.interrupt = interrupt;
            }
        }

        /**
         * Link metadata; master says whether it belongs to the master or to a producer link, which
         * decides which disconnect clears it.
         */
        @Protocol.Protobuf
        final class LinkMetadata implements Schedule, Feedback {

            public final String uri;
            public final String title;
            public final String artist;
            public final boolean master;

            public LinkMetadata(String uri, String title, String artist, boolean master) {
                this.uri = uri;
                this.title = title;
                this.artist = artist;
                this.master = master;
            }

            /**
             * Compares all four fields and treats two nulls as equal.
             */
            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;

                LinkMetadata that = (LinkMetadata) o;

                if (master != that.master) return false;
                if (uri != null ? !uri.equals(that.uri) : that.uri != null) return false;
                if (title != null ? !title.equals(that.title) : that.title != null) return false;
                return artist != null ? artist.equals(that.artist) : that.artist == null;

            }
        }

        /**
         * Moves the item with this id into a new phase.
         */
        @Protocol.Protobuf
        final class ScheduleState implements Schedule, Feedback {

            public final String id;

            public final State state;

            public ScheduleState(String id, State state) {
                this.id = id;
                this.state = state;
            }
        }

        /**
         * Connection state of the master.
         */
        @Protocol.Protobuf
        final class Master implements Schedule, Feedback {

            public final boolean connected;

            public Master(boolean connected) {
                this.connected = connected;
            }
        }

        /**
         * Connection state of the producer link for one schedule id.
         */
        @Protocol.Protobuf
        final class ProducerLink implements Schedule, Feedback {

            public final String scheduleId;

            public final boolean connected;

            public ProducerLink(String scheduleId, boolean connected) {
                this.scheduleId = scheduleId;
                this.connected = connected;
            }
        }

        /**
         * Its uri is what activePlaylist() returns.
         */
        @Deprecated
        @Protocol.Protobuf
        final class Playlist implements Schedule, Feedback {

            public final String uri;

            public Playlist(String uri) {
                this.uri = uri;
            }
        }

        /**
         * Folds schedule feedback into maps keyed by schedule id, a current schedule id,
         * connection state and the latest metadata. It uses plain HashMap and HashSet with no
         * locking.
         */
        class Model implements Schedule, Protocol.Model {

            /**
             * Latest item per id; a later item with the same id replaces it, and POST_END removes
             * it.
             */
            protected Map<String, ScheduleItem> scheduleItems = new HashMap<>();

            protected Map<String, State> states = new HashMap<>();

            /**
             * Set by the last START; it can name an id with no stored item, and currentSchedule()
             * then returns null.
             */
            protected String currentScheduleId;

            /**
             * Null until the first Master feedback; masterConnected() treats that as disconnected.
             */
            protected Master master = null;

            // Schedule ids of the currently connected producer links
            protected Set<String> links = new HashSet<>();

            protected Playlist playlist;

            protected String metadata;

            protected CanInterruptMaster canInterruptMaster;

            /**
             * Cleared when the side it belongs to disconnects.
             */
            protected LinkMetadata linkMetadata = null;

            /**
             * Feedback of any other class is ignored.
             */
            public void update(Feedback feedback) {

                if (feedback instanceof ScheduleItem) {

                    onScheduleItem((ScheduleItem) feedback);

                } else if (feedback instanceof ScheduleState) {

                    onScheduleState((ScheduleState) feedback);

                } else if (feedback instanceof Master) {

                    onMaster((Master) feedback);

                } else if (feedback instanceof ProducerLink) {

                    onProducerLink((ProducerLink) feedback);

                } else if (feedback instanceof Playlist) {

                    onPlaylist((Playlist) feedback);

                } else if (feedback instanceof ScheduleMetadataUpdate) {

                    onScheduleMetadata((ScheduleMetadataUpdate) feedback);

                } else if (feedback instanceof CanInterruptMaster) {

                    onCanInterruptMaster((CanInterruptMaster) feedback);

                } else if (feedback instanceof LinkMetadata) {

                    onLinkMetadata((LinkMetadata) feedback);
                }
            }

            protected void onScheduleItem(ScheduleItem item) {

                scheduleItems.put(item.id, item);
            }

            protected void onScheduleState(ScheduleState scheduleState) {

                String id = scheduleState.id;
                State state = scheduleState.state;

                // Every phase is recorded before the branches below; POST_END then removes it
                // again along with the item.
                states.put(id, scheduleState.state);

                // START makes this id current even if another one never got END; END clears it
                // only for the current id, so an END for another id is just recorded.
                if (State.START.equals(state)) {

                    currentScheduleId = id;

                } else if (State.END.equals(state) && id.equals(currentScheduleId)) {

                    currentScheduleId = null;

                } else if (State.POST_END.equals(scheduleState.state)) {

                    // If POST_END arrives for the current id without END, currentScheduleId stays
                    // set but currentSchedule() turns null because the item is gone.
                    scheduleItems.remove(id);
                    states.remove(id);
                }
            }

            protected void onMaster(Master master) {

                this.master = master;

                // Only master-owned link metadata is dropped when the master disconnects.
                if (linkMetadata != null && !master.connected && linkMetadata.master) {
                    linkMetadata = null;
                }
            }

            protected void onProducerLink(ProducerLink link) {

                if (link.connected) {
                    links.add(link.scheduleId);
                } else {
                    links.remove(link.scheduleId);
                }

                // Any producer link going down drops producer-owned link metadata, even one from
                // another link: with links A and B up, B disconnecting clears it while A stays
                // connected.
                if (linkMetadata != null && !link.connected && !linkMetadata.master) {
                    linkMetadata = null;
                }
            }

            protected void onPlaylist(Playlist playlist) {
                this.playlist = playlist;
            }

            protected void onScheduleMetadata(ScheduleMetadataUpdate update) {
                this.metadata = update.metadata;
            }

            protected void onCanInterruptMaster(CanInterruptMaster canInterruptMaster) {
                this.canInterruptMaster = canInterruptMaster;
            }

            protected void onLinkMetadata(LinkMetadata linkMetadata) {
                this.linkMetadata = linkMetadata;
            }

            /**
             * True if any producer link or the master is connected.
             */
            public boolean isLinkOn() {
                return links.size() > 0 || masterConnected();
            }

            public boolean currentLink(String uri) {

                if (currentSchedule() == null) return false;

                // Strips every slash from the path, so "/a/b/" becomes "ab"; URI.create throws
                // IllegalArgumentException on malformed input.
                String mountName = URI.create(uri).getPath().replaceAll("/", "");

                return mountName.equals(currentSchedule().mountName);
            }

            public boolean currentRelay(String uri) {

                if (currentSchedule() == null) return false;

                String mountName = URI.create(uri).getPath().replaceAll("/", "");

                // Same path match as currentLink, but against the schedule id instead of the mount
                // name.
                return mountName.equals(currentSchedule().id);
            }

            public boolean currentLinkIsActive() {

                // True only when a producer link is connected for the current schedule's id.
                return currentSchedule() != null && links.contains(currentSchedule().id);
            }

            public ScheduleItem currentSchedule() {

                // Null when nothing has started or the current item was removed.
                return currentScheduleId == null ? null : scheduleItem(currentScheduleId);
            }

            public ScheduleItem scheduleItem(String id) {

                return scheduleItems.get(id);
            }

            public State scheduleState(String id) {

                return states.get(id);
            }

            public boolean masterConnected() {

                return master != null && master.connected;
            }

            public String activePlaylist() {

                return playlist == null ? null : playlist.uri;
            }

            public String scheduleMetadata() {
                return metadata;
            }

            public boolean canInterruptMaster() {

                // False until a CanInterruptMaster feedback with interrupt true arrives.
                return canInterruptMaster != null && canInterruptMaster.interrupt;
            }

            public boolean isActiveHost(String pid) {
                ScheduleItem currentSchedule = currentSchedule();

                // False when no item is current; otherwise checks membership in its hosts list.
                return currentSchedule != null && currentSchedule.hosts.contains(pid);
            }

            public boolean isActiveProducer(String pid) {
                ScheduleItem currentSchedule = currentSchedule();

                // Calls equals on the current item's producerId, so that field must be set.
                return currentSchedule != null && currentSchedule.producerId.equals(pid);
            }
        }
    }
}
