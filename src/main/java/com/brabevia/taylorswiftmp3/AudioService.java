/*
 * Holds the latest playlist handed over by the playlist manager; both calls replace it, so
 * whichever playlist was loaded or expanded last is the one kept.
 */
package com.brabevia.taylorswiftmp3;

/**
 * The app's player is not part of this code. These are the two calls through which the playlist
 * manager hands it a playlist, which it keeps for playback.
 */
public class AudioService {

    // The playlist to play; set from the playlist manager's worker thread
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }
}
