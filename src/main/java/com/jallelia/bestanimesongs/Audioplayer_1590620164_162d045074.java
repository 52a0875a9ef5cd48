/*
 * Connects the shared player screen to one playlist manager and holds six info values for the
 * current track, taking the sixth from the item's description. The base class receives this
 * manager's action prefix and track-info string, and it obtains listener and task objects from the
 * factory methods. Each of those objects keeps this activity and, except the error task, one
 * AudioItem. Matches return through onTrackMatched. InfoListener or NoInfoTask removes dialog 3,
 * fills the fields, sets infoReady and shows dialog 2, and InfoErrorTask removes dialog 3 and
 * shows a toast.
 */
package com.jallelia.bestanimesongs;

import android.content.Intent;
import android.widget.Toast;

/**
 * A player screen on the playlist of Audioplayer_1590620164_162d045074_PlaylistManager.
 */
public class Audioplayer_1590620164_162d045074 extends AudioplayerActivity {
    /**
     * Returned by getLookupMessage. It is only written for statuses with code -3 or -1, so it
     * stays null until one of those arrives.
     */
    String lastErrorMessage;
    /**
     * infoDescription is filled from the item's description, not from a source. infoComment is
     * always set to an empty string.
     */
    String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription;
    /**
     * Set once dialog 2 holds a track's details.
     */
    boolean infoReady;

    public Audioplayer_1590620164_162d045074() {
        super(Audioplayer_1590620164_162d045074_PlaylistManager.getActionPrefix(), R.string.track_info_1590620164);
    }

    @Override
    Intent createLoadIntent(final String fileName) {
        return Audioplayer_1590620164_162d045074_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1590620164_162d045074_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(final Playlist playlist) {
        Audioplayer_1590620164_162d045074_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String getLookupMessage() {
        return lastErrorMessage;
    }

    @Override
    Object[] getInfoValues() {
        // Built fresh on every call from the current fields, in the order title, artist, album,
        // genre, comment, description. All are null before info arrives.
        return new Object[] {infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription};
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
        /**
         * Both fields are final, so the listener always reports to the activity and item it was
         * created with.
         */
        final Audioplayer_1590620164_162d045074 activity;
        final AudioItem item;

        LookupListener(Audioplayer_1590620164_162d045074 activity, AudioItem audioItem) {
            this.activity = activity;
            this.item = audioItem;
        }

        @Override
        public final void onLoaded(TrackMatch loadedTrack) {
            this.activity.onTrackMatched(this.item, loadedTrack);
        }

        @Override
        public final void onStatus(String message, int status) {
            // Statuses with other codes leave lastErrorMessage unchanged. A later -3 or -1
            // replaces the earlier text.
            if (status == -3 || status == -1) {
                this.activity.lastErrorMessage = message;
            }
        }
    }

    static final class InfoListener implements TrackInfoListener {
        final Audioplayer_1590620164_162d045074 activity;
        final AudioItem item;

        InfoListener(Audioplayer_1590620164_162d045074 activity, AudioItem audioItem) {
            this.activity = activity;
            this.item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Dialog 3 is closed before anything else, as in the other two outcome tasks.
            this.activity.removeDialog(3);
            this.activity.updateDrawableState();
            // The title is taken from the item, so it is present even when trackInfo is null.
            this.activity.infoTitle = this.item.title;
            if (trackInfo != null) {
                this.activity.infoArtist = trackInfo.artist;
                this.activity.infoAlbum = trackInfo.album;
                this.activity.infoGenre = trackInfo.genre;
            } else {
                // Without trackInfo these become empty strings rather than nulls, the same values
                // NoInfoTask writes.
                this.activity.infoArtist = "";
                this.activity.infoAlbum = "";
                this.activity.infoGenre = "";
            }
            this.activity.infoComment = "";
            // The description comes from the item and does not depend on the lookup result.
            this.activity.infoDescription = this.item.description;
            this.activity.populateUi();
            // infoReady turns true after populateUi and before dialog 2 is shown.
            this.activity.infoReady = true;
            this.activity.buildTextExclusionRegex();
            this.activity.showDialog(2);
        }
    }

    static final class NoInfoTask implements Runnable {
        final Audioplayer_1590620164_162d045074 activity;
        final AudioItem item;

        NoInfoTask(Audioplayer_1590620164_162d045074 activity, AudioItem audioItem) {
            this.activity = activity;
            this.item = audioItem;
        }

        @Override
        public final void run() {
            this.activity.removeDialog(3);
            this.activity.updateDrawableState();
            // Here the regex is built before the fields are set, while InfoListener builds it
            // after.
            this.activity.buildTextExclusionRegex();
            this.activity.infoTitle = this.item.title;
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
            this.activity.infoComment = "";
            // As in InfoListener's null branch, only title and description carry item data, and
            // the other four fields are empty.
            this.activity.infoDescription = this.item.description;
            this.activity.populateUi();
            this.activity.infoReady = true;
            this.activity.showDialog(2);
        }
    }

    static final class InfoErrorTask implements Runnable {
        final Audioplayer_1590620164_162d045074 activity;

        InfoErrorTask(Audioplayer_1590620164_162d045074 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // The info fields and infoReady keep their values on this path, and dialog 2 is not
            // shown.
            this.activity.removeDialog(3);
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
