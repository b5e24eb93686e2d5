/*
 * Serves download requests on the IntentService's single worker thread, so requests run strictly
 * in arrival order. A CANCEL is recorded in cancelTimes by onStartCommand on the main thread. The
 * worker checks that map before connecting, after each buffer and after the copy, so a cancel
 * takes effect in the middle of a download. Every outcome is a local broadcast built from the
 * request's own extras, which lets a receiver match it to the url and path it asked for.
 */
package com.pelveren.claudia;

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
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request after another, and tells how it goes by local
 * broadcasts (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR) that carry the request's
 * extras back. The body goes to TO_PATH.part first and is renamed when complete. Without
 * OVERWRITE an existing file at TO_PATH counts as downloaded. A response whose type is one of
 * UNACCEPTABLE_MIME_TYPES is refused.
 */
public class FileDownloader extends IntentService {

    /**
     * Time of the latest CANCEL per url; it stops the downloads of that url requested before it.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * CANCEL is noted here, on the main thread, so that it reaches a download already running on
     * the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel without a TIMESTAMP extra is stamped with the current time, so it stops every
        // request for that url made up to this moment.
        if (intent != null && "com.pelveren.claudia.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            this.cancelTimes.put(intent.getStringExtra("com.pelveren.claudia.extra.FROM_URI"), intent.getLongExtra("com.pelveren.claudia.extra.TIMESTAMP", System.currentTimeMillis()));
        }
        // The CANCEL intent still reaches onHandleIntent through the super call, and it returns
        // there at once.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("com.pelveren.claudia.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        String url = intent.getStringExtra("com.pelveren.claudia.extra.FROM_URI");
        File file = new File(intent.getStringExtra("com.pelveren.claudia.extra.TO_PATH"));
        // The existence check comes before the cancel check, so a cancelled request whose file is
        // already present still replies DOWNLOADED.
        if (!intent.getBooleanExtra("com.pelveren.claudia.extra.OVERWRITE", false) && file.exists()) {
            this.reply(intent, "DOWNLOADED");
            return;
        }
        // Writing to the .part file keeps a half-written body from ever appearing at TO_PATH. A
        // later request without OVERWRITE would take such a file as downloaded.
        File part = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            // A cancel that arrived while this request waited in the queue stops it here, before
            // any connection is opened.
            if (this.isCancelled(intent)) {
                this.reply(intent, "CANCELLED");
                return;
            }
            connection = (HttpURLConnection)new URL(url).openConnection();
            String accept = intent.getStringExtra("com.pelveren.claudia.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                this.replyError(intent, "HTTP " + connection.getResponseCode() + " " + url);
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.pelveren.claudia.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any parameters is compared, after lowercasing:
            // "Audio/MPEG; charset=x" is checked as "audio/mpeg".
            if (type != null && unacceptableTypes != null && unacceptableTypes.contains(type.split(";")[0].trim().toLowerCase())) {
                this.replyError(intent, "Refused type " + type + " " + url);
                return;
            }
            this.reply(intent, "DOWNLOADING");
            // getContentLength gives -1 when the length is unknown. In that case count never
            // equals total, and progress goes out only on the half-second timer.
            long total = connection.getContentLength();
            long count = 0;
            long lastProgress = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[16384];
                for (int read; (read = in.read(buffer)) > 0; ) {
                    // A cancel breaks out and leaves a partial .part file, which the check after
                    // the loop deletes.
                    if (this.isCancelled(intent)) {
                        break;
                    }
                    out.write(buffer, 0, read);
                    count += read;
                    // Progress goes out at most twice a second, and once at the end.
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= 500 || count == total) {
                        lastProgress = now;
                        this.broadcast(new Intent("com.pelveren.claudia.FileDownloader.broadcast.PROGRESS")
                                .putExtras(intent)
                                .putExtra("com.pelveren.claudia.extra.PROGRESS_BYTES", count)
                                .putExtra("com.pelveren.claudia.extra.TOTAL_BYTES", total));
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // Covers both a loop that broke on a cancel and a cancel that came in after the last
            // read.
            if (this.isCancelled(intent)) {
                part.delete();
                this.reply(intent, "CANCELLED");
            } else if (part.renameTo(file)) {
                this.reply(intent, "DOWNLOADED");
            } else {
                part.delete();
                this.replyError(intent, "Unable to write " + file.getPath());
            }
        } catch (IOException e) {
            part.delete();
            this.replyError(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(Intent intent) {
        // A request stamped 1000 is cancelled by a CANCEL stamped 1000 or later, but not by one
        // stamped 999. A request with no TIMESTAMP counts as 0, so any cancel of its url stops it.
        Long cancelTime = this.cancelTimes.get(intent.getStringExtra("com.pelveren.claudia.extra.FROM_URI"));
        return cancelTime != null && cancelTime >= intent.getLongExtra("com.pelveren.claudia.extra.TIMESTAMP", 0);
    }

    private void reply(Intent request, String broadcast) {
        this.broadcast(new Intent("com.pelveren.claudia.FileDownloader.broadcast." + broadcast).putExtras(request));
    }

    private void replyError(Intent request, String message) {
        this.broadcast(new Intent("com.pelveren.claudia.FileDownloader.broadcast.ERROR")
                .putExtras(request)
                .putExtra("com.pelveren.claudia.extra.ERROR_MESSAGE", message));
    }

    private void broadcast(Intent intent) {
        intent.addCategory("android.intent.category.DEFAULT");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
