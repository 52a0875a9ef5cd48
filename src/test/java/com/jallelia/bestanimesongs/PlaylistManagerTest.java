/*
 * Runs the same round trip once for each of six playlist manager services. Each parameter row
 * supplies the class and method references for loading, setting and getting the playlist and
 * reading the status, because the managers name these differently, such as setLoadedPlaylist
 * against setCurrentPlaylist, and readStatus against getStatus. The test calls onStartCommand
 * directly and checks each answer through PlaylistBroadcasts. It covers a missing file, a broken
 * file, EXPAND with saving, a reload that must bring back the saved fields and tracks, and
 * requests sent after CANCEL.
 */
package com.jallelia.bestanimesongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Each playlist manager's round trip through its own intents: LOAD of a missing file and of one
 * that holds no playlist, EXPAND and save of a base playlist, LOAD of the saved file, then requests
 * after a CANCEL.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The service class under test; both the service and the broadcast prefix are built from it.
     */
    private final Class<? extends Service> manager;
    private final BiFunction<Context, String, Intent> loadIntent;
    private final Consumer<Playlist> setPlaylist;
    private final Supplier<Playlist> getPlaylist;
    private final Function<ContextWrapper, PlaylistStatus> readStatus;

    /**
     * The name is only the label of the run, shown through "{0}" in the parameters' name pattern.
     */
    public PlaylistManagerTest(final String name, final Class<? extends Service> manager,
                               final BiFunction<Context, String, Intent> loadIntent, final Consumer<Playlist> setPlaylist,
                               final Supplier<Playlist> getPlaylist, final Function<ContextWrapper, PlaylistStatus> readStatus) {
        this.manager = manager;
        this.loadIntent = loadIntent;
        this.setPlaylist = setPlaylist;
        this.getPlaylist = getPlaylist;
        this.readStatus = readStatus;
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // Each row matches the constructor's parameter order; the casts give the method references
        // their target types inside the Object array.
        return Arrays.asList(new Object[][] {
            {"1590312254", Audioplayer_1590312254_ca222739ac_PlaylistManager.class,
                (BiFunction<Context, String, Intent>) Audioplayer_1590312254_ca222739ac_PlaylistManager::createLoadIntent,
                (Consumer<Playlist>) Audioplayer_1590312254_ca222739ac_PlaylistManager::setLoadedPlaylist,
                (Supplier<Playlist>) Audioplayer_1590312254_ca222739ac_PlaylistManager::getLoadedPlaylist,
                (Function<ContextWrapper, PlaylistStatus>) Audioplayer_1590312254_ca222739ac_PlaylistManager::readStatus},
            {"1590319256", Audioplayer_1590319256_e023bcbfc1_PlaylistManager.class,
                (BiFunction<Context, String, Intent>) Audioplayer_1590319256_e023bcbfc1_PlaylistManager::createLoadIntent,
                (Consumer<Playlist>) Audioplayer_1590319256_e023bcbfc1_PlaylistManager::setLoadedPlaylist,
                (Supplier<Playlist>) Audioplayer_1590319256_e023bcbfc1_PlaylistManager::getLoadedPlaylist,
                (Function<ContextWrapper, PlaylistStatus>) Audioplayer_1590319256_e023bcbfc1_PlaylistManager::getStatus},
            {"1590320028", Audioplayer_1590320028_5d50326af7_PlaylistManager.class,
                (BiFunction<Context, String, Intent>) Audioplayer_1590320028_5d50326af7_PlaylistManager::createLoadIntent,
                (Consumer<Playlist>) Audioplayer_1590320028_5d50326af7_PlaylistManager::setCurrentPlaylist,
                (Supplier<Playlist>) Audioplayer_1590320028_5d50326af7_PlaylistManager::getCurrentPlaylist,
                (Function<ContextWrapper, PlaylistStatus>) Audioplayer_1590320028_5d50326af7_PlaylistManager::getStatus},
            {"1590597338", Audioplayer_1590597338_686b661c78_PlaylistManager.class,
                (BiFunction<Context, String, Intent>) Audioplayer_1590597338_686b661c78_PlaylistManager::createLoadIntent,
                (Consumer<Playlist>) Audioplayer_1590597338_686b661c78_PlaylistManager::setCurrentPlaylist,
                (Supplier<Playlist>) Audioplayer_1590597338_686b661c78_PlaylistManager::getCurrentPlaylist,
                (Function<ContextWrapper, PlaylistStatus>) Audioplayer_1590597338_686b661c78_PlaylistManager::getStatus},
            {"1590619222", Audioplayer_1590619222_1b61c17043_PlaylistManager.class,
                (BiFunction<Context, String, Intent>) Audioplayer_1590619222_1b61c17043_PlaylistManager::createLoadIntent,
                (Consumer<Playlist>) Audioplayer_1590619222_1b61c17043_PlaylistManager::setLoadedPlaylist,
                (Supplier<Playlist>) Audioplayer_1590619222_1b61c17043_PlaylistManager::getLoadedPlaylist,
                (Function<ContextWrapper, PlaylistStatus>) Audioplayer_1590619222_1b61c17043_PlaylistManager::readStatus},
            {"1590620164", Audioplayer_1590620164_162d045074_PlaylistManager.class,
                (BiFunction<Context, String, Intent>) Audioplayer_1590620164_162d045074_PlaylistManager::createLoadIntent,
                (Consumer<Playlist>) Audioplayer_1590620164_162d045074_PlaylistManager::setCurrentPlaylist,
                (Supplier<Playlist>) Audioplayer_1590620164_162d045074_PlaylistManager::getCurrentPlaylist,
                (Function<ContextWrapper, PlaylistStatus>) Audioplayer_1590620164_162d045074_PlaylistManager::readStatus},
        });
    }

    @Test
    public void loadsExpandsSavesAndLoadsAgain() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // Registered before any request is sent, so no broadcast is missed.
        final PlaylistBroadcasts broadcasts = new PlaylistBroadcasts(app, manager);
        final Service service = Robolectric.buildService(manager).create().get();

        // No file has been written under this name yet, so the load ends in NOT_FOUND.
        service.onStartCommand(loadIntent.apply(app, "anime.playlist"), 0, 1); 
        assertEquals("PLAYLIST_NOT_LOADED", broadcasts.next());
        assertEquals("NOT_FOUND", broadcasts.status());

        // The file exists but its first line is text and its body an empty JSON object, so the
        // load ends in ERROR_LOADING instead of NOT_FOUND.
        try (FileOutputStream out = app.openFileOutput("broken.playlist", 0)) {
            out.write("no playlist here\n{}".getBytes(StandardCharsets.UTF_8));
        }
        service.onStartCommand(loadIntent.apply(app, "broken.playlist"), 0, 1);
        assertEquals("PLAYLIST_NOT_LOADED", broadcasts.next());
        assertEquals("ERROR_LOADING", broadcasts.status());

        // Author and genre are set so the reload can show that they survive the save.
        final Playlist base = new Playlist("anime", "Best anime songs");
        base.author = "Jallelia";
        base.genre = "Anime";
        setPlaylist.accept(base);
        // The same intent is sent again after the cancel; with SAVE_AFTER_EXPANDING and a file
        // name, one request yields two broadcasts.
        final Intent expand = broadcasts.action("EXPAND")
                .putExtra("com.jallelia.bestanimesongs.PlaylistManager.extra.FILES_RES_ID", R.array.playlist_files)
                .putExtra("com.jallelia.bestanimesongs.PlaylistManager.extra.TITLES_RES_ID", R.array.playlist_titles)
                .putExtra("com.jallelia.bestanimesongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra("com.jallelia.bestanimesongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(PlaylistBroadcasts.EXTRA_FILENAME, "anime.playlist")
                .putExtra("com.jallelia.bestanimesongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        service.onStartCommand(expand, 0, 2);
        // The expand broadcast must arrive before the save broadcast.
        assertEquals("PLAYLIST_EXPANDED", broadcasts.next());
        assertEquals("PLAYLIST_SAVED", broadcasts.next());
        assertTrue(new File(app.getFilesDir(), "anime.playlist").isFile());
        // After the save the stored status reads SAVED.
        assertEquals(PlaylistStatus.SAVED, readStatus.apply(app));

        // Clearing the playlist makes the values checked below come from the file, not from the
        // base object still held.
        setPlaylist.accept(null);
        service.onStartCommand(loadIntent.apply(app, "anime.playlist"), 0, 3);
        assertEquals("PLAYLIST_LOADED", broadcasts.next());
        final Playlist loaded = getPlaylist.get();
        assertEquals("Best anime songs", loaded.title);
        assertEquals("Jallelia", loaded.author);
        assertEquals("Anime", loaded.genre);
        // The list holds three titles, so this also shows that the titles array has exactly three
        // entries, each kept in order.
        assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.playlist_titles)),
                Arrays.asList(loaded.tracks.get(0).title, loaded.tracks.get(1).title, loaded.tracks.get(2).title));
        // Each track's source comes from the files array at the same index.
        assertEquals(app.getResources().getStringArray(R.array.playlist_files)[1], loaded.tracks.get(1).source);
        assertEquals(PlaylistStatus.FRESH, readStatus.apply(app));
        // A successful load carries no status extra, while its stored status reads FRESH.
        assertNull(broadcasts.last.getStringExtra(PlaylistBroadcasts.EXTRA_STATUS));

        // After a cancel each later request ends in one error that tells it was cancelled.
        service.onStartCommand(broadcasts.action("CANCEL"), 0, 4);
        // Both requests come after CANCEL, so each ends in its own ERROR.
        service.onStartCommand(expand, 0, 5);
        service.onStartCommand(loadIntent.apply(app, "anime.playlist"), 0, 6);
        // The errors arrive in the order the requests were sent, expand first, then load.
        assertEquals("ERROR", broadcasts.next());
        assertEquals("CANCELLED_EXPANDING", broadcasts.status());
        assertEquals("ERROR", broadcasts.next());
        assertEquals("CANCELLED_LOADING", broadcasts.status());
    }
}
