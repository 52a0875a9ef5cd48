package com.jallelia.bestanimesongs;

import android.content.Intent;

/**
 * A player screen on the playlist of Audioplayer_1590619222_1b61c17043_PlaylistManager.
 */
public class Audioplayer_1590619222_1b61c17043 extends AudioplayerActivity {
    String errorMessage;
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
        return new Object[] {infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoPath};
    }

    @Override
    TrackLookup.TrackLookupListener createLookupListener(final AudioItem item) {
        return new Audioplayer_1590619222_1b61c17043$16(this, item);
    }

    @Override
    TrackInfoListener createInfoListener(final AudioItem item) {
        return new Audioplayer_1590619222_1b61c17043$17(this, item);
    }

    @Override
    Runnable createNoInfoTask(final AudioItem item) {
        return new Audioplayer_1590619222_1b61c17043$18(this, item);
    }

    @Override
    Runnable createInfoErrorTask() {
        return new Audioplayer_1590619222_1b61c17043$19(this);
    }
}
