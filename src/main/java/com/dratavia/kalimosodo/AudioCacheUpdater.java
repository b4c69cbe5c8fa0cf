/*
 * Records a finished download in a cache file from a worker thread. It prefers the map
 * AudioCacheService holds, so the registered instance itself gets the change. Otherwise it reads
 * the file into a new map, or starts an empty one. It then updates the item and writes the whole
 * map back. The success broadcast copies every extra of the request, while the error broadcast
 * carries only KEY.
 */
package com.dratavia.kalimosodo;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (its
 * registered map, else the file read, else a new map), writes that file and broadcasts
 * "com.dratavia.kalimosodo.AudioCacheUpdater.broadcast.SAVED" with the extras it was given, or
 * ERROR with KEY when that fails.
 */
@SuppressWarnings("deprecation")
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA = "com.dratavia.kalimosodo.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action, or a null intent, is ignored: no foreground notification and no
        // broadcast.
        if ((intent == null) || !"com.dratavia.kalimosodo.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        AudioCacheSaver.startForeground(this);
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        Intent broadcastIntent;
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                cache = new AudioCacheMap(null);
                try {
                    // A missing file is not an error here; any other read failure goes to the
                    // outer catch and is reported as ERROR.
                    cache.read(this, filename);
                } catch (FileNotFoundException fnfe) {
                    // no file yet: the record starts a new one
                }
            }
            // Path first, then flag, then status: setStatus is the step that may fire the map's
            // status listener, and by then the item is already complete.
            cache.setFilePath(key, intent.getStringExtra(EXTRA + "PATH"));
            cache.setFlagged(key, true);
            cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            // Writes the whole map, every other item included, replacing the previous file.
            cache.write(this, filename);
            broadcastIntent = new Intent("com.dratavia.kalimosodo.AudioCacheUpdater.broadcast.SAVED");
            broadcastIntent.putExtras(intent);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            broadcastIntent = new Intent("com.dratavia.kalimosodo.AudioCacheUpdater.broadcast.ERROR");
            broadcastIntent.putExtra(EXTRA + "KEY", key);
        }
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
