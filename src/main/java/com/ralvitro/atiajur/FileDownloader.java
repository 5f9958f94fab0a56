/*
 * Downloads are queued on one worker thread. onStartCommand, on the main thread, records each
 * request's URI in pending and hands the request to the executor; there download runs fetch and
 * sends the final reply, then posts back to the main thread to count the download as finished. The
 * pending list and the cancelled set are shared by both threads. A CANCEL only marks a URI that is
 * pending, and the worker checks the mark before connecting and after every read. The service
 * stops itself when the count of unfinished downloads falls to zero.
 */
package com.ralvitro.atiajur;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one download at a time in the order asked. A download
 * is written to TO_PATH + ".part" and renamed when complete. The CANCEL action, handled on the
 * main thread, cancels a queued or running download of FROM_URI (any other is answered CANCELLED
 * at once); a cancelled download's partial file is deleted. Replies are local broadcasts that
 * echo FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME: DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED
 * and ERROR.
 */
public class FileDownloader extends Service {

    static final String ACTION_CANCEL = "com.ralvitro.atiajur.FileDownloader.action.CANCEL";
    static final String DOWNLOADING = "com.ralvitro.atiajur.FileDownloader.broadcast.DOWNLOADING";
    static final String PROGRESS = "com.ralvitro.atiajur.FileDownloader.broadcast.PROGRESS";
    static final String DOWNLOADED = "com.ralvitro.atiajur.FileDownloader.broadcast.DOWNLOADED";
    static final String CANCELLED = "com.ralvitro.atiajur.FileDownloader.broadcast.CANCELLED";
    static final String ERROR = "com.ralvitro.atiajur.FileDownloader.broadcast.ERROR";
    static final String EXTRA_FROM_URI = "com.ralvitro.atiajur.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.ralvitro.atiajur.extra.TO_PATH";
    static final String EXTRA_ACCEPT_HEADER = "com.ralvitro.atiajur.extra.ACCEPT_HEADER";
    static final String EXTRA_AUTOPLAY = "com.ralvitro.atiajur.extra.AUTOPLAY";
    static final String EXTRA_AUTOPLAY_INTENT = "com.ralvitro.atiajur.extra.AUTOPLAY_INTENT";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.ralvitro.atiajur.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.ralvitro.atiajur.extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_PROGRESS_BYTES = "com.ralvitro.atiajur.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = "com.ralvitro.atiajur.extra.TOTAL_BYTES";
    static final String EXTRA_ERROR_MESSAGE = "com.ralvitro.atiajur.extra.ERROR_MESSAGE";

    /**
     * PROGRESS is sent at most this often, in milliseconds.
     */
    private static final long PROGRESS_INTERVAL = 250;

    private LocalBroadcastManager broadcastManager;

    /**
     * A single thread, so downloads run one after another in the order they were requested.
     */
    private ExecutorService executor;

    /**
     * Made in onCreate, so it posts to the main thread.
     */
    private Handler handler;

    /**
     * URIs queued or running, one element per download. Guarded by itself.
     */
    private final List<String> pending = new ArrayList<>();

    /**
     * URIs whose downloads are to stop. Written on the main thread, read on the worker thread.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Downloads not finished yet, and the last start id. Both are used on the main thread only:
     * the service stops itself when the count falls to 0.
     */
    private int activeCount;

