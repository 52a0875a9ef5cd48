/*
 * Keeps per-link download records in a LinkedHashMap ordered by access, so the least recently used
 * entry is evicted, and its file deleted, once the map holds more than maxSize entries. item()
 * creates an entry on first use, so every setter and mergeFrom can add links and trigger eviction.
 * All access to the entries is synchronized on the map instance. statusListener hears state
 * changes and deleteListener hears file deletes. write() and read() turn the entries into a JSON
 * array in a private app file and back, in recency order.
 */
package com.jallelia.bestanimesongs;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The cached links, most recently used kept: past maxSize entries the least recently used one is
 * dropped and its file deleted. Stored in an app-private cache file as a JSON array of entries.
 */
public class AudioCacheMap {
    /**
     * Called only when an evicted entry had a non-empty path to an existing file; success is the
     * result of File.delete().
     */
    public interface DeleteListener {
        void onDeleted(String link, String fileName, boolean success);
    }

    /**
     * A map that keeps nothing, for a cache that is not in use.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Volatile so a listener set on one thread is seen by others; each use copies it to a local
     * first, so a concurrent reset to null between the check and the call does no harm.
     */
    public volatile StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, final DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
        // The true argument selects access order: get and put move an entry to the end, so the
        // eldest is the least recently used. With maxSize 2, putting A and B, getting A, then
        // putting C evicts B.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(final Map.Entry<String, CacheItem> eldest) {
                // With maxSize 0, as in EMPTY, each put is removed again at once, so item() hands
                // back an entry that is not kept, and setters on EMPTY change nothing stored.
                if (size() <= AudioCacheMap.this.maxSize) return false;
                // Runs inside put, while the caller holds this map's lock, so the delete listener
                // is called under that lock.
                deleteFile(eldest.getValue());
                return true;
            }
        };
    }

    private void deleteFile(final CacheItem item) {
        final File file = new File(item.path);
        if (item.path.length() == 0 || !file.exists()) return;
        final boolean success = file.delete();
        final DeleteListener listener = deleteListener;
        if (listener != null) listener.onDeleted(item.link, item.path, success);
    }

    /**
     * Even a plain lookup counts as an access and moves the entry to the most recent end; a new
     * entry's put may evict the eldest.
     */
    private CacheItem item(final String link) {
        CacheItem item = items.get(link);
        if (item == null) {
            item = new CacheItem(link);
            items.put(link, item);
        }
        return item;
    }

    /**
     * Setting the state it already has sends no notice; the listener runs while this map's lock is
     * held.
     */
    public synchronized void setState(final String link, final CacheItem.State state) {
        final CacheItem item = item(link);
        if (item.state == state) return;
        item.state = state;
        final StatusListener listener = statusListener;
        if (listener != null) listener.onStatusChanged(link, state);
    }

    /**
     * Progress is stored even when the state does not change; the nested synchronized setState
     * call re-enters the same lock.
     */
    public synchronized void setProgress(final String link, final int progress, final CacheItem.State state) {
        item(link).progress = progress;
        setState(link, state);
    }

    public synchronized void setFileSize(final String link, final int fileSize) {
        item(link).fileSize = fileSize;
    }

    public synchronized void setCompleted(final String link, final boolean completed) {
        item(link).completed = completed;
    }

    public synchronized void setPath(final String link, final String path) {
        item(link).path = path;
    }

    public synchronized boolean isCached(final String link) {
        return items.containsKey(link);
    }

    /**
     * Trusts the record only and does not check the disk.
     */
    public synchronized boolean isFilePresent(final String link) {
        final CacheItem item = items.get(link);
        return item != null && item.completed && item.path.length() > 0;
    }

    public synchronized String getFilePath(final String link) {
        return getItem(link).path;
    }

    public synchronized String getCachedUri(final String link) {
        return isFilePresent(link) ? Uri.fromFile(new File(getFilePath(link))).toString() : link;
    }

    public String getDirectory() {
        // Names the directory without creating it.
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    public String createTempPath(final String link) {
        return new File(getDirectory(), UUID.randomUUID() + ".tmp").getPath();
    }

    /**
     * Unlike item(), adds nothing for an unknown link and returns CacheItem.empty() instead; a
     * found entry still moves to the most recent end.
     */
    public synchronized CacheItem getItem(final String link) {
        final CacheItem item = items.get(link);
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.State getState(final String link) {
        return getItem(link).state;
    }

    /**
     * Takes over the entries of another map, whose entries win over this one's.
     */
    public void mergeFrom(final AudioCacheMap other) {
        // Copies the other map's entries under its lock and releases it before taking this one, so
        // the two locks are never held together and two maps merging into each other at once
        // cannot block each other.
        final List<CacheItem> entries;
        synchronized (other) {
            entries = new ArrayList<CacheItem>(other.items.values());
        }
        synchronized (this) {
            for (final CacheItem entry : entries) {
                // Entries are taken in the other map's order, oldest first, so they become this
                // map's most recent in the same order and may evict this map's older ones. The
                // state is copied directly, so no status notice is sent.
                final CacheItem item = item(entry.link);
                item.path = entry.path;
                item.fileSize = entry.fileSize;
                item.progress = entry.progress;
                item.completed = entry.completed;
                item.state = entry.state;
            }
        }
    }

    synchronized void write(final Context context, final String fileName) throws IOException, JSONException {
        final JSONArray array = new JSONArray();
        // Writes entries oldest first; read() puts them back in array order, which restores the
        // recency order.
        for (final CacheItem item : items.values()) {
            array.put(new JSONObject()
                    .put("link", item.link)
                    .put("path", item.path)
                    .put("fileSize", item.fileSize)
                    .put("progress", item.progress)
                    .put("completed", item.completed)
                    .put("state", item.state.name()));
        }
        // MODE_PRIVATE replaces any earlier content of the file rather than appending to it.
        final Writer writer = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE), "UTF-8");
        try {
            writer.write(array.toString());
        } finally {
            writer.close();
        }
    }

    static AudioCacheMap read(final Context context, final String fileName, final int maxSize)
            throws IOException, JSONException {
        final StringBuilder text = new StringBuilder();
        final BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), "UTF-8"));
        try {
            // The lines are joined without breaks; write() produces the array as one line.
            for (String line = reader.readLine(); line != null; line = reader.readLine()) text.append(line);
        } finally {
            reader.close();
        }
        final JSONArray array = new JSONArray(text.toString());
        // With no delete listener, entries past maxSize are evicted while reading, and their files
        // are deleted without notice: a file of 5 entries read with maxSize 3 keeps only the last
        // 3.
        final AudioCacheMap map = new AudioCacheMap(maxSize, null);
        for (int i = 0; i < array.length(); i++) {
            final JSONObject entry = array.getJSONObject(i);
            final CacheItem item = map.item(entry.getString("link"));
            // Missing fields read as "", 0 and false.
            item.path = entry.optString("path");
            item.fileSize = entry.optInt("fileSize");
            item.progress = entry.optInt("progress");
            item.completed = entry.optBoolean("completed");
            // A missing state becomes READY; a name that State does not define makes valueOf throw
            // IllegalArgumentException, which the throws clause does not cover.
            item.state = CacheItem.State.valueOf(entry.optString("state", CacheItem.State.READY.name()));
        }
        return map;
    }
}
