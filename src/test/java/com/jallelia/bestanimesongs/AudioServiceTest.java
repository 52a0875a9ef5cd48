/*
 * Checks that AudioService, started with a play intent, plays the given file through its
 * MediaPlayer and shows a foreground notification titled with the track and captioned with the
 * loaded playlist's title.
 */
package com.jallelia.bestanimesongs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    @Test
    public void playsTheFileItIsGivenUnderThePlaylistTitle() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final File song = new File(app.getCacheDir(), "opening-1.mp3");
        song.createNewFile();
        // ShadowMediaPlayer needs media info (a duration of 1000 and no preparation delay)
        // registered for this data source before it can prepare and start. The empty file only
        // supplies the path.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The playlist is handed over before the service starts, and its title becomes the
        // notification's text.
        AudioService.onPlaylistLoaded(new Playlist("anime", "Best anime songs"));

        final AudioService service = Robolectric.buildService(AudioService.class,
                AudioService.createPlayIntent(app, song.getPath(), "Opening 1")).create().startCommand(0, 1).get();

        final ShadowMediaPlayer player = Shadow.extract(service.mediaPlayer);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals(DataSource.toDataSource(song.getPath()), player.getDataSource());
        final Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Opening 1", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Best anime songs", notification.extras.getString(Notification.EXTRA_TEXT));
    }
}
