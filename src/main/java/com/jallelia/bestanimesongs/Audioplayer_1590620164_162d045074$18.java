package com.jallelia.bestanimesongs;

/**
 * Fallback that shows the info dialog with only the item's own title and description, without
 * track info.
 */
final class Audioplayer_1590620164_162d045074$18 implements Runnable {
    final Audioplayer_1590620164_162d045074 activity;
    final AudioItem item;

    Audioplayer_1590620164_162d045074$18(Audioplayer_1590620164_162d045074 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.updateDrawableState();
        this.activity.buildTextExclusionRegex();
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoComment = "";
        this.activity.infoDescription = this.item.description;
        this.activity.populateUi();
        this.activity.infoReady = true;
        this.activity.showDialog(2);
    }
}
