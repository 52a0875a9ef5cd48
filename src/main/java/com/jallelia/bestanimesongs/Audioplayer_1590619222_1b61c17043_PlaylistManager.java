/*
 * A background IntentService that loads, expands and saves one shared playlist, handling queued
 * intents one at a time on its worker thread. ACTION_LOAD reads a file through
 * Playlist.PlaylistLoader, rejects stale data and stores the result in a static field.
 * ACTION_EXPAND rebuilds that stored playlist from four string-array resources through
 * Playlist.PlaylistExpander and can then save it, while ACTION_SAVE writes the stored playlist to
 * a file. Each step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so the static helpers can query progress from other components. Outcomes go
 * out as local broadcasts carrying the filename, playlist id or status name, and ACTION_CANCEL is
 * acted on in onStartCommand on the main thread rather than waiting in the queue.
 */
package com.jallelia.bestanimesongs;

import static com.jallelia.bestanimesongs.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1590619222_1b61c17043_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names share this prefix, which getActionPrefix exposes; the extra keys
     * use a different, shorter prefix.
     */
    static final String ACTION_PREFIX = "com.jallelia.bestanimesongs.Audioplayer_1590619222_1b61c17043.PlaylistManager.";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.jallelia.bestanimesongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_FILENAME = "com.jallelia.bestanimesongs.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = "com.jallelia.bestanimesongs.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.jallelia.bestanimesongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = "com.jallelia.bestanimesongs.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.jallelia.bestanimesongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = "com.jallelia.bestanimesongs.PlaylistManager.extra.STATUS";
    static final String EXTRA_TITLES_RES_ID = "com.jallelia.bestanimesongs.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.jallelia.bestanimesongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Static, so it outlives any one service instance: load and expand set it, expand and save
     * read it, and other components reach it through getLoadedPlaylist and setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;
    /**
     * Set on the main thread in onStartCommand and read on the worker thread, hence volatile;
     * nothing resets it for the life of this instance.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistStatus status;

    /**
     * UNKNOWN is held only in memory here; nothing is persisted until the first setStatus call.
     */
    public Audioplayer_1590619222_1b61c17043_PlaylistManager() {
        super("Audioplayer_1590619222_1b61c17043_PlaylistManager");
        status = UNKNOWN;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1590619222_1b61c17043_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 disables the staleness check in loadPlaylist, whereas an intent
        // without this extra gets the 86400000 ms default in onHandleIntent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is missing, unreadable, stale, cancelled or failed. The status is
     * set for each of these cases except cancel, which leaves it as LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        Playlist newPlaylist = null;
        if (loader != null) {
            try {
                // Taken before the load starts, so the time spent reading does not count toward
                // the playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    // Example: with a limit of 86400000 and a timestamp 90000000 ms before now,
                    // the age exceeds the limit and the result is STALE; a timestamp later than
                    // now gives a negative age, also STALE.
                    long playlistAge = now - loader.timestamp;
                    // A non-positive maximum age accepts playlists of any age
                    if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
                        setStatus(STALE);
                        return newPlaylist;
                    }
                    newPlaylist = loader.readPlaylist(this);
                    setStatus(FRESH);
                    // AudioService hears about the playlist before onHandleIntent sends its loaded
                    // broadcast.
                    AudioService.onPlaylistLoaded(newPlaylist);
                } else if (loader.hasFailed()) {
                    setStatus(ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.jallelia.bestanimesongs.Audioplayer_1590619222_1b61c17043.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs == null || !prefs.contains("STATUS")) {
            return status;
        }
        // The contains check above means the default is not used; a stored string that is not a
        // PlaylistStatus name makes valueOf throw IllegalArgumentException.
        return PlaylistStatus.valueOf(prefs.getString("STATUS", status.name()));
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A missing playlist or a null or empty filename reports ERROR_SAVING without touching any
        // file.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // While status is SAVING, onDestroy leaves the loader alone, so a write already under
            // way is not marked cancelled.
            setStatus(SAVING);
            // Replacing the loader field makes a later cancel request target this writer.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, filename);
                setStatus(SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Reached only after an IOException, because the success path returns above.
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit writes synchronously, so by the time setStatus returns, readStatus in another
        // component sees the new value.
        putStatus("STATUS", status);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.jallelia.bestanimesongs.Audioplayer_1590619222_1b61c17043.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell failures apart by this status name, so every caller sets the status
        // before broadcasting.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        // These helpers read the persisted status, not the in-memory field, so they work without a
        // reference to the running service.
        return readStatus(contextWrapper) == EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == LOADING || status == EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == SAVING || status == EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is marked cancelled only when no save is in progress, it exists, and it is
        // still reading or writing.
        if (!(this.status == SAVING || this.loader == null)) {
            if (this.loader.isReading() || this.loader.isWriting()) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Both a running and a pending expansion are cancelled before the service goes away.
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean saveAfterExpanding = false;
        if (intent != null) {
            Intent broadcast;
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Example: a load intent without this extra rejects a file older than 86400000 ms
                // as STALE.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                if (filename == null || "".equals(filename)) {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation wins even when a playlist was read, so a cancel that lands after
                // loading discards the result rather than publishing it.
                if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (loadedPlaylist != null) {
                    broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast so receivers calling getLoadedPlaylist see the
                    // new playlist.
                    Audioplayer_1590619222_1b61c17043_PlaylistManager.loadedPlaylist = loadedPlaylist;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                    this.broadcastManager.sendBroadcast(broadcast);
                    return;
                } else {
                    broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING, or LOADING when
                    // the loader stopped without failing.
                    broadcast.putExtra(EXTRA_STATUS, this.status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(broadcast);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(EXPANDING);
                // Expansion works only on a playlist already placed in the static field by an
                // earlier load or by setLoadedPlaylist.
                Playlist playlistToExpand = loadedPlaylist;
                if (playlistToExpand == null) {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlistToExpand.id;
                // All four ids must name string-array resources; the 0 defaults are passed
                // unchanged to getStringArray.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving is scheduled only when the flag is true and the filename is not empty; a
                // null filename still passes here and then ends as ERROR_SAVING inside
                // savePlaylist.
                if (!("".equals(filename) || !intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))) {
                    saveAfterExpanding = true;
                }
                if (this.cancelled) {
                    setStatus(CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                } else if (playlistToExpand != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander starts from id and title only, so the other metadata is
                        // copied across below to keep it in the rebuilt playlist.
                        this.expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                        if (this.expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypeNames = resources.getStringArray(trackTypesResId);
                            this.expander.description = playlistToExpand.description;
                            this.expander.artwork = playlistToExpand.artwork;
                            this.expander.author = playlistToExpand.author;
                            this.expander.genre = playlistToExpand.genre;
                            playlistToExpand = this.expander.expand(files, titles, descriptions, trackTypeNames).build();
                        } else {
                            playlistToExpand = null;
                        }
                    } else {
                        playlistToExpand = null;
                    }
                }
                // A cancel that reaches the expander during expand lands in the
                // CANCELLED_EXPANDING branch at the end, not in the error branch.
                if (this.expander == null || !this.expander.isCancelled()) {
                    if (playlistToExpand != null) {
                        setStatus(EXPANDED);
                        AudioService.onPlaylistExpanded(playlistToExpand);
                        broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the stored one before the broadcast and
                        // before the optional save, which writes this new version.
                        loadedPlaylist = playlistToExpand;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistToExpand.id);
                        this.broadcastManager.sendBroadcast(broadcast);
                        if (saveAfterExpanding) {
                            savePlaylist(playlistToExpand, filename);
                            return;
                        }
                        return;
                    }
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                setStatus(CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again on success, or ERROR_SAVING if nothing has been
                // loaded or the filename is missing.
                setStatus(SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, which lets a cancel flag the loader
        // and expander while onHandleIntent is still busy with an earlier intent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // onDestroy follows and repeats the loader and expander cancellation; the cancel
            // intent is still queued by the super call, and onHandleIntent ignores it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
