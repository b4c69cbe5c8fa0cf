/*
 * Runs as an Android service that keeps a current AudioCacheMap of audio items, hands downloads,
 * deletes, cache saves and cache loads to other services or tasks, and relays their results as
 * local broadcasts. Commands arrive either as intents in onStartCommand or as direct calls on the
 * instance that onBind wraps. Work in flight is tracked in shared fields: pendingUrls,
 * activeDownloads, savingFilename, loadingFilename and queuedFilename. Four inner receivers,
 * registered in onCreate and unregistered in onDestroy, take the results back, update item
 * statuses in the current cache, settle that state and re-broadcast under this service's own
 * actions. When the active download count reaches zero, the cache is saved if it changed since the
 * last confirmed save and the service leaves the foreground; loaded caches are kept in a static
 * registry by file name so switchCache can reuse them.
 */
package com.dratavia.kalimosodo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheManager {

    /**
     * Name of the SharedPreferences file that markNotFound writes and isMarkedNotFound reads; both
     * must use the same name for earlier flags to be found again.
     */
    private static final String PREFS_NAME = "AudioCacheService";

    /**
     * Each receiver field stays null until onCreate registers it and is set back to null in
     * onDestroy after unregistering, so the null checks in both methods keep a receiver from being
     * registered or unregistered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Set in onCreate. Every outgoing event and every receiver registration goes through it, so
     * these broadcasts stay inside the app process.
     */
    LocalBroadcastManager broadcastManager;

    // keeps track of the downloads that have been started and not yet finished
    private Set<String> pendingUrls;
    /**
     * Number of downloads counted by startDownload. The receivers decrement it, clamp it at zero,
     * and when it reaches zero they save the current cache if it changed and call
     * stopForeground(true). Example: two downloads start (2), one finishes (1, the notification
     * stays), the other errors (0, save and leave the foreground).
     */
    private int activeDownloads;
    /**
     * Name of the cache file whose save is in flight, or empty. While it is set, startSave drops
     * another request for the same name, and AudioCacheSaverReceiver clears it only on a SAVED,
     * CANCELLED or ERROR broadcast that carries the same name.
     */
    private String savingFilename;
    /**
     * Name of the cache file whose load is in flight, or empty. startLoad drops a repeat request
     * for it, and the loader receiver clears it when that load completes for the current file, is
     * cancelled, is not found or fails.
     */
    private String loadingFilename;
    /**
     * File name the current cache belongs to. It starts empty, so SAVE_CACHE or LOAD_CACHE without
     * a FILENAME extra does nothing until switchCache sets it. Each download is tagged with it so
     * its broadcasts can be matched back to a cache.
     */
    String currentFilename = "";
    /**
     * A cache file to load once the pending save ends. The saver receiver starts that load on
     * SAVED, CANCELLED or ERROR, and startLoad clears it if the file is loaded another way first.
     */
    private String queuedFilename = "";
    /**
     * Wall-clock milliseconds of the last status change or applied load, and of the last save
     * confirmed by a SAVED broadcast; hasChanges compares the two. Example: change at 1000 and
     * save confirmed at 1500 gives no changes; another change at 2000 gives changes again.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Creates the low-importance channel on Android O and later, and pushes progress updates into
     * the same notification id that startForeground shows.
     */
    private NotificationManager notificationManager;
    /**
     * Built once on first use and then reused, so each progress update only changes the text and
     * the bar of a single notification.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Optional listener set by a client through setStatusListener. statusListener forwards each
     * status change to it after broadcasting; when it is null, only the broadcast is sent.
     */
    private AudioCacheManager.StatusListener clientListener;

    // Caches loaded so far, keyed by file name, so a cache can be switched to
    // again without loading it once more. See switchCache().
    static private Map<String, AudioCacheMap> cacheMaps;

    // A callback for the AudioCacheMap to call when it has tried to delete a file.
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        // Turns the map's delete result into a DELETED broadcast on success, or on failure into an
        // ERROR broadcast whose message names the target file.
        @Override public void onDeleted(String fromUri, String toFilename, boolean result) {
            if(result) {
                broadcastDeleted(fromUri, toFilename);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toFilename));
            }
        }
    };

    // The cache currently in use.
    AudioCacheMap cache = new AudioCacheMap(deleteListener);

    /**
     * Given to every map this service makes current. Each call stamps lastChangeTime, which makes
     * hasChanges true so saveCurrentIfChanged will write the cache later. It then sends a
     * STATUS_CHANGE broadcast with the status and URL, and only after that notifies the client
     * listener.
     */
    private AudioCacheManager.StatusListener statusListener = new AudioCacheManager.StatusListener() {
        @Override
        public void onStatusChanged(String url, CacheItem.CacheStatus newStatus) {
            lastChangeTime = System.currentTimeMillis();

            // Need to broadcast a status change in the download queue
            {
                Intent intent = new Intent();
                intent.setAction("com.dratavia.kalimosodo.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory("android.intent.category.DEFAULT");

                // The status is sent as the enum constant's name string, so renaming a constant
                // changes what listeners receive.
                intent.putExtra("com.dratavia.kalimosodo.extra.STATUS", newStatus.name());
                intent.putExtra("com.dratavia.kalimosodo.extra.FILE", url);

                broadcastManager.sendBroadcast(intent);
            }

            if(clientListener != null) {
                clientListener.onStatusChanged(url, newStatus);
            }

        }
    };

    /**
     * Order matters: the broadcast manager, the connectivity checker and the notification channel
     * are set up before anything can start a download. Then the current cache is made usable and
     * wired to statusListener, and finally the four receivers are registered.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Initialised here because startDownload and delete call
        // ConnectivityChecker.isConnected(), and either can run as soon as the first command
        // arrives.
        ConnectivityChecker.init(this);
        notificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. The id "audio_cache" must match the one
        // passed to the builder in getNotificationBuilder. Low importance, a secret lock-screen
        // view and no badge, lights or vibration keep the download progress quiet.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // cache is created when the field is initialised. This check covers the case where it was
        // nulled or replaced by the shared EMPTY map, and then gives the map this service's
        // statusListener before any download can change an item.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(deleteListener);
        }
        cache.statusListener = statusListener;

        // The filter lists every FileDownloader action that FileDownloaderReceiver handles. Adding
        // an action here without a matching branch in onReceive would deliver it to no handler.
        if(downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dratavia.kalimosodo.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dratavia.kalimosodo.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dratavia.kalimosodo.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.dratavia.kalimosodo.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dratavia.kalimosodo.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if(saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dratavia.kalimosodo.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dratavia.kalimosodo.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dratavia.kalimosodo.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);

            // Resetting savingFilename together with the registration means no leftover save name
            // can make startSave drop a request.
            savingFilename = "";
        }

        if(loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dratavia.kalimosodo.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.dratavia.kalimosodo.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.dratavia.kalimosodo.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dratavia.kalimosodo.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);

            // As with saving, resetting loadingFilename here lets startLoad accept any name from
            // the start.
            loadingFilename = "";
        }

        if(updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dratavia.kalimosodo.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.dratavia.kalimosodo.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.dratavia.kalimosodo.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    // Handles the cache actions sent to the service.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The action picks the branch. An action that matches none of them falls through and only
        // returns START_NOT_STICKY.
        final String action = intent.getAction();

        if(action.equals("com.dratavia.kalimosodo.AudioCache.action.START")) {
            // nothing to do here yet
        } else if(action.equals("com.dratavia.kalimosodo.AudioCache.action.SAVE_CACHE")) {
            final String fname = intent.getStringExtra("com.dratavia.kalimosodo.extra.FILENAME");
            // An empty or missing FILENAME falls back to currentFilename when one is set. Example:
            // no extra and currentFilename "a.cache" saves "a.cache"; no extra and no current name
            // leaves saveFilename null, which startSave ignores.
            String saveFilename = (fname == null || fname.length() == 0) && currentFilename != null && currentFilename.length() > 0 ? currentFilename
                : fname;
            // With ONLY_IF_CHANGED, the save runs only if a status change or applied load is newer
            // than the last confirmed save; without it, the save always goes to startSave.
            final boolean onlyIfChanged = intent.getBooleanExtra("com.dratavia.kalimosodo.extra.ONLY_IF_CHANGED", false);

            if(!onlyIfChanged || hasChanges()) {
                saveCache(saveFilename);
            }
        } else if (action.equals("com.dratavia.kalimosodo.AudioCache.action.LOAD_CACHE")) {
            String fname = intent.getStringExtra("com.dratavia.kalimosodo.extra.FILENAME");
            // Uses the same fallback as saving: an empty or missing name reloads the current file
            // if there is one.
            String loadFilename = (fname == null || fname.length() == 0) && currentFilename != null && currentFilename.length() > 0 ? currentFilename : fname;

            startLoad(loadFilename);
        }  else if(action.equals("com.dratavia.kalimosodo.AudioCache.action.SET_ITEM")) {

        } else if(action.equals("com.dratavia.kalimosodo.AudioCache.action.DOWNLOAD")) {
            final String fromUri = intent.getStringExtra("com.dratavia.kalimosodo.extra.FROM_URI");

            // OVERWRITE skips the check for an existing downloaded file. AUTOPLAY and the optional
            // PendingIntent travel with the download and are fired when it is reported as
            // downloaded.
            final boolean overwrite = intent.getBooleanExtra("com.dratavia.kalimosodo.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.dratavia.kalimosodo.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dratavia.kalimosodo.extra.AUTOPLAY_INTENT");

            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if(action.equals("com.dratavia.kalimosodo.AudioCache.action.DELETE")) {
            // The URI is the cache key of the item whose downloaded file should be removed.
            final String fromUri = intent.getStringExtra("com.dratavia.kalimosodo.extra.FROM_URI");

            delete(fromUri);

        }

        return START_NOT_STICKY;    // just run until we've finished what needs to be done, then stop
    }

    /**
     * Saves under currentFilename only when hasChanges is true. It is called when the last active
     * download ends and from onDestroy; with an empty currentFilename, startSave ignores the call.
     */
    private void saveCurrentIfChanged() {
        if (hasChanges()) {
            startSave(currentFilename, cache);
        }
    }

    /**
     * Saves the current cache under the given name without consulting hasChanges.
     */
    final void saveCache(String saveFilename) {
        startSave(saveFilename, cache);
    }

    /**
     * Returns early for an empty name, a null map or a name already being saved. Otherwise it
     * registers the map under that name before starting AudioCacheSaver, which is given only the
     * file name, so getCache can find the map by that name.
     */
    private void startSave(String saveFilename, AudioCacheMap workingCache) {
        if(saveFilename == null || saveFilename.length() <= 0) {
            return;
        }
        if(workingCache == null) {
            return;
        }
        if(saveFilename != null && saveFilename.equals(savingFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCache(saveFilename, workingCache);
        intent.putExtra("com.dratavia.kalimosodo.extra.FILENAME", saveFilename);
        // Recorded before the saver starts, so a second request for the same name that arrives
        // before the SAVED broadcast is dropped.
        savingFilename = saveFilename;
        // On API 26 and later this uses startForegroundService, which requires the started service
        // to call startForeground promptly; on older versions ContextCompat falls back to
        // startService.
        android.support.v4.content.ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Returns early for an empty name or for the file already loading. The outcome arrives at
     * AudioCacheLoaderReceiver; this method does not replace cache itself.
     */
    final void startLoad(String loadFilename) {
        if(loadFilename == null || loadFilename.length() <= 0) {
            return;
        }
        if(loadFilename != null && loadFilename.equals(loadingFilename)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.dratavia.kalimosodo.extra.FILENAME", loadFilename);
        loadingFilename = loadFilename;
        startService(intent);

        // Loading the queued file directly removes it from the queue, so the saver receiver will
        // not start the same load again.
        if(loadFilename.equals(queuedFilename)) {
            queuedFilename = "";
        }
    }

    // registers a loaded cache so we can quickly re-activate an open cache file
    // if the user requests a change
    public static void registerCache(String filename, AudioCacheMap workingCache) {
        // The registry is static, so registered maps outlive this service instance and are shared
        // by every caller in the process. A null map removes the entry, and an empty name is
        // ignored.
        if(filename == null || filename.length() <= 0) {
            return;
        }
        if(cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if(workingCache != null) {
            cacheMaps.put(filename, workingCache);
        } else {
            cacheMaps.remove(filename);
        }
    }

    // returns a previously loaded cache, if one exists for the given filename
    public static AudioCacheMap getCache(String filename) {
        // Returns null for an empty name, before anything has been registered, and for a name that
        // was never registered or has been removed.
        if(filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    // makes the cache with the given file name the current one
    final void switchCache(String switchTo, boolean migrateChanges) {
        // retrieve a pre-existing cache if one is available so we don't have to load the entire
        // thing again
        AudioCacheMap workingCache = getCache(switchTo);

        // With no registered map, a fresh empty one becomes current at once and is registered
        // before the load starts, so a later switchCache for this name gets this same map back
        // from getCache.
        if(workingCache == null) {
            // we haven't loaded this cache before, so create a new one and load it from
            // the persistent store.
            cache = new AudioCacheMap(deleteListener);
            cache.statusListener = statusListener;

            registerCache(switchTo, cache);
            startLoad(switchTo);
        } else {

            // Both listeners are attached again because onDestroy clears them on the map that was
            // current, and that map can still be in the static registry.
            workingCache.deleteListener = deleteListener;
            workingCache.statusListener = statusListener;

            // merge the changes of the current cache into the new cache if requested
            if(migrateChanges && cache != null && workingCache != cache) {
                // Copies the outgoing cache's state into the target before the target becomes
                // current; this is skipped when the two are the same object or when migrating was
                // not requested.
                workingCache.mergeFrom(cache);
            }
            cache = workingCache;

        }
        // Set even while the load is still in progress, so the loader's LOADED broadcast for this
        // name matches currentFilename and is applied, and new downloads are tagged with this
        // name.
        currentFilename = switchTo;
    }

    // returns true if changes have been made since the last save
    private boolean hasChanges() {
        // Example: lastChangeTime 5000 and lastSaveTime 4000 gives true; once a SAVED broadcast
        // sets lastSaveTime to 6000 it gives false until the next change. Both start at zero, so a
        // new instance reports no changes.
        return lastChangeTime > lastSaveTime;
    }

    // pendingUrls manager
    private void addPending(String fromUri) {
        // The set is created only when needed, and the receivers set it back to null when it
        // empties, so every reader must treat null as an empty set.
        if(pendingUrls == null) {
            pendingUrls = new android.support.v4.util.ArraySet<>();

        }
        pendingUrls.add(fromUri);
    }

    /**
     * Returns false for a null URI or when no set exists.
     */
    final boolean isPending(String fromUri) {
        return pendingUrls != null && fromUri != null && pendingUrls.contains(fromUri);
    }


    /**
     * Shortcut for callers holding the service: no overwrite, no autoplay and no play intent.
     */
    public final boolean download(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * The channel id matches the channel created in onCreate. setOnlyAlertOnce and setOngoing keep
     * repeated progress updates silent and stop the user from dismissing the notification.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);

        }
        return notificationBuilder;
    }

    /**
     * Returns true when the URI is already pending, already has a downloaded file, or a new
     * download was started. Returns false when the cache is null, the URI is empty or the device
     * is offline. A pending URI returns before the cache is checked, so repeated requests neither
     * start a second download nor count twice.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent playIntent) {
        if(isPending(fromUri)) {
            return true;
        }
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            String toFilename;
            // determine if the file has been downloaded already
            if (!overwrite && cache.hasEntry(fromUri)) {
                // An entry whose file still exists is marked READY and reported as
                // ALREADY_IN_CACHE with its path, and nothing is downloaded. If the file is gone,
                // control falls through to a new download.
                toFilename = cache.getFilePath(fromUri);
                File toFile = new File(toFilename);
                if (toFile.exists()) {
                    cache.setStatus(fromUri, CacheItem.CacheStatus.READY);

                    // It looks like we already have a copy of it downloaded
                    Intent intent = new Intent();
                    intent.setAction("com.dratavia.kalimosodo.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.putExtra("com.dratavia.kalimosodo.extra.FROM_URI", fromUri);
                    intent.putExtra("com.dratavia.kalimosodo.extra.TO_PATH", toFilename);
                    broadcastManager.sendBroadcast(intent);

                    return true;
                }
                // if it didn't exist, we will repeat the download
            }

            // When the device is offline, nothing is queued, the item keeps its status and false
            // is returned.
            if (ConnectivityChecker.isConnected()) {
                // The item is marked QUEUED, then given a newly created target path, so lookups by
                // URI find the file the downloader is told to write.
                cache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);

                File directory = new File(cache.getDirectory());
                // mkdirs runs every time. It does nothing when the directory already exists, and
                // its result is not checked.
                directory.mkdirs();

                String toPath = cache.createTargetPath(fromUri);

                cache.setFilePath(fromUri, toPath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.dratavia.kalimosodo.extra.FROM_URI", fromUri);
                intent.putExtra("com.dratavia.kalimosodo.extra.TO_PATH", cache.getFilePath(fromUri));
                intent.putExtra("com.dratavia.kalimosodo.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.dratavia.kalimosodo.extra.AUTOPLAY", autoplay);
                // Tags the download with the cache file that is current now, so
                // FileDownloaderReceiver can tell whether a result belongs to the current cache or
                // to one switched away from since.
                intent.putExtra("com.dratavia.kalimosodo.extra.AUDIO_CACHE_FILENAME", currentFilename);
                long timestamp = System.currentTimeMillis();
                intent.putExtra("com.dratavia.kalimosodo.extra.TIMESTAMP", timestamp);
                if(playIntent != null) {
                    intent.putExtra("com.dratavia.kalimosodo.extra.AUTOPLAY_INTENT", playIntent);
                }
                // The downloader always receives OVERWRITE false; the overwrite argument only
                // decides whether the existing-file check above is skipped.
                intent.putExtra("com.dratavia.kalimosodo.extra.OVERWRITE", false);
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.dratavia.kalimosodo.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                // Only a download that is started is counted, so each one counted ends in a
                // DOWNLOADED, CANCELLED or ERROR that decrements it.
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                ++activeDownloads;

                // startForeground is called before the download service starts, so this service
                // shows the download notification for as long as downloads run; progress updates
                // later reuse the same id.
                startForeground(R.id.audio_download_notification, notification);

                startService(intent);

                // Added after the start. The DOWNLOADING broadcast adds it again, which changes
                // nothing because pendingUrls is a set.
                addPending(fromUri);

                return true;
            }
        }
        return false;
    }

    /**
     * Returns true whenever the device is online and the URI has an entry, even if the path is
     * empty and nothing is done. The file deletion runs asynchronously, and its outcome is
     * broadcast, not returned.
     */
    public final boolean delete(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (ConnectivityChecker.isConnected()) {

                // If the file has been downloaded, delete it
                if (cache.hasEntry(fromUri)) {
                    final String path = cache.getFilePath(fromUri);

                    if (path != null && path.length() > 0) {
                        File toFile = new File(path);

                        if (toFile.exists()) {
                            // On success the entry is unflagged, set to READY and a DELETED
                            // broadcast with the path is sent. On failure an ERROR naming the path
                            // is sent and the entry stays as it was. cache is read when the
                            // callback runs, so if the cache was switched in between, the callback
                            // updates the newly current one.
                            FileDeleter task = new FileDeleter(new FileDeleter.DeleteCallback() {
                                @Override
                                public void onResult(boolean result) {
                                    if (result) {
                                        cache.setFlagged(fromUri, false);
                                        cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                                        broadcastDeleted(fromUri, path);
                                    } else {
                                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            task.execute(path);
                        } else {
                            // mark record as not downloaded
                            cache.setFlagged(fromUri, false);
                            cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                        }
                    }

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Delegates to the current cache; when there is none, it returns CacheItem.empty() rather than
     * null.
     */
    public final CacheItem getItem(String key) {
        if(cache != null) {
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }

    /**
     * Like getItem, these accessors delegate to cache and fall back to false, to doing nothing or
     * to an empty string when cache is null, which in this class happens only after onDestroy.
     */
    public final boolean isTracked(String key) {
        if(cache != null) {
            return cache.isTracked(key);
        }
        return false;
    }

    public final boolean hasEntry(String key) {
        if(cache != null) {
            return cache.hasEntry(key);
        }
        return false;
    }

    public final void setFlagged(String key, boolean flag) {
        if(cache != null) {
            cache.setFlagged(key, flag);
        }
    }

    public final void setProgress(String key, int progress) {
        if(cache != null) {
            cache.setProgress(key, progress);
        }
    }

    public final void setStatus(String key, CacheItem.CacheStatus status) {
        if(cache != null) {
            cache.setStatus(key, status);
        }
    }

    @Override
    public final void setStatusListener(AudioCacheManager.StatusListener listener) {
        // Holds a single client listener: a new call replaces the old one, and null stops
        // forwarding.
        clientListener = listener;
    }

    public final String getFilePath(String key) {
        if(cache != null) {
            return cache.getFilePath(key);
        }
        return "";
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered first, so results of the final save or of any outstanding
        // download are no longer handled by this instance.
        if(downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if(loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if(updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs while cache is still set; startSave registers that map under currentFilename before
        // starting the saver.
        saveCurrentIfChanged();
        // Detaches both listeners, so a map still held in the static registry no longer calls back
        // into this destroyed service.
        if(cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Handles DOWNLOADING, DOWNLOADED, PROGRESS, CANCELLED and ERROR from FileDownloader. A result
     * applies to the current cache when its tag matches currentFilename or when the current cache
     * tracks the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            final String audioCacheFilename = intent.getStringExtra("com.dratavia.kalimosodo.extra.AUDIO_CACHE_FILENAME");
            // True only for downloads started while the same cache file was current. Example: a
            // download started under "a" that finishes after a switch to "b" has matchesCurrent
            // false, and is applied to the current cache only if the "b" map tracks the URI.
            boolean matchesCurrent = audioCacheFilename != null && audioCacheFilename.equals(currentFilename);

            if("com.dratavia.kalimosodo.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.dratavia.kalimosodo.extra.FROM_URI");
                // Sets DOWNLOADING, adds the URI back to pending so a new request will not restart
                // it, and relays the event with the target path.
                if(fromUri != null && fromUri.length() > 0 && (matchesCurrent || cache.isTracked(fromUri))) {
                    final String filePath = intent.getStringExtra("com.dratavia.kalimosodo.extra.TO_PATH");
                    cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                    addPending(fromUri);

                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.dratavia.kalimosodo.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory("android.intent.category.DEFAULT");
                    downloadingIntent.putExtra("com.dratavia.kalimosodo.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.dratavia.kalimosodo.extra.TO_PATH", filePath);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if("com.dratavia.kalimosodo.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.dratavia.kalimosodo.extra.FROM_URI");

                if(fromUri != null && fromUri.length() > 0) {
                    // The item is flagged as downloaded and set to DOWNLOADED before autoplay and
                    // the relay, so a listener that reacts to the relay sees the updated item.
                    if(matchesCurrent || cache.isTracked(fromUri)) {
                        final String filePath = intent.getStringExtra("com.dratavia.kalimosodo.extra.TO_PATH");

                        // mark record as downloaded
                        cache.setFlagged(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

                        final boolean autoplay = intent.getBooleanExtra("com.dratavia.kalimosodo.extra.AUTOPLAY", false);
                        // Fires the PendingIntent that came with the original request; if it has
                        // been cancelled, that is ignored.
                        if (autoplay) {
                            PendingIntent playIntent = intent
                                    .getParcelableExtra("com.dratavia.kalimosodo.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {

                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException ce) {
                                    // Nothing we can do...
                                }
                            }
                        }
                        // decrement must be worked out before the URI is removed from pendingUrls,
                        // because isPending reads that set; removing it first would keep a
                        // download tagged for another cache from ever decrementing.
                        final boolean decrement = matchesCurrent || isPending(fromUri);
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            // An emptied set is replaced by null, which isPending and addPending
                            // both handle.
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        broadcastDownloaded(fromUri, filePath);

                        if (decrement) {
                            --activeDownloads;
                            // Clamped at zero so that a stray extra result cannot push the count
                            // below zero. At zero the cache is saved if it changed and the
                            // foreground notification is removed.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // We also store the file record into the cache the download was started for
                    if(!matchesCurrent) {
                        final String fromAudioCacheFilename = intent.getStringExtra("com.dratavia.kalimosodo.extra.AUDIO_CACHE_FILENAME");
                        final String filePath = intent.getStringExtra("com.dratavia.kalimosodo.extra.TO_PATH");

                        // A download tagged for another cache is recorded only if its tag, URI and
                        // path are all non-empty. This also runs when the branch above has already
                        // applied the result because the current cache tracks the URI. All of the
                        // original extras are copied, so AUTOPLAY, AUTOPLAY_INTENT and the tag
                        // reach AudioCacheUpdater, whose results go to AudioCacheUpdaterReceiver.
                        if (fromAudioCacheFilename != null && !fromAudioCacheFilename.isEmpty()
                                && fromUri != null && !fromUri.isEmpty()
                                && filePath != null && !filePath.isEmpty()) {
                            Intent saveRecordIntent = new Intent(
                                    "com.dratavia.kalimosodo.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            saveRecordIntent.putExtras(intent.getExtras());
                            saveRecordIntent.putExtra("com.dratavia.kalimosodo.extra.AUDIO_CACHE_FILENAME",
                                    fromAudioCacheFilename);
                            saveRecordIntent.putExtra("com.dratavia.kalimosodo.extra.KEY", fromUri);
                            saveRecordIntent.putExtra("com.dratavia.kalimosodo.extra.PATH", filePath);

                            android.support.v4.content.ContextCompat.startForegroundService(
                                    AudioCacheService.this, saveRecordIntent);
                        }
                    }
                }
            }
            if("com.dratavia.kalimosodo.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.dratavia.kalimosodo.extra.FROM_URI");

                if(fromUri != null && fromUri.length() > 0) {
                    if(matchesCurrent || cache.isTracked(fromUri)) {

                        final long progress = intent.getLongExtra("com.dratavia.kalimosodo.extra.PROGRESS_BYTES", 0L);
                        final long total = intent.getLongExtra("com.dratavia.kalimosodo.extra.TOTAL_BYTES", 0L);

                        final String toPath = intent.getStringExtra("com.dratavia.kalimosodo.extra.TO_PATH");
                        int sep = -1;
                        String fileName = "";
                        if (toPath != null) {
                            // The text shown is the part after the last slash, or after the last
                            // backslash if the path has no slash. Example: "/data/x/song.mp3"
                            // shows "song.mp3"; a path with neither separator is shown whole.
                            int i = toPath.lastIndexOf('/');
                            sep = i >= 0 ? i : toPath.lastIndexOf('\\');
                            fileName = sep >= 0 ? toPath.substring(sep + 1) : toPath;
                        }

                        // The shared builder is changed in place, so the text and progress set
                        // here stay until the next update; startDownload resets only the text.
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) total, (int) progress, false)
                                .build();

                        // Notifying under the id passed to startForeground updates the foreground
                        // notification in place rather than adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            // Marks the item CANCELLED and settles the pending set and the count just as
            // DOWNLOADED does, but sends no relay broadcast.
            if("com.dratavia.kalimosodo.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.dratavia.kalimosodo.extra.FROM_URI");

                if(fromUri != null && fromUri.length() > 0) {
                    if (matchesCurrent || cache.isTracked(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);

                        final boolean decrement = matchesCurrent || isPending(fromUri);
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        if (decrement) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if("com.dratavia.kalimosodo.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.dratavia.kalimosodo.extra.FROM_URI");

                if(fromUri != null && fromUri.length() > 0) {
                    if (matchesCurrent || cache.isTracked(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);

                        final String errorMessage = intent.getStringExtra("com.dratavia.kalimosodo.extra.ERROR_MESSAGE");

                        // A message from the downloader is relayed together with the URI; without
                        // one, the generic ERROR with an empty FILE extra is sent instead.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.dratavia.kalimosodo.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory("android.intent.category.DEFAULT");

                            errorIntent.putExtra("com.dratavia.kalimosodo.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.dratavia.kalimosodo.extra.FILE", fromUri);

                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }

                        final boolean decrement = matchesCurrent || isPending(fromUri);
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        if (decrement) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reacts only to results for the name in savingFilename, so results for any other name are
     * ignored. Every outcome clears savingFilename and then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if("com.dratavia.kalimosodo.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.dratavia.kalimosodo.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename)) {
                    // update the last save time
                    lastSaveTime = System.currentTimeMillis();

                    // redirect the notification to anyone who's listening
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.dratavia.kalimosodo.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory("android.intent.category.DEFAULT");
                    savedIntent.putExtra("com.dratavia.kalimosodo.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);

                    // Cleared before the queued load starts, so a new save request for this name
                    // is accepted again.
                    savingFilename = "";

                    // The queued load is started only after the save has ended, whatever its
                    // outcome, and the queue is emptied.
                    if(queuedFilename != null && queuedFilename.length() > 0) {
                        startLoad(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            if("com.dratavia.kalimosodo.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.dratavia.kalimosodo.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename)) {
                    // A cancelled save leaves lastSaveTime unchanged, so hasChanges still reports
                    // the unsaved changes.
                    broadcastCancelled(filename);

                    savingFilename = "";

                    if(queuedFilename != null && queuedFilename.length() > 0) {
                        startLoad(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            if("com.dratavia.kalimosodo.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.dratavia.kalimosodo.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename)) {
                    // A failed save also leaves lastSaveTime unchanged, and it sends the generic
                    // ERROR without naming the file.
                    broadcastError();

                    savingFilename = "";

                    if(queuedFilename != null && queuedFilename.length() > 0) {
                        startLoad(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }
    /**
     * Handles results of recording a download into a cache that was not current. Only keys still
     * in pendingUrls change activeDownloads, so a download already settled by
     * FileDownloaderReceiver is not counted down twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if("com.dratavia.kalimosodo.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.dratavia.kalimosodo.extra.KEY");
                if(key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.dratavia.kalimosodo.extra.PATH");

                    // The AUTOPLAY extras are present here because FileDownloaderReceiver copied
                    // all of the download's extras into the updater request.
                    final boolean autoplay = intent.getBooleanExtra("com.dratavia.kalimosodo.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent playIntent = intent.getParcelableExtra("com.dratavia.kalimosodo.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException ce) {
                                // Nothing we can do...
                            }
                        }
                    }

                    // DOWNLOADED is broadcast in both branches; only a key that is still pending
                    // also decrements the count, and that can end the foreground state.
                    final boolean decrement = isPending(key);
                    if (decrement) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            if("com.dratavia.kalimosodo.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.dratavia.kalimosodo.extra.KEY");
                if(key != null && key.length() > 0) {
                    // A cancelled or failed update sends no broadcast; it only settles the pending
                    // set and the count for a key that is still pending.
                    final boolean decrement = isPending(key);
                    if (decrement) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }

                    }
                }
            }
            if("com.dratavia.kalimosodo.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.dratavia.kalimosodo.extra.KEY");
                if(key != null && key.length() > 0) {
                    final boolean decrement = isPending(key);
                    if (decrement) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles LOADED, CANCELLED, FILE_NOT_FOUND and ERROR from AudioCacheLoader. A result with
     * MERGE_AND_DELETE folds another cache file into the current cache and removes that file;
     * otherwise only the load of currentFilename is applied.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.dratavia.kalimosodo.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.dratavia.kalimosodo.extra.FILENAME");
                if(filename != null && filename.length() > 0) {

                    // deleted becomes true only when a registered map for another file was merged,
                    // and it alone decides whether the merge is announced.
                    final boolean mergeAndDelete = intent.getBooleanExtra("com.dratavia.kalimosodo.extra.MERGE_AND_DELETE", false);
                    boolean deleted = false;
                    if(mergeAndDelete) {
                        // A merge of the current file into itself is skipped.
                        if(!filename.equals(currentFilename)) {
                            AudioCacheMap workingCache = getCache(filename);

                            // Needs a map already registered under that name; if there is none,
                            // nothing is merged and no LOADED is sent.
                            if(workingCache != null) {
                                workingCache.deleteListener = deleteListener;
                                workingCache.statusListener = statusListener;

                                if(workingCache != cache) {
                                    if(cache != null) {
                                        // The current cache's state is merged into the loaded map.
                                        // That map then becomes current and is registered under
                                        // currentFilename, so the current file name now refers to
                                        // the merged map.
                                        workingCache.mergeFrom(cache);
                                    }
                                }
                                cache = workingCache;

                                registerCache(currentFilename, cache);

                                // immediately delete the file
                                File file = getFileStreamPath(filename);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete runs asynchronously and its result
                                // is ignored.
                                final String path = file.getAbsolutePath();
                                if(file.exists()) {
                                    FileDeleter task = new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean result) {
                                        }
                                    });
                                    task.execute(path);
                                }

                                // The name is flagged right away, before the asynchronous delete
                                // finishes, so isMarkedNotFound reports it whatever the delete's
                                // outcome.
                                markNotFound(AudioCacheService.this, filename);

                                // forget the merged cache
                                if(cacheMaps != null) {
                                    // Removed from the registry so getCache can no longer return
                                    // the merged map under its old name.
                                    cacheMaps.remove(filename);
                                }
                                deleted = true;
                            }
                        }
                    } else {
                        // A plain load is applied only when it is for currentFilename. switchCache
                        // with migrateChanges true carries the current map's state into the map
                        // registered for this name before that map becomes current.
                        if(filename.equals(currentFilename)) {
                            // it's ready - we can switch to it now.
                            switchCache(filename, true);

                            // if we're switching to the queued file, clear it
                            if(filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }

                            // Stamping lastChangeTime marks the newly loaded cache as changed, so
                            // the next saveCurrentIfChanged writes it out.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);

                            // Clearing it lets startLoad accept a later request for this name.
                            loadingFilename = "";
                        }
                    }

                    // A completed merge also counts as a change and is announced as LOADED under
                    // the name of the file merged away.
                    if(mergeAndDelete) {
                        if(deleted) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                }
            }
            if("com.dratavia.kalimosodo.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.dratavia.kalimosodo.extra.FILENAME");
                // Only a cancelled load for the name in loadingFilename is relayed, as CANCELLED
                // with that name.
                if(filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);

                    loadingFilename = "";
                }
            }
            if("com.dratavia.kalimosodo.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.dratavia.kalimosodo.extra.FILENAME");
                // For a merge source, a missing file only flags the name in preferences and sends
                // nothing. For a plain load of the pending name, it ends the load with the generic
                // ERROR.
                final boolean deleteIfNotFound = intent.getBooleanExtra("com.dratavia.kalimosodo.extra.MERGE_AND_DELETE", false);
                if(deleteIfNotFound) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();

                        loadingFilename = "";
                    }
                }
            }
            if("com.dratavia.kalimosodo.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.dratavia.kalimosodo.extra.FILENAME");
                final boolean deleteIfNotFound = intent.getBooleanExtra("com.dratavia.kalimosodo.extra.MERGE_AND_DELETE", false);
                // Errors for merge sources are ignored; a plain load failure is handled like a
                // missing file.
                if (!deleteIfNotFound) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();

                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Returning true tells the system to call onRebind rather than onBind when clients bind again
     * after all of them have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Hands clients a ServiceBinder constructed around this service instance.
        return new ServiceBinder<>(this);
    }

    // Broadcast methods - locally broadcast events to anyone who's listening
    final void broadcastDownloaded(String fromUri, String toPath) {
        // Listeners read FROM_URI and TO_PATH here; the load, save and cancel events carry
        // FILENAME instead.
        Intent intent = new Intent();
        intent.setAction("com.dratavia.kalimosodo.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");

        intent.putExtra("com.dratavia.kalimosodo.extra.FROM_URI", fromUri);
        intent.putExtra("com.dratavia.kalimosodo.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent both for a plain load of the current file and for a completed merge, where the name is
     * the file merged away.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dratavia.kalimosodo.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");

        intent.putExtra("com.dratavia.kalimosodo.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by cancelled saves and cancelled loads, so the action alone does not tell listeners
     * which it was; only FILENAME is sent.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dratavia.kalimosodo.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");

        intent.putExtra("com.dratavia.kalimosodo.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Called by the map's delete listener and by the callback in delete, with the key and the
     * removed path.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.dratavia.kalimosodo.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");

        intent.putExtra("com.dratavia.kalimosodo.extra.FROM_URI", fromUri);
        intent.putExtra("com.dratavia.kalimosodo.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A generic error with an empty FILE extra and no ERROR_MESSAGE, for cases where no message is
     * available.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.dratavia.kalimosodo.AudioCache.broadcast.ERROR");

        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.dratavia.kalimosodo.extra.FILE", "");

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the same ERROR action as broadcastError, but adds the message and puts the affected URI
     * or name in FILE.
     */
    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.dratavia.kalimosodo.AudioCache.broadcast.ERROR");

        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.dratavia.kalimosodo.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.dratavia.kalimosodo.extra.FILE", file);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Key is "notfound_" plus the file name. apply() writes to disk asynchronously, and a null or
     * empty name is ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if(filename != null && filename.length() > 0) {
            // MODE_PRIVATE makes the preferences file readable only by this app.
            SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            if(preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the flag that markNotFound writes under the same "notfound_" key, giving false when it
     * is absent or the name is empty. Unlike markNotFound, it calls length() on filename without a
     * null check, so callers must pass a non-null name.
     */
    static boolean isMarkedNotFound(Context context, String filename) {
        boolean markedNotFound = false;
        if(filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            if(preferences != null) {
                markedNotFound = preferences.getBoolean("notfound_" + filename, false);
            }
        }
        return markedNotFound;
    }
}
