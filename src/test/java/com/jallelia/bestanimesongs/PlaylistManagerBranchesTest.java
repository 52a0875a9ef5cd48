/*
 * Drives one playlist manager service directly with onStartCommand and reads each outcome from the
 * next broadcast and its status extra. The cases cover a playlist file's age against the MAX_AGE
 * extra, files that hold no playlist, EXPAND with arrays that don't match or with no playlist set,
 * SAVE without a playlist, and the static checks that read the stored status from shared
 * preferences. setUp installs a current playlist before each test, and a test clears it where it
 * needs none.
 */
package com.jallelia.bestanimesongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The branches the playlist managers share, run once through one of them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerBranchesTest {
    /**
     * One day in milliseconds, the unit of the file timestamps and of the max-age extra.
     */
    private static final long DAY = 86400000L;
    private static final String FILE = "anime.playlist";
    private Application app;
    private PlaylistBroadcasts broadcasts;
    private Audioplayer_1590620164_162d045074_PlaylistManager service;
    private int startId;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        broadcasts = new PlaylistBroadcasts(app, Audioplayer_1590620164_162d045074_PlaylistManager.class);
        service = Robolectric.buildService(Audioplayer_1590620164_162d045074_PlaylistManager.class).create().get();
        // EXPAND and SAVE act on this static playlist, so each test starts with one until it sets
        // it to null.
        Audioplayer_1590620164_162d045074_PlaylistManager.setCurrentPlaylist(new Playlist("anime", "Best anime songs"));
    }

    /**
     * A rising startId for each call, then the name of the broadcast that answers it.
     */
    private String send(final Intent intent) throws InterruptedException {
        service.onStartCommand(intent, 0, ++startId);
        return broadcasts.next();
    }

    private void writeFile(final String content) throws Exception {
        // Mode 0 is MODE_PRIVATE, which replaces any earlier content of the file.
        try (FileOutputStream out = app.openFileOutput(FILE, 0)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }

    private Intent load(final long maxAge) {
        return Audioplayer_1590620164_162d045074_PlaylistManager.createLoadIntent(app, FILE)
                .putExtra("com.jallelia.bestanimesongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    }

    private Intent expand(final int titles) {
        return broadcasts.action("EXPAND")
                .putExtra("com.jallelia.bestanimesongs.PlaylistManager.extra.FILES_RES_ID", R.array.playlist_files)
                .putExtra("com.jallelia.bestanimesongs.PlaylistManager.extra.TITLES_RES_ID", titles)
                .putExtra("com.jallelia.bestanimesongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra("com.jallelia.bestanimesongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    }

    @Test
    public void loadChecksTheAgeAgainstTheMaxAge() throws Exception {
        final String json = new Playlist("anime", "Best anime songs").toJson().toString();
        // The file as written here is a millisecond timestamp on its first line and the playlist
        // JSON after it; saved two days ago, it is too old for a one-day max age but loads under
        // three days.
        writeFile((System.currentTimeMillis() - 2 * DAY) + "\n" + json);
        assertEquals("PLAYLIST_NOT_LOADED", send(load(DAY)));
        assertEquals("STALE", broadcasts.status());
        assertEquals("PLAYLIST_LOADED", send(load(3 * DAY)));

        // A timestamp one day ahead is refused as STALE under a one-day max age too, yet a max age
        // of 0 loads it.
        writeFile((System.currentTimeMillis() + DAY) + "\n" + json);
        assertEquals("PLAYLIST_NOT_LOADED", send(load(DAY)));
        assertEquals("STALE", broadcasts.status());
        assertEquals("PLAYLIST_LOADED", send(load(0)));
    }

    @Test
    public void loadRefusesWhatIsNoPlaylist() throws Exception {
        // A valid timestamp followed by text that is no JSON ends in ERROR_LOADING rather than
        // STALE.
        writeFile(System.currentTimeMillis() + "\nno json");
        assertEquals("PLAYLIST_NOT_LOADED", send(load(0)));
        assertEquals("ERROR_LOADING", broadcasts.status());

        // A load with no file name answers with ERROR, not PLAYLIST_NOT_LOADED, though the status
        // is the same ERROR_LOADING.
        assertEquals("ERROR", send(Audioplayer_1590620164_162d045074_PlaylistManager.createLoadIntent(app, "")));
        assertEquals("ERROR_LOADING", broadcasts.status());
    }

    @Test
    public void expandAndSaveNeedAPlaylistAndMatchingArrays() throws Exception {
        // The titles come from a framework array that has nothing to do with the playlist, so they
        // don't match the files, descriptions and track types.
        assertEquals("ERROR", send(expand(android.R.array.emailAddressTypes)));
        assertEquals("ERROR_EXPANDING", broadcasts.status());

        Audioplayer_1590620164_162d045074_PlaylistManager.setCurrentPlaylist(null);
        // Even with matching arrays, expanding fails once no current playlist is set.
        assertEquals("ERROR", send(expand(R.array.playlist_titles)));
        assertEquals("ERROR_EXPANDING", broadcasts.status());

        assertEquals("ERROR", send(broadcasts.action("SAVE").putExtra(PlaylistBroadcasts.EXTRA_FILENAME, FILE)));
        assertEquals("ERROR_SAVING", broadcasts.status());
        // The failed save is also stored, so the static readStatus sees ERROR_SAVING and
        // isSavingOrExpanding reports no save in progress.
        assertEquals(PlaylistStatus.ERROR_SAVING, Audioplayer_1590620164_162d045074_PlaylistManager.readStatus(app));
        assertFalse(Audioplayer_1590620164_162d045074_PlaylistManager.isSavingOrExpanding(app));
    }

    @Test
    public void staticChecksReadTheStoredStatus() {
        // The preferences are named after the manager, without its "_PlaylistManager" suffix, and
        // the status is kept under the key "STATUS".
        final String prefs = "com.jallelia.bestanimesongs.Audioplayer_1590620164_162d045074.PlaylistManager";
        // commit writes synchronously, so the static checks below already read the new value.
        app.getSharedPreferences(prefs, 0).edit().putString("STATUS", "EXPANDING").commit();
        assertTrue(Audioplayer_1590620164_162d045074_PlaylistManager.isExpanding(app));
        assertTrue(Audioplayer_1590620164_162d045074_PlaylistManager.isLoadingOrExpanding(app));
        assertTrue(Audioplayer_1590620164_162d045074_PlaylistManager.isSavingOrExpanding(app));

        app.getSharedPreferences(prefs, 0).edit().putString("STATUS", "LOADING").commit();
        // LOADING counts only for isLoadingOrExpanding, while EXPANDING counted for all three
        // checks.
        assertFalse(Audioplayer_1590620164_162d045074_PlaylistManager.isExpanding(app));
        assertTrue(Audioplayer_1590620164_162d045074_PlaylistManager.isLoadingOrExpanding(app));
        assertFalse(Audioplayer_1590620164_162d045074_PlaylistManager.isSavingOrExpanding(app));
    }
}
