/*
 * Robolectric tests of AudioCacheMap against a real app-private file area: a write-and-read round
 * trip that also rejects a file that is not a cache, merge precedence, and how target paths are
 * named and kept unique.
 */
package com.dratavia.kalimosodo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void writeAndReadKeepEveryItem() throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setFilePath("http://x/a.mp3", "/audio/a.mp3");
        map.setStatus("http://x/a.mp3", CacheItem.CacheStatus.DOWNLOADED);
        map.setFlagged("http://x/a.mp3", true);
        // b.mp3 gets only progress, so it has an item but no path, and the round trip must keep
        // it.
        map.setProgress("http://x/b.mp3", 70);
        Context context = RuntimeEnvironment.getApplication();
        map.write(context, "round.cache");

        AudioCacheMap read = new AudioCacheMap(null);
        read.read(context, "round.cache");
        CacheItem a = read.getItem("http://x/a.mp3");
        assertEquals("/audio/a.mp3", a.filePath);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, a.status);
        assertTrue(a.flagged);
        assertEquals(70, read.getItem("http://x/b.mp3").progress);
        // The item with progress but an empty path survives the round trip yet is still not
        // tracked.
        assertFalse(read.isTracked("http://x/b.mp3"));

        // Text that is not a cache file, so read() must throw IOException rather than return
        // items.
        try (FileOutputStream out = context.openFileOutput("junk.cache", Context.MODE_PRIVATE)) {
            out.write("no cache".getBytes("UTF-8"));
        }
        try {
            new AudioCacheMap(null).read(context, "junk.cache");
            fail("a file that is no cache was read");
        } catch (IOException expected) {
            // reported as unreadable
        }
    }

    @Test
    public void mergeWritesTheOtherItemsOverThisMapsOwn() {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setFilePath("http://x/a.mp3", "/audio/old-a.mp3");
        map.setFilePath("http://x/c.mp3", "/audio/c.mp3");
        AudioCacheMap other = new AudioCacheMap(null);
        other.setFilePath("http://x/a.mp3", "/audio/new-a.mp3");
        other.setFilePath("http://x/b.mp3", "/audio/b.mp3");

        // a is in both maps and other's path wins; b is only in other and is added; c is only in
        // map and stays.
        map.mergeFrom(other);
        assertEquals("/audio/new-a.mp3", map.getFilePath("http://x/a.mp3"));
        assertEquals("/audio/b.mp3", map.getFilePath("http://x/b.mp3"));
        assertEquals("/audio/c.mp3", map.getFilePath("http://x/c.mp3"));
    }

    @Test
    public void targetPathsTakeTheUrlsNameAndNoExistingFile() throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        // The query string is ignored, so the name is song.mp3 inside getDirectory().
        String first = map.createTargetPath("http://x/music/song.mp3?v=1");
        assertEquals(new File(map.getDirectory(), "song.mp3").getPath(), first);
        // The folder is made and song.mp3 created, so the next call for the same name must pick
        // another one, song-1.mp3 by createTargetPath's counting.
        new File(map.getDirectory()).mkdirs();
        assertTrue(new File(first).createNewFile());
        String second = map.createTargetPath("http://y/song.mp3");
        assertNotEquals(first, second);
        assertTrue(second.endsWith(".mp3"));
    }
}
