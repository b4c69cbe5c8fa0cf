/*
 * The outcomes of each phase of loading, expanding and saving. Because values travel by name(),
 * renaming a constant changes what receivers see.
 */
package com.dratavia.kalimosodo;

/**
 * The statuses that Audio480830_PlaylistManager sets, persists and broadcasts by name().
 */
public enum PlaylistManagerStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
