package com.jallelia.bestanimesongs;

import android.content.Intent;

/**
 * A player screen on the playlist of Audioplayer_1590320028_5d50326af7_PlaylistManager.
 */
public class Audioplayer_1590320028_5d50326af7 extends AudioplayerActivity {
    String lookupError;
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
        return new Object[] {trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackSource};
    }

    @Override
    TrackLookup.TrackLookupListener createLookupListener(final AudioItem item) {
        return new Audioplayer_1590320028_5d50326af7$16(this, item);
    }

    @Override
    TrackInfoListener createInfoListener(final AudioItem item) {
        return new Audioplayer_1590320028_5d50326af7$17(this, item);
    }

    @Override
    Runnable createNoInfoTask(final AudioItem item) {
        return new Audioplayer_1590320028_5d50326af7$18(this, item);
    }

    @Override
    Runnable createInfoErrorTask() {
        return new Audioplayer_1590320028_5d50326af7$19(this);
    }
}
