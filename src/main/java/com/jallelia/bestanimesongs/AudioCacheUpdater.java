package com.jallelia.bestanimesongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Records a finished download in the cache file it was started for (AUDIO_CACHE_FILENAME), in the
 * foreground: KEY is marked downloaded at PATH in the map registered under that name, or else in
 * the file's own content, and the file is saved. SAVED or ERROR carry the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED =
            "com.jallelia.bestanimesongs.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String EXTRA = "com.jallelia.bestanimesongs.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.enterForeground(this);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Any other action ends here without a broadcast.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) return;
        final String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        final String link = intent.getStringExtra(EXTRA + "KEY");
        String result = "SAVED";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            // With no map registered, the file's own content is read and written back. A missing
            // or unreadable file ends in ERROR.
            if (cache == null) cache = AudioCacheMap.read(this, fileName, AudioCacheService.getMaxCacheSize());
            // Path and completion are set before the state, so a status listener notified of
            // DOWNLOADED already sees isFilePresent true.
            cache.setPath(link, intent.getStringExtra(EXTRA + "PATH"));
            cache.setCompleted(link, true);
            cache.setState(link, CacheItem.State.DOWNLOADED);
            cache.write(this, fileName);
        } catch (final IOException | JSONException e) {
            result = "ERROR";
        }
        final Intent broadcast = new Intent("com.jallelia.bestanimesongs.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Every request extra, KEY and PATH included, is echoed so receivers can match the
        // broadcast to its download.
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
