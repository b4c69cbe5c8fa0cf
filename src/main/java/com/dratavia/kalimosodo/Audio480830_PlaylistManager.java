package com.dratavia.kalimosodo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This class takes care of long-running operations in a background service.
 */
public class Audio480830_PlaylistManager extends IntentService {

    // current status of the PlaylistManager
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;


    //region Static getters & setters
    /**
     * Return the name space for our actions and broadcasts
     *
     * @return Name space
     */
    public static String getActionPrefix()
    {
        // Actions and broadcasts are this prefix plus "action.X" or "broadcast.X". The extra keys
        // use a different name space.
        return "com.dratavia.kalimosodo.Audio480830.PlaylistManager.";
    }
    //endregion

    private volatile Playlist.Loader playlistLoader; // object to manage loading and verifying playlists from files
    /**
     * The loader, expander and cancel flag are volatile because the main thread (onStartCommand,
     * onDestroy) writes them while the worker thread reads them.
     */
    private volatile Playlist.Expander playlistExpander; // object to manage creating and verifying playlists from arrays of filenames etc.
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * This is static, so it outlives each service instance. The app's other code reads and sets it
     * through the accessors below.
     */
    private static Playlist currentPlaylist;


    //region Static getters and setters

    /**
     * Update the static reference to the current playlist
     *
     * @param playlist Current playlist
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }


    /**
     * Get the most recently loaded or expanded playlist
     *
     * @return Current playlist
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    //endregion


    // constructor
    public Audio480830_PlaylistManager() {
        // The name given to super is used for the worker thread.
        super("Audio480830_PlaylistManager");
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // get the local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // if we're not saving, cancel any uncompleted loading or saving
        if (status != PlaylistManagerStatus.SAVING) {
            if ((playlistLoader != null) && ((playlistLoader.state == Playlist.Loader.State.LOADING) || (playlistLoader.state == Playlist.Loader.State.SAVING))) {
                playlistLoader.state = Playlist.Loader.State.CANCELLED;
            }
        }
        if ((playlistExpander != null) && ((playlistExpander.state == Playlist.Expander.State.READY) || (playlistExpander.state == Playlist.Expander.State.EXPANDING))) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }


    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // CANCEL is handled here rather than in onHandleIntent because this runs on the main
            // thread as soon as the intent arrives. onHandleIntent runs queued intents one at a
            // time on the worker thread, so a cancel placed there would wait until the running
            // load or expand had finished.
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // This flag is only ever set, never cleared. Every later LOAD or EXPAND handled by
                // the same service instance will report cancellation.
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.Loader.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping triggers onDestroy, which cancels the loader and expander again unless
                // a save is in progress.
                stopSelf();
            }
        }
        // The super call still queues the CANCEL intent. onHandleIntent receives it later and
        // deliberately does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();


            // Load action
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistManagerStatus.LOADING);

                // get parameters from the intent
                String filename = intent.getStringExtra("com.dratavia.kalimosodo.PlaylistManager.extra.FILENAME");
                // The default of 86400000 ms is 24 hours. createLoadIntent passes 0, and any value
                // of 0 or less disables the age check.
                long maxPlaylistAgeMillis = intent.getLongExtra("com.dratavia.kalimosodo.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                // check filename
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                } else {
                    Playlist playlist = loadPlaylist(filename, maxPlaylistAgeMillis);

                    // check whether the operation, the loading or the expanding process was cancelled
                    if (cancelled ||
                        ((playlistLoader != null) && (playlistLoader.isCancelled())) ||
                        ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else {
                        // create broadcast intent
                        if (status == PlaylistManagerStatus.ERROR_LOADING) {
                            // an unreadable file is an error, as an empty name is
                            broadcastError(filename, null);
                        } else if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.dratavia.kalimosodo.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.dratavia.kalimosodo.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status name lets receivers tell why nothing was loaded, for
                            // example STALE versus NOT_FOUND.
                            broadcastIntent.putExtra("com.dratavia.kalimosodo.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.dratavia.kalimosodo.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }


            // Expand actions
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistManagerStatus.EXPANDING);

                // Expansion always works on whatever the static current playlist is, so a LOAD or
                // setCurrentPlaylist must come first.
                Playlist playlistToExpand = currentPlaylist; // note that we don't use the playlist identifier
                if (playlistToExpand == null) {
                    // nothing to expand
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                } else {
                    // get parameters from the intent
                    String playlistToExpandId = playlistToExpand.id;
                    // All four resource IDs must be supplied. The default 0 is not a valid
                    // resource ID, and getStringArray throws for it.
                    int allFilenamesResId = intent.getIntExtra("com.dratavia.kalimosodo.PlaylistManager.extra.FILES_RES_ID", 0);
                    int allTitlesResId = intent.getIntExtra("com.dratavia.kalimosodo.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int allDescriptionsResId = intent.getIntExtra("com.dratavia.kalimosodo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int allTrackTypesResId = intent.getIntExtra("com.dratavia.kalimosodo.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.dratavia.kalimosodo.PlaylistManager.extra.FILENAME");
                    // A missing filename passes this test. In that case savePlaylist rejects it
                    // and reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra("com.dratavia.kalimosodo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    // expand the playlist
                    Playlist newPlaylist = null;
                    if (cancelled) {
                        // reported once, below, as for a cancel that arrives while expanding

                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            playlistExpander = new Playlist.Expander(playlistToExpand.id, playlistToExpand.title);
                            // grab our resources
                            String[] allFilenames = res.getStringArray(allFilenamesResId);
                            String[] allTitles = res.getStringArray(allTitlesResId);
                            String[] allDescriptions = res.getStringArray(allDescriptionsResId);
                            String[] allTrackTypes = res.getStringArray(allTrackTypesResId);

                            // expand the playlist
                            // The playback state is carried over so the expanded playlist
                            // resumes at the same track, position and modes.
                            playlistExpander.currentTrack = playlistToExpand.currentTrack;
                            playlistExpander.repeatMode = playlistToExpand.repeatMode;
                            playlistExpander.shuffleMode = playlistToExpand.shuffleMode;
                            playlistExpander.playbackPosition = playlistToExpand.playbackPosition;
                            newPlaylist = playlistExpander.expand(allFilenames, allTitles, allDescriptions, allTrackTypes).build();
                        }
                    }

                    // check whether the expansion was successful
                    if (cancelled || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpandId);

                    } else if (newPlaylist != null) {
                        setStatus(PlaylistManagerStatus.EXPANDED);

                        // store the original, non-expanded playlist in the Audio Service for lookup later
                        AudioService.registerOriginalPlaylist(playlistToExpand);

                        // create broadcast intent
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // From now on a SAVE writes the expanded playlist, and a further
                        // EXPAND expands the expanded one.
                        currentPlaylist = newPlaylist;
                        broadcastIntent.putExtra("com.dratavia.kalimosodo.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);

                        // save the newly expanded playlist to a file for loading next time
                        if (saveAfterExpanding) {
                            // Saving happens after the EXPANDED broadcast, so the status then
                            // moves on to SAVING and then SAVED or ERROR_SAVING.
                            savePlaylist(newPlaylist, filename);
                        }

                    } else {
                        setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistToExpandId);
                    }
                }


            // Save action
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistManagerStatus.SAVING);
                String filename = intent.getStringExtra("com.dratavia.kalimosodo.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);


            // Cancel action
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // the cancel command is handled in onStartCommand
            }
        }
    }


    //region Playlist load, save & status methods
    /**
     * Load a set of objects & filenames
     *
     * @param filename The name of the file from which to read the playlist
     * @param maxAgeMillis The maximum age beyond which the playlist is no longer valid
     * @return The loaded playlist, or null if it wasn't loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        playlistLoader = new Playlist.Loader();
        Playlist playlist = null;
        try {
            // calculate how old this playlist is
            long now = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            if (!playlistLoader.isCancelled() && (playlistLoader.state != Playlist.Loader.State.FAILED)) {
                long ageMillis = now - playlistLoader.timestampMillis;

                // check how old this playlist is
                if ((maxAgeMillis <= 0) || ((ageMillis >= 0) && (ageMillis <= maxAgeMillis))) {
                    playlist = new Playlist(playlistLoader, this);
                    setStatus(PlaylistManagerStatus.FRESH);

                    // store the playlist in the Audio Service for lookup later
                    AudioService.registerPlaylist(playlist);

                } else {
                    setStatus(PlaylistManagerStatus.STALE);
                }
            }
        } catch (FileNotFoundException fnfe) {
            setStatus(PlaylistManagerStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistManagerStatus.ERROR_LOADING);
        }
        return playlist;
    }


    /**
     * Save the current playlist to the specified file
     *
     * @param playlist The playlist to save
     * @param filename The filename to save to
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // check parameters
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            // bad parameter
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(filename, null);

        } else {
            setStatus(PlaylistManagerStatus.SAVING);

            // create a new playlist loader
            playlistLoader = new Playlist.Loader(playlist);

            // write to the file, making sure to close it in a finally block
            try {
                playlistLoader.state = Playlist.Loader.State.SAVING;
                DataOutputStream dos = null;
                try {
                    // open the file
                    dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                    playlistLoader.write(dos);
                    playlistLoader.state = Playlist.Loader.State.SAVED;
                } catch (IOException ioe) {
                    playlistLoader.state = Playlist.Loader.State.FAILED;
                    throw ioe;
                } finally {
                    if (dos != null) {
                        try {
                            try {
                                dos.flush();
                            } finally {
                                dos.close();
                            }
                        } catch (IOException ioe) {
                            // A failure to flush or close also skips the SAVED broadcast, because
                            // the outer catch reports ERROR_SAVING instead.
                            throw ioe; // re-throw in surrounding try
                        }
                    }
                }
                // This is reached only when both the write and the close succeeded.
                setStatus(PlaylistManagerStatus.SAVED);

                // create a broadcast intent
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.dratavia.kalimosodo.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }


    /**
     * Update the status and persist it in the shared preferences
     *
     * @param newStatus The new status
     */
    private void setStatus(PlaylistManagerStatus newStatus) {
        // The status is kept both in the field (used by onDestroy and broadcastError) and in
        // preferences (read by the static getters).
        status = newStatus;
        SharedPreferences sharedPreferences = getSharedPreferences("com.dratavia.kalimosodo.Audio480830.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            if (sharedPreferencesEditor != null) {
                sharedPreferencesEditor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so a getStatus call made right after sees the new
                // value. This runs on the worker thread.
                sharedPreferencesEditor.commit();
            }
        }
    }


    /**
     * Return the current status
     *
     * @param context The calling context
     * @return The current status of the PlaylistManager
     */
    static PlaylistManagerStatus getStatus(ContextWrapper context) {
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

        // grab the last persisted status
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.dratavia.kalimosodo.Audio480830.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                String statusName = sharedPreferences.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name());
                status = PlaylistManagerStatus.valueOf(statusName);
            }
        }
        return status;
    }


    /**
     * Check whether the playlist manager is busy expanding a playlist.
     *
     * @param context The calling context
     * @return true if currently expanding a playlist
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistManagerStatus.EXPANDING);
    }


    /**
     * Check whether the playlist manager is busy loading or expanding a playlist.
     *
     * @param context The calling context
     * @return true if currently loading or expanding a playlist
     */
    static boolean isLoading(ContextWrapper context) {
        // EXPANDING counts as loading here as well.
        PlaylistManagerStatus status = getStatus(context);
        return ((status == PlaylistManagerStatus.LOADING) || (status == PlaylistManagerStatus.EXPANDING));
    }


    /**
     * Check whether the playlist manager is busy saving or expanding a playlist.
     *
     * @param context The calling context
     * @return true if currently saving or expanding a playlist
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistManagerStatus status = getStatus(context);
        return ((status == PlaylistManagerStatus.SAVING) || (status == PlaylistManagerStatus.EXPANDING));
    }
    //endregion


    //region Intent creation methods

    /**
     * Create an intent that starts a load operation
     *
     * @param context The calling context
     * @param filename The path of the file
     * @return The resulting intent
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio480830_PlaylistManager.class);
        intent.putExtra("com.dratavia.kalimosodo.PlaylistManager.extra.FILENAME", filename);
        // 0 disables the age check in loadPlaylist, so any saved playlist is accepted regardless
        // of age.
        intent.putExtra("com.dratavia.kalimosodo.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    //endregion


    //region Broadcast methods
    /**
     * Broadcast that there was an error
     *
     * @param filename The filename involved, as relevant
     * @param playlistId The playlist ID, as relevant
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status sent is whatever the caller set just before this call. Filename and playlist
        // ID are added only when non-null.
        broadcastIntent.putExtra("com.dratavia.kalimosodo.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.dratavia.kalimosodo.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.dratavia.kalimosodo.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    //endregion
}
