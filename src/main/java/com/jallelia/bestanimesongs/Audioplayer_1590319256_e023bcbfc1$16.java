package com.jallelia.bestanimesongs;

// Passes the result of a track lookup for an item back to the player activity
final class Audioplayer_1590319256_e023bcbfc1$16 implements TrackLookup.TrackLookupListener
{
    /**
     * Held so the callback can update the activity that started the lookup.
     */
    final Audioplayer_1590319256_e023bcbfc1 outer;
    final AudioItem item;

    Audioplayer_1590319256_e023bcbfc1$16(Audioplayer_1590319256_e023bcbfc1 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackMatch match)
    {
        outer.onTrackMatched(item, match);
    }

    @Override
    public final void onStatus(String msg, int error)
    {
        // Only error codes -3 and -1 store the message; any other code is ignored.
        if (error == -3 || error == -1) {
            outer.lookupMessage = msg;
        }
    }

}
