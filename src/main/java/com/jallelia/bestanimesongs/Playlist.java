package com.jallelia.bestanimesongs;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its own details and its tracks.
 */
public class Playlist {
    /**
     * Both load and write use this charset, so titles with non-ASCII characters read back as they
     * were written.
     */
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public final String id;
    public final String title;
    public String description;
    public String author;
    public String artwork;
    public String genre;
    public final List<AudioItem> tracks = new ArrayList<AudioItem>();

    public Playlist(final String id, final String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * A null field is put with no key at all, because JSONObject.put with a null value removes the
     * key. fromJson then reads the missing key back as null.
     */
    JSONObject toJson() throws JSONException {
        final JSONArray array = new JSONArray();
        for (final AudioItem track : tracks) {
            array.put(new JSONObject()
                    .put("title", track.title)
                    .put("source", track.source)
                    .put("description", track.description)
                    .put("type", track.type));
        }
        return new JSONObject()
                .put("id", id)
                .put("title", title)
                .put("description", description)
                .put("author", author)
                .put("artwork", artwork)
                .put("genre", genre)
                .put("tracks", array);
    }

    /**
     * Only "id" and "tracks" are required, and getString or getJSONArray throws when either is
     * missing. Every other field falls back to null, both here and in each track.
     */
    static Playlist fromJson(final JSONObject json) throws JSONException {
        final Playlist playlist = new Playlist(json.getString("id"), json.optString("title", null));
        playlist.description = json.optString("description", null);
        playlist.author = json.optString("author", null);
        playlist.artwork = json.optString("artwork", null);
        playlist.genre = json.optString("genre", null);
        final JSONArray array = json.getJSONArray("tracks");
        for (int i = 0; i < array.length(); i++) {
            final JSONObject track = array.getJSONObject(i);
            // AudioItem takes title, source, description, type in that order, the same order
            // toJson writes them.
            playlist.tracks.add(new AudioItem(track.optString("title", null), track.optString("source", null),
                    track.optString("description", null), track.optString("type", null)));
        }
        return playlist;
    }

    /**
     * Reads and writes a playlist file in the app's private files: the first line holds the save
     * time in milliseconds, the rest the playlist as JSON.
     */
    public static class PlaylistLoader {
        /**
         * finish never replaces CANCELLED. Once a loader is cancelled, it stays cancelled.
         */
        public enum LoaderState { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.IDLE;
        /**
         * Save time of the file read by load, in milliseconds.
         */
        public long timestamp;
        private final Playlist playlist;
        private String content;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(final Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; its save time goes to timestamp and the rest is kept for readPlaylist.
         * A file whose first line is no time leaves the loader failed.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         */
        public void load(final Context context, final String filename) throws IOException {
            state = LoaderState.READING;
            final BufferedReader reader =
                    new BufferedReader(new InputStreamReader(context.openFileInput(filename), UTF_8));
            // Any IOException from reading passes through uncaught, and the state is left at
            // READING.
            try {
                final String header = reader.readLine();
                final StringBuilder rest = new StringBuilder();
                // A cancel stops reading early. The text read so far is still kept as content, and
                // the state stays CANCELLED.
                for (String line = reader.readLine(); line != null && !isCancelled(); line = reader.readLine()) {
                    // readLine strips line breaks, so each line gets '\n' back and the JSON text
                    // stays as it was written.
                    rest.append(line).append('\n');
                }
                // The time is parsed only after the whole file is read. An empty file has no
                // header and is parsed as "", so it fails the same way as a header that is not a
                // number.
                timestamp = Long.parseLong(header == null ? "" : header.trim());
                content = rest.toString();
                finish(LoaderState.DONE);
            } catch (final NumberFormatException e) {
                finish(LoaderState.FAILED);
            } finally {
                // The reader is closed on every path, including a failed parse.
                reader.close();
            }
        }

        /**
         * The playlist of the file read by load.
         *
         * @throws IOException when that file holds no playlist
         */
        public Playlist readPlaylist(final Context context) throws IOException {
            try {
                return fromJson(new JSONObject(content));
            } catch (final JSONException e) {
                finish(LoaderState.FAILED);
                throw new IOException("Not a playlist", e);
            }
        }

        /**
         * Writes the playlist given to the constructor, with the current time as its save time.
         */
        public void write(final Context context, final String filename) throws IOException {
            state = LoaderState.WRITING;
            final String json;
            try {
                // The JSON is built before the file is opened. openFileOutput with MODE_PRIVATE
                // replaces the old file, so a serialization failure leaves the existing file
                // untouched.
                json = playlist.toJson().toString();
            } catch (final JSONException e) {
                finish(LoaderState.FAILED);
                throw new IOException(e);
            }
            final Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), UTF_8);
            try {
                // File layout: the save time in milliseconds, a newline, the JSON, then a trailing
                // newline. load splits the file on that first newline.
                writer.write(System.currentTimeMillis() + "\n" + json + "\n");
                // DONE is set before close. An IOException from close still propagates, but the
                // state stays DONE.
                finish(LoaderState.DONE);
            } finally {
                writer.close();
            }
        }

        // A cancel that came in while working is kept.
        private synchronized void finish(final LoaderState result) {
            if (state != LoaderState.CANCELLED) state = result;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isReading() {
            return state == LoaderState.READING;
        }

        public boolean isWriting() {
            return state == LoaderState.WRITING;
        }
    }

    /**
     * Makes a playlist of the given id, title and details with one track per entry of the track
     * arrays.
     */
    public static class PlaylistExpander {
        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        private final String id;
        private final String title;
        public String description;
        public String author;
        public String artwork;
        public String genre;
        /**
         * This is volatile so that isCancelled sees a cancel made on another thread while expand
         * is running.
         */
        private volatile State state = State.PENDING;
        private List<AudioItem> tracks;

        public PlaylistExpander(final String id, final String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Makes one track per file; arrays of unequal length make no tracks, so build gives null.
         */
        public PlaylistExpander expand(final String[] files, final String[] titles, final String[] descriptions,
                                       final String[] trackTypes) {
            setState(State.RUNNING);
            // All four arrays must be the same length. If they are not, tracks keeps its earlier
            // value, which is null before any successful expand.
            if (files.length == titles.length && files.length == descriptions.length
                    && files.length == trackTypes.length) {
                tracks = new ArrayList<AudioItem>();
                // A cancel stops the loop part way. build then returns null, so the partial list
                // is never used.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    // Each file becomes the track's source, with the title, description and type
                    // taken from the same index.
                    tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
                }
            }
            return this;
        }

        /**
         * The expanded playlist, or null when the arrays did not match or the expander was
         * cancelled.
         */
        public Playlist build() {
            // setState cannot undo a cancel, so a cancel made before this call still makes build
            // return null.
            setState(State.DONE);
            if (tracks == null || isCancelled()) {
                return null;
            }
            final Playlist playlist = new Playlist(id, title);
            playlist.description = description;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.genre = genre;
            // The tracks are copied into the playlist's own list. Changes made later through the
            // expander do not reach it.
            playlist.tracks.addAll(tracks);
            return playlist;
        }

        private synchronized void setState(final State next) {
            if (state != State.CANCELLED) state = next;
        }

        public synchronized void cancel() {
            // This write is unconditional. Nothing in the expander ever moves the state out of
            // CANCELLED.
            state = State.CANCELLED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }
}
