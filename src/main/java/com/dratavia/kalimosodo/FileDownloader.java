/*
 * Handles one download per intent on the IntentService worker thread. It first refuses to
 * overwrite an existing file unless OVERWRITE is set. It then opens an HTTP connection with an
 * optional Accept header, rejects non-200 codes and listed MIME types, and streams the body to the
 * target. Every failure after the DOWNLOADING report goes through one catch that deletes the
 * target and sends ERROR.
 */
package com.dratavia.kalimosodo;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one download after another, and reports each step as
 * a local broadcast "com.dratavia.kalimosodo.FileDownloader.broadcast.X" carrying the extras it
 * was started with: DOWNLOADING, PROGRESS, DOWNLOADED or ERROR (with ERROR_MESSAGE).
 */
@SuppressWarnings("deprecation")
public class FileDownloader extends IntentService {

    private static final String EXTRA = "com.dratavia.kalimosodo.extra.";

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        File target = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // This check comes before the DOWNLOADING broadcast, so a refused download sends only
        // ERROR and leaves the existing file untouched.
        if (target.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            broadcastError(intent, target + " exists already");
            return;
        }
        broadcast(intent, "DOWNLOADING");

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Any code but 200 counts as a failure, including other 2xx codes.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + fromUri);
            }
            String contentType = connection.getContentType();
            // Parameters and case are dropped before matching: "Audio/MPEG; charset=x" becomes
            // "audio/mpeg". A missing header gives "", which matches only if the list holds an
            // empty string.
            String mimeType = (contentType != null) ? contentType.split(";")[0].trim().toLowerCase(Locale.ROOT) : "";
            List<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if ((unacceptable != null) && unacceptable.contains(mimeType)) {
                throw new IOException("Unacceptable type " + mimeType + " for " + fromUri);
            }

            // This is -1 when the server sends no length, and receivers get it as TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long done = 0;
            // FileOutputStream creates or truncates the target. Its parent folder must already
            // exist; otherwise it throws FileNotFoundException, which ends in the ERROR path.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[64 * 1024];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    done += count;
                    // One PROGRESS broadcast per read of at most 64 KiB. A 200,000-byte body whose
                    // reads all fill the buffer reports 65536, 131072, 196608 and 200000.
                    Intent progress = broadcastIntent(intent, "PROGRESS");
                    progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
                    progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                }
            }
            // Sent only after both streams are closed, so the file is complete when receivers hear
            // of it.
            broadcast(intent, "DOWNLOADED");
        } catch (IOException e) {
            // nothing of a failed download is kept
            target.delete();
            // A null exception message falls back to toString, so ERROR_MESSAGE always has text.
            broadcastError(intent, (e.getMessage() != null) ? e.getMessage() : e.toString());
        } finally {
            if (connection != null) {
                // disconnect runs on every way out of the try, failures included.
                connection.disconnect();
            }
        }
    }

    private void broadcastError(Intent started, String message) {
        Intent error = broadcastIntent(started, "ERROR");
        error.putExtra(EXTRA + "ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(error);
    }

    private void broadcast(Intent started, String name) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent(started, name));
    }

    private static Intent broadcastIntent(Intent started, String name) {
        Intent intent = new Intent("com.dratavia.kalimosodo.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the starting intent's extras lets receivers match each report to its request by
        // FROM_URI, TO_PATH or anything else the sender added.
        intent.putExtras(started);
        return intent;
    }
}
