/*
 * Two static registries keyed by playlist id, backed by concurrent maps so that worker threads and
 * the main thread may register at the same time. Registering an id again replaces the earlier
 * playlist.
 */
package com.dratavia.kalimosodo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The playback side's playlist registry: the two calls that Audio480830_PlaylistManager makes.
 * Playback itself is not part of this project.
 */
public class AudioService {

    // playlists as loaded or expanded, and the originals that were expanded, each by playlist id
    static final Map<String, Playlist> playlists = new ConcurrentHashMap<>();
    static final Map<String, Playlist> originalPlaylists = new ConcurrentHashMap<>();

    static void registerPlaylist(Playlist playlist) {
        // ConcurrentHashMap rejects null keys and values, so the playlist and its id must be
        // non-null.
        playlists.put(playlist.id, playlist);
    }

    static void registerOriginalPlaylist(Playlist playlist) {
        originalPlaylists.put(playlist.id, playlist);
    }
}
