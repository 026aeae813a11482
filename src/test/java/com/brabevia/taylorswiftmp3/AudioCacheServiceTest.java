/*
 * Robolectric tests that drive AudioCacheService through start intents and bound calls, then check
 * the local broadcasts it sends back, the files it writes and its cache state. A loopback HTTP
 * server serves the same 100,000 seeded bytes as audio/mpeg for any path ending in .mp3 and a
 * small HTML page for other paths. Paths starting with /missing get a 404. setUp starts the
 * server, starts and binds the service, selects the cache file "current" and waits for the ERROR
 * that this selection produces before any test runs. The host, server and service fields are
 * rebuilt for every test.
 */
package com.brabevia.taylorswiftmp3;

import static com.brabevia.taylorswiftmp3.AppHost.CACHE_BROADCAST;
import static com.brabevia.taylorswiftmp3.AppHost.EXTRA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Static, but refilled from the same seed in every setUp, so each test compares against
     * identical bytes; its length is also the expected progress maximum.
     */
    private static final byte[] AUDIO = new byte[100000];
    private final AppHost host = new AppHost();
    private HttpServer server;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // A fixed seed keeps the served audio deterministic, so downloaded files can be compared
        // byte for byte.
        new Random(1).nextBytes(AUDIO);
        // Port 0 lets the OS choose a free port; url() reads the chosen port back from the server
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.endsWith(".mp3") ? AUDIO : "<html></html>".getBytes();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html; charset=utf-8");
            // A /missing path ending in .mp3 still gets the audio body and audio/mpeg type with
            // its 404, so only the status code can cause the refusal that
            // refusedDownloadsLeaveNoFile expects.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The service is started before it is bound, so later start intents reach this same
        // instance.
        host.app.startService(host.cacheIntent("START"));
        service = host.bind();
        service.selectFile("current", false);
        // "current" has not been saved yet, so selecting it ends in an ERROR broadcast.
        host.await(CACHE_BROADCAST + "ERROR");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Returns whichever of the three outcome broadcasts arrives, so callers tell success, a cache
     * hit and a failure apart by comparing getAction.
     */
    private Intent download(String url) throws Exception {
        host.app.startService(host.cacheIntent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url));
        return host.await(CACHE_BROADCAST + "DOWNLOADED", CACHE_BROADCAST + "ALREADY_IN_CACHE", CACHE_BROADCAST + "ERROR");
    }

    /**
     * Strips the shared prefix so assertions can name bare actions such as "DOWNLOADING".
     */
    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent broadcast : host.broadcasts) {
            actions.add(broadcast.getAction().replace(CACHE_BROADCAST, ""));
        }
        return actions;
    }

    @Test
    public void selectedFileIsCurrentAndLoaded() throws Exception {
        assertEquals("current", service.currentFileName);
        // The map is written under "other" before it is selected, so the LOADED entry must come
        // from that file.
        AudioCacheMap other = new AudioCacheMap(null);
        other.setStatus("http://example/x.mp3", CacheItem.CacheStatus.DOWNLOADED);
        other.save(host.app, "other");
        service.selectFile("other", false);
        host.await(CACHE_BROADCAST + "LOADED");
        assertTrue(service.hasCacheEntry("http://example/x.mp3"));
        assertEquals("other", service.currentFileName);
    }

    @Test
    public void downloadsFetchTheServedBytes() throws Exception {
        List<Integer> progress = new ArrayList<>();
        // The receiver runs on every progress broadcast and records the maximum set on the
        // download notification at that moment, so the first value must equal the 100,000 served
        // bytes.
        IntentFilter progressFilter = new IntentFilter("com.brabevia.taylorswiftmp3.FileDownloader.broadcast.PROGRESS");
        progressFilter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                Notification notification = shadowOf(manager).getNotification(R.id.audio_download_notification);
                progress.add(notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            }
        }, progressFilter);
        // The download asks to autoplay with this PendingIntent; the assertion below expects its
        // "autoplay" broadcast to be the first broadcast intent the shadow recorded.
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        host.app.startService(host.cacheIntent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url("/a.mp3"))
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        Intent downloaded = host.await(CACHE_BROADCAST + "DOWNLOADED");
        assertEquals("autoplay", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        assertEquals(AUDIO.length, (int) progress.get(0));
        // The second download starts only after the first has finished, since await returns on
        // DOWNLOADED.
        assertEquals(CACHE_BROADCAST + "DOWNLOADED", download(url("/b.mp3")).getAction());

        String path = downloaded.getStringExtra(EXTRA + "TO_PATH");
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getFilePath(url("/b.mp3"))).toPath()));
        assertTrue(service.isCached(url("/a.mp3")) && service.isCached(url("/b.mp3")));
        assertTrue(actions().contains("DOWNLOADING"));
        // Requesting an already cached URL without OVERWRITE reports ALREADY_IN_CACHE instead of
        // fetching it again.
        assertEquals(CACHE_BROADCAST + "ALREADY_IN_CACHE", download(url("/a.mp3")).getAction());
        // Once no download is running, the service has left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());

        // Overwriting replaces the file, and the old one is deleted
        host.app.startService(host.cacheIntent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url("/a.mp3")).putExtra(EXTRA + "OVERWRITE", true));
        // DELETED is awaited before DOWNLOADED and carries the old path, so the old file is
        // already gone when the new one is reported.
        assertEquals(path, host.await(CACHE_BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(host.await(CACHE_BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH")).toPath()));
    }

    @Test
    public void refusedDownloadsLeaveNoFile() throws Exception {
        // Two refusals: a 200 response whose type is HTML, and a 404 whose type is audio/mpeg;
        // both must record ERROR and leave no file on disk.
        for (String url : new String[] {url("/page.html"), url("/missing.mp3")}) {
            assertEquals(CACHE_BROADCAST + "ERROR", download(url).getAction());
            assertEquals(CacheItem.CacheStatus.ERROR, service.getCacheItem(url).status);
            assertFalse(new File(service.getFilePath(url)).exists());
            assertFalse(service.isCached(url));
        }
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String path = download(url("/a.mp3")).getStringExtra(EXTRA + "TO_PATH");
        host.app.startService(host.cacheIntent("DELETE").putExtra(EXTRA + "FROM_URI", url("/a.mp3")));
        assertEquals(path, host.await(CACHE_BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(url("/a.mp3")));
        // Deleting a URL that was never downloaded returns false.
        assertFalse(service.deleteCache(url("/other.mp3")));
    }

    @Test
    public void savedCacheLoadsBackInANewProcess() throws Exception {
        String path = download(url("/a.mp3")).getStringExtra(EXTRA + "TO_PATH");
        // The cache is saved to "current" and loaded back into the same service before a second
        // host reads it.
        host.app.startService(host.cacheIntent("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "current"));
        host.await(CACHE_BROADCAST + "SAVED");
        host.app.startService(host.cacheIntent("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "current"));
        host.await(CACHE_BROADCAST + "LOADED");

        // A second AppHost binds its own service and selects the saved file, so the cached flag
        // and the path must come back from that file.
        AppHost process = new AppHost();
        AudioCacheService restarted = process.bind();
        restarted.selectFile("current", false);
        process.await(CACHE_BROADCAST + "LOADED");
        assertTrue(restarted.isCached(url("/a.mp3")));
        assertEquals(path, restarted.getFilePath(url("/a.mp3")));

        // These bytes are written as a cache file that must fail to load; "missing" is never
        // written. Both names must end in ERROR.
        try (FileOutputStream out = host.app.openFileOutput("broken", 0)) {
            out.write(new byte[] {0, 0, 0, 1, 0});
        }
        for (String name : new String[] {"broken", "missing"}) {
            process.app.startService(process.cacheIntent("LOAD_CACHE").putExtra(EXTRA + "FILENAME", name));
            process.await(CACHE_BROADCAST + "ERROR");
        }
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        // The download is queued while "current" is selected and the selection changes before it
        // finishes; it is then recorded in the saved "current" file, not in the newly selected
        // map.
        service.enqueueDownload(url("/a.mp3"));
        service.selectFile("next", false);
        Intent downloaded = host.await(CACHE_BROADCAST + "DOWNLOADED");
        assertEquals(url("/a.mp3"), downloaded.getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(service.hasCacheEntry(url("/a.mp3")));
        AudioCacheMap saved = AudioCacheMap.load(host.app, "current");
        assertTrue(saved.isCached(url("/a.mp3")));
        assertEquals(downloaded.getStringExtra(EXTRA + "TO_PATH"), saved.getFilePath(url("/a.mp3")));

        // A failed one ends as well, and so does the foreground notification
        service.enqueueDownload(url("/missing.mp3"));
        service.selectFile("last", false);
        // The condition holds only once the failed download is no longer tracked and the
        // foreground state has ended.
        host.run(() -> !service.isDownloading(url("/missing.mp3")) && shadowOf(service).isForegroundStopped());
        assertFalse(service.hasCacheEntry(url("/missing.mp3")));
    }

    @Test
    public void mergeTakesTheCurrentEntriesAndDeletesTheLoadedFile() throws Exception {
        download(url("/a.mp3"));
        AudioCacheMap other = new AudioCacheMap(null);
        other.setStatus(url("/b.mp3"), CacheItem.CacheStatus.DOWNLOADED);
        other.setKeep(url("/b.mp3"), true);
        other.save(host.app, "other");
        // AudioCacheLoader is started directly with MERGE_AND_DELETE, so entries from "other" are
        // merged into the current map.
        host.app.startService(new Intent(host.app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "other").putExtra(EXTRA + "MERGE_AND_DELETE", true));
        assertEquals("other", host.await(CACHE_BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached(url("/a.mp3")) && service.isCached(url("/b.mp3")));
        // The static getCache lookup for "current" also sees the merged entry.
        assertTrue(AudioCacheService.getCache("current").isCached(url("/b.mp3")));
        assertTrue(AudioCacheService.isMarkedNotFound(host.app, "other"));
        // The file is deleted after LOADED is sent, so the test polls until it is gone.
        host.run(() -> !host.app.getFileStreamPath("other").exists());
    }

    @Test
    public void statusChangesAreBroadcastAndSavedOnDestroy() throws Exception {
        // The repeated QUEUED produces no second broadcast: only real changes are announced,
        // giving QUEUED then ERROR.
        service.setStatus("song", CacheItem.CacheStatus.QUEUED);
        service.setStatus("song", CacheItem.CacheStatus.QUEUED);
        service.setStatus("song", CacheItem.CacheStatus.ERROR);
        host.run(() -> true);
        List<String> statuses = new ArrayList<>();
        for (Intent broadcast : host.broadcasts) {
            if (broadcast.getAction().equals(CACHE_BROADCAST + "STATUS_CHANGE")) {
                assertEquals("song", broadcast.getStringExtra(EXTRA + "FILE"));
                statuses.add(broadcast.getStringExtra(EXTRA + "STATUS"));
            }
        }
        assertEquals(List.of("QUEUED", "ERROR"), statuses);

        // Stopping the service saves the map; the test polls until the file exceeds four bytes
        // before loading it.
        host.app.stopService(new Intent(host.app, AudioCacheService.class));
        host.run(() -> host.app.getFileStreamPath("current").length() > 4);
        assertTrue(AudioCacheMap.load(host.app, "current").hasEntry("song"));
    }
}
