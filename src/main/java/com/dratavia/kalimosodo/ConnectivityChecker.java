/*
 * A static helper that must be given a context through init before isConnected can report anything
 * but false. It keeps only the application context, so the static field holds no activity or
 * service.
 */
package com.dratavia.kalimosodo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network, from ConnectivityManager's active network.
 */
final class ConnectivityChecker {

    // the application context, handed on by AudioCacheService.onCreate
    private static Context context;

    private ConnectivityChecker() {
    }

    static void init(Context context) {
        ConnectivityChecker.context = context.getApplicationContext();
    }

    @SuppressWarnings("deprecation")
    static boolean isConnected() {
        if (context == null) {
            return false;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService may return null, and that case counts as not connected.
        NetworkInfo activeNetwork = (connectivityManager != null) ? connectivityManager.getActiveNetworkInfo() : null;
        return (activeNetwork != null) && activeNetwork.isConnected();
    }
}
