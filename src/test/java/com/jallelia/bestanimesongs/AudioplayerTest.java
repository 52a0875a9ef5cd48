/*
 * Launches AudioplayerActivity subclasses under Robolectric, with CacheHost answering their bind
 * and SongServer serving the songs, and checks what their track grids show and do.
 * showsTracksAndDetails runs once per subclass: it waits for three tracks, points the first
 * track's cache entry at a tagged MP3, and compares the details dialog with text listing the tags
 * that subclass shows. launchWith writes a playlist file for one subclass so that the tap and
 * long-press tests choose its links. The helpers poll through host.until because the results
 * arrive later.
 */
package com.jallelia.bestanimesongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The five player screens from launch, as CacheHost hosts them, with songs from a server on
 * 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerTest {
    private SongServer server;
    private CacheHost host;

    @Before
    public void setUp() throws Exception {
        server = new SongServer();
        host = new CacheHost();
        host.answerBind();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void player1590319256ShowsTracksAndDetails() throws Exception {
        // Each expected text follows the "Title:" line. It lists only the tags that screen shows
        // and ends with either the source link or the description.
        showsTracksAndDetails(Audioplayer_1590319256_e023bcbfc1.class, "Artist: Artist A\nLicense: CC BY\n"
                + "License URL: https://license.example.org/\nSource: https://songs.example.org/opening-1.mp3");
    }

    @Test
    public void player1590320028ShowsTracksAndDetails() throws Exception {
        showsTracksAndDetails(Audioplayer_1590320028_5d50326af7.class, "Artist: Artist A\nAlbum: Album B\n"
                + "Genre: Soundtrack\nSource: https://songs.example.org/opening-1.mp3");
    }

    @Test
    public void player1590597338ShowsTracksAndDetails() throws Exception {
        showsTracksAndDetails(Audioplayer_1590597338_686b661c78.class, "Artist: Artist A\nAlbum: Album B\n"
                + "Genre: Soundtrack\nSource: https://songs.example.org/opening-1.mp3");
    }

    @Test
    public void player1590619222ShowsTracksAndDetails() throws Exception {
        showsTracksAndDetails(Audioplayer_1590619222_1b61c17043.class, "Artist: Artist A\nAlbum: Album B\n"
                + "Year: 2020\nSource: https://songs.example.org/opening-1.mp3");
    }

    @Test
    public void player1590620164ShowsTracksAndDetails() throws Exception {
        showsTracksAndDetails(Audioplayer_1590620164_162d045074.class, "Artist: Artist A\nAlbum: Album B\n"
                + "Genre: Soundtrack\nDescription: First opening theme");
    }

    @Test
    public void aTapDownloadsAndPlaysTheTrackOrTellsWhyNot() throws Exception {
        // The titles follow position, so the links become One, the text/html page and Two.
        final AudioplayerActivity activity = launchWith(server.url("/one.mp3"), server.url("/page"), server.url("/two.mp3"));
        assertEquals("Test songs", activity.getTitle());

        // A tap downloads the track and passes a play intent whose EXTRA_FILE holds the server's
        // bytes. Only the tapped cell becomes activated.
        activity.grid.getChildAt(0).performClick();
        host.until(() -> host.played.size() == 1 && activity.grid.getChildAt(0).isActivated());
        assertEquals("One", host.played.get(0).getStringExtra(AudioService.EXTRA_TITLE));
        assertArrayEquals(SongServer.ONE,
                Files.readAllBytes(Paths.get(host.played.get(0).getStringExtra(AudioService.EXTRA_FILE))));
        assertFalse(activity.grid.getChildAt(1).isActivated());

        // The page link is refused as text/html, and the tap ends in a toast carrying that refusal
        // message.
        activity.grid.getChildAt(1).performClick();
        assertEquals("Download refused: text/html", toast(1));

        // With no active network the lookup fails at once, so the toast is lookup_not_connected
        // and nothing more is played.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.grid.getChildAt(2).performClick();
        assertEquals(activity.getString(R.string.lookup_not_connected), toast(2));
        assertEquals(1, host.played.size());
    }

    @Test
    public void aLongPressShowsTheDetailsThatCanBeHad() throws Exception {
        final AudioplayerActivity activity = launchWith(server.url("/one.mp3"), server.url("/two.mp3"));

        // Before a track is cached, dialog 2 shows only its title and source, and dialog 3 never
        // appears.
        activity.grid.getChildAt(0).performLongClick();
        assertEquals("Title: One\nSource: " + server.url("/one.mp3"), dialogText(activity));
        assertNull(shadowOf(activity).getDialogById(3));
        ((AlertDialog) shadowOf(activity).getDialogById(2)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.until(() -> shadowOf(activity).getDialogById(2) == null);
        activity.grid.getChildAt(1).performLongClick();
        assertEquals("Title: Two\nSource: " + server.url("/two.mp3"), dialogText(activity));

        // Once two.mp3 has been downloaded and played, a long press gives the
        // unable_to_get_track_info toast rather than a dialog.
        activity.grid.getChildAt(1).performClick();
        host.until(() -> host.played.size() == 1);
        activity.grid.getChildAt(1).performLongClick();
        assertEquals(activity.getString(R.string.unable_to_get_track_info), toast(1));
        assertNull(shadowOf(activity).getDialogById(3));
    }

    private void showsTracksAndDetails(final Class<? extends AudioplayerActivity> type, final String details)
            throws Exception {
        final AudioplayerActivity activity = launch(type, 3);
        assertEquals("Opening 1", ((TextView) activity.grid.getChildAt(0)).getText());
        assertEquals("Opening 2", ((TextView) activity.grid.getChildAt(1)).getText());
        assertEquals("Ending 1", ((TextView) activity.grid.getChildAt(2)).getText());

        final String link = "https://songs.example.org/opening-1.mp3";
        // The cache is registered under the subclass's simple name plus ".cache". Its entry for
        // the first link is pointed at the tagged song and marked completed, so the long press
        // reads those tags.
        final AudioCacheMap cache = AudioCacheService.getCache(type.getSimpleName() + ".cache");
        cache.setPath(link, taggedSong());
        cache.setCompleted(link, true);
        activity.grid.getChildAt(0).performLongClick();
        assertEquals("Title: Opening 1\n" + details, dialogText(activity));
    }

    /** Launches the 1590597338 screen on a saved playlist of the given links. */
    private AudioplayerActivity launchWith(final String... links) throws Exception {
        final Playlist playlist = new Playlist("test", "Test songs");
        final String[] titles = {"One", "Two", "Three"};
        for (int i = 0; i < links.length; i++) {
            playlist.tracks.add(new AudioItem(titles[i], links[i], "", "audio/mpeg"));
        }
        // The file name is the screen's simple name plus ".playlist", so that screen loads these
        // links.
        new Playlist.PlaylistLoader(playlist).write(host.app, "Audioplayer_1590597338_686b661c78.playlist");
        return launch(Audioplayer_1590597338_686b661c78.class, links.length);
    }

    private AudioplayerActivity launch(final Class<? extends AudioplayerActivity> type, final int tracks)
            throws Exception {
        // setup runs the activity's lifecycle, but the grid fills later, so launch waits for the
        // expected number of cells.
        final AudioplayerActivity activity = Robolectric.buildActivity(type).setup().get();
        host.until(() -> activity.grid.getChildCount() == tracks);
        return activity;
    }

    private String dialogText(final AudioplayerActivity activity) throws Exception {
        // Waits until dialog 2 exists and is showing, then reads its message view.
        host.until(() -> shadowOf(activity).getDialogById(2) != null && shadowOf(activity).getDialogById(2).isShowing());
        final Dialog dialog = shadowOf(activity).getDialogById(2);
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Waits for the toast of that count and gives its text. */
    private String toast(final int count) throws Exception {
        // The count is the running total of toasts in the test, so toast(2) waits for the second
        // one.
        host.until(() -> ShadowToast.shownToastCount() == count);
        return ShadowToast.getTextOfLatestToast();
    }

    /** An MP3 file of a few silent frames with an ID3v2 tag. */
    private static String taggedSong() throws Exception {
        // Writes ten copies of one 417-byte buffer with only its first three bytes set. Mp3File
        // parses them, and save writes a copy carrying the ID3v24 tag to a new temporary file
        // whose path is returned.
        final File frames = File.createTempFile("frames", ".mp3");
        final byte[] frame = new byte[417];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        try (FileOutputStream out = new FileOutputStream(frames)) {
            for (int i = 0; i < 10; i++) out.write(frame);
        }
        final Mp3File mp3 = new Mp3File(frames.getPath());
        final ID3v24Tag tag = new ID3v24Tag();
        tag.setArtist("Artist A");
        tag.setAlbum("Album B");
        tag.setGenreDescription("Soundtrack");
        tag.setYear("2020");
        tag.setCopyright("CC BY");
        tag.setCopyrightUrl("https://license.example.org/");
        mp3.setId3v2Tag(tag);
        final File song = File.createTempFile("song", ".mp3");
        mp3.save(song.getPath());
        return song.getPath();
    }
}
