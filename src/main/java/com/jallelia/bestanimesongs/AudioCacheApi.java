package com.jallelia.bestanimesongs;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers to the components bound to it: the state of each cached link,
 * its downloads and deletes, and the cache file in use.
 */
public interface AudioCacheApi {
    /**
     * Keyed throughout by a track's source link, as AudioplayerActivity passes item.source;
     * requestLoad and selectFile take a cache file name instead.
     */
    void setState(String link, CacheItem.State state);

    void setProgress(String link, int progress, CacheItem.State state);

    void setFileSize(String link, int fileSize);

    void setCompleted(String link, boolean completed);

    boolean isCached(String link);

    CacheItem getCacheItem(String link);

    boolean isFilePresent(String link);

    String getFilePath(String link);

    String getCacheDirectory();

    String getCachedUri(String link);

    void requestLoad(String fileName);

    void selectFile(String fileName);

    boolean download(String link, boolean overwrite, boolean autoplay, PendingIntent autoplayPendingIntent);

    boolean deleteCached(String link);

    void cancelDownload(String uri);

    boolean queueDownload(String uri);
}
