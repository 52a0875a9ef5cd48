/*
 * Ties the shared player screen to one playlist manager through its loaded-playlist accessors and
 * keeps six info values for a track. The constructor passes the manager's action prefix and a
 * track-info string to the base class. The factory methods give the base class listener and task
 * objects, each holding this activity and, apart from the error task, one AudioItem. Lookup
 * matches flow to onTrackMatched. The info outcomes remove dialog 3, write the fields, set
 * showingTrackInfo and show dialog 2, and the error outcome removes dialog 3 and toasts.
 */
package com.jallelia.bestanimesongs;

import android.content.Intent;
import android.widget.Toast;

/**
 * A player screen on the playlist of Audioplayer_1590619222_1b61c17043_PlaylistManager.
 */
public class Audioplayer_1590619222_1b61c17043 extends AudioplayerActivity {
    /**
     * Set only by statuses with code -3 or -1 and read by getLookupMessage. It stays null until
     * such a status arrives.
     */
    String errorMessage;
    /**
     * This screen keeps a year and a path where the other screens keep a genre and a source.
     * infoComment is always written as an empty string.
     */
    String infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoPath;
    /**
     * Set once dialog 2 holds a track's details.
     */
    boolean showingTrackInfo;

    public Audioplayer_1590619222_1b61c17043() {
        super(Audioplayer_1590619222_1b61c17043_PlaylistManager.getActionPrefix(), R.string.track_info_1590619222);
    }

    @Override
    Intent createLoadIntent(final String fileName) {
        return Audioplayer_1590619222_1b61c17043_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Playlist getPlaylist() {
        // Reads from getLoadedPlaylist and writes through setLoadedPlaylist on the same manager,
        // so both directions share one stored playlist.
        return Audioplayer_1590619222_1b61c17043_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setPlaylist(final Playlist playlist) {
        Audioplayer_1590619222_1b61c17043_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    String getLookupMessage() {
        return errorMessage;
    }

    @Override
    Object[] getInfoValues() {
        // A fresh array of the current values in the order title, artist, album, year, comment,
        // path. Every entry is null before any info arrives.
        return new Object[] {infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoPath};
    }

    @Override
    TrackLookup.TrackLookupListener createLookupListener(final AudioItem item) {
        return new LookupListener(this, item);
    }

    @Override
    TrackInfoListener createInfoListener(final AudioItem item) {
        return new InfoListener(this, item);
    }

    @Override
    Runnable createNoInfoTask(final AudioItem item) {
        return new NoInfoTask(this, item);
    }

    @Override
    Runnable createInfoErrorTask() {
        return new InfoErrorTask(this);
    }

    static final class LookupListener
        implements TrackLookup.TrackLookupListener
    {

        /**
         * The activity and the item are fixed for the listener's life, so each listener reports
         * for the item it was created with.
         */
        final Audioplayer_1590619222_1b61c17043 outer;
        final AudioItem item;

        @Override
        public final void onLoaded(TrackMatch match)
        {
            outer.onTrackMatched(item, match);
        }

        @Override
        public final void onStatus(String message, int code)
        {
            // Any code except -3 and -1 is ignored. A newer matching status overwrites the stored
            // message.
            if(code == -3 || code == -1)
            {
                outer.errorMessage = message;
            }
        }

        LookupListener(Audioplayer_1590619222_1b61c17043 activity, AudioItem audioitem)
        {
            outer = activity;
            item = audioitem;
        }
    }

    static final class InfoListener
        implements TrackInfoListener
    {

        final Audioplayer_1590619222_1b61c17043 outer;
        final AudioItem item;

        @Override
        public final void onTrackInfo(TrackInfo info)
        {
            // Dialog 3 is removed first, as on the no-info and error paths.
            outer.removeDialog(3);
            outer.updateDrawableState();
            // The title is taken from the item, so it is present whether or not info is null.
            outer.infoTitle = item.title;
            if(info != null)
            {
                outer.infoArtist = info.artist;
                outer.infoAlbum = info.album;
                outer.infoYear = info.year;
            } else
            {
                // A null info gives empty strings for artist, album and year, the same values
                // NoInfoTask writes.
                outer.infoArtist = "";
                outer.infoAlbum = "";
                outer.infoYear = "";
            }
            outer.infoComment = "";
            outer.infoPath = item.source;
            outer.populateUi();
            // Set after populateUi and before dialog 2 is requested.
            outer.showingTrackInfo = true;
            outer.buildTextExclusionRegex();
            outer.showDialog(2);
        }

        InfoListener(Audioplayer_1590619222_1b61c17043 activity, AudioItem audioitem)
        {
            outer = activity;
            item = audioitem;
        }
    }

    static final class NoInfoTask
        implements Runnable
    {

        final Audioplayer_1590619222_1b61c17043 outer;
        final AudioItem item;

        @Override
        public final void run()
        {
            outer.removeDialog(3);
            outer.updateDrawableState();
            // On this path buildTextExclusionRegex runs before the fields change, and InfoListener
            // calls it after them.
            outer.buildTextExclusionRegex();
            // Title and path come from the item, and album, artist, year and comment are emptied.
            outer.infoTitle = item.title;
            outer.infoAlbum = "";
            outer.infoArtist = "";
            outer.infoYear = "";
            outer.infoComment = "";
            outer.infoPath = item.source;
            outer.populateUi();
            outer.showingTrackInfo = true;
            outer.showDialog(2);
        }

        NoInfoTask(Audioplayer_1590619222_1b61c17043 activity, AudioItem audioitem)
        {
            outer = activity;
            item = audioitem;
        }
    }

    static final class InfoErrorTask
        implements Runnable
    {

        final Audioplayer_1590619222_1b61c17043 outer;

        @Override
        public final void run()
        {
            // No info fields change and showingTrackInfo keeps its value; only dialog 3 is closed
            // and the toast shown.
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        InfoErrorTask(Audioplayer_1590619222_1b61c17043 activity)
        {
            outer = activity;
        }
    }
}
