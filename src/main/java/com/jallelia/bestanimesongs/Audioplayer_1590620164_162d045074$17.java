package com.jallelia.bestanimesongs;

/**
 * Fills the info fields from the fetched track info and then replaces dialog 3 with dialog 2.
 */
final class Audioplayer_1590620164_162d045074$17 implements TrackInfoListener {
    final Audioplayer_1590620164_162d045074 activity;
    final AudioItem item;

    Audioplayer_1590620164_162d045074$17(Audioplayer_1590620164_162d045074 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.updateDrawableState();
        this.activity.infoTitle = this.item.title;
        // Null track info still opens the dialog, with the artist, album and genre left blank.
        if (trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoGenre = trackInfo.genre;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
        }
        this.activity.infoComment = "";
        this.activity.infoDescription = this.item.description;
        this.activity.populateUi();
        // infoReady is set before showDialog, so the dialog is built from the fields filled in
        // above.
        this.activity.infoReady = true;
        this.activity.buildTextExclusionRegex();
        this.activity.showDialog(2);
    }
}
