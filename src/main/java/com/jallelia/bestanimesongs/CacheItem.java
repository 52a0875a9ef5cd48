package com.jallelia.bestanimesongs;

/**
 * One cached link: the file it is downloaded to, how far its download got, and its state.
 */
public class CacheItem {
    public enum State { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public final String link;
    public String path = "";
    public int fileSize;
    public int progress;
    public boolean completed;
    /**
     * Every item starts READY with an empty path and zero size and progress.
     */
    public State state = State.READY;

    public CacheItem(final String link) {
        this.link = link;
    }

    public static CacheItem empty() {
        return new CacheItem("");
    }
}
