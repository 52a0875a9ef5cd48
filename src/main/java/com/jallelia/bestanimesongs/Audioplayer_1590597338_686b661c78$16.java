package com.jallelia.bestanimesongs;

/**
 * Lookup callback bound to one item; matches go to the outer activity.
 */
final class Audioplayer_1590597338_686b661c78$16 implements TrackLookup.TrackLookupListener
{
    final Audioplayer_1590597338_686b661c78 outer;
    final AudioItem item;
    
    Audioplayer_1590597338_686b661c78$16(final Audioplayer_1590597338_686b661c78 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void onLoaded(final TrackMatch trackMatch) {
        this.outer.onTrackMatched(this.item, trackMatch);
    }
    
    @Override
    public final void onStatus(final String message, final int code) {
        // Only codes -3 and -1 record an error message; other status codes are ignored.
        if (code == -3 || code == -1) {
            this.outer.lookupError = message;
        }
    }
}
