package com.jallelia.bestanimesongs;

/**
 * Fallback that shows the info dialog with only title and source when no track info is available.
 */
final class Audioplayer_1590597338_686b661c78$18 implements Runnable
{
    final Audioplayer_1590597338_686b661c78 outer;
    final AudioItem item;
    
    Audioplayer_1590597338_686b661c78$18(final Audioplayer_1590597338_686b661c78 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.updateDrawableState();
        // Here the regex is built before the fields are filled, unlike the track-info callback.
        this.outer.buildTextExclusionRegex();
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
