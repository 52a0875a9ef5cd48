package com.jallelia.bestanimesongs;

/**
 * Load callback for one audio item that passes the loaded track back to the activity.
 */
final class Audioplayer_1590620164_162d045074$16 implements TrackLookup.TrackLookupListener {
    final Audioplayer_1590620164_162d045074 activity;
    final AudioItem item;

    Audioplayer_1590620164_162d045074$16(Audioplayer_1590620164_162d045074 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(TrackMatch loadedTrack) {
        this.activity.onTrackMatched(this.item, loadedTrack);
    }

    @Override
    public final void onStatus(String str, int status) {
        // Only statuses -3 and -1 keep the message as the last error. Other statuses are ignored.
        if (status == -3 || status == -1) {
            this.activity.lastErrorMessage = str;
        }
    }
}
