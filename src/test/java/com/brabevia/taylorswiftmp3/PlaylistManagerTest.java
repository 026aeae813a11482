/*
 * Robolectric tests for Audio449190_PlaylistManager's save, load, expand and cancel requests, each
 * sent as a start intent and answered by a playlist broadcast whose status extra names the
 * outcome. The manager keeps the loaded playlist in static state that AudioService.playlist
 * shares, so tests set it before a save or expand and read it after a load. Error cases cover
 * empty names, missing, unreadable and stale files, expanding with nothing loaded, and cancelling
 * a load held open on a named pipe.
 */
package com.brabevia.taylorswiftmp3;

import static com.brabevia.taylorswiftmp3.AppHost.PLAYLIST_BROADCAST;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private final AppHost host = new AppHost();

    /**
     * Builds the playlist through PlaylistExpander with id "p1" and a title, then sets author and
     * category so the round-trip tests can check them after loading.
     */
    private Playlist newPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p1", "Road trip");
        expander.author = "Ann";
        expander.category = "Pop";
        return expander.build();
    }

    private Intent load(String filename) {
        return Audio449190_PlaylistManager.createLoadIntent(host.app, filename);
    }

    private String status(Intent broadcast) {
        return broadcast.getStringExtra(Audio449190_PlaylistManager.EXTRA_STATUS);
    }

    @Test
    public void savedPlaylistLoadsBack() throws Exception {
        // SAVE writes whatever playlist is loaded statically, so one is set first; clearing it
        // afterwards shows that the later load fills it again.
        Audio449190_PlaylistManager.setLoadedPlaylist(newPlaylist());
        host.app.startService(host.playlistIntent("SAVE", "list"));
        host.await(PLAYLIST_BROADCAST + "PLAYLIST_SAVED");
        assertEquals(PlaylistStatus.SAVED, Audio449190_PlaylistManager.getStatus(host.app));
        Audio449190_PlaylistManager.setLoadedPlaylist(null);

        host.app.startService(load("list"));
        Intent loaded = host.await(PLAYLIST_BROADCAST + "PLAYLIST_LOADED");
        assertEquals("p1", loaded.getStringExtra(Audio449190_PlaylistManager.EXTRA_PLAYLIST_ID));
        Playlist playlist = Audio449190_PlaylistManager.getLoadedPlaylist();
        assertEquals("Road trip", playlist.title);
        assertEquals("Ann", playlist.author);
        // Loading also installs the same instance into AudioService.playlist.
        assertSame(playlist, AudioService.playlist);
    }

    @Test
    public void expandAddsTheTracksAndSaves() throws Exception {
        Audio449190_PlaylistManager.setLoadedPlaylist(newPlaylist());
        // Expanding works on the loaded playlist, adds tracks (three here) and then saves it under
        // "expanded"; the test awaits PLAYLIST_EXPANDED before PLAYLIST_SAVED.
        host.app.startService(host.expandIntent("expanded"));
        Intent expanded = host.await(PLAYLIST_BROADCAST + "PLAYLIST_EXPANDED");
        assertEquals("p1", expanded.getStringExtra(Audio449190_PlaylistManager.EXTRA_PLAYLIST_ID));
        Playlist playlist = Audio449190_PlaylistManager.getLoadedPlaylist();
        assertEquals(3, playlist.tracks.size());
        assertEquals("Pop", playlist.category);
        assertSame(playlist, AudioService.playlist);
        host.await(PLAYLIST_BROADCAST + "PLAYLIST_SAVED");

        host.app.startService(load("expanded"));
        host.await(PLAYLIST_BROADCAST + "PLAYLIST_LOADED");
        Playlist.Track track = Audio449190_PlaylistManager.getLoadedPlaylist().tracks.get(2);
        // The third track's file, title, description and type are joined with spaces and compared
        // as one string.
        assertEquals("track03.mp3 Evening The third track audio/mpeg",
                track.file + " " + track.title + " " + track.description + " " + track.trackType);
    }

    @Test
    public void loadThatFindsNoPlaylist() throws Exception {
        // An empty name fails with ERROR and ERROR_LOADING, while an absent file gives
        // PLAYLIST_NOT_LOADED with NOT_FOUND.
        host.app.startService(load(""));
        assertEquals("ERROR_LOADING", status(host.await(PLAYLIST_BROADCAST + "ERROR")));
        host.app.startService(load("missing"));
        assertEquals("NOT_FOUND", status(host.await(PLAYLIST_BROADCAST + "PLAYLIST_NOT_LOADED")));

        try (FileOutputStream out = host.app.openFileOutput("broken", 0)) {
            out.write(new byte[] {1, 2, 3});
        }
        host.app.startService(load("broken"));
        // An existing but unreadable file is also PLAYLIST_NOT_LOADED, with ERROR_LOADING instead
        // of NOT_FOUND.
        assertEquals("ERROR_LOADING", status(host.await(PLAYLIST_BROADCAST + "PLAYLIST_NOT_LOADED")));

        Audio449190_PlaylistManager.setLoadedPlaylist(newPlaylist());
        host.app.startService(host.playlistIntent("SAVE", "old"));
        host.await(PLAYLIST_BROADCAST + "PLAYLIST_SAVED");
        // Sleeping 20 ms makes the saved file older than the 10 ms maximum age, so the load
        // reports STALE.
        Thread.sleep(20);
        host.app.startService(load("old").putExtra(Audio449190_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 10L));
        assertEquals("STALE", status(host.await(PLAYLIST_BROADCAST + "PLAYLIST_NOT_LOADED")));
    }

    @Test
    public void expandAndSaveErrors() throws Exception {
        // Saving under an empty name fails with ERROR_SAVING.
        host.app.startService(host.playlistIntent("SAVE", ""));
        assertEquals("ERROR_SAVING", status(host.await(PLAYLIST_BROADCAST + "ERROR")));
        // Nothing is loaded in this test, so expanding fails with ERROR_EXPANDING and
        // AudioService.playlist stays null.
        host.app.startService(host.expandIntent("expanded"));
        assertEquals("ERROR_EXPANDING", status(host.await(PLAYLIST_BROADCAST + "ERROR")));
        assertNull(AudioService.playlist);
    }

    @Test
    public void cancelDiscardsALoadInProgress() throws Exception {
        // A named pipe holds the load open until the test writes to it
        String pipe = host.app.getFileStreamPath("pipe").getPath();
        // Needs the mkfifo command; exit status 0 means the pipe was created.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe).start().waitFor());
        host.app.startService(load("pipe"));
        // While the load is blocked on the pipe, only the loading flag is set, not the expanding
        // or saving ones.
        host.run(() -> Audio449190_PlaylistManager.isLoadingOrExpanding(host.app));
        assertFalse(Audio449190_PlaylistManager.isExpanding(host.app));
        assertFalse(Audio449190_PlaylistManager.isSavingOrExpanding(host.app));

        // CANCEL is sent while the load is still blocked, so it must discard that load's result.
        host.app.startService(host.playlistIntent("CANCEL", null));
        host.run(() -> true);
        // Opening the pipe waits for the load to open it: on a thread of its own, so a broken load times out
        Thread writer = new Thread(() -> {
            try {
                new FileOutputStream(pipe).close();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        // A daemon thread cannot keep the JVM alive if the pipe is never opened from the other
        // side.
        writer.setDaemon(true);
        writer.start();
        assertEquals("CANCELLED_LOADING", status(host.await(PLAYLIST_BROADCAST + "ERROR")));
        // The cancel broadcast must be the only one: the discarded load announces nothing once the
        // pipe is released.
        assertEquals(1, host.broadcasts.size());
    }
}
