/*
 * A mutable record of one URL's cache state. Its field defaults are also what AudioCacheMap
 * reports for unknown URLs.
 */
package com.dratavia.kalimosodo;

/**
 * One cached URL: where its audio file is, its download status, whether it is downloaded
 * (flagged) and the download progress.
 */
public class CacheItem {

    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String filePath = "";
    /**
     * Cache files store the status's name, so the constant names are part of the file format.
     */
    CacheStatus status = CacheStatus.READY;
    boolean flagged;
    int progress;

    // the item given for a URL that has none
    static CacheItem empty() {
        return new CacheItem();
    }
}
