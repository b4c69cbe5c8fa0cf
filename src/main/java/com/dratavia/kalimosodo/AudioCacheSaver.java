/*
 * Runs saves one at a time on the IntentService worker thread as a foreground service. Each save
 * writes whichever map AudioCacheService holds under the given name. The map is not copied here;
 * AudioCacheMap.write takes its own snapshot, so the main thread may keep changing items during
 * the save. startForeground is shared with AudioCacheUpdater, which uses the same notification id.
 */
package com.dratavia.kalimosodo;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.getCache) to that app-private
 * file and broadcasts "com.dratavia.kalimosodo.AudioCacheSaver.broadcast.SAVED", or ERROR when
 * there is no map or the write fails, each with FILENAME.
 */
@SuppressWarnings("deprecation")
public class AudioCacheSaver extends IntentService {

    // apart from the download notification, so that ending a save leaves that one in place
    private static final int NOTIFICATION_ID = 0x0ac5;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A service started with startForegroundService must call startForeground; the channel
     * "audio_cache" is made by AudioCacheService, which starts it.
     */
    static void startForeground(Service service) {
        // No title or text is set; the notification carries only the channel, the icon and the
        // service category.
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setShowWhen(false)
                .build();
        service.startForeground(NOTIFICATION_ID, notification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // Called before any work, so the foreground requirement is met even when the save then
        // fails.
        startForeground(this);
        String filename = intent.getStringExtra("com.dratavia.kalimosodo.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        // Stays ERROR both when no map is registered under the name and when the write throws.
        String result = "ERROR";
        if (cache != null) {
            try {
                cache.write(this, filename);
                result = "SAVED";
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        Intent broadcastIntent = new Intent("com.dratavia.kalimosodo.AudioCacheSaver.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dratavia.kalimosodo.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
