/*
 * Holds one playlist in memory and defines its binary file format. PlaylistLoader reads the file
 * on a worker thread, and its volatile state lets another thread set CANCELLED to cut the read
 * short; it also saves a playlist it was given. PlaylistExpander builds a playlist from parallel
 * arrays of track data and can be cancelled the same way.
 */
package com.brabevia.taylorswiftmp3;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its details and its tracks. PlaylistLoader reads it from and writes it to a file;
 * PlaylistExpander builds a new one from given tracks.
 */
public class Playlist {

    public String id;
    public String title;
    public String description;
    public String author;
    public String category;
    public String artwork;
    /**
     * A final list, filled in place by read, the copying constructor and addTracks.
     */
    public final List<Track> tracks = new ArrayList<>();

    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String trackType;

        Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }


    /**
     * Private, so only read and PlaylistExpander create an empty playlist.
     */
    private Playlist() {
    }

    /**
     * The playlist that the loader read.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        // The loader must have loaded first; the fields and the track references are copied into a
        // new list, and the Track objects are shared.
        Playlist read = loader.playlist;
        id = read.id;
        title = read.title;
        description = read.description;
        author = read.author;
        category = read.category;
        artwork = read.artwork;
        tracks.addAll(read.tracks);
    }


    private void write(DataOutputStream out) throws IOException {
        // A null detail is written as an empty string, so it reads back as empty.
        for (String detail : new String[] {id, title, description, author, category, artwork}) {
            out.writeUTF(detail == null ? "" : detail);
        }
        out.writeInt(tracks.size());
        for (Track track : tracks) {
            // Track fields are written as they are and must not be null, since writeUTF cannot
            // write null.
            out.writeUTF(track.file);
            out.writeUTF(track.title);
            out.writeUTF(track.description);
            out.writeUTF(track.trackType);
        }
    }


    /**
     * Reads what write wrote; it stops adding tracks once the loader is cancelled.
     */
    private static Playlist read(DataInputStream in, PlaylistLoader loader) throws IOException {
        Playlist playlist = new Playlist();
        playlist.id = in.readUTF();
        playlist.title = in.readUTF();
        playlist.description = in.readUTF();
        playlist.author = in.readUTF();
        playlist.category = in.readUTF();
        playlist.artwork = in.readUTF();
        // After a cancel the remaining tracks are left unread and the list is partial; load then
        // leaves the state at CANCELLED.
        for (int count = in.readInt(); (count > 0) && !loader.isCancelled(); count--) {
            // Java evaluates arguments left to right, so file, title, description and trackType
            // are read in the order write wrote them.
            playlist.tracks.add(new Track(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
        }
        return playlist;
    }


    /**
     * Loads a playlist from the app's private file, or saves one given to it.
     */
    public static class PlaylistLoader {

        public enum State { LOADING, LOADED, SAVING, SAVED, CANCELLED, ERROR }

        /**
         * Volatile because the playlist manager cancels a load from the main thread.
         */
        public volatile State state;
        // When the playlist was saved, in milliseconds since the epoch
        public long timestamp;
        /**
         * Set by load, or by the constructor when the loader is used for saving.
         */
        private Playlist playlist;

        public PlaylistLoader() {
            // Only this loading constructor sets a state.
            state = State.LOADING;
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file and IOException when it can't be
         * read. A load stops when the state is set to CANCELLED.
         */
        public void load(Context context, String filename) throws IOException {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
                // The file starts with the save time, followed by the playlist as write lays it
                // out.
                timestamp = in.readLong();
                playlist = read(in, this);
                // Keeps a cancel from being overwritten by LOADED.
                if (!isCancelled()) {
                    state = State.LOADED;
                }
            } catch (IOException e) {
                // Any read failure, FileNotFoundException included, sets ERROR before it is
                // rethrown, replacing whatever state was there, CANCELLED included.
                state = State.ERROR;
                throw e;
            }
        }

        /**
         * Writes what load reads, with the time of saving.
         */
        public void save(DataOutputStream out) throws IOException {
            // The field is updated as well, so this loader reports the time of its last save.
            timestamp = System.currentTimeMillis();
            out.writeLong(timestamp);
            playlist.write(out);
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }


    /**
     * Builds a new playlist with the given id, title and details and the tracks added to it.
     */
    public static class PlaylistExpander {

        public enum State { PENDING, EXPANDING, EXPANDED, CANCELLED }

        /**
         * Volatile because the playlist manager cancels an expand from the main thread.
         */
        public volatile State state = State.PENDING;
        public String description;
        public String author;
        public String category;
        public String artwork;
        /**
         * Built in place and returned by build, so repeated builds return the same object.
         */
        private final Playlist playlist = new Playlist();

        public PlaylistExpander(String id, String title) {
            playlist.id = id;
            playlist.title = title;
        }

        /**
         * Adds a track for each file; the four arrays run in step. Stops when cancelled.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Only the first call moves PENDING to EXPANDING; a CANCELLED state stays as it is.
            if (state == State.PENDING) {
                state = State.EXPANDING;
            }
            // files.length bounds the loop, so the other arrays must be at least as long: with 3
            // files and 2 titles, i = 2 throws ArrayIndexOutOfBoundsException.
            for (int i = 0; (i < files.length) && !isCancelled(); i++) {
                playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /**
         * Returns the new playlist, or null when cancelled.
         */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            // The details are copied at build time, so they can be set on the expander at any
            // point before build.
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.artwork = artwork;
            state = State.EXPANDED;
            return playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }
}
