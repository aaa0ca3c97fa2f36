/*
 * Fetches files over HTTP for start intents and queues each one on a single worker thread, so
 * downloads run one at a time in arrival order. Data goes to TO_PATH plus ".part" and is renamed
 * onto TO_PATH only when complete, so a partial file never sits at the target. A CANCEL marks its
 * URI in a concurrent set that the worker checks between reads. Every reply goes out through
 * AudioCacheFileService.reply with the original request attached, and a count of pending requests
 * stops the service after the last one.
 */
package com.gardelio.bassbooster3d;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH, one request after another, through a temporary file. It
 * replies DOWNLOADING, PROGRESS, and then DOWNLOADED, CANCELLED or ERROR, each with the
 * request's extras. A CANCEL for a URI stops its download, whether queued or running.
 */
public class FileDownloader extends Service {
    private static final String EXTRA = "com.gardelio.bassbooster3d.extra.";
    private static final String BROADCAST = "com.gardelio.bassbooster3d.FileDownloader.broadcast.";
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Shared between the main thread, which adds URIs on CANCEL, and the worker, which removes
     * them while reading, so a concurrent set is used.
     */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private int lastStartId;
    private int pending;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        if ("com.gardelio.bassbooster3d.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
            return START_NOT_STICKY;
        }
        // A new request for a URI clears any earlier cancel for it, so a cancel sent before
        // queuing it again does not stop the new download.
        cancelled.remove(intent.getStringExtra(EXTRA + "FROM_URI"));
        // pending and lastStartId are read and written by both threads, always under the service's
        // lock.
        synchronized (this) {
            pending++;
            lastStartId = startId;
        }
        worker.execute(new Runnable() {
            @Override
            public void run() {
                download(intent);
                synchronized (FileDownloader.this) {
                    if (--pending == 0) {
                        // Runs when the count reaches zero; for example, three queued requests
                        // stop the service only after the third one finishes.
                        stopSelf(lastStartId);
                    }
                }
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        worker.shutdownNow();
        super.onDestroy();
    }

    private void download(Intent request) {
        String fromUri = request.getStringExtra(EXTRA + "FROM_URI");
        File target = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        File temporary = new File(target.getPath() + ".part");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // Any status other than 200 becomes an ERROR reply whose message holds the URL and
                // the status.
                throw new IOException(getString(R.string.download_failed, fromUri, "HTTP " + connection.getResponseCode()));
            }
            String type = connection.getContentType();
            ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && refused != null) {
                for (String mimeType : refused) {
                    // Prefix match on the lower-cased Content-Type, so "text/html; charset=utf-8"
                    // matches "text/html"; entries of the list must be lower case to match at all.
                    if (type.toLowerCase().startsWith(mimeType)) {
                        throw new IOException(getString(R.string.download_failed, fromUri, type));
                    }
                }
            }
            reply("DOWNLOADING", request, new Intent());
            // An unknown length of -1 becomes 0, so a TOTAL_BYTES of 0 means the size is unknown.
            long total = Math.max(connection.getContentLength(), 0);
            long done = 0;
            long reported = 0;
            try (InputStream in = connection.getInputStream(); FileOutputStream out = new FileOutputStream(temporary)) {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // The check runs only after the connection and the DOWNLOADING reply, between
                    // reads. remove() both tests and consumes the cancel, so it cannot also stop a
                    // later request for the same URI.
                    if (cancelled.remove(fromUri)) {
                        // The stream is closed before the part file is deleted, so the file is no
                        // longer held open.
                        out.close();
                        temporary.delete();
                        reply("CANCELLED", request, new Intent());
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // PROGRESS goes out at most once per 64 KiB; with full 16 KiB reads the fourth
                    // read brings done to 65536 and sends it, and the eighth sends the next one.
                    if (done - reported >= 65536) {
                        reported = done;
                        reply("PROGRESS", request, new Intent().putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            }
            // A failed rename becomes an ERROR, and the catch below removes the part file.
            if (!temporary.renameTo(target)) {
                throw new IOException(getString(R.string.download_failed, fromUri, target.getPath()));
            }
            reply("DOWNLOADED", request, new Intent());
        } catch (IOException e) {
            // Removes whatever part file was written; a failure before the stream opened leaves
            // nothing to delete.
            temporary.delete();
            reply("ERROR", request, new Intent().putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
        }
    }

    private void reply(String what, Intent request, Intent extras) {
        AudioCacheFileService.reply(this, BROADCAST + what, request, extras);
    }
}
