/*
 * Robolectric tests that drive AudioCacheService through its start intents and direct calls, then
 * check the broadcasts, notifications, files and cache entries that follow. setUp registers one
 * local receiver for every AudioCache broadcast, creates the service through a ServiceController,
 * and starts a loopback HTTP server whose answers become the downloaded files. Work the service
 * hands off is queued as started services, which runStartedServices runs one after another on the
 * test thread, idling the main looper after each so results arrive before the next runs.
 * received() and last() read the collected broadcasts; received() also empties them, so each check
 * covers only what happened since its previous call.
 */
package com.dratavia.kalimosodo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Names are built by appending to these prefixes, e.g. BROADCAST + "SAVED" is the action the
     * receiver listens for and EXTRA + "FROM_URI" the key every download intent carries.
     */
    private static final String ACTION = "com.dratavia.kalimosodo.AudioCache.action.";
    private static final String BROADCAST = "com.dratavia.kalimosodo.AudioCache.broadcast.";
    private static final String EXTRA = "com.dratavia.kalimosodo.extra.";

    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private HttpServer server;
    /**
     * Filled by the receiver on the main looper, so it only grows after idle(); emptied by
     * received() and by tests that clear it before a single check.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // An intent matches a filter only if every category it carries is listed there, so
        // broadcasts sent with CATEGORY_DEFAULT, like the one built in the stop test, would be
        // dropped without this line.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED", "STATUS_CHANGE"}) {
            filter.addAction(BROADCAST + name);
        }
        // Registered before the service is created so that anything broadcast from onCreate is
        // captured too.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // create() runs onCreate only; no start command is delivered until start() is called.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        // serves its own path as the body, as text/html for .html and as audio otherwise
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = ("audio of " + path).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A fixed length sets Content-Length to the body size, e.g. "/songs/a.mp3" gives
            // "audio of /songs/a.mp3", 21 bytes.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // FileDeleter's background work runs at once; its result still comes through the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Skips the destroy when the service holds no cache; otherwise onDestroy runs here, which
        // the stop test shows unregisters receivers and starts a save of a changed cache.
        if (service.cache != null) {
            controller.destroy();
        }
        // Delay 0 closes the server at once without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * Runs everything posted to the main looper, which is where local broadcasts and the deleter's
     * result are delivered.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent action(String name) {
        // The explicit component plus an action string is how every command reaches the service;
        // no data URI is set.
        return new Intent(ACTION + name, null, app, AudioCacheService.class);
    }

    private void start(Intent intent) {
        // Flags 0 and start id 1 on every call; idle() follows so broadcasts posted from
        // onStartCommand are already in the list when the caller checks.
        controller.withIntent(intent).startCommand(0, 1);
        idle();
    }

    // hands the next intent that was started to its service, as Android would, and names that service
    private String runNextStartedService() throws Exception {
        // Taking the next started service removes it from Robolectric's queue, so repeated calls
        // walk the queue and end with null.
        Intent next = shadowOf(app).getNextStartedService();
        if (next == null) {
            return null;
        }
        // The class is resolved from the intent's component; asSubclass fails the test if that
        // service is not an IntentService.
        Class<? extends IntentService> type = Class.forName(next.getComponent().getClassName()).asSubclass(IntentService.class);
        // Runs the whole life of one IntentService synchronously: onCreate, onHandleIntent with
        // this intent, then onDestroy.
        Robolectric.buildIntentService(type, next).create().handleIntent().destroy();
        idle();
        return type.getSimpleName();
    }

    private List<String> runStartedServices() throws Exception {
        List<String> started = new ArrayList<>();
        String name;
        // Services started while another runs join the queue and run in turn, so the list records
        // the full chain in order, e.g. FileDownloader followed by AudioCacheSaver.
        while ((name = runNextStartedService()) != null) {
            started.add(name);
        }
        return started;
    }

    // the names of the AudioCache broadcasts received since the last call, STATUS_CHANGE left out
    private List<String> received() {
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // STATUS_CHANGE is skipped so the lists compare only the coarse events; the
            // bound-client test counts those straight from broadcasts.
            if (!intent.getAction().endsWith("STATUS_CHANGE")) {
                // Strips the prefix, e.g. BROADCAST + "DOWNLOADED" becomes "DOWNLOADED".
                names.add(intent.getAction().substring(BROADCAST.length()));
            }
        }
        broadcasts.clear();
        return names;
    }

    /**
     * Returns the latest broadcast with that name, or null, and leaves the list as it is, so it
     * can be called after received() only if nothing has cleared the list in between.
     */
    private Intent last(String name) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(BROADCAST + name)) {
                found = intent;
            }
        }
        return found;
    }

    /**
     * Writes a one-entry, flagged map to the app's private file so a later load has a saved cache
     * to read.
     */
    private void writeCacheFile(String filename, String url, String path) throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setFilePath(url, path);
        map.setFlagged(url, true);
        map.write(app, filename);
    }

    private String download(String path) throws Exception {
        // Request code 0 is shared, so the action is made distinct per path;
        // PendingIntent.getBroadcast would otherwise hand back the same intent for every download.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("PLAY" + path), PendingIntent.FLAG_IMMUTABLE);
        start(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url(path)).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play));
        return url(path);
    }

    @Test
    public void createdFromTheManifest() {
        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only onCreate has run, so the "audio_cache" channel comes from creation alone; the
        // string check shows the file name is substituted into the error text.
        assertNotNull(notificationManager.getNotificationChannel("audio_cache"));
        assertTrue(service.getString(R.string.unable_to_delete_file, "a.mp3").contains("a.mp3"));
    }

    @Test
    public void downloadFetchesIntoTheCacheAndSavesItAfterTheLast() throws Exception {
        // Switching first gives the later save a file name; running and reading what the switch
        // queued keeps its events out of the lists below.
        service.switchCache("dl.cache", false);
        runStartedServices();
        received();

        String a = download("/songs/a.mp3");
        String b = download("/songs/b.mp3");
        // Starting a download puts the service in the foreground under the download notification
        // id.
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
        // Runs only a's downloader, leaving b queued: the progress notification names a.mp3 and
        // foreground stays on while b is pending.
        runNextStartedService();
        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification progress = shadowOf(notificationManager).getNotification(R.id.audio_download_notification);
        assertEquals("a.mp3", shadowOf(progress).getContentText());
        assertFalse(shadowOf(service).isForegroundStopped());
        // the cache is saved once the last download has ended
        assertEquals(Arrays.asList("FileDownloader", "AudioCacheSaver"), runStartedServices());

        // Read before received() clears the list; with two downloads the last DOWNLOADED is b's.
        Intent downloaded = last("DOWNLOADED");
        assertEquals("dl.cache", last("SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED", "DOWNLOADING", "DOWNLOADED", "SAVED"), received());
        assertEquals(b, downloaded.getStringExtra(EXTRA + "FROM_URI"));
        for (String url : new String[] {a, b}) {
            CacheItem item = service.getItem(url);
            assertTrue(item.flagged);
            assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
            // Each file must hold the server's body for its own path, e.g. "audio of
            // /songs/b.mp3".
            String expected = "audio of " + url.substring(url.indexOf("/songs"));
            assertArrayEquals(expected.getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(item.filePath).toPath()));
        }
        assertEquals(service.getFilePath(b), downloaded.getStringExtra(EXTRA + "TO_PATH"));
        // One global broadcast per finished download, which matches each download's AUTOPLAY
        // PendingIntent being sent.
        assertEquals(2, shadowOf(app).getBroadcastIntents().size());
        assertTrue(shadowOf(service).isForegroundStopped());

        // A second request for a flagged, downloaded url starts nothing and only reports
        // ALREADY_IN_CACHE, and foreground stays off.
        download("/songs/a.mp3");
        assertEquals(Arrays.asList("ALREADY_IN_CACHE"), received());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadReportsRefusedAnswersAndNeedsANetwork() throws Exception {
        // The server answers .html paths as text/html, which the download rejects: DOWNLOADING
        // then ERROR, status ERROR and no file left behind.
        String page = download("/page.html");
        runStartedServices();
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), received());
        assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(page).status);
        assertFalse(new File(service.getFilePath(page)).exists());

        ConnectivityManager connectivityManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, download() returns false at once, leaves the foreground and
        // queues no service.
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        assertFalse(service.download(url("/offline.mp3")));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception {
        String a = download("/a.mp3");
        runStartedServices();
        String path = service.getFilePath(a);
        received();

        start(action("DELETE").putExtra(EXTRA + "FROM_URI", a));
        idle();
        assertEquals(Arrays.asList("DELETED"), received());
        assertFalse(new File(path).exists());
        // A deleted entry is unflagged and falls back to READY rather than being removed.
        assertFalse(service.getItem(a).flagged);
        assertEquals(CacheItem.CacheStatus.READY, service.getItem(a).status);

        // a folder with a file in it can't be deleted
        File folder = new File(app.getCacheDir(), "full");
        // A folder with a child in it cannot be removed by File.delete, so pointing the entry at
        // it makes the delete fail.
        assertTrue(new File(folder, "inside").mkdirs());
        service.cache.setFilePath(a, folder.getPath());
        // Emptied so last("ERROR") can only find the error from this delete.
        broadcasts.clear();
        service.delete(a);
        idle();
        assertEquals(service.getString(R.string.unable_to_delete_file, folder.getPath()), last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void saveCacheWritesTheCurrentMapOnlyIfChanged() throws Exception {
        // Two changes to the current map so the first save has something changed to write.
        service.setStatus("http://x/1.mp3", CacheItem.CacheStatus.QUEUED);
        service.setFlagged("http://x/2.mp3", true);
        start(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "a.cache"));
        assertEquals(Arrays.asList("AudioCacheSaver"), runStartedServices());
        assertEquals("a.cache", last("SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(app.getFileStreamPath("a.cache").length() > 0);

        // Nothing changed since the previous save, so ONLY_IF_CHANGED queues no saver at all.
        start(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "a.cache").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void switchCacheLoadsTheFileAndMergesUnsavedChanges() throws Exception {
        writeCacheFile("b.cache", "http://x/saved.mp3", "/audio/saved.mp3");
        service.switchCache("b.cache", true);
        // Set after the switch but before the loader runs, so it must survive the load; the
        // hasEntry check below shows it was merged.
        service.setStatus("http://x/unsaved.mp3", CacheItem.CacheStatus.QUEUED);
        assertEquals(Arrays.asList("AudioCacheLoader"), runStartedServices());

        assertEquals(Arrays.asList("LOADED"), received());
        assertEquals("b.cache", service.currentFilename);
        assertEquals("/audio/saved.mp3", service.getFilePath("http://x/saved.mp3"));
        assertTrue(service.hasEntry("http://x/unsaved.mp3"));

        // Loading a file that was never written reports ERROR, yet the service still moves to the
        // cache registered under that name, which holds none of the earlier entries.
        service.switchCache("never.cache", true);
        runStartedServices();
        assertEquals(Arrays.asList("ERROR"), received());
        assertSame(AudioCacheService.getCache("never.cache"), service.cache);
        assertFalse(service.hasEntry("http://x/saved.mp3"));
    }

    @Test
    public void mergeAndDeleteFoldsAnOldFileIntoTheCurrentCache() throws Exception {
        writeCacheFile("old.cache", "http://x/old.mp3", "/audio/old.mp3");
        service.setStatus("http://x/current.mp3", CacheItem.CacheStatus.QUEUED);
        // The loader is started directly with MERGE_AND_DELETE, which folds the file's entries
        // into the current cache, deletes the file, marks the name not found and leaves no cache
        // registered under it.
        app.startService(new Intent(app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "old.cache").putExtra(EXTRA + "MERGE_AND_DELETE", true));
        runStartedServices();
        idle();

        assertEquals(Arrays.asList("LOADED"), received());
        assertEquals("/audio/old.mp3", service.getFilePath("http://x/old.mp3"));
        assertTrue(service.hasEntry("http://x/current.mp3"));
        assertFalse(app.getFileStreamPath("old.cache").exists());
        assertTrue(AudioCacheService.isMarkedNotFound(app, "old.cache"));
        assertNull(AudioCacheService.getCache("old.cache"));
    }

    @Test
    public void downloadEndingAfterASwitchIsRecordedInItsOwnFile() throws Exception {
        service.switchCache("u1.cache", false);
        runStartedServices();
        String a = download("/a.mp3");
        // The switch happens before a's downloader runs, so the download ends after u2 is current.
        service.switchCache("u2.cache", false);
        // The finished download is recorded through AudioCacheUpdater and a save, after the loader
        // for u2.
        assertEquals(Arrays.asList("FileDownloader", "AudioCacheLoader", "AudioCacheUpdater", "AudioCacheSaver"), runStartedServices());

        assertEquals(a, last("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
        // Read fresh from disk to show the result reached u1.cache, the file current when the
        // download began.
        AudioCacheMap u1 = new AudioCacheMap(null);
        u1.read(app, "u1.cache");
        assertTrue(u1.getItem(a).flagged);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, u1.getItem(a).status);
        assertTrue(new File(u1.getFilePath(a)).exists());
    }

    @Test
    public void boundClientReadsAndSetsItemsAndHearsStatusChanges() {
        IBinder binder = service.onBind(new Intent(app, AudioCacheService.class));
        ComponentName name = new ComponentName(app, AudioCacheService.class);
        // Tells the shadow to hand this binder to bindService callers, so the connection below
        // gets the real service.
        shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
        final List<AudioCacheService> bound = new ArrayList<>();
        app.bindService(new Intent(app, AudioCacheService.class), new ServiceConnection() {
            @Override
            @SuppressWarnings("unchecked")
            public void onServiceConnected(ComponentName componentName, IBinder service) {
                bound.add(((ServiceBinder<AudioCacheService>) service).getService());
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
            }
        }, Context.BIND_AUTO_CREATE);
        // onServiceConnected is posted to the main looper, so bound stays empty until this idle.
        idle();
        AudioCacheService client = bound.get(0);
        final List<String> heard = new ArrayList<>();
        client.setStatusListener((url, newStatus) -> heard.add(url + " " + newStatus));

        client.setStatus("http://x/1.mp3", CacheItem.CacheStatus.QUEUED);
        // Repeating the same status notifies no one a second time; heard holds one line for 1.mp3.
        client.setStatus("http://x/1.mp3", CacheItem.CacheStatus.QUEUED);
        // Flag and progress changes reach neither the listener nor the broadcasts; only the two
        // status changes do.
        client.setFlagged("http://x/1.mp3", true);
        client.setProgress("http://x/2.mp3", 40);
        client.setStatus("http://x/2.mp3", CacheItem.CacheStatus.DOWNLOADING);
        idle();

        assertEquals(Arrays.asList("http://x/1.mp3 QUEUED", "http://x/2.mp3 DOWNLOADING"), heard);
        // Nothing else was sent, so both collected broadcasts are STATUS_CHANGE, with the status
        // and url in their extras.
        assertEquals(2, broadcasts.size());
        assertEquals("QUEUED", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("http://x/1.mp3", broadcasts.get(0).getStringExtra(EXTRA + "FILE"));
        assertTrue(client.getItem("http://x/1.mp3").flagged);
        assertEquals(40, client.getItem("http://x/2.mp3").progress);
        assertTrue(client.hasEntry("http://x/2.mp3"));
        // An entry made by progress and status alone is present but not tracked and has an empty
        // file path.
        assertFalse(client.isTracked("http://x/2.mp3"));
        assertEquals("", client.getFilePath("http://x/2.mp3"));
        assertFalse(client.hasEntry("http://x/unknown.mp3"));
        // getItem on an unknown url still returns an item, in READY, while hasEntry reports it
        // absent.
        assertEquals(CacheItem.CacheStatus.READY, client.getItem("http://x/unknown.mp3").status);
    }

    @Test
    public void stopUnregistersTheReceiversAndSavesAChangedCache() throws Exception {
        service.switchCache("stop.cache", false);
        runStartedServices();
        service.setStatus("http://x/1.mp3", CacheItem.CacheStatus.QUEUED);
        // destroy() saves the changed cache by starting a saver for the current file name.
        controller.destroy();

        assertEquals("stop.cache", shadowOf(app).getNextStartedService().getStringExtra(EXTRA + "FILENAME"));
        broadcasts.clear();
        Intent downloading = new Intent("com.dratavia.kalimosodo.FileDownloader.broadcast.DOWNLOADING")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA + "FROM_URI", "http://x/1.mp3")
                .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "stop.cache");
        // A download event after destroy produces no AudioCache broadcast, showing the service's
        // receivers are gone.
        LocalBroadcastManager.getInstance(app).sendBroadcast(downloading);
        idle();
        assertTrue(broadcasts.isEmpty());
    }
}
