/*
 * Robolectric tests for Audio480830_PlaylistManager's save, load, expand and cancel actions and
 * its static status calls. handle() calls onHandleIntent on the test thread, idles the main looper
 * so local broadcasts arrive, and returns them, so each action is checked through the one or two
 * broadcasts it sends and the static current playlist. setUp makes a three-track playlist with id
 * "first", built from resource arrays, current before every test, since several tests set the
 * static playlist to null. The last test shows the status calls read a value kept in shared
 * preferences.
 */
package com.dratavia.kalimosodo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Actions are PREFIX + "action." + name and broadcasts PREFIX + "broadcast." + name.
     */
    private static final String PREFIX = Audio480830_PlaylistManager.getActionPrefix();
    private static final String EXTRA = "com.dratavia.kalimosodo.PlaylistManager.extra.";

    private Application app;
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private IntentServiceController<Audio480830_PlaylistManager> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        controller = Robolectric.buildIntentService(Audio480830_PlaylistManager.class).create();
        // Reset here because the playlist is static and tests leave it null or changed.
        Audio480830_PlaylistManager.setCurrentPlaylist(expand("first", "First", R.array.track_files));
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
    }

    /**
     * Builds from four parallel arrays; the expander test shows build() gives null when their
     * lengths differ or one is null.
     */
    private Playlist expand(String id, String title, int filesResId) {
        return new Playlist.Expander(id, title).expand(app.getResources().getStringArray(filesResId),
                app.getResources().getStringArray(R.array.track_titles), app.getResources().getStringArray(R.array.track_descriptions),
                app.getResources().getStringArray(R.array.track_types)).build();
    }

    // hands the intent to the manager's onHandleIntent, as its worker thread does, and returns what it broadcast
    private List<Intent> handle(Intent intent) {
        broadcasts.clear();
        // Called directly instead of through the worker thread, so the action has finished when
        // this returns.
        controller.get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // The same list object is cleared by the next call, so a caller must finish with it before
        // handling another intent.
        return broadcasts;
    }

    private Intent action(String name) {
        return new Intent(PREFIX + "action." + name, null, app, Audio480830_PlaylistManager.class);
    }

    private Intent save(String filename) {
        return action("SAVE").putExtra(EXTRA + "FILENAME", filename);
    }

    private static void assertBroadcast(List<Intent> received, String name, String status) {
        // Exactly one broadcast; the list's text is the failure message so an unexpected extra
        // broadcast is visible.
        assertEquals(received.toString(), 1, received.size());
        assertEquals(PREFIX + "broadcast." + name, received.get(0).getAction());
        assertEquals(status, received.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void saveWritesTheCurrentPlaylist() {
        assertBroadcast(handle(save("pl.dat")), "PLAYLIST_SAVED", null);
        assertTrue(app.getFileStreamPath("pl.dat").length() > 0);
        assertEquals(PlaylistManagerStatus.SAVED, Audio480830_PlaylistManager.getStatus(app));

        // An empty file name and, below, a null current playlist both fail as ERROR_SAVING.
        assertBroadcast(handle(save("")), "ERROR", "ERROR_SAVING");
        Audio480830_PlaylistManager.setCurrentPlaylist(null);
        assertBroadcast(handle(save("other.dat")), "ERROR", "ERROR_SAVING");
    }

    @Test
    public void loadMakesTheSavedPlaylistCurrent() {
        Playlist saved = Audio480830_PlaylistManager.getCurrentPlaylist();
        // Values away from their starting ones, so the load shows they were stored and read back.
        saved.currentTrack = 2;
        saved.playbackPosition = 1234L;
        handle(save("pl.dat"));
        // Cleared so the playlist checked after loading can only have come from the file.
        Audio480830_PlaylistManager.setCurrentPlaylist(null);

        List<Intent> received = handle(Audio480830_PlaylistManager.createLoadIntent(app, "pl.dat"));
        assertBroadcast(received, "PLAYLIST_LOADED", null);
        assertEquals("first", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = Audio480830_PlaylistManager.getCurrentPlaylist();
        assertEquals("First", loaded.title);
        assertEquals(2, loaded.currentTrack);
        assertEquals(1234L, loaded.playbackPosition);
        assertEquals(3, loaded.tracks.size());
        assertEquals("river.mp3", loaded.tracks.get(1).filename);
        assertEquals("Water over stones", loaded.tracks.get(1).description);
        // A load also registers the playlist in AudioService.playlists under its id, and leaves
        // status FRESH.
        assertSame(loaded, AudioService.playlists.get("first"));
        assertEquals(PlaylistManagerStatus.FRESH, Audio480830_PlaylistManager.getStatus(app));
    }

    @Test
    public void loadReportsMissingStaleEmptyAndUnreadableFiles() throws Exception {
        // A file that does not exist is NOT_FOUND, not an error.
        assertBroadcast(handle(Audio480830_PlaylistManager.createLoadIntent(app, "missing.dat")), "PLAYLIST_NOT_LOADED", "NOT_FOUND");

        handle(save("old.dat"));
        // After 20 ms the file is older than the 5 ms MAX_AGE_MILLISECS, so the load reports
        // STALE.
        Thread.sleep(20);
        Intent stale = Audio480830_PlaylistManager.createLoadIntent(app, "old.dat").putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L);
        assertBroadcast(handle(stale), "PLAYLIST_NOT_LOADED", "STALE");

        // An empty name is ERROR_LOADING, unlike a missing name, as are contents that do not
        // parse.
        assertBroadcast(handle(Audio480830_PlaylistManager.createLoadIntent(app, "")), "ERROR", "ERROR_LOADING");

        try (FileOutputStream out = app.openFileOutput("junk.dat", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        assertBroadcast(handle(Audio480830_PlaylistManager.createLoadIntent(app, "junk.dat")), "ERROR", "ERROR_LOADING");
    }

    @Test
    public void expandRebuildsTheCurrentPlaylistFromTheArrays() {
        Playlist original = Audio480830_PlaylistManager.getCurrentPlaylist();
        // Playback state set before expanding to show it is carried into the rebuilt playlist.
        original.currentTrack = 1;
        original.repeatMode = 2;
        original.shuffleMode = 1;
        original.playbackPosition = 500L;
        Intent expand = action("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(EXTRA + "FILENAME", "expanded.dat")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);

        List<Intent> received = handle(expand);
        // SAVE_AFTER_EXPANDING gives two broadcasts in order, PLAYLIST_EXPANDED then
        // PLAYLIST_SAVED, and writes the named file.
        assertEquals(2, received.size());
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
        assertEquals("first", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", received.get(1).getAction());
        assertTrue(app.getFileStreamPath("expanded.dat").exists());

        Playlist expanded = Audio480830_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.tracks.size());
        assertEquals("music", expanded.tracks.get(2).trackType);
        assertEquals(1, expanded.currentTrack);
        assertEquals(2, expanded.repeatMode);
        assertEquals(1, expanded.shuffleMode);
        assertEquals(500L, expanded.playbackPosition);
        // The playlist that was current before expanding is kept in AudioService.originalPlaylists
        // under its id.
        assertSame(original, AudioService.originalPlaylists.get("first"));

        Audio480830_PlaylistManager.setCurrentPlaylist(null);
        assertBroadcast(handle(expand), "ERROR", "ERROR_EXPANDING");
    }

    @Test
    public void expanderBuildsNothingFromMissingOrUnequalArrays() {
        String[] two = {"a", "b"};
        String[] three = {"a", "b", "c"};
        // Lengths 2, 2, 2 and 3 differ, so nothing is built; a null titles array and a cancelled
        // expander also give null.
        assertNull(new Playlist.Expander("x", "X").expand(two, two, two, three).build());
        assertNull(new Playlist.Expander("x", "X").expand(two, null, two, two).build());
        Playlist.Expander cancelled = new Playlist.Expander("x", "X");
        cancelled.cancel();
        assertNull(cancelled.expand(two, two, two, two).build());
    }

    @Test
    public void cancelMakesLaterLoadsAndExpandsReportCancellation() {
        handle(save("pl.dat"));
        // CANCEL is delivered to onStartCommand rather than onHandleIntent; afterwards both a load
        // and an EXPAND without extras report cancellation instead of working.
        controller.get().onStartCommand(action("CANCEL"), 0, 2);

        assertBroadcast(handle(Audio480830_PlaylistManager.createLoadIntent(app, "pl.dat")), "ERROR", "CANCELLED_LOADING");
        assertBroadcast(handle(action("EXPAND")), "ERROR", "CANCELLED_EXPANDING");
    }

    @Test
    public void statusCallsReadTheLastStatusSet() {
        handle(Audio480830_PlaylistManager.createLoadIntent(app, "missing.dat"));
        assertEquals(PlaylistManagerStatus.NOT_FOUND, Audio480830_PlaylistManager.getStatus(app));
        assertFalse(Audio480830_PlaylistManager.isLoading(app));

        // Writes the stored status directly; EXPANDING then counts as expanding, loading and
        // saving-or-expanding at once.
        app.getSharedPreferences("com.dratavia.kalimosodo.Audio480830.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", "EXPANDING").commit();
        assertTrue(Audio480830_PlaylistManager.isExpanding(app));
        assertTrue(Audio480830_PlaylistManager.isLoading(app));
        assertTrue(Audio480830_PlaylistManager.isSavingOrExpanding(app));
    }
}
