// Stand-in: the manager's side of the box sync websocket, answering the box's acts from the data folder.
package com.belnovik.fluo.manager;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Props;
import akka.actor.Terminated;
import akka.actor.UntypedActor;
import akka.event.Logging;
import akka.event.LoggingAdapter;

import com.belnovik.fluo.box.FluoBox;
import com.belnovik.fluo.box.FluoBox.Events;
import com.belnovik.fluo.box.FluoBox.Library;
import com.belnovik.fluo.box.FluoBox.Manage;
import com.belnovik.fluo.box.FluoBox.Program;
import com.belnovik.fluo.box.FluoBox.Sync;
import com.belnovik.websocket.DefaultWebSocketAdapter;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Serves /box?id=&token= with sub-protocol fluo-box. A box is known when the data folder holds
 * boxes/&lt;id&gt;/; its acts are answered from the JSON files there: schedules.json, breaks.json,
 * blends.json, trackLists.json (lists), settings.json, profile.json, version.json (a
 * LatestVersionRead) and metadata/&lt;libraryId&gt;.json (track metadata); the lists and metadata
 * may be missing (empty). The licence status is always LicenseDisabled. The token is not checked.
 * The boxes' play reports and statuses are kept in memory.
 */
public class BoxSocket extends DefaultWebSocketAdapter {

    private static final String PROTOCOL = "fluo-box";
    private static final int METADATA_PAGE = 100;

    /** The play reports the boxes posted, in arrival order. */
    public final List<Events.Report> reports = new CopyOnWriteArrayList<>();
    /** The last status each box sent, by box id. */
    public final Map<String, Sync.Status> statuses = new ConcurrentHashMap<>();

    private final ActorRef controller;

    public BoxSocket(ActorSystem system, ManagerData data) {
        super(PROTOCOL, system);
        this.controller = system.actorOf(Props.create(Controller.class, data, reports, statuses), "boxes");
    }

    @Override
    protected ActorRef controller(String path) {
        return "/box".equals(path) ? controller : null;
    }

    /**
     * Sends feedback (such as ScheduleCreated, BlendUpdated or TrackListDeleted) to every
     * connection of the box.
     */
    public void push(String box, FluoBox feedback) {
        controller.tell(new Push(box, feedback), ActorRef.noSender());
    }

    private static final class Push {
        final String box;
        final FluoBox feedback;

        Push(String box, FluoBox feedback) {
            this.box = box;
            this.feedback = feedback;
        }
    }

    /**
     * The controller of every box connection: it answers Connect, then the acts of each connected
     * channel adapter for its box.
     */
    public static class Controller extends UntypedActor {

        private final LoggingAdapter log = Logging.getLogger(context().system(), this);
        private final ManagerData data;
        private final List<Events.Report> reports;
        private final Map<String, Sync.Status> statuses;
        private final Map<ActorRef, String> boxes = new HashMap<>();

        public Controller(ManagerData data, List<Events.Report> reports, Map<String, Sync.Status> statuses) {
            this.data = data;
            this.reports = reports;
            this.statuses = statuses;
        }

        @Override
        public void onReceive(Object msg) {
            if (msg instanceof Sync.Connect) {
                String box = ((Sync.Connect) msg).key;
                if (!data.isBox(box)) {
                    sender().tell(new Sync.ConnectError(STREAM_NOT_FOUND, box), self());
                } else {
                    boxes.put(sender(), box);
                    context().watch(sender());
                    sender().tell(new Sync.Connected(box), self());
                }
            } else if (msg instanceof Terminated) {
                boxes.remove(((Terminated) msg).actor());
            } else if (msg instanceof Push) {
                Push push = (Push) msg;
                boxes.forEach((adapter, box) -> {
                    if (box.equals(push.box)) {
                        adapter.tell(push.feedback, self());
                    }
                });
            } else if (boxes.containsKey(sender())) {
                onAct(boxes.get(sender()), msg);
            } else {
                unhandled(msg);
            }
        }

        private void onAct(String box, Object msg) {
            log.debug("Box [{}]: {}", box, msg);
            if (msg instanceof Program.ListSchedules) {
                reply(new Program.SchedulesListed(list(box, "schedules.json", new TypeReference<List<Program.Schedule>>() { })));
            } else if (msg instanceof Program.ListBreaks) {
                reply(new Program.BreaksListed(list(box, "breaks.json", new TypeReference<List<Program.Break>>() { })));
            } else if (msg instanceof Library.ListBlends) {
                reply(new Library.BlendsListed(list(box, "blends.json", new TypeReference<List<Library.Blend>>() { })));
            } else if (msg instanceof Library.ListTrackLists) {
                reply(new Library.TrackListsListed(list(box, "trackLists.json", new TypeReference<List<Library.TrackList>>() { })));
            } else if (msg instanceof Manage.ReadSettings) {
                reply(new Manage.SettingsRead(read(box, "settings.json", new TypeReference<Manage.Settings>() { })));
            } else if (msg instanceof Manage.ReadProfile) {
                reply(new Manage.ProfileRead(read(box, "profile.json", new TypeReference<Manage.Profile>() { })));
            } else if (msg instanceof Manage.ReadLatestVersion) {
                reply(read(box, "version.json", new TypeReference<Manage.LatestVersionRead>() { }));
            } else if (msg instanceof Manage.GetLicenseStatus) {
                reply(Manage.LicenseDisabled.SINGLETON);
            } else if (msg instanceof Library.ListMetadata) {
                listMetadata(box, ((Library.ListMetadata) msg).library);
            } else if (msg instanceof Events.LogEvents) {
                List<Events.Report> posted = ((Events.LogEvents) msg).reports;
                log.info("Box [{}] posted {} reports.", box, posted.size());
                reports.addAll(posted);
                reply(new Events.ReportsPosted(posted.isEmpty() ? 0 : posted.get(posted.size() - 1).start));
            } else if (msg instanceof Sync.UpdateStatus) {
                statuses.put(box, ((Sync.UpdateStatus) msg).status);
            } else {
                unhandled(msg);
            }
        }

        /**
         * The library's metadata changed after library.updated, oldest first, in pages; the last
         * page (empty when nothing changed) has last=true.
         */
        private void listMetadata(String box, Sync.LibrarySync library) {
            List<Library.TrackMetadata> changed = new ArrayList<>();
            for (Library.TrackMetadata metadata : list(box, "metadata/" + library.libraryId + ".json",
                    new TypeReference<List<Library.TrackMetadata>>() { })) {
                if (changedAt(metadata) > library.updated) {
                    changed.add(metadata);
                }
            }
            changed.sort(Comparator.comparingLong(BoxSocket.Controller::changedAt));
            int from = 0;
            do {
                int to = Math.min(from + METADATA_PAGE, changed.size());
                reply(new Library.MetadataListed(library.libraryId, changed.subList(from, to), to == changed.size()));
                from = to;
            } while (from < changed.size());
        }

        /**
         * The latest of created, updated and deleted.
         */
        private static long changedAt(Library.TrackMetadata metadata) {
            long at = 0;
            for (Long time : new Long[] {metadata.created, metadata.updated, metadata.deleted}) {
                at = time != null && time > at ? time : at;
            }
            return at;
        }

        private <T> List<T> list(String box, String name, TypeReference<List<T>> type) {
            List<T> list = read(box, name, type);
            return list == null ? Collections.emptyList() : list;
        }

        private <T> T read(String box, String name, TypeReference<T> type) {
            return data.read("boxes/" + box + "/" + name, type);
        }

        private void reply(Object feedback) {
            sender().tell(feedback, self());
        }
    }
}
