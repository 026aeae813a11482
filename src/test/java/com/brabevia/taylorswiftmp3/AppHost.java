/*
 * Shared state drives everything here: the services map holds one controller per class name,
 * lastStartIds and the running startId let run end a service that stopped itself after its latest
 * intent, and the broadcasts list records every matching local broadcast in order. run repeatedly
 * idles the main looper and then forwards the starts and stops recorded by the shadow application.
 * await builds on run and keeps a cursor into broadcasts, so each broadcast answers at most one
 * await, and start chains awaits to step through the app's flow.
 */
package com.brabevia.taylorswiftmp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

/**
 * The start. Android hosts the app's two services; here Robolectric does, and this class plays the
 * host's part: a new AppHost is a new process, which keeps one instance of each service, hands it
 * every intent that the app's code starts or stops, delivers the bind, runs the main looper and
 * prints each local broadcast with its extras. Its test start() then plays the app's part on
 * -Dplaylist=NAME -Dcache=NAME -Durls="URL ..." (see the README); the tests use it as their host.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    static final String CACHE_ACTION = "com.brabevia.taylorswiftmp3.AudioCache.action.";
    static final String CACHE_BROADCAST = "com.brabevia.taylorswiftmp3.AudioCache.broadcast.";
    /**
     * Built from the manager's action prefix, so the filter follows whatever prefix the manager
     * uses.
     */
    static final String PLAYLIST_BROADCAST = Audio449190_PlaylistManager.getActionPrefix() + "broadcast.";
    static final String EXTRA = "com.brabevia.taylorswiftmp3.extra.";
    /**
     * The upper bound for one run call; a wait longer than 30 seconds fails the test.
     */
    private static final long TIMEOUT_MILLISECS = 30000;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every recorded broadcast, in order of delivery; await indexes into this list.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * One controller per service class name, standing for the single instance a process keeps; a
     * stop removes it, so the next start creates it afresh.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * The start id of the last intent handed to each service, compared against the id the service
     * passed to stopSelf.
     */
    private final Map<String, Integer> lastStartIds = new HashMap<>();
    /**
     * A single counter across all services, so each start gets a distinct, rising id.
     */
    private int startId;
    // Broadcasts before this index were passed by await
    private int awaited;
    /**
     * Only start turns printing on; the other tests stay quiet.
     */
    private boolean print;

    public AppHost() {
        // What a process starts without: the broadcast manager and the maps and playlists in memory
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Resets the static cacheMaps field of the service by reflection, so nothing held in it by
        // an earlier test carries over.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        Audio449190_PlaylistManager.setLoadedPlaylist(null);
        IntentFilter filter = new IntentFilter();
        // A filter matches an intent only when it lists every category of that intent, so this
        // lets through broadcasts that carry CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the actions listed here are recorded; a broadcast of any other action is neither
        // stored nor awaited.
        for (String name : "STATUS_CHANGE DOWNLOADING DOWNLOADED ALREADY_IN_CACHE DELETED SAVED LOADED CANCELLED ERROR".split(" ")) {
            filter.addAction(CACHE_BROADCAST + name);
        }
        for (String name : "ERROR PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED".split(" ")) {
            filter.addAction(PLAYLIST_BROADCAST + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
                if (print) {
                    System.out.println(describe(intent));
                }
            }
        }, filter);
    }

    static String describe(Intent intent) {
        StringBuilder text = new StringBuilder(intent.getAction());
        Bundle extras = intent.getExtras();
        // Keys are sorted so the printout comes out in a stable order; an intent without extras
        // prints only its action.
        for (String key : extras == null ? new TreeSet<String>() : new TreeSet<>(extras.keySet())) {
            text.append("\n    ").append(key).append(" = ").append(extras.get(key));
        }
        return text.toString();
    }

    private ServiceController<? extends Service> service(Intent intent) throws Exception {
        // Services are keyed by the class name of the intent's component, so every intent must
        // name its class explicitly.
        String name = intent.getComponent().getClassName();
        if (!services.containsKey(name)) {
            // create() runs onCreate once, when the service is first needed by a start or a bind.
            services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
        }
        return services.get(name);
    }

    AudioCacheService bind() throws Exception {
        Intent intent = new Intent(app, AudioCacheService.class);
        @SuppressWarnings("unchecked")
        LocalBinder<AudioCacheService> binder = (LocalBinder<AudioCacheService>) service(intent).get().onBind(intent);
        return binder.getService();
    }

    /**
     * Runs the main looper and hands on what the app's code started or stopped, until done holds.
     */
    void run(BooleanSupplier done) throws Exception {
        long deadline = System.currentTimeMillis() + TIMEOUT_MILLISECS;
        do {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out; broadcasts: " + broadcasts.size());
            }
            // Delivers queued local broadcasts and other main-thread work before checking for new
            // starts.
            shadowOf(Looper.getMainLooper()).idle();
            // Drains the starts recorded by the shadow application; each one gets the next start
            // id, as a host would give it.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                String name = intent.getComponent().getClassName();
                lastStartIds.put(name, ++startId);
                // startCommand calls onStartCommand, which for an IntentService queues the intent
                // to its worker thread.
                service(intent).withIntent(intent).startCommand(0, startId);
            }
            for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
                // A stop for a service that is not running is ignored.
                ServiceController<? extends Service> controller = services.remove(intent.getComponent().getClassName());
                if (controller != null) {
                    controller.destroy();
                }
            }
            // As on Android, a service that stops itself after the last intent it was given ends
            for (String name : new ArrayList<>(services.keySet())) {
                ShadowService shadow = shadowOf(services.get(name).get());
                // Compares against the latest id, so stopSelf with an older id leaves the service
                // running: after starts 3 and 5, stopSelf(3) keeps it and stopSelf(5) ends it.
                if (shadow.isStoppedBySelf() && shadow.getStopSelfId() == lastStartIds.getOrDefault(name, -1)) {
                    services.remove(name).destroy();
                }
            }
            // A short pause lets worker threads make progress between passes instead of spinning.
            Thread.sleep(5);
        } while (!done.getAsBoolean());
    }

    /**
     * Runs until a broadcast of one of the actions comes after the last one awaited, and returns it.
     */
    Intent await(String... actions) throws Exception {
        List<String> wanted = Arrays.asList(actions);
        run(() -> {
            // Broadcasts of other actions are skipped for good, so each broadcast is seen by at
            // most one await.
            while (awaited < broadcasts.size() && !wanted.contains(broadcasts.get(awaited).getAction())) {
                awaited++;
            }
            return awaited < broadcasts.size();
        });
        // Moves the cursor past the returned broadcast, so the next await looks only at later
        // ones.
        return broadcasts.get(awaited++);
    }

    Intent cacheIntent(String action) {
        return new Intent(CACHE_ACTION + action, null, app, AudioCacheService.class);
    }

    Intent playlistIntent(String action, String filename) {
        // Every playlist intent carries the file name.
        return new Intent(Audio449190_PlaylistManager.getActionPrefix() + "action." + action, null, app, Audio449190_PlaylistManager.class)
                .putExtra(Audio449190_PlaylistManager.EXTRA_FILENAME, filename);
    }

    Intent expandIntent(String filename) {
        // The resource ids name parallel string arrays; with saving requested, start then waits
        // for PLAYLIST_SAVED or ERROR.
        return playlistIntent("EXPAND", filename)
                .putExtra(Audio449190_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(Audio449190_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(Audio449190_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(Audio449190_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(Audio449190_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    @Test
    public void start() throws Exception {
        print = true;
        String playlistName = System.getProperty("playlist", "playlist");
        String cacheName = System.getProperty("cache", "cache");
        // Splits on whitespace after trimming; an empty property gives a single empty string,
        // which the check below catches.
        String[] urls = System.getProperty("urls", "").trim().split("\\s+");
        if (urls[0].isEmpty()) {
            throw new IllegalArgumentException("Give the audio URLs to download: -Durls=\"URL ...\"");
        }

        String loaded = PLAYLIST_BROADCAST + "PLAYLIST_LOADED";
        String[] loadResults = {loaded, PLAYLIST_BROADCAST + "PLAYLIST_NOT_LOADED", PLAYLIST_BROADCAST + "ERROR"};
        app.startService(Audio449190_PlaylistManager.createLoadIntent(app, playlistName));
        // Any result other than PLAYLIST_LOADED, whether a missing file or an error, leads to
        // building the playlist from resources, saving it and loading it again.
        if (!await(loadResults).getAction().equals(loaded)) {
            // Before expanding, an empty playlist with the name as its id and title is set as the
            // loaded one.
            Audio449190_PlaylistManager.setLoadedPlaylist(new Playlist.PlaylistExpander(playlistName, playlistName).build());
            app.startService(expandIntent(playlistName));
            await(PLAYLIST_BROADCAST + "PLAYLIST_SAVED", PLAYLIST_BROADCAST + "ERROR");
            app.startService(Audio449190_PlaylistManager.createLoadIntent(app, playlistName));
            await(loadResults);
        }
        Playlist playlist = Audio449190_PlaylistManager.getLoadedPlaylist();
        // The playlist can still be null when the second load failed, and then no tracks are
        // printed.
        for (Playlist.Track track : playlist == null ? new ArrayList<Playlist.Track>() : playlist.tracks) {
            System.out.println("track: " + track.file + " | " + track.title + " | " + track.description + " | " + track.trackType);
        }

        app.startService(cacheIntent("START"));
        // Waits until the START intent has created AudioCacheService, so that bind finds it.
        run(() -> services.containsKey(AudioCacheService.class.getName()));
        AudioCacheService service = bind();
        service.selectFile(cacheName, false);
        // Waits for the LOADED or ERROR broadcast that follows selectFile.
        await(CACHE_BROADCAST + "LOADED", CACHE_BROADCAST + "ERROR");
        String[] results = {CACHE_BROADCAST + "DOWNLOADED", CACHE_BROADCAST + "ALREADY_IN_CACHE", CACHE_BROADCAST + "ERROR"};
        // URLs are downloaded one after another, each waiting for its result before the next one
        // starts.
        for (String url : urls) {
            app.startService(cacheIntent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url));
            await(results);
        }
        // The cache is saved once, after all the downloads.
        app.startService(cacheIntent("SAVE_CACHE").putExtra(EXTRA + "FILENAME", cacheName));
        await(CACHE_BROADCAST + "SAVED", CACHE_BROADCAST + "ERROR");
        for (String url : urls) {
            CacheItem item = service.getCacheItem(url);
            // length() is 0 for a path with no file, such as the empty path of an unknown URL.
            System.out.println("entry: " + url + " | " + item.status + " | " + item.path + " | " + new File(item.path).length() + " bytes");
        }
        // Deletes only the first URL's entry and waits for DELETED or ERROR.
        app.startService(cacheIntent("DELETE").putExtra(EXTRA + "FROM_URI", urls[0]));
        await(CACHE_BROADCAST + "DELETED", CACHE_BROADCAST + "ERROR");
    }
}
