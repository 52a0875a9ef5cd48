package com.jallelia.bestanimesongs;

/**
 * Receives the tags read from a cached track file, or null when the file has none.
 */
public interface TrackInfoListener {
    /**
     * A null info means the file has no ID3 tag. It does not mean the read failed.
     */
    void onTrackInfo(TrackInfo info);
}
