package com.jallelia.bestanimesongs;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that app-private file, in the foreground:
 * SAVED, CANCELLED when no map is registered under the name, or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.jallelia.bestanimesongs.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Shows the notification of a service that AudioCacheService starts in the foreground, on the
     * audio_cache channel that AudioCacheService creates.
     */
    static void enterForeground(final Service service) {
        // The channel has to exist on Android O and later before this is posted. AudioCacheUpdater
        // uses the same id, so both services share one notification.
        service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.status_saving))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any intent is handled, since a service started in the foreground has to call
        // startForeground promptly.
        enterForeground(this);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        final AudioCacheMap cache = AudioCacheService.getCache(fileName);
        String result = "SAVED";
        // With no map registered there is nothing to write, and the file is left as it was.
        if (cache == null) {
            result = "CANCELLED";
        } else {
            try {
                cache.write(this, fileName);
            } catch (final IOException | JSONException e) {
                result = "ERROR";
            }
        }
        // Receivers tell the outcome by the last part of the action and the file by FILENAME.
        final Intent broadcast = new Intent("com.jallelia.bestanimesongs.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