    /**
     * stopSelf(int) ends the service only when given the latest start id. The worker's post
     * therefore reads this field when it runs, not when it was queued.
     */
    private int lastStartId;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        executor = Executors.newSingleThreadExecutor();
        handler = new Handler();
    }

    @Override
    public void onDestroy() {
        // Queued downloads are dropped without running and send no reply.
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        lastStartId = startId;
        if (ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            // A cancel for a URI that is neither queued nor running is answered at once and not
            // kept, so it cannot stop a later download of the same URI.
            synchronized (pending) {
                // Locked with pending, so the worker cannot remove the URI between this check and
                // the mark.
                if (pending.contains(fromUri)) cancelled.add(fromUri);
                else broadcastManager.sendBroadcast(createReply(CANCELLED, intent));
            }
        } else {
            // Counted on the main thread before queuing, so the stopSelf check below does not fire
            // for a download.
            activeCount++;
            synchronized (pending) {
                // Added before the task is queued, so a cancel arriving before the worker reaches
                // it finds the URI and marks it.
                pending.add(intent.getStringExtra(EXTRA_FROM_URI));
            }
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    download(intent);
                    // activeCount is touched only on the main thread, so the count-down is posted
                    // there.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            activeCount--;
                            if (activeCount == 0) stopSelf(lastStartId);
                        }
                    });
                }
            });
        }
        // This finds 0 only after a cancel while nothing is queued, so such a start ends the
        // service at once.
        if (activeCount == 0) stopSelf(startId);
        return START_NOT_STICKY;
    }

    /**
     * Runs on the worker thread and ends with exactly one DOWNLOADED, CANCELLED or ERROR reply.
     */
    private void download(Intent request) {
        String fromUri = request.getStringExtra(EXTRA_FROM_URI);
        String toPath = request.getStringExtra(EXTRA_TO_PATH);
        File toFile = new File(toPath);
        File partFile = new File(toFile.getPath() + ".part");
        String reply;
        Intent replyIntent = null;
        try {
            // A download cancelled while queued never connects and sends no DOWNLOADING.
            if (cancelled.remove(fromUri)) {
                reply = CANCELLED;
            } else {
                broadcastManager.sendBroadcast(createReply(DOWNLOADING, request));
                reply = fetch(request, fromUri, toFile, partFile);
            }
        } catch (IOException | RuntimeException e) {
            // Any failure removes the partial file and replies ERROR with the exception text.
            partFile.delete();
            replyIntent = createReply(ERROR, request);
            replyIntent.putExtra(EXTRA_ERROR_MESSAGE, e.toString());
            reply = ERROR;
        }
        synchronized (pending) {
            pending.remove(fromUri);
            // A cancel that came too late to stop the download must not stop the next one.
            if (!pending.contains(fromUri)) cancelled.remove(fromUri);
        }
        // An ERROR reply was already built with its message in the catch; the other replies are
        // built here.
        if (replyIntent == null) replyIntent = createReply(reply, request);
        if (DOWNLOADED.equals(reply)) {
            // Autoplay extras travel only with DOWNLOADED, so the receiver gets them together with
            // the finished file.
            replyIntent.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
            PendingIntent autoplayIntent = request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            if (autoplayIntent != null) replyIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }
        broadcastManager.sendBroadcast(replyIntent);
    }

    /**
     * Copies the response into partFile and renames it to toFile. Returns DOWNLOADED, or
     * CANCELLED after deleting partFile. A failed response, or one whose content type is in
     * UNACCEPTABLE_MIME_TYPES, throws IOException.
     */
    private String fetch(Intent request, String fromUri, File toFile, File partFile) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            // Allows fifteen seconds to connect and thirty seconds between reads; a timeout is an
            // IOException and ends in ERROR.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Any code outside 200 to 299 fails: 206 passes, while 304 and 404 throw.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (contentType != null && unacceptable != null) {
                // Only the lower-cased media type counts: "Audio/MPEG; charset=x" becomes
                // "audio/mpeg" before the lookup.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptable.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType);
                }
            }
            // getContentLength gives -1 when the length is unknown, so PROGRESS then reports a
            // total of 0.
            long totalBytes = Math.max(connection.getContentLength(), 0);
            File dir = toFile.getParentFile();
            // A directory that cannot be made shows up as an IOException from FileOutputStream,
            // which ends in ERROR.
            if (dir != null) dir.mkdirs();
            long doneBytes = 0;
            long progressTime = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) >= 0) {
                    // Checked after each read and before writing, so a cancel stops the copy
                    // within one buffer and leaves no partial file.
                    if (cancelled.contains(fromUri)) {
                        out.close();
                        partFile.delete();
                        return CANCELLED;
                    }
                    out.write(buffer, 0, n);
                    doneBytes += n;
                    long now = System.currentTimeMillis();
                    // progressTime starts at 0, so the first chunk always sends PROGRESS and later
                    // ones go out at most every 250 ms. The last bytes may go unreported before
                    // DOWNLOADED.
                    if (now - progressTime >= PROGRESS_INTERVAL) {
                        progressTime = now;
                        Intent progress = createReply(PROGRESS, request);
                        progress.putExtra(EXTRA_PROGRESS_BYTES, doneBytes);
                        progress.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                        broadcastManager.sendBroadcast(progress);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // An older target is deleted first. If that delete fails the rename is not tried, and
            // the catch in download then deletes the partial file.
            if (toFile.exists() && !toFile.delete() || !partFile.renameTo(toFile)) {
                throw new IOException("Unable to rename " + partFile + " to " + toFile);
            }
            return DOWNLOADED;
        } finally {
            // Disconnects on every path, including thrown errors and CANCELLED.
            connection.disconnect();
        }
    }

    /**
     * Every reply echoes the request's URI, path and cache file name, so receivers can match it to
     * their entry without other state.
     */
    private Intent createReply(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        return intent;
    }

}
