/*
 * Keeps per-URL download state in a concurrent map and stores it as a binary file: a magic int, an
 * item count, then each item's URL, path, status name, flag and progress. Every setter goes
 * through entry(), which creates a default CacheItem the first time a URL is touched, so any
 * setter adds the URL. Getters never add; for an unknown URL they return a fresh empty item.
 * write() copies the map first, so a save on another thread sees one consistent set.
 */
package com.dratavia.kalimosodo;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The items of one cache file, by URL. A cache file holds what write() writes and read() reads.
 */
public class AudioCacheMap {

    interface DeleteListener {
        void onDeleted(String fromUri, String toFilename, boolean result);
    }

    /**
     * One instance is shared by every user of EMPTY, and it has no delete listener.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    // the first int of every cache file
    private static final int MAGIC = 0x41434d31;

    DeleteListener deleteListener;
    /**
     * Set from outside; while it is null, setStatus tells no one of changes.
     */
    AudioCacheManager.StatusListener statusListener;

    // written on the main thread, read by the saver's worker thread
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    // true when there is an item for the URL, even one with no file path yet
    boolean hasEntry(String url) {
        return items.containsKey(url);
    }

    // true when the URL has a file path in this cache
    boolean isTracked(String url) {
        // A URL with only progress set has an item but an empty path, so hasEntry is true and
        // isTracked false, as the test checks.
        return getFilePath(url).length() > 0;
    }

    CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        // A missing URL gets a new default item on each call, so changes made to that item are not
        // stored in the map.
        return (item != null) ? item : CacheItem.empty();
    }

    String getFilePath(String url) {
        return getItem(url).filePath;
    }

    void setFilePath(String url, String path) {
        // A null path is stored as empty, which keeps isTracked and writeUTF working on it.
        entry(url).filePath = (path != null) ? path : "";
    }

    void setStatus(String url, CacheItem.CacheStatus status) {
        CacheItem item = entry(url);
        // Setting the same status twice changes nothing and fires no callback.
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(url, status);
            }
        }
    }

    void setFlagged(String url, boolean flag) {
        entry(url).flagged = flag;
    }

    void setProgress(String url, int progress) {
        entry(url).progress = progress;
    }

    /**
     * On first touch this stores a default item: empty path, READY, not flagged, progress 0.
     */
    private CacheItem entry(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    // the folder for downloaded audio: the app's own folder on external storage
    String getDirectory() {
        // Built under the external storage root from this class's package name, so no Context is
        // needed; with package com.dratavia.kalimosodo the result is <external
        // root>/Android/data/com.dratavia.kalimosodo/files/audio.
        File appFiles = new File(Environment.getExternalStorageDirectory(), "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files");
        return new File(appFiles, "audio").getPath();
    }

    // a path in getDirectory() named after the URL's file name, that no existing file holds
    String createTargetPath(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        if ((name == null) || name.isEmpty()) {
            name = "audio";
        }
        // Requiring dot > 0 keeps a leading dot in the base: ".mp3" has no extension, while
        // "a.b.mp3" splits into "a.b" and ".mp3".
        int dot = name.lastIndexOf('.');
        String base = (dot > 0) ? name.substring(0, dot) : name;
        String extension = (dot > 0) ? name.substring(dot) : "";
        File directory = new File(getDirectory());
        File file = new File(directory, name);
        // Counts up from 1 until a name is free: song.mp3, then song-1.mp3, song-2.mp3 and so on.
        // Nothing is created here, so two calls made before either file exists return the same
        // path.
        for (int n = 1; file.exists(); n++) {
            file = new File(directory, base + "-" + n + extension);
        }
        return file.getPath();
    }

    // the other map's items are written over this map's
    void mergeFrom(AudioCacheMap other) {
        // Items are shared by reference, so later changes to a merged item are seen through both
        // maps.
        items.putAll(other.items);
    }

    // writes this map to the app-private cache file
    void write(Context context, String filename) throws IOException {
        // MODE_PRIVATE replaces any existing file, and try-with-resources flushes and closes the
        // buffered stream even when write throws.
        try (DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            write(dos);
        }
    }

    // reads the app-private cache file into this map; FileNotFoundException when there is none
    void read(Context context, String filename) throws IOException {
        try (DataInputStream dis = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            read(dis);
        }
    }

    private void write(DataOutputStream dos) throws IOException {
        // a copy, so the count stays true while the main thread goes on changing items
        Map<String, CacheItem> snapshot = new HashMap<>(items);
        // Magic and count come first, so read() can reject a foreign file and knows how many
        // records follow.
        dos.writeInt(MAGIC);
        dos.writeInt(snapshot.size());
        for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
            CacheItem item = entry.getValue();
            dos.writeUTF(entry.getKey());
            dos.writeUTF(item.filePath);
            // The status is stored by its enum name, so renaming or removing a constant makes
            // older files fail in read() with an IOException.
            dos.writeUTF(item.status.name());
            dos.writeBoolean(item.flagged);
            dos.writeInt(item.progress);
        }
    }

    private void read(DataInputStream dis) throws IOException {
        // A file shorter than four bytes fails here too, because readInt throws EOFException,
        // which is an IOException.
        if (dis.readInt() != MAGIC) {
            throw new IOException("not an audio cache file");
        }
        // Read items are added to whatever the map already holds, replacing items with the same
        // URL; a negative count reads no items.
        int count = dis.readInt();
        for (int i = 0; i < count; i++) {
            String url = dis.readUTF();
            CacheItem item = new CacheItem();
            item.filePath = dis.readUTF();
            try {
                // valueOf's unchecked exception is wrapped, so callers only have to handle
                // IOException.
                item.status = CacheItem.CacheStatus.valueOf(dis.readUTF());
            } catch (IllegalArgumentException iae) {
                throw new IOException("unknown status in audio cache file", iae);
            }
            item.flagged = dis.readBoolean();
            item.progress = dis.readInt();
            items.put(url, item);
        }
    }
}
