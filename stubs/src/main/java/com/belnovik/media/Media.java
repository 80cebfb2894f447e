// Replacement for the maker's media library type com.belnovik.media.Media: only the members Fluo calls.
package com.belnovik.media;

import com.belnovik.protocol.Protocol;

import java.io.File;

/**
 * Message catalogue of media: tracks with their cue points, and the storage protocol that loads a
 * uri into a local file.
 */
public interface Media extends Protocol {

    /**
     * A point in a track, in milliseconds: where a transition starts and how long it lasts. -1
     * marks a value that is not known.
     */
    @Protobuf
    final class CuePoint implements Media, Message {
        public final long start;
        public final long length;

        public CuePoint(long start, long length) {
            this.start = start;
            this.length = length;
        }
    }

    /**
     * The cue points where a track fades in and fades out.
     */
    @Protobuf
    final class CuePoints implements Media, Message {
        public final CuePoint in;
        public final CuePoint out;

        public CuePoints(CuePoint in, CuePoint out) {
            this.in = in;
            this.out = out;
        }
    }

    /**
     * A playable track: its key in a playlist, the uri it is loaded from, and its duration in
     * milliseconds (-1 when not known). Params are decoder options in query form, such as
     * "loudness=-13".
     */
    @Protobuf
    final class Track implements Media, Message {
        public final String key;
        public final String uri;
        public final long duration;
        @Optional public final CuePoints cuePoints;
        @Optional public final String params;

        public Track(String key, String uri, long duration) {
            this(key, uri, duration, null, null);
        }

        public Track(String key, String uri, long duration, CuePoints cuePoints) {
            this(key, uri, duration, cuePoints, null);
        }

        public Track(String key, String uri, long duration, CuePoints cuePoints, String params) {
            this.key = key;
            this.uri = uri;
            this.duration = duration;
            this.cuePoints = cuePoints;
            this.params = params;
        }
    }

    /**
     * Loading a uri into local storage. The storage answers with Loaded progress, then the Track,
     * or with LoadError or LoadAborted. The answers also reach websocket views of a playlist.
     */
    interface Storage extends Media {

        final class Load implements Storage, Act {
            public final String uri;

            public Load(String uri) {
                this.uri = uri;
            }
        }

        /**
         * Load progress in percent, 100 when done. Sequencers receive it as a message as well as
         * feedback, so it is both.
         */
        @Protobuf
        final class Loaded implements Storage, Feedback, Message {
            public final String uri;
            public final int progress;

            public Loaded(String uri, int progress) {
                this.uri = uri;
                this.progress = progress;
            }
        }

        @Protobuf
        final class LoadAborted implements Storage, Feedback {
            public final String uri;

            public LoadAborted(String uri) {
                this.uri = uri;
            }
        }

        @Protobuf
        final class LoadError extends Protocol.Error implements Storage {
            public final String uri;

            public LoadError(Throwable cause, String uri) {
                super(cause);
                this.uri = uri;
            }
        }

        /**
         * Where storage keeps a uri: the file named by the uri's last path segment without its
         * extension, plus the extension, under a root folder.
         */
        final class Util {

            private Util() {
            }

            /**
             * The extension of the last path segment with its leading dot, e.g. ".mp3" for
             * "a/b.mp3", or null when it has none. A name that only starts with a dot has none.
             */
            public static String extensionOf(String uri) {
                String name = uri.substring(uri.lastIndexOf('/') + 1);
                int dot = name.lastIndexOf('.');
                return dot > 0 ? name.substring(dot) : null;
            }

            /**
             * The file name for a uri or key: its last path segment without the extension, e.g.
             * "b" for "a/b.mp3".
             */
            public static String keyOf(String uri) {
                String name = uri.substring(uri.lastIndexOf('/') + 1);
                int dot = name.lastIndexOf('.');
                return dot > 0 ? name.substring(0, dot) : name;
            }

            /**
             * The file under root that holds the uri, e.g. root/b.mp3 for "a/b.mp3" with ".mp3".
             */
            public static File fileOf(File root, String uri, String ext) {
                return new File(root, keyOf(uri) + ext);
            }
        }
    }
}
