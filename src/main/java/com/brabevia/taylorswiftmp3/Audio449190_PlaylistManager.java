/*
 * Runs playlist work off the main thread as an IntentService: loading a playlist file, expanding
 * the loaded playlist with tracks listed in string-array resources, and saving the loaded playlist
 * to a private file. onHandleIntent handles each request on the worker thread and dispatches on
 * the intent action. Results leave through local broadcasts and through the static loadedPlaylist,
 * which load and expand replace and expand and save read. Each step records a status both in a
 * volatile field and in shared preferences, so other components can poll it through the static
 * getters. A cancel request is handled in onStartCommand on the main thread, so it can reach the
 * loader or expander while another request is still running.
 */
package com.brabevia.taylorswiftmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio449190_PlaylistManager extends IntentService {

    // IntentService can perform, e.g. ACTION_LOAD playlist
    private static final String ACTION_LOAD = "com.brabevia.taylorswiftmp3.Audio449190.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.brabevia.taylorswiftmp3.Audio449190.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.brabevia.taylorswiftmp3.Audio449190.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.brabevia.taylorswiftmp3.Audio449190.PlaylistManager.action.CANCEL";

    // Parameters
    public static final String EXTRA_FILENAME =
            "com.brabevia.taylorswiftmp3.PlaylistManager.extra.FILENAME";
    /**
     * Optional; when absent, loads accept content up to one day old. Zero or a negative value
     * turns the age check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.brabevia.taylorswiftmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Expander parameters
    public static final String EXTRA_FILES_RES_ID =
            "com.brabevia.taylorswiftmp3.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.brabevia.taylorswiftmp3.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.brabevia.taylorswiftmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.brabevia.taylorswiftmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Only honoured when an EXTRA_FILENAME is also given; the expanded playlist is then saved
     * under that name.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.brabevia.taylorswiftmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Broadcasts
    private static final String BROADCAST_ERROR =
            "com.brabevia.taylorswiftmp3.Audio449190.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.brabevia.taylorswiftmp3.Audio449190.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.brabevia.taylorswiftmp3.Audio449190.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.brabevia.taylorswiftmp3.Audio449190.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.brabevia.taylorswiftmp3.Audio449190.PlaylistManager.broadcast.PLAYLIST_SAVED";


    /**
     * Preferences file holding the last status under SHARED_PREFS_KEY_STATUS, so the static
     * getters can read it without a running service instance.
     */
    private static final String SHARED_PREFS =
            "com.brabevia.taylorswiftmp3.Audio449190.PlaylistManager";
    private static final String SHARED_PREFS_KEY_STATUS = "STATUS";

    // Parameters
    public static final String EXTRA_STATUS =
            "com.brabevia.taylorswiftmp3.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID =
            "com.brabevia.taylorswiftmp3.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * These fields are volatile because onHandleIntent writes them on the worker thread while
     * onStartCommand and onDestroy read or change them on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request and never cleared in this class, so it applies to every later
     * request this instance handles.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    // The latest playlist that has been loaded or expanded
    private static Playlist loadedPlaylist;


    public Audio449190_PlaylistManager() {
        super("Audio449190_PlaylistManager");
    }


    // Setters / getters
    static void setLoadedPlaylist(Playlist playlist) { loadedPlaylist =
            playlist;
    }
    /**
     * Also read directly inside onHandleIntent; this static value is shared across service
     * instances, so it outlives the service that set it.
     */
    static Playlist getLoadedPlaylist() { return loadedPlaylist; }

    @Override
    public void onCreate () {
        super.onCreate();
        // Must exist before onHandleIntent runs, because every result and error is sent through
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // A save in progress is left to finish, so the file is not left half written. A load or an
        // expansion is cancelled.
        if (status !=
                PlaylistStatus.SAVING) {
            // Cancel loading
            if ((playlistLoader != null) &&
                    ((playlistLoader.state ==
                            Playlist.PlaylistLoader.State.LOADING) ||
                            (playlistLoader.state ==
                                    Playlist.PlaylistLoader.State.SAVING))) {
                playlistLoader.state =
                        Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        // Cancel expanding
        if ((playlistExpander != null) &&
                ((playlistExpander.state ==
                        Playlist.PlaylistExpander.State.PENDING) ||
                        (playlistExpander.state ==
                                Playlist.PlaylistExpander.State.EXPANDING))) {
            // Marks the expander cancelled; the expand branch checks for this after build() and
            // then reports CANCELLED_EXPANDING instead of a result.
            playlistExpander.cancel();
        }
        super.onDestroy();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            // Runs on the main thread as soon as the request arrives, rather than waiting behind
            // queued intents, so a running load or expansion can see the cancel.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state =
                            Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued for onHandleIntent, where its branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Load a playlist from storage asynchronously
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit defaults to one day; createLoadIntent passes 0,
                // which disables the limit.
                long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // An empty or missing name fails at once with ERROR_LOADING, and no loader is
                // created.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                // Any cancel seen after the load discards the result, even a loaded playlist, and
                // reports CANCELLED_LOADING.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    // Playlist loaded
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static playlist is replaced only on success, so a failed or stale load
                    // keeps the previous one available for expand and save.
                    loadedPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                } // if
                else {
                    // Notify that no playlist was loaded
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries why nothing was loaded: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
                    // if the loader ended cancelled or in error without throwing.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }

            } // if
            else if (ACTION_EXPAND.equals(action)) {
                // Expand the loaded playlist with the tracks given as resources
                setStatus(PlaylistStatus.EXPANDING);

                // Find the previously loaded playlist to be processed
                Playlist prevPlaylist = loadedPlaylist;
                // Expansion works on whatever playlist was loaded or expanded last; with none, it
                // fails with ERROR_EXPANDING and sends no playlist id.
                if (prevPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                Playlist playlist = null;
                // Each id must name a string-array resource. A missing extra leaves 0, which
                // getStringArray is then asked to resolve.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty-string test; if the flag is set, savePlaylist
                // then rejects the null name and reports ERROR_SAVING after the expanded
                // broadcast.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A cancel that arrived before this point stops the expansion before any resources
                // are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, prevPlaylist.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field before the slow work starts, so onStartCommand or
                        // onDestroy can cancel it while the tracks are added.
                        this.playlistExpander = new Playlist.PlaylistExpander(prevPlaylist.id, prevPlaylist.title);
                        // Load file paths, titles, etc.
                        String[] filePaths = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        // The new playlist keeps the id and title given to the constructor and
                        // copies the remaining metadata from the previous playlist.
                        Playlist.PlaylistExpander expander = this.playlistExpander;
                        expander.description = prevPlaylist.description;
                        expander.author = prevPlaylist.author;
                        expander.category = prevPlaylist.category;
                        expander.artwork = prevPlaylist.artwork;
                        playlist =
                                expander.addTracks(filePaths, titles, descriptions, trackTypes).build();
                    }
                }

                // Checked after build() because a cancel during expansion still lets build()
                // return; the result is dropped here.
                if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, prevPlaylist.id);
                    return;
                }

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, prevPlaylist.id);
                    return;
                }

                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told of the new playlist before listeners receive the expanded
                // broadcast.
                AudioService.onPlaylistExpanded(playlist);

                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                loadedPlaylist = playlist;
                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcast);

                // Save the expanded playlist?
                if (saveAfterExpanding) {
                    // Status goes from EXPANDED to SAVING here, and the save sends its own saved
                    // or error broadcast.
                    savePlaylist(playlist, filename);
                }

            } // else
            else if (ACTION_SAVE.equals(action)) {
                // Save a playlist asynchronously
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the static playlist, which may have come from an earlier service instance.
                // When it is null, the result is ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);

            } // else
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }

        } // if (intent != null)...
    } // onHandleIntent


    /**
     * Returns null when the file is missing, unreadable, stale, cancelled or in error; each case
     * leaves its reason in status. Only a fresh result is passed to AudioService.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;

        // Create the playlist loader
        playlistLoader = new Playlist.PlaylistLoader();
        try {
            // Taken before load(), so time spent reading does not count toward the age. For
            // example, now 10000 and timestamp 4000 give age 6000; with a limit of 5000 the
            // playlist is STALE and null is returned.
            long now = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            if (!playlistLoader.isCancelled() && (playlistLoader.state != Playlist.PlaylistLoader.State.ERROR)) {
                // Ignore stale content?
                long age = now - playlistLoader.timestamp;
                // A timestamp later than now gives a negative age, which counts as stale unless
                // the limit is turned off.
                if ((maxAgeMilliseconds <= 0) || ((age >= 0) && (age <= maxAgeMilliseconds))) {
                    playlist = new Playlist(playlistLoader, this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } // if
                else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
        } // try
        catch (FileNotFoundException fnfe) {
            // A missing file is told apart from a read failure so callers can see NOT_FOUND in the
            // status extra.
            setStatus(PlaylistStatus.NOT_FOUND);
        } // catch
        catch (IOException ioex) {
            ioex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        } // catch

        return playlist;
    } // loadPlaylist


    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any loader from an earlier load, so a cancel from onStartCommand now
            // reaches this save.
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);

            try {
                final Playlist.PlaylistLoader loader = this.playlistLoader;
                loader.state =
                        Playlist.PlaylistLoader.State.SAVING;
                DataOutputStream dos = null;
                try {
                    // Written with MODE_PRIVATE, which replaces any existing file of the same name
                    // rather than appending to it.
                    dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
                    loader.save(dos);
                    loader.state =
                            Playlist.PlaylistLoader.State.SAVED;
                } catch (IOException e) {
                    loader.state =
                            Playlist.PlaylistLoader.State.ERROR;
                    // The loader is marked ERROR first, and the rethrow lands in the outer catch,
                    // which skips the saved broadcast.
                    throw e;
                } finally {
                    // Flush and close run even after a failed write; the nested finally closes the
                    // stream when flush throws, and an exception from either also reaches the
                    // outer catch.
                    if (dos != null) {
                        try {
                            dos.flush();
                        } finally {
                            dos.close();
                        }
                    }
                }

                // Playlist successfully saved
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
                // Returns early so a successful save skips the error tail below.
                return;

            } catch (IOException ioex) {
                ioex.printStackTrace();
            }
        }

        // Reached for a null playlist, a null or empty filename, or any IOException during the
        // save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    } // savePlaylist


    /**
     * commit() writes synchronously, so a getStatus call made right after sees the new value. The
     * field and the stored value are set together on every change.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(SHARED_PREFS_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    } // setStatus


    /**
     * Reads the last status stored in the shared preferences.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        // When no status has been stored yet, UNKNOWN is returned. A stored name must match a
        // PlaylistStatus constant for valueOf to succeed.
        if (sp != null && sp.contains(SHARED_PREFS_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(sp.getString(SHARED_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    } // getStatus


    /**
     * Reads the stored status, so the answer reflects the last step recorded by any instance of
     * this service, not a live check.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        boolean isExpanding = false;
        PlaylistStatus status = getStatus(contextWrapper);
        if (status == PlaylistStatus.EXPANDING) {
            isExpanding = true;
        }
        return isExpanding;
    }


    /**
     * True while a load or an expansion is recorded as the current step.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        boolean isLoadingOrExpanding = false;
        PlaylistStatus status = getStatus(contextWrapper);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            isLoadingOrExpanding = true;
        }
        return isLoadingOrExpanding;
    }


    /**
     * True while a save or an expansion is recorded; a save that follows an expansion moves the
     * status from EXPANDED to SAVING.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        boolean isSavingOrExpanding = false;
        PlaylistStatus status = getStatus(contextWrapper);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            isSavingOrExpanding = true;
        }
        return isSavingOrExpanding;
    }


    /**
     * Builds the only request intent offered outside this class. A max age of 0 makes the load
     * accept content of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio449190_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    /**
     * Every failure and cancellation goes through here, with the current status name as the
     * reason. Filename and playlist id are added only when known, so receivers must allow for
     * either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    } // broadcastError

    /**
     * This prefix begins every action and broadcast name above, but not the extra keys, which use
     * a different prefix.
     */
    public static String getActionPrefix() {

        return "com.brabevia.taylorswiftmp3.Audio449190.PlaylistManager.";
    }


} // class Audio449190_PlaylistManager
