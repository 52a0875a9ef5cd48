package com.jallelia.bestanimesongs;

import android.content.Intent;

/**
 * A player screen on the playlist of Audioplayer_1590620164_162d045074_PlaylistManager.
 */
public class Audioplayer_1590620164_162d045074 extends AudioplayerActivity {
    String lastErrorMessage;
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
        return new Object[] {infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription};
    }

    @Override
    TrackLookup.TrackLookupListener createLookupListener(final AudioItem item) {
        return new Audioplayer_1590620164_162d045074$16(this, item);
    }

    @Override
    TrackInfoListener createInfoListener(final AudioItem item) {
        return new Audioplayer_1590620164_162d045074$17(this, item);
    }

    @Override
    Runnable createNoInfoTask(final AudioItem item) {
        return new Audioplayer_1590620164_162d045074$18(this, item);
    }

    @Override
    Runnable createInfoErrorTask() {
        return new Audioplayer_1590620164_162d045074$19(this);
    }
}
