/*
 * Builds a playlist of track ids from a blend of weighted tags. Each track is picked by a weighted
 * random choice of tag, that tag's shuffled index order, and a score that prefers tracks and
 * artists absent from the recent-play windows. generate resolves the blend, refreshes the
 * selector's tag indexes and repeat limits, and picks tracks until the duration or item cap is
 * reached. It then sends each tag's advanced index state to the data actor as UpdateTagIndexes.
 * TrackSelector's two windows and index map persist across calls, and both generate overloads are
 * synchronized around that shared state.
 */
package com.belnovik.fluo.box.library;

import akka.actor.ActorRef;

import com.belnovik.actor.ActorMap;
import com.belnovik.fluo.box.Cache;
import com.belnovik.fluo.box.FluoBox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BlendPlaylistGenerator implements FluoBox.Library {

    private final Cache cache;
    private final TrackSelector selector;
    private final ActorMap actors;

    public BlendPlaylistGenerator(Cache cache, ActorMap actors) {
        this.cache = cache;
        this.actors = actors;
        this.selector = new TrackSelector(cache);
    }

    public synchronized Playlist generate(String blendKey, int items) {
        // Long.MAX_VALUE duration means only the item count limits the list.
        return generate(blendKey, Long.MAX_VALUE, items);
    }

    public synchronized Playlist generate(String blendKey,
                                          long duration,
                                          int maxItems) {
        Playlist playlist = new Playlist();
        Blend blend = blend(blendKey);
        if (blend == null)
            return playlist;

        // Refreshed on every call, so changes to cached indexes or repeat settings apply to this
        // playlist.
        selector.updateIndexes(blend);
        selector.updateLimits();

        playlist.tracks.addAll(listTracks(blend, duration, maxItems));
        // Read after listTracks, so each tag's position includes every next() used for this
        // playlist.
        List<TagIndex> tagIndexes = new ArrayList<>();
        selector.indexes.forEach((key, index) ->
                tagIndexes.add(new TagIndex(key, index.i, index.indexes)));

        // With no ActorMap or no data actor, the index update is simply not sent; a null sender
        // means no reply is routed back.
        ActorRef data = actors == null ? null :
                actors.get("fluo.box.data.path");
        if (data != null)
            data.tell(new UpdateTagIndexes(tagIndexes), null);
        return playlist;
    }

    private Blend blend(String key) {
        // "tag:rock" becomes a one-element blend on tag rock with weight 1, so any single tag can
        // be played without a stored blend.
        if (key.startsWith("tag:")) {
            String tag = key.replaceFirst("tag:", "");
            List<Element> elements = new ArrayList<>(1);
            elements.add(new Element(tag, 1));
            return new Blend(tag, tag, -1, elements);
        }

        return cache.blends().get(key);
    }

    private List<String> listTracks(Blend blend, long duration, int maxItems) {
        PlaylistDuration playlist = new PlaylistDuration();
        // A zero or negative cap yields an empty list before any selection.
        if (duration <= 0 || maxItems <= 0)
            return playlist.tracks;

        FilteredElements elements = filterElements(blend);
        // An empty list returns here, since randomTrack would have no tag to choose from.
        if (elements.elements.isEmpty())
            return playlist.tracks;

        // The last track may overshoot the duration: with a target of 600s and 500s already
        // listed, a 300s track is still added, giving 800s.
        while (playlist.duration < duration && playlist.tracks.size() < maxItems) {
            TrackMetadata meta = selector.select(elements);
            // select found no usable track within its attempt budget; return what has been
            // gathered so far.
            if (meta == null)
                return playlist.tracks;
            playlist.tracks.add(meta.guid);
            playlist.duration += meta.durationsecs;
        }

        return playlist.tracks;
    }

    /**
     * Keeps only elements whose tag exists and has tracks. totalWeight sums the kept weights only,
     * so random draws land on a kept element. size counts their tracks and becomes select's budget
     * of rejected draws. Example: weights 2 and 1 over 40 and 10 tracks give totalWeight 3 and
     * size 50.
     */
    private FilteredElements filterElements(Blend blend) {
        double totalWeight = 0;
        int size = 0;
        ArrayList<Element> elements = new ArrayList<>();
        for (Element element : blend.elements) {
            Tag tag = cache.tags().get(element.tag);
            if (tag != null && !tag.tracks.isEmpty()) {
                elements.add(element);
                totalWeight += element.weight;
                size += tag.tracks.size();
            }
        }

        return new FilteredElements(elements, totalWeight, size);
    }

    private static final class FilteredElements {
        final List<Element> elements;
        final double totalWeight;
        final int size;

        private FilteredElements(List<Element> elements, double totalWeight,
                                 int size) {
            this.elements = elements;
            this.totalWeight = totalWeight;
            this.size = size;
        }
    }


    public static final class Playlist {
        public final List<String> tracks = new ArrayList<>();

        public String next() {
            // Consumes from the front and returns null once empty.
            return tracks.isEmpty() ? null : tracks.remove(0);
        }

        public boolean empty() {
            return tracks.isEmpty();
        }
    }

    private static final class PlaylistDuration {
        final List<String> tracks = new ArrayList<>();
        int duration;
    }

    private static final class TrackSelector {
        /**
         * Window lengths in seconds, used when settings give no repeat options.
         */
        private static final int DEFAULT_TRACK_REPEAT = 3600; //1h
        private static final int DEFAULT_ARTIST_REPEAT = 3600; //1h
        /**
         * Number of scored candidates gathered before the lowest score is taken.
         */
        private static final int RETRY_LOOPS = 5;

        private final Cache cache;
        private final LimitedPlaylist tracks;
        private final LimitedPlaylist artists;
        private final Map<String, Index> indexes = new HashMap<>();

        private TrackSelector(Cache cache) {
            this.cache = cache;
            this.tracks = new LimitedPlaylist(DEFAULT_TRACK_REPEAT);
            this.artists = new LimitedPlaylist(DEFAULT_ARTIST_REPEAT);

            if (cache.settings() != null && cache.settings().repeatOptions != null) {
                tracks.setLimit(cache.settings().repeatOptions.trackRepeat);
                artists.setLimit(cache.settings().repeatOptions.artistRepeat);
            }

            // The history span is the larger limit, and each window trims to its own limit as
            // entries are added. Reports use milliseconds, hence the *1000 and /1000. Limits are
            // capped at 7200, so the product stays at or below 7,200,000 and fits an int.
            int maxRepeat = Math.max(tracks.limit, artists.limit);
            long now = System.currentTimeMillis();
            cache.reports().tracks(now - maxRepeat * 1000, now).forEach(r -> {
                tracks.add(r.trackId, r.duration / 1000);
                artists.add(r.artist, r.duration / 1000);
            });
        }

        public void updateLimits() {
            int trackRepeat = DEFAULT_TRACK_REPEAT;
            int artistRepeat = DEFAULT_ARTIST_REPEAT;
            if (cache.settings() != null && cache.settings().repeatOptions != null) {
                trackRepeat = cache.settings().repeatOptions.trackRepeat;
                artistRepeat = cache.settings().repeatOptions.artistRepeat;
            }
            tracks.setLimit(trackRepeat);
            artists.setLimit(artistRepeat);
        }

        public void updateIndexes(Blend blend) {
            indexes.clear();
            blend.elements.forEach(e -> {
                TagIndex index = cache.indexes().get(e.tag);
                if (index != null)
                    indexes.put(index.tag, new Index(index));
            });
        }

        /**
         * Rejected draws (blacklisted, no metadata, zero duration) each spend one unit of safe.
         * Scored draws each spend one of the five tries. The lowest score wins, and the winner is
         * recorded in both windows so it counts against later picks.
         */
        public TrackMetadata select(FilteredElements elements) {
            Map<TrackMetadata, Integer> candidates = new HashMap<>();
            int safe = elements.size;
            int tries = RETRY_LOOPS;
            while (tries > 0 && safe > 0) {
                String track = randomTrack(elements.elements, elements.totalWeight);

                TrackList trackList = cache.trackLists().get("blacklist");
                if (trackList.tracks.contains(track)) {
                    safe--;
                    continue;
                }

                TrackMetadata meta = track == null ? null : cache.metadata().get(track);
                if (meta == null || meta.durationsecs <= 0) {
                    safe--;
                    continue;
                }

                int score = score(meta);
                candidates.put(meta, score);
                // Score 0 means neither the track nor the artist is in the windows; nothing can
                // score lower, so stop drawing.
                if (score <= 0)
                    break;

                tries--;
            }

            Map.Entry<TrackMetadata, Integer> min = null;
            for (Map.Entry<TrackMetadata, Integer> entry : candidates.entrySet())
                if (min == null || min.getValue() > entry.getValue())
                    min = entry;

            if (min == null)
                return null;

            TrackMetadata meta = min.getKey();
            tracks.add(meta.guid, meta.durationsecs);
            artists.add(meta.artist, meta.durationsecs);

            return meta;
        }

        private int score(TrackMetadata meta) {
            // lastIndexOf gives -1 when absent and larger values for more recent plays. Absent
            // track with artist at index 3 scores -1+3+2 = 4; absent from both scores 0.
            return tracks.lastIndexOf(meta.guid) + artists.lastIndexOf(meta.artist) + 2;
        }

        private String randomTrack(List<Element> elements, double totalWeight) {
            // Cumulative weights: with weights 2 and 1 (total 3), a draw of 1.5 picks the first
            // element and 2.4 the second.
            double random = Math.random() * totalWeight;
            double start = 0;
            for (Element element : elements) {
                start += element.weight;
                if (random <= start)
                    return nextTrack(cache.tags().get(element.tag));
            }

            // Reached when the element list is empty, because then the loop never runs.
            throw new NullPointerException("tag");
        }

        private String nextTrack(Tag tag) {
            if (tag == null)
                return null;

            // A stored position beyond the tag's current track count yields null, which select
            // treats as a rejected draw.
            int next = indexes.get(tag.key).next();
            return next >= tag.tracks.size() ? null : tag.tracks.get(next);
        }
    }

    private static class Index {
        private int i;
        private final List<Integer> indexes = new ArrayList<>();

        private Index(TagIndex tagIndex) {
            this.i = tagIndex.i;
            indexes.addAll(tagIndex.indexes);
        }

        public synchronized int next() {
            // Returns the entry at i and advances. At the end, the order is reshuffled and i
            // resets: with [2,0,1] and i=2 it returns 1, then shuffles and sets i to 0. Each pass
            // therefore covers every position once.
            int res = indexes.get(i++);

            if (i == indexes.size()) {
                Collections.shuffle(indexes);
                i = 0;
            }

            return res;
        }

    }

    /**
     * Sliding window of recent ids with durations in seconds. The oldest entries are evicted until
     * a new entry fits the limit, but a single entry longer than the limit is still kept alone.
     * Example: limit 3600 holding 1800 and 1500 evicts the 1800 before adding 600, leaving 2100.
     */
    private static class LimitedPlaylist {
        private static final int MAX_LIMIT = 7200; //2h
        private final List<Element> elements = new ArrayList<>();
        private int limit;
        private int totalDuration;

        private LimitedPlaylist(int limit) {
            setLimit(limit);
        }

        public void setLimit(int limit) {
            // Clamped to 0..7200; with a limit of 0, any positive duration evicts everything else
            // first.
            this.limit = Math.max(Math.min(limit, MAX_LIMIT), 0);
        }

        public void add(String id, int duration) {
            while (!elements.isEmpty() && (totalDuration + duration) > limit)
                totalDuration -= elements.remove(0).duration;

            elements.add(new Element(id, duration));
            totalDuration += duration;
        }

        public int lastIndexOf(String track) {
            // Matches by id only, because Element.equals ignores duration, so the 0 used here does
            // not matter.
            return elements.lastIndexOf(new Element(track, 0));
        }

        private static final class Element {
            final String id;
            final int duration;

            private Element(String id, int duration) {
                this.id = id;
                this.duration = duration;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;
                Element element = (Element) o;
                return id.equals(element.id);

            }

            @Override
            public int hashCode() {
                return id.hashCode();
            }
        }
    }
}
