package com.jallelia.bestanimesongs;

import android.content.Intent;

/**
 * A player screen on the playlist of Audioplayer_1590319256_e023bcbfc1_PlaylistManager.
 */
public class Audioplayer_1590319256_e023bcbfc1 extends AudioplayerActivity {
    String lookupMessage;
    String trackTitle, trackAuthor, trackLicense, trackLicenseUrl, trackNotes, trackSource;
    /**
     * Set once dialog 2 holds a track's details.
     */
    boolean showTrackInfo;

    public Audioplayer_1590319256_e023bcbfc1() {
        super(Audioplayer_1590319256_e023bcbfc1_PlaylistManager.getActionPrefix(), R.string.track_info_1590319256);
    }

    @Override
    Intent createLoadIntent(final String fileName) {
        return Audioplayer_1590319256_e023bcbfc1_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1590319256_e023bcbfc1_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setPlaylist(final Playlist playlist) {
        Audioplayer_1590319256_e023bcbfc1_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    String getLookupMessage() {
        return lookupMessage;
    }

    @Override
    Object[] getInfoValues() {
        return new Object[] {trackTitle, trackAuthor, trackLicense, trackLicenseUrl, trackNotes, trackSource};
    }

    @Override
    TrackLookup.TrackLookupListener createLookupListener(final AudioItem item) {
        return new Audioplayer_1590319256_e023bcbfc1$16(this, item);
    }

    @Override
    TrackInfoListener createInfoListener(final AudioItem item) {
        return new Audioplayer_1590319256_e023bcbfc1$17(this, item);
    }

    @Override
    Runnable createNoInfoTask(final AudioItem item) {
        return new Audioplayer_1590319256_e023bcbfc1$18(this, item);
    }

    @Override
    Runnable createInfoErrorTask() {
        return new Audioplayer_1590319256_e023bcbfc1$19(this);
    }
}
