/*
 * Runs queued download requests one at a time on the IntentService worker thread, while cancels
 * are noted at once on the main thread in a map the worker reads. Each request copies its
 * identifying extras into a result Intent, which is broadcast as DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR. Cancels are matched by source URI and request timestamp, so a
 * cancel stops older requests for that URI but not newer ones.
 */
package com.mivorio.dev842139.app1004651;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request after the other, and reports DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR through LocalBroadcastManager. The body goes to a ".part" file
 * that becomes TO_PATH only when complete, so a failed or cancelled download leaves no file.
 */
public class FileDownloader extends IntentService {
    private static final String P = "com.mivorio.dev842139.app1004651.";
    /**
     * CANCEL intents go through the same service start as downloads; onStartCommand reads them
     * before they reach the queue.
     */
    private static final String CANCEL = P + "FileDownloader.action.CANCEL";

    /** Source URI to the time of its latest cancel: downloads requested up to then are cancelled. */
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /** A cancel is noted at once, so it also reaches a download that is running or queued. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (CANCEL.equals(intent.getAction()))
            cancels.put(intent.getStringExtra(P + "extra.FROM_URI"), intent.getLongExtra(P + "extra.TIMESTAMP", 0));
        // onStartCommand runs on the main thread before the intent joins the queue, so the cancel
        // is seen even while the worker is busy with the download it targets; left to
        // onHandleIntent it would be read only after that download ended.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String from, long time) {
        Long cancelTime = cancels.get(from);
        // A cancel reaches requests with the same or an earlier timestamp. Example: cancel at 1000
        // stops a request stamped 900 or 1000, while a new request stamped 1100 for the same URI
        // proceeds. A missing timestamp reads as 0.
        return cancelTime != null && cancelTime >= time;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The cancel was already recorded in onStartCommand; the queued copy has nothing left to
        // do.
        if (CANCEL.equals(intent.getAction()))
            return;
        final String from = intent.getStringExtra(P + "extra.FROM_URI");
        final String to = intent.getStringExtra(P + "extra.TO_PATH");
        final long time = intent.getLongExtra(P + "extra.TIMESTAMP", 0);
        // Every broadcast carries the request's URI, target path, cache file name and autoplay
        // extras so receivers can tell which request it is about.
        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(P + "extra.FROM_URI", from);
        result.putExtra(P + "extra.TO_PATH", to);
        result.putExtra(P + "extra.AUDIO_CACHE_FILENAME", intent.getStringExtra(P + "extra.AUDIO_CACHE_FILENAME"));
        result.putExtra(P + "extra.AUTOPLAY", intent.getBooleanExtra(P + "extra.AUTOPLAY", false));
        result.putExtra(P + "extra.AUTOPLAY_INTENT", (Parcelable) intent.getParcelableExtra(P + "extra.AUTOPLAY_INTENT"));
        File file = new File(to);
        File part = new File(to + ".part");
        // A cancel is checked before the existing-file shortcut, so a cancelled request is
        // reported CANCELLED even when the file is already there.
        if (isCancelled(from, time)) {
            send(result, "CANCELLED");
            return;
        }
        // Without OVERWRITE an existing file counts as done and no network request is made.
        if (file.exists() && !intent.getBooleanExtra(P + "extra.OVERWRITE", false)) {
            send(result, "DOWNLOADED");
            return;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
            try {
                String accept = intent.getStringExtra(P + "extra.ACCEPT_HEADER");
                if (accept != null)
                    connection.setRequestProperty("Accept", accept);
                int code = connection.getResponseCode();
                // Any status other than 200 is reported as an ERROR carrying the URI and the code.
                if (code != HttpURLConnection.HTTP_OK) {
                    sendError(result, getString(R.string.audio_cache_server_answered, from, code));
                    return;
                }
                String type = connection.getContentType();
                // Keeps the media type only, lower-cased. Example: "Audio/MPEG; charset=x" becomes
                // "audio/mpeg". With no Content-Type header it is the empty string, which is then
                // looked up in the list like any other type.
                String mimeType = type != null ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
                ArrayList<String> unacceptables = intent.getStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES");
                if (unacceptables != null && unacceptables.contains(mimeType)) {
                    sendError(result, getString(R.string.audio_cache_not_audio, from, mimeType));
                    return;
                }
                send(result, "DOWNLOADING");
                // getContentLength returns -1 when the server sends no length, so TOTAL_BYTES can
                // be -1.
                long total = connection.getContentLength();
                long progress = 0;
                // The body goes to the .part file; try-with-resources closes both streams before
                // the rename below.
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[65536];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        // A cancel is checked before each chunk of up to 64 KiB is written, so it
                        // takes effect within one read.
                        if (isCancelled(from, time))
                            break;
                        out.write(buffer, 0, n);
                        progress += n;
                        result.putExtra(P + "extra.PROGRESS_BYTES", progress);
                        result.putExtra(P + "extra.TOTAL_BYTES", total);
                        // A PROGRESS broadcast goes out per chunk with the running byte count,
                        // e.g. 65536, then 131072 for two full buffers.
                        send(result, "PROGRESS");
                    }
                }
                // Checked again after the loop, because a break on cancel ends the loop just as
                // the end of the stream does.
                if (isCancelled(from, time)) {
                    part.delete();
                    send(result, "CANCELLED");
                } else if (part.renameTo(file)) {
                    send(result, "DOWNLOADED");
                } else {
                    // A failed rename is raised as an IOException so the catch below deletes the
                    // part file and reports ERROR.
                    throw new IOException(file.getPath());
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            part.delete();
            sendError(result, getString(R.string.audio_cache_download_failed, from, e.toString()));
        }
    }

    private void sendError(Intent result, String message) {
        result.putExtra(P + "extra.ERROR_MESSAGE", message);
        send(result, "ERROR");
    }

    private void send(Intent result, String event) {
        result.setAction(P + "FileDownloader.broadcast." + event);
        // The result Intent is changed again later (action, progress extras), so each broadcast
        // sends a copy taken now.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
    }
}
