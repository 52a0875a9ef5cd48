/*
 * Loads a saved audio cache map from an app-private file on the IntentService worker thread and
 * reports the outcome as a local broadcast. The map read from FILENAME goes to
 * AudioCacheService.registerCache under that name. The broadcast action ends in LOADED,
 * FILE_NOT_FOUND or ERROR, and it carries the file name and the request's MERGE_AND_DELETE flag
 * back to the receivers.
 */
package com.jallelia.bestanimesongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app-private cache file FILENAME and registers its map under that name: LOADED,
 * FILE_NOT_FOUND or ERROR, each echoing MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.jallelia.bestanimesongs.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.jallelia.bestanimesongs.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String result = "LOADED";
        try {
            AudioCacheService.registerCache(fileName,
                    AudioCacheMap.read(this, fileName, AudioCacheService.getMaxCacheSize()));
        } catch (final FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first; this
            // is how a missing file is told apart from a read or parse error.
            result = "FILE_NOT_FOUND";
        } catch (final IOException | JSONException e) {
            result = "ERROR";
        }
        final Intent broadcast = new Intent("com.jallelia.bestanimesongs.AudioCacheLoader.broadcast." + result);
        // LocalBroadcastManager delivers only to filters that list every category of the intent,
        // so receivers must list CATEGORY_DEFAULT.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        // If the request had no flag, false is echoed.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
