/*
 * Connects the shared player screen to one playlist manager's playlist and keeps six info values
 * for the current track. The base class is built with this manager's action prefix and track-info
 * string, and it asks the factory methods for listener and task objects bound to this activity.
 * The lookup listener sends matches to onTrackMatched and stores selected status messages.
 * InfoListener and NoInfoTask both drop dialog 3, fill the info fields, set trackInfoLoaded and
 * open dialog 2. InfoErrorTask drops dialog 3 and shows a long toast instead.
 */
package com.jallelia.bestanimesongs;

import android.content.Intent;
import android.widget.Toast;

/**
 * A player screen on the playlist of Audioplayer_1590597338_686b661c78_PlaylistManager.
 */
public class Audioplayer_1590597338_686b661c78 extends AudioplayerActivity {
    /**
     * Returned by getLookupMessage. It is set only from statuses with code -3 or -1 and stays null
     * until one arrives.
     */
    String lookupError;
    /**
     * Filled only by InfoListener and NoInfoTask. infoComment is an empty string on every path
     * that writes it.
     */
    String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoSource;
    /**
     * Set once dialog 2 holds a track's details.
     */
    boolean trackInfoLoaded;

    public Audioplayer_1590597338_686b661c78() {
        super(Audioplayer_1590597338_686b661c78_PlaylistManager.getActionPrefix(), R.string.track_info_1590597338);
    }

    @Override
    Intent createLoadIntent(final String fileName) {
        return Audioplayer_1590597338_686b661c78_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1590597338_686b661c78_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(final Playlist playlist) {
        Audioplayer_1590597338_686b661c78_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String getLookupMessage() {
        return lookupError;
    }

    @Override
    Object[] getInfoValues() {
        // Each call returns a fresh array of the current field values, in the order title, artist,
        // album, genre, comment, source. All six are null before the first info arrives.
        return new Object[] {infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoSource};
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

    static final class LookupListener implements TrackLookup.TrackLookupListener
    {
        /**
         * Both references are fixed at construction, so each listener reports for exactly one
         * AudioItem.
         */
        final Audioplayer_1590597338_686b661c78 outer;
        final AudioItem item;

        LookupListener(final Audioplayer_1590597338_686b661c78 outer, final AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onLoaded(final TrackMatch trackMatch) {
            this.outer.onTrackMatched(this.item, trackMatch);
        }

        @Override
        public final void onStatus(final String message, final int code) {
            // Codes other than -3 and -1 leave lookupError unchanged. A second matching status
            // replaces the first message.
            if (code == -3 || code == -1) {
                this.outer.lookupError = message;
            }
        }
    }

    static final class InfoListener implements TrackInfoListener
    {
        final Audioplayer_1590597338_686b661c78 outer;
        final AudioItem item;

        InfoListener(final Audioplayer_1590597338_686b661c78 outer, final AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackInfo trackInfo) {
            // Dialog 3 is removed before anything else, just as in NoInfoTask and InfoErrorTask.
            this.outer.removeDialog(3);
            this.outer.updateDrawableState();
            // The title comes from the item, not the lookup, so it is filled even when trackInfo
            // is null.
            this.outer.infoTitle = this.item.title;
            if (trackInfo != null) {
                this.outer.infoArtist = trackInfo.artist;
                this.outer.infoAlbum = trackInfo.album;
                this.outer.infoGenre = trackInfo.genre;
            }
            else {
                // With no trackInfo these three become empty strings, never null, which gives the
                // same values NoInfoTask writes.
                this.outer.infoArtist = "";
                this.outer.infoAlbum = "";
                this.outer.infoGenre = "";
            }
            // Comment and source do not depend on trackInfo: the comment is always empty and the
            // source always comes from the item.
            this.outer.infoComment = "";
            this.outer.infoSource = this.item.source;
            this.outer.populateUi();
            // The flag becomes true after populateUi and before dialog 2 is shown.
            this.outer.trackInfoLoaded = true;
            this.outer.buildTextExclusionRegex();
            this.outer.showDialog(2);
        }
    }

    static final class NoInfoTask implements Runnable
    {
        final Audioplayer_1590597338_686b661c78 outer;
        final AudioItem item;

        NoInfoTask(final Audioplayer_1590597338_686b661c78 outer, final AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void run() {
            this.outer.removeDialog(3);
            this.outer.updateDrawableState();
            // The regex is built before the fields are set here, whereas InfoListener builds it
            // after setting them.
            this.outer.buildTextExclusionRegex();
            // Title and source come from the item, and the other four fields are emptied.
            this.outer.infoTitle = this.item.title;
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoGenre = "";
            this.outer.infoComment = "";
            this.outer.infoSource = this.item.source;
            this.outer.populateUi();
            this.outer.trackInfoLoaded = true;
            this.outer.showDialog(2);
        }
    }

    static final class InfoErrorTask implements Runnable
    {
        final Audioplayer_1590597338_686b661c78 outer;

        InfoErrorTask(final Audioplayer_1590597338_686b661c78 outer) {
            this.outer = outer;
        }

        @Override
        public final void run() {
            // Neither the info fields nor trackInfoLoaded change on this path, and dialog 2 is not
            // opened.
            this.outer.removeDialog(3);
                Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
