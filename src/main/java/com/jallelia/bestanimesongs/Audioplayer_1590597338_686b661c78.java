package com.jallelia.bestanimesongs;

import android.content.Intent;

/**
 * A player screen on the playlist of Audioplayer_1590597338_686b661c78_PlaylistManager.
 */
public class Audioplayer_1590597338_686b661c78 extends AudioplayerActivity {
    String lookupError;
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
        return new Object[] {infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoSource};
    }

    @Override
    TrackLookup.TrackLookupListener createLookupListener(final AudioItem item) {
        return new Audioplayer_1590597338_686b661c78$16(this, item);
    }

    @Override
    TrackInfoListener createInfoListener(final AudioItem item) {
        return new Audioplayer_1590597338_686b661c78$17(this, item);
    }

    @Override
    Runnable createNoInfoTask(final AudioItem item) {
        return new Audioplayer_1590597338_686b661c78$18(this, item);
    }

    @Override
    Runnable createInfoErrorTask() {
        return new Audioplayer_1590597338_686b661c78$19(this);
    }
}
