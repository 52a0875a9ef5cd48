package com.jallelia.bestanimesongs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Looks a track up in the audio cache, asking the cache to download its link when the file is not
 * there yet, and tells its listener the local file, or why there is none.
 */
public class TrackLookup extends BroadcastReceiver {
    /**
     * These prefixes must match the cache's broadcast action and extra names exactly, or no
     * broadcast will match.
     */
    private static final String BROADCAST = "com.jallelia.bestanimesongs.AudioCache.broadcast.";
    private static final String EXTRA = "com.jallelia.bestanimesongs.extra.";

    public interface TrackLookupListener {
        /**
         * The track's local file, or null when there is none; a null always follows onStatus.
         */
        void onLoaded(TrackMatch match);

        /**
         * code -1: the download was refused (no connection); -3: the download failed.
         */
        void onStatus(String message, int code);
    }

    private final Context context;
    private final AudioItem item;
    private final TrackLookupListener listener;

    public TrackLookup(final Context context, final AudioItem item, final TrackLookupListener listener) {
        this.context = context;
        this.item = item;
        this.listener = listener;
    }

    /**
     * Starts the lookup; the answer comes on the main thread. A file already cached comes back as
     * ALREADY_IN_CACHE, a new download as DOWNLOADED.
     */
    public void start(final AudioCacheApi cache) {
        final IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addAction(BROADCAST + "DOWNLOADED");
        filter.addAction(BROADCAST + "ALREADY_IN_CACHE");
        filter.addAction(BROADCAST + "ERROR");
        // Registration must come before download. LocalBroadcastManager resolves receivers when a
        // broadcast is sent, so a reply sent at once would otherwise be missed.
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
        // A missing cache and a refused download are treated the same: code -1, followed by
        // onLoaded(null).
        if (cache == null || !cache.download(item.source, false, false, null)) {
            finish(context.getString(R.string.lookup_not_connected), -1);
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Errors are matched by FILE and successes by FROM_URI. A broadcast for any other link is
        // ignored, and the receiver stays registered.
        if ((BROADCAST + "ERROR").equals(intent.getAction())) {
            // A download's error names its link in FILE and carries ERROR_MESSAGE.
            if (!item.source.equals(intent.getStringExtra(EXTRA + "FILE"))) return;
            final String message = intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
            // A missing or empty error message falls back to the lookup_failed text.
            finish(message == null || message.length() == 0 ? context.getString(R.string.lookup_failed) : message, -3);
        } else if (item.source.equals(intent.getStringExtra(EXTRA + "FROM_URI"))) {
            // Unregistering before answering means each lookup answers once. A later broadcast for
            // the same link is not seen.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            listener.onLoaded(new TrackMatch(item.source, intent.getStringExtra(EXTRA + "TO_PATH")));
        }
    }

    private void finish(final String message, final int code) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        // onStatus always comes before onLoaded(null), the order the listener's contract states.
        listener.onStatus(message, code);
        listener.onLoaded(null);
    }
}
