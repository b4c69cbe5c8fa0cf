/*
 * Runs on the IntentService worker thread, one intent at a time. It reads a cache file into a
 * fresh map and hands that map to AudioCacheService only when the read succeeds. It then reports
 * the outcome as a local broadcast whose action suffix depends on which exception, if any, the
 * read threw. The MERGE_AND_DELETE flag is passed through unchanged to whoever receives the
 * broadcast.
 */
package com.dratavia.kalimosodo;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app-private cache file FILENAME into a new AudioCacheMap, registers it under that name
 * (AudioCacheService.registerCache) and broadcasts
 * "com.dratavia.kalimosodo.AudioCacheLoader.broadcast.LOADED"; FILE_NOT_FOUND when there is no
 * such file, ERROR when it can't be read; each with FILENAME and the MERGE_AND_DELETE it was given.
 */
@SuppressWarnings("deprecation")
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.dratavia.kalimosodo.extra.FILENAME");
        String result;
        // The map has no delete listener; if the read fails, the map is never registered and is
        // simply dropped.
        AudioCacheMap cache = new AudioCacheMap(null);
        try {
            cache.read(this, filename);
            AudioCacheService.registerCache(filename, cache);
            result = "LOADED";
        } catch (FileNotFoundException fnfe) {
            // This catch sits before IOException, its superclass, so a missing file is reported
            // apart from an unreadable one, and no stack trace is printed for it.
            result = "FILE_NOT_FOUND";
        } catch (IOException ioe) {
            ioe.printStackTrace();
            result = "ERROR";
        }
        Intent broadcastIntent = new Intent("com.dratavia.kalimosodo.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dratavia.kalimosodo.extra.FILENAME", filename);
        // This is false when the starting intent carried no such extra.
        broadcastIntent.putExtra("com.dratavia.kalimosodo.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.dratavia.kalimosodo.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
