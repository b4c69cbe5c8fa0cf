/*
 * Holds one playlist's id, title, read-only track list and mutable playback state, plus two
 * builders for it. Loader parses a private file in a fixed binary layout: magic, write time, id,
 * title, three ints, position, track count, then four strings per track. Loader's write() produces
 * that same layout. Expander zips four parallel string arrays into tracks. Both builders expose a
 * volatile state that another thread may set to CANCELLED mid-run; each checks it per track and
 * then does not mark itself done.
 */
package com.dratavia.kalimosodo;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist of tracks with its playback state. Loader reads and writes it as a file, Expander
 * builds it from the app's track arrays.
 */
public class Playlist {

    /**
     * One track: the four things that an expansion reads from the arrays.
     */
    static class Track {
        final String filename;
        final String title;
        final String description;
        final String trackType;

        Track(String filename, String title, String description, String trackType) {
            this.filename = filename;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    final String id;
    final String title;
    final List<Track> tracks;
    /**
     * currentTrack, repeatMode, shuffleMode and playbackPosition stay mutable while id, title and
     * tracks are fixed. Their values are not checked here; they only round-trip through Loader.
     */
    int currentTrack;
    int repeatMode;
    int shuffleMode;
    long playbackPosition;


    /**
     * Build the playlist that a loader has read
     *
     * @param loader The loader that read the playlist file
     * @param context The calling context
     */
    Playlist(Loader loader, Context context) {
        // Copies the loader's fields as they are, so a loader that stopped part-way yields a
        // playlist with the tracks read so far.
        this(loader.id, loader.title, loader.tracks, loader.currentTrack, loader.repeatMode, loader.shuffleMode, loader.playbackPosition);
    }

    private Playlist(String id, String title, List<Track> tracks, int currentTrack, int repeatMode, int shuffleMode, long playbackPosition) {
        this.id = id;
        this.title = title;
        // The list is copied and wrapped, so later changes to the source list do not reach the
        // playlist, and callers can't change it.
        this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
        this.currentTrack = currentTrack;
        this.repeatMode = repeatMode;
        this.shuffleMode = shuffleMode;
        this.playbackPosition = playbackPosition;
    }


    /**
     * Reads a playlist from an app-private file, or writes one to a stream, in one format.
     */
    public static class Loader {
        enum State { READY, LOADING, LOADED, SAVING, SAVED, CANCELLED, FAILED }

        // the first int of every playlist file
        private static final int MAGIC = 0x504c5331;

        // set by the manager's main thread while a worker thread loads or saves
        volatile State state = State.READY;
        // when the file was written
        long timestampMillis;

        /**
         * These defaults are written when a loader that never loaded is saved; an empty id and
         * title keep writeUTF from getting null.
         */
        private String id = "";
        private String title = "";
        private int currentTrack;
        private int repeatMode;
        private int shuffleMode;
        private long playbackPosition;
        private final List<Track> tracks = new ArrayList<>();

        // for loading
        Loader() {
        }

        // for saving
        Loader(Playlist playlist) {
            id = playlist.id;
            title = playlist.title;
            currentTrack = playlist.currentTrack;
            repeatMode = playlist.repeatMode;
            shuffleMode = playlist.shuffleMode;
            playbackPosition = playlist.playbackPosition;
            // Track objects are immutable, so this list holds the same instances as the playlist.
            tracks.addAll(playlist.tracks);
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Read the playlist file, stopping early once cancelled
         *
         * @param context The context whose private files hold the playlist
         * @param filename The file name
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when the file can't be read as a playlist
         */
        void load(Context context, String filename) throws IOException {
            // A cancellation set before load() starts is kept rather than overwritten by LOADING.
            if (!isCancelled()) {
                state = State.LOADING;
            }
            try (DataInputStream dis = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
                if (dis.readInt() != MAGIC) {
                    throw new IOException(filename + " is not a playlist file");
                }
                timestampMillis = dis.readLong();
                id = dis.readUTF();
                title = dis.readUTF();
                currentTrack = dis.readInt();
                repeatMode = dis.readInt();
                shuffleMode = dis.readInt();
                playbackPosition = dis.readLong();
                int trackCount = dis.readInt();
                // Without this check the loop would silently read nothing; a negative count is
                // reported as an unreadable file instead.
                if (trackCount < 0) {
                    throw new IOException(filename + " holds a negative track count");
                }
                // Cancellation is checked between tracks. Tracks added so far stay in the list,
                // the state stays CANCELLED rather than LOADED, and nothing is thrown.
                for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
                    // Java evaluates arguments left to right, which matches the order write()
                    // stores filename, title, description and type.
                    tracks.add(new Track(dis.readUTF(), dis.readUTF(), dis.readUTF(), dis.readUTF()));
                }
                if (!isCancelled()) {
                    state = State.LOADED;
                }
            } catch (IOException ioe) {
                // Any read failure, FileNotFoundException and an EOF from a short file included,
                // replaces LOADING or CANCELLED with FAILED before being rethrown.
                state = State.FAILED;
                throw ioe;
            }
        }

        /**
         * Write the playlist, stamped with the time of writing
         *
         * @param dos The stream to write to
         * @throws IOException when the stream fails
         */
        void write(DataOutputStream dos) throws IOException {
            dos.writeInt(MAGIC);
            // The stamp is the current time, not timestampMillis, so a playlist that is loaded and
            // then saved gets a fresh time.
            dos.writeLong(System.currentTimeMillis());
            dos.writeUTF(id);
            dos.writeUTF(title);
            dos.writeInt(currentTrack);
            dos.writeInt(repeatMode);
            dos.writeInt(shuffleMode);
            dos.writeLong(playbackPosition);
            // The count comes before the tracks so that load() knows how many to read.
            dos.writeInt(tracks.size());
            for (Track track : tracks) {
                dos.writeUTF(track.filename);
                dos.writeUTF(track.title);
                dos.writeUTF(track.description);
                dos.writeUTF(track.trackType);
            }
        }
    }


    /**
     * Builds a playlist from the parallel arrays of file names, titles, descriptions and track
     * types, one track per index, with the playback state that the caller sets.
     */
    public static class Expander {
        enum State { READY, EXPANDING, EXPANDED, FAILED, CANCELLED }

        // set by the manager's main thread while a worker thread expands
        volatile State state = State.READY;

        private final String id;
        private final String title;
        /**
         * The caller sets these between construction and build(); they default to 0.
         */
        int currentTrack;
        int repeatMode;
        int shuffleMode;
        long playbackPosition;
        // null until the arrays have made a playlist
        private List<Track> tracks;

        Expander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Make one track per array index; the arrays must all be there and of equal length
         *
         * @return This expander, for build()
         */
        Expander expand(String[] allFilenames, String[] allTitles, String[] allDescriptions, String[] allTrackTypes) {
            // A cancelled expander is returned unchanged, so build() then gives null.
            if (isCancelled()) {
                return this;
            }
            state = State.EXPANDING;
            // A missing array or any length mismatch fails the whole expansion. For example, 3
            // file names with 2 titles gives FAILED, and tracks stays null.
            if ((allFilenames == null) || (allTitles == null) || (allDescriptions == null) || (allTrackTypes == null)
                    || (allTitles.length != allFilenames.length) || (allDescriptions.length != allFilenames.length)
                    || (allTrackTypes.length != allFilenames.length)) {
                state = State.FAILED;
                return this;
            }
            List<Track> expanded = new ArrayList<>();
            // If cancelled mid-loop, the partial list is dropped rather than kept.
            for (int i = 0; (i < allFilenames.length) && !isCancelled(); i++) {
                expanded.add(new Track(allFilenames[i], allTitles[i], allDescriptions[i], allTrackTypes[i]));
            }
            if (!isCancelled()) {
                tracks = expanded;
                state = State.EXPANDED;
            }
            return this;
        }

        /**
         * @return The expanded playlist, or null when the arrays made none or it was cancelled
         */
        Playlist build() {
            // Gives null after FAILED, after CANCELLED or when never expanded. Zero-length arrays
            // give a playlist with no tracks.
            if ((tracks == null) || isCancelled()) {
                return null;
            }
            return new Playlist(id, title, tracks, currentTrack, repeatMode, shuffleMode, playbackPosition);
        }
    }
}
