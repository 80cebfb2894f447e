/*
 * Defines the conference messages. Management acts and feedback create, configure, delete and list
 * rooms, and Room is the shared room value. WebRTC messages exchange an SDP offer and answer and
 * ICE candidates, and User messages cover joins, leaves and gains. The error types carry both the
 * cause and the original act, so a failure can be tied back to its request. User.Model keeps the
 * joined users and their gains; these change only through update, which routes Joined, Left and
 * GainSet feedback to their handlers and ignores anything else.
 */
package com.belnovik.conference;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.belnovik.protocol.Protocol;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Conference protocol messages.
 */
public interface Conference extends Protocol {

    interface Management extends Conference {

        String DATA_PARAM = "com.belnovik.conference.management.data";

        /**
         * Shared instances, so every use returns the same object with the stack trace captured
         * once at interface initialization.
         */
        Exception ROOM_EXISTS = new Exception("Room already exists.");
        Exception ROOM_NOT_FOUND = new Exception("Room doesn't exist.");

        @Protobuf
        final class Create implements Management, Act {

            public final Room room;

            public Create(final Room room) {
                this.room = room;
            }

        }

        @Protobuf
        final class CreateError extends Error implements Management {

            public final Create create;

            /**
             * Keeps the failed Create next to its cause, so the receiver can tell which room
             * request failed.
             */
            public CreateError(final Throwable cause, final Create create) {
                super(cause);
                this.create = create;
            }

        }

        @Protobuf
        final class Created implements Management, Feedback {

            public final Room room;

            public Created(final Room room) {
                this.room = room;
            }

        }

        @Protobuf
        final class Configure implements Management, Act {

            public final String data;

            public Configure(final String data) {
                this.data = data;
            }

        }

        @Protobuf
        final class Configured implements Management, Feedback {

            public final Configure configure;

            public Configured(final Configure configure) {
                this.configure = configure;
            }

        }

        @Protobuf
        final class Delete implements Management, Act {

            public final String id;

            public Delete(final String id) {
                this.id = id;
            }

        }

        @Protobuf
        final class DeleteError extends Error implements Management {

            public final Delete delete;

            public DeleteError(final Throwable cause, final Delete delete) {
                super(cause);
                this.delete = delete;
            }

        }

        @Protobuf
        final class Deleted implements Management, Feedback {

            public final Room room;

            public Deleted(final Room room) {
                this.room = room;
            }

        }

        @Protobuf
        final class Listed implements Management, Feedback {

            public final java.util.List<Room> rooms;

            /**
             * Wraps the given list in a read-only view without copying, so later changes the
             * caller makes to that list show in rooms. Passing an ArrayList picks this
             * constructor, as it is the more specific overload.
             */
            public Listed(final java.util.List<Room> rooms) {
                this.rooms = Collections.unmodifiableList(rooms);
            }

            public Listed(final Collection<Room> rooms) {
                // Copies into a new ArrayList first, so the message is detached from the caller's
                // collection, such as a map's values().
                this(new ArrayList<>(rooms));
            }

        }

        @Protobuf
        final class List implements Management, Act {

            /**
             * Carries no data, so one shared instance serves every list request.
             */
            public static final List SINGLETON = new List();

        }

    }

    @Protobuf
    final class Room implements Message {

        public final String id;
        public final String credentials;

        /**
         * Lets Jackson build a Room from JSON through this constructor, matching the id and
         * credentials properties by name. A property absent from the input arrives as null.
         */
        @JsonCreator
        public Room(@JsonProperty("id") final String id,
                    @JsonProperty("credentials") final String credentials) {
            this.id = id;
            this.credentials = credentials;
        }

    }

    interface WebRTC extends Conference {

        @Protobuf
        final class Offer implements WebRTC, Act {

            public final String sdp;

            public Offer(final String sdp) {
                this.sdp = sdp;
            }

        }

        @Protobuf
        final class Answer implements WebRTC, Feedback {

            public final String sdp;

            public Answer(final String sdp) {
                this.sdp = sdp;
            }

        }

        @Protobuf
        final class SendIceCandidate implements WebRTC, Act {

            public final IceCandidate candidate;

            public SendIceCandidate(final IceCandidate candidate) {
                this.candidate = candidate;
            }

        }

        @Protobuf
        final class IceCandidate implements WebRTC, Message {

            /**
             * The fields follow the WebRTC ICE candidate shape: the media stream tag, the
             * zero-based index of its m-line in the SDP, and the candidate line itself.
             */
            public final String sdpMid;
            public final int sdpMLineIndex;
            public final String candidate;

            public IceCandidate(final String sdpMid,
                                final int sdpMLineIndex,
                                final String candidate) {
                this.sdpMid = sdpMid;
                this.sdpMLineIndex = sdpMLineIndex;
                this.candidate = candidate;
            }

        }

        @Protobuf
        final class IceCandidateReceived implements WebRTC, Feedback {

            public final IceCandidate candidate;

            public IceCandidateReceived(final IceCandidate candidate) {
                this.candidate = candidate;
            }

        }

    }

    interface User extends Conference {

        @Protobuf
        final class Joined implements User, Feedback {

            public final String user;

            public Joined(final String user) {
                this.user = user;
            }
        }

        @Protobuf
        final class Left implements User, Feedback {

            public final String user;

            public Left(final String user) {
                this.user = user;
            }

        }

        @Protobuf
        final class SetGain implements User, Act {

            public final String user;
            public final double value;

            public SetGain(final String user, final double value) {
                this.user = user;
                this.value = value;
            }

        }

        @Protobuf
        final class GainSet implements User, Feedback {

            public final String user;
            public final double value;

            public GainSet(final String user, final double value) {
                this.user = user;
                this.value = value;
            }

        }

        class Model implements User, Protocol.Model {

            /**
             * A set, so a repeated Joined for the same name is stored once.
             */
            protected final HashSet<String> users = new HashSet<>();
            /**
             * Gains keyed by user name. An entry can exist without a matching Joined, since
             * onGainSet does not check users.
             */
            protected final Map<String, Double> gains = new HashMap<>();

            public void update(final Feedback feedback) {
                if (feedback instanceof Joined) {
                    onJoined((Joined) feedback);
                } else if (feedback instanceof Left) {
                    onLeft((Left) feedback);
                } else if (feedback instanceof GainSet) {
                    onGainSet((GainSet) feedback);
                }
            }

            protected void onJoined(final Joined joined) {
                users.add(joined.user);
            }

            protected void onLeft(final Left left) {
                users.remove(left.user);
                // Dropping the gain as well means a user who leaves and rejoins starts with no
                // stored gain.
                gains.remove(left.user);
            }

            protected void onGainSet(final GainSet gainSet) {
                // A later GainSet for the same user overwrites the earlier value.
                gains.put(gainSet.user, gainSet.value);
            }

            public int countUsers() {
                // Counts distinct names: Joined a, Joined a, Joined b gives 2, and a following
                // Left a gives 1.
                return users.size();
            }

        }

    }

}
