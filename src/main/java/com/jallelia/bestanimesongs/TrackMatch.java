package com.jallelia.bestanimesongs;

/**
 * The local file that a track lookup found (or downloaded) for a track's link.
 */
public class TrackMatch {
    public final String link;
    /**
     * path is the TO_PATH extra, which is null when the broadcast carried none.
     */
    public final String path;

    public TrackMatch(final String link, final String path) {
        this.link = link;
        this.path = path;
    }
}
