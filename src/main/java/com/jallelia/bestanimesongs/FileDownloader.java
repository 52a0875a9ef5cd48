/*
 * Runs each download request on the IntentService worker thread, one after another, and streams
 * the response body into the target file. A CANCEL intent is handled twice: onStartCommand marks
 * its link on the calling thread, so a transfer already running stops at its next read, and
 * onHandleIntent removes the mark once the cancel reaches the front of the queue. Each stage is
 * announced through a local broadcast built by result, which copies all the request's extras so
 * receivers can tell which request it belongs to. A non-200 response, a refused content type or an
 * IO failure ends in an ERROR broadcast with a message.
 */
package com.jallelia.bestanimesongs;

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
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, reporting DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR as local broadcasts that carry the request's extras.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.jallelia.bestanimesongs.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.jallelia.bestanimesongs.FileDownloader.broadcast.";
    private static final String EXTRA = "com.jallelia.bestanimesongs.extra.";
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /**
     * Links whose transfer is to stop. A CANCEL adds its link at once and removes it when it comes
     * out of the queue, after every transfer of the link queued before it.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs before the intent is queued, so the mark is seen by a read loop that is
        // already busy with an earlier request for the same link.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String link = intent.getStringExtra(EXTRA + "FROM_URI");
        // A dequeued cancel only unmarks its link. A request for the same link queued after the
        // cancel therefore downloads normally.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.remove(link);
            return;
        }
        final File target = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        send(result("DOWNLOADING", intent));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(link).openConnection();
            final String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            // Any code other than 200, including other 2xx codes, is reported as an error with the
            // code in the message.
            final int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                sendError(intent, getString(R.string.download_http_error, code));
                return;
            }
            final String type = connection.getContentType();
            final List<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any ';' is compared, after trimming and lowercasing:
            // "Audio/MPEG; charset=x" becomes "audio/mpeg". List entries must be lowercase to
            // match.
            if (type != null && refused != null
                    && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                sendError(intent, getString(R.string.download_refused_type, type));
                return;
            }
            // getContentLength returns -1 when the server gives no length, and that value is
            // passed on unchanged as TOTAL_BYTES.
            final long total = connection.getContentLength();
            final InputStream in = connection.getInputStream();
            final OutputStream out = new FileOutputStream(target);
            try {
                final byte[] buffer = new byte[8192];
                long done = 0;
                long lastProgress = 0;
                // The cancel mark is checked before every read, so a cancel takes effect within
                // one 8192-byte read.
                for (int n; !cancelled.contains(link) && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    final long now = System.currentTimeMillis();
                    // lastProgress starts at 0, so the first chunk always sends PROGRESS. After
                    // that a report goes out at most every 250 ms, so the last bytes may go
                    // unreported before DOWNLOADED.
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = now;
                        send(result("PROGRESS", intent)
                                .putExtra(EXTRA + "PROGRESS_BYTES", done)
                                .putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // A cancel that arrives after the final read still counts: the complete file is
            // deleted and CANCELLED is sent instead of DOWNLOADED.
            if (cancelled.contains(link)) {
                target.delete();
                send(result("CANCELLED", intent));
            } else {
                send(result("DOWNLOADED", intent));
            }
        } catch (final IOException e) {
            // Any partly written file is removed. If the failure came before the file was opened,
            // there is nothing to delete.
            target.delete();
            sendError(intent, getString(R.string.download_failed, e.toString()));
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * The action is the broadcast prefix plus the stage name, for example the prefix followed by
     * "PROGRESS". Copying every request extra sends FROM_URI and TO_PATH back to the receiver.
     */
    private Intent result(final String name, final Intent request) {
        final Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request.getExtras());
        return intent;
    }

    private void sendError(final Intent request, final String message) {
        send(result("ERROR", request).putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void send(final Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
