/*
 * Plays one audio file at a time in a started, unbound service. Each PLAY intent resets or creates
 * the single MediaPlayer, loads and prepares the file synchronously, starts it, and then puts the
 * service in the foreground with a notification. The notification's text is the title of the
 * playlist held statically, which the playlist managers set. A file that cannot be played is
 * logged and stops the service, and onDestroy releases the player.
 */
package com.jallelia.bestanimesongs;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.IOException;

/**
 * The player: plays a cached track file with MediaPlayer while a notification shows the track's
 * title and the title of the current playlist.
 */
public class AudioService extends Service {
    private static final String TAG = "AudioService";
    /**
     * onStartCommand acts only on this action.
     */
    static final String ACTION_PLAY = "com.jallelia.bestanimesongs.AudioService.action.PLAY";
    static final String EXTRA_FILE = "com.jallelia.bestanimesongs.AudioService.extra.FILE";
    static final String EXTRA_TITLE = "com.jallelia.bestanimesongs.AudioService.extra.TITLE";
    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    /**
     * The playlist that the playlist managers loaded or expanded last.
     */
    private static volatile Playlist playlist;

    /**
     * Created on the first play, reused through reset() for later ones and released in onDestroy.
     */
    MediaPlayer mediaPlayer;

    static Intent createPlayIntent(final Context context, final String file, final String title) {
        final Intent intent = new Intent(ACTION_PLAY, null, context, AudioService.class);
        intent.putExtra(EXTRA_FILE, file);
        intent.putExtra(EXTRA_TITLE, title);
        return intent;
    }

    /**
     * Loading and expanding both replace the same reference, so the latest call wins; the
     * notification picks it up only at the next play.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(final Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Cannot be bound; it is driven only through start intents.
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A null intent and any other action are ignored, and the service stays started.
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            play(intent.getStringExtra(EXTRA_FILE), intent.getStringExtra(EXTRA_TITLE));
        }
        // The system does not recreate the service after killing its process unless it is started
        // again.
        return START_NOT_STICKY;
    }

    private void play(final String file, final String title) {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        } else {
            // reset() returns the player to its idle state, which setDataSource requires; a player
            // still playing would reject the new source.
            mediaPlayer.reset();
        }
        try {
            mediaPlayer.setDataSource(file);
            // Synchronous prepare blocks the calling main thread until the file is ready.
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (final IOException | RuntimeException e) {
            Log.e(TAG, "Unable to play " + file, e);
            // Leaves the player idle for a later play; stopSelf leads to onDestroy, which releases
            // it.
            mediaPlayer.reset();
            stopSelf();
            return;
        }
        final NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; creating one again with the same id does
        // not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // Reads the volatile field once; with no playlist yet, the notification has no content
        // text.
        final Playlist current = playlist;
        // Foreground begins only after playback has started; each later play replaces the
        // notification under the same id.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(title)
                .setContentText(current != null ? current.title : null)
                .setOngoing(true)
                .build());
    }

    @Override
    public void onDestroy() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }
}
