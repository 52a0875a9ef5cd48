package com.jallelia.bestanimesongs;

final class Audioplayer_1590597338_686b661c78$17 implements TrackInfoListener
{
    final Audioplayer_1590597338_686b661c78 outer;
    final AudioItem item;
    
    Audioplayer_1590597338_686b661c78$17(final Audioplayer_1590597338_686b661c78 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    /**
     * Fills the info fields from the lookup result, blanking artist, album and genre when none
     * came back.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.updateDrawableState();
        this.outer.infoTitle = this.item.title;
        if (trackInfo != null) {
            this.outer.infoArtist = trackInfo.artist;
            this.outer.infoAlbum = trackInfo.album;
            this.outer.infoGenre = trackInfo.genre;
        }
        else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoGenre = "";
        }
        this.outer.infoComment = "";
        this.outer.infoSource = this.item.source;
        this.outer.populateUi();
        this.outer.trackInfoLoaded = true;
        // Runs after the fields and trackInfoLoaded are set, since the exclusion regex may depend
        // on them.
        this.outer.buildTextExclusionRegex();
        // Dialog 3 is closed first and dialog 2 opened last, once the fields are ready.
        this.outer.showDialog(2);
    }
}
