/*
 * Binds the shared player screen to one playlist manager and fills a six-value track info set from
 * background lookups. The constructor hands the manager's action prefix and a track-info string to
 * the base class, and the playlist and load intent are routed through that same manager. The base
 * class gets its listeners and tasks from the factory methods; each keeps this activity and, where
 * needed, one AudioItem. A track match goes back through onTrackMatched. InfoListener or
 * NoInfoTask closes dialog 3, writes the six fields, sets trackInfoLoaded and shows dialog 2,
 * while InfoErrorTask only closes dialog 3 and shows a toast.
 */
package com.jallelia.bestanimesongs;

import android.content.Intent;
import android.widget.Toast;

/**
 * A player screen on the playlist of Audioplayer_1590320028_5d50326af7_PlaylistManager.
 */
public class Audioplayer_1590320028_5d50326af7 extends AudioplayerActivity {
    /**
     * Holds the message of the latest lookup status whose code was -3 or -1. It stays null until
     * such a status arrives, and other statuses never clear it.
     */
    String lookupError;
    /**
     * Written only by InfoListener and NoInfoTask. On both paths trackComment is set to an empty
     * string and never to lookup data.
     */
    String trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackSource;
    /**
     * Set once dialog 2 holds a track's details.
     */
    boolean trackInfoLoaded;

    public Audioplayer_1590320028_5d50326af7() {
        super(Audioplayer_1590320028_5d50326af7_PlaylistManager.getActionPrefix(), R.string.track_info_1590320028);
    }

    @Override
    Intent createLoadIntent(final String fileName) {
        return Audioplayer_1590320028_5d50326af7_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1590320028_5d50326af7_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(final Playlist playlist) {
        Audioplayer_1590320028_5d50326af7_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String getLookupMessage() {
        return lookupError;
    }

    @Override
    Object[] getInfoValues() {
        // A new array is built on each call, so it reflects the fields at that moment. Before any
        // info has arrived, all six entries are null.
        return new Object[] {trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackSource};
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

    static final class LookupListener implements TrackLookup.TrackLookupListener {

        LookupListener(Audioplayer_1590320028_5d50326af7 activity, AudioItem audioItem) {
            outer = activity;
            item = audioItem;
        }

        @Override
        public final void onLoaded(TrackMatch match) {
            outer.onTrackMatched(item, match);
        }

        @Override
        public final void onStatus(String message, int errorCode) {
            // Only codes -3 and -1 store the message, and any other code is ignored. A later
            // matching status overwrites the earlier message.
            if (errorCode == -3 || errorCode == -1) {
                outer.lookupError = message;
            }
        }

        private final Audioplayer_1590320028_5d50326af7 outer;
        private final AudioItem item;
    }

    static final class InfoListener implements TrackInfoListener {

        InfoListener(Audioplayer_1590320028_5d50326af7 activity, AudioItem audioItem) {
            outer = activity;
            item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            // Each of the three outcome tasks starts by removing dialog 3, whatever the lookup
            // result.
            outer.removeDialog(3);
            outer.updateDrawableState();
            // Title and source come from the AudioItem even when info is null. Only artist, album
            // and genre depend on the lookup result.
            outer.trackTitle = item.title;
            if (info != null) {
                outer.trackArtist = info.artist;
                outer.trackAlbum = info.album;
                outer.trackGenre = info.genre;
            }
            else {
                // A null result gives empty strings rather than nulls, the same values NoInfoTask
                // writes.
                outer.trackArtist = "";
                outer.trackAlbum = "";
                outer.trackGenre = "";
            }
            outer.trackComment = "";
            outer.trackSource = item.source;
            outer.populateUi();
            // The flag is set after populateUi and before showDialog(2), so it is already true
            // when dialog 2 is requested.
            outer.trackInfoLoaded = true;
            outer.buildTextExclusionRegex();
            outer.showDialog(2);
        }

        private final Audioplayer_1590320028_5d50326af7 outer;
        private final AudioItem item;
    }

    static final class NoInfoTask implements Runnable {

        NoInfoTask(Audioplayer_1590320028_5d50326af7 activity, AudioItem audioItem) {
            outer = activity;
            item = audioItem;
        }

        @Override
        public final void run() {
            outer.removeDialog(3);
            outer.updateDrawableState();
            // Here buildTextExclusionRegex runs before the fields are written, while InfoListener
            // calls it after them.
            outer.buildTextExclusionRegex();
            // Writes the same values as InfoListener's null-info branch: title and source from the
            // item, and every other field empty.
            outer.trackTitle = item.title;
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackGenre = "";
            outer.trackComment = "";
            outer.trackSource = item.source;
            outer.populateUi();
            outer.trackInfoLoaded = true;
            outer.showDialog(2);
        }

        private final Audioplayer_1590320028_5d50326af7 outer;
        private final AudioItem item;
    }

    static final class InfoErrorTask implements Runnable {

        InfoErrorTask(Audioplayer_1590320028_5d50326af7 activity) {
            outer = activity;
        }

        @Override
        public final void run() {
            // The six fields and trackInfoLoaded are left as they were, and dialog 2 is not shown.
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        private final Audioplayer_1590320028_5d50326af7 outer;
    }
}
