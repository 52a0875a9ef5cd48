/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each outcome as an app-local broadcast. A load reads a playlist file, and a successful
 * load becomes the shared in-memory playlist. An expand builds a fuller playlist from that shared
 * playlist plus four string-array resources, and may then save it. A save writes the shared
 * playlist to a file. Every step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so the static status queries can read it from any context. A cancel request
 * is caught in onStartCommand and raises flags that the worker thread checks after loading or
 * expanding.
 */
package com.jallelia.bestanimesongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1590312254_ca222739ac_PlaylistManager extends IntentService {

    /**
     * Action for requesting loading playlist.
     */
    private static final String ACTION_LOAD = "com.jallelia.bestanimesongs.Audioplayer_1590312254_ca222739ac.PlaylistManager.action.LOAD";
    /**
     * Action for requesting expanding playlist.
     */
    private static final String ACTION_EXPAND = "com.jallelia.bestanimesongs.Audioplayer_1590312254_ca222739ac.PlaylistManager.action.EXPAND";
    /**
     * Action for requesting saving playlist.
     */
    private static final String ACTION_SAVE = "com.jallelia.bestanimesongs.Audioplayer_1590312254_ca222739ac.PlaylistManager.action.SAVE";
    /**
     * Action for requesting cancellation of loading and/or expanding and/or saving playlist.
     */
    private static final String ACTION_CANCEL = "com.jallelia.bestanimesongs.Audioplayer_1590312254_ca222739ac.PlaylistManager.action.CANCEL";

    /**
     * Action for broadcasting that playlist has been successfully loaded.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.jallelia.bestanimesongs.Audioplayer_1590312254_ca222739ac.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Action for broadcasting that playlist was not loaded, e.g. either an error occurred,
     * the file was not found, or the loaded playlist was stale.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.jallelia.bestanimesongs.Audioplayer_1590312254_ca222739ac.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Action for broadcasting that playlist has been successfully expanded.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.jallelia.bestanimesongs.Audioplayer_1590312254_ca222739ac.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Action for broadcasting that playlist has been successfully saved.
     */
    public static final String BROADCAST_PLAYLIST_SAVED = "com.jallelia.bestanimesongs.Audioplayer_1590312254_ca222739ac.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Action for broadcasting that an error occurred while loading, expanding and/or saving playlist.
     */
    public static final String BROADCAST_ERROR = "com.jallelia.bestanimesongs.Audioplayer_1590312254_ca222739ac.PlaylistManager.broadcast.ERROR";

    /**
     * Intent extra keys for both requests and broadcasts. EXTRA_STATUS always carries a
     * PlaylistStatus name, so receivers can map it back with valueOf.
     */
    public static final String EXTRA_STATUS = "com.jallelia.bestanimesongs.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.jallelia.bestanimesongs.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.jallelia.bestanimesongs.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Resource ids of four string arrays that an expand request reads together. All four must be
     * present, because a missing one defaults to 0 and is still passed to getStringArray.
     */
    public static final String EXTRA_FILES_RES_ID = "com.jallelia.bestanimesongs.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.jallelia.bestanimesongs.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.jallelia.bestanimesongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.jallelia.bestanimesongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Save-after-expanding is honoured only when the filename extra is not the empty string. A
     * maximum age of 0 or less turns off the staleness check on load.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.jallelia.bestanimesongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.jallelia.bestanimesongs.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Name of the private SharedPreferences file that holds the persisted status under the
     * PREFS_STATUS key.
     */
    private static final String PREFERENCES_FILENAME = "com.jallelia.bestanimesongs.Audioplayer_1590312254_ca222739ac.PlaylistManager";

    public static final String PREFS_STATUS = "STATUS";

    /**
     * The playlist most recently loaded or expanded.
     */
    private static Playlist loadedPlaylist;
    /**
     * Expander of the current expand request.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Loader of the current load or save request.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * In-memory copy of the last status written by setStatus. Error and not-loaded broadcasts read
     * their EXTRA_STATUS from this field, so setStatus must run before them. It is volatile
     * because onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only in onStartCommand on the main thread and read on the worker thread. Nothing here
     * clears it once set.
     */
    private volatile boolean cancelled;
    /**
     * To send application-local broadcasts.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Creates an IntentService.
     */
    public Audioplayer_1590312254_ca222739ac_PlaylistManager() {
        // The name passed to the superclass becomes the name of the worker thread.
        super(Audioplayer_1590312254_ca222739ac_PlaylistManager.class.getSimpleName());
    }

    /**
     * Creates an intent that asks this service to load the playlist stored in the given file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component routes the intent to this service, and onHandleIntent dispatches
        // on the ACTION_LOAD action.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1590312254_ca222739ac_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Don't check for stale playlist by default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        // The caller starts the service with this intent. A max age of 0 means the loaded file is
        // never rejected as stale.
        return intent;
    }

    /**
     * Returns null on cancel, failure, staleness, missing file or IO error; status is set in every
     * case except cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Stored in the volatile field, not a local, so that onStartCommand and onDestroy can mark
        // this loader cancelled while load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading, so a slow load does not count toward the
                // file's age.
                long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                // On cancel no status is set here, and onHandleIntent later reports
                // CANCELLED_LOADING by checking loader.isCancelled().
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                // Example: with maxAgeMillis 86,400,000 (one day) and a file timestamp 90,000,000
                // ms before now, age exceeds the limit and the result is STALE. A timestamp in the
                // future gives a negative age, which also counts as stale.
                long age = currentTimeMillis - loader.timestamp;
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                Playlist playlist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the playlist before onHandleIntent broadcasts it and
                // stores it in loadedPlaylist.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
                return null;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
        }
        return null;
    }

    /**
     * Reads the persisted status rather than a service field, so it works even when no service
     * instance exists. It returns UNKNOWN when nothing has been stored yet. The stored string must
     * be a PlaylistStatus name, as saveStatus writes it.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFS_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Same prefix as the ACTION_ and BROADCAST_ constants, but not the EXTRA_ keys, which use a
     * shorter prefix.
     */
    public static String getPrefix() {
        return "com.jallelia.bestanimesongs.Audioplayer_1590312254_ca222739ac.PlaylistManager.";
    }

    /**
     * Replaces the shared playlist that later expand and save requests read. The broadcast helpers
     * also write it.
     */
    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Audioplayer_1590312254_ca222739ac_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * A null playlist, or a null or empty filename, skips writing entirely and falls through to
     * the ERROR_SAVING report below. Status moves SAVING, then SAVED or ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The new loader replaces any earlier one in the field, so a cancel now targets this
            // write. onDestroy, however, leaves it running while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // The early return keeps a successful save from reaching the error status and
                // broadcast below.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        // Status is set before the broadcast because broadcastError copies the status field into
        // the intent.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Keeps the field and the persisted copy in step. Every status change in this service goes
     * through here.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREFS_STATUS, status);
    }

    /**
     * commit() writes synchronously, so a later readStatus sees the new value at once. This
     * blocks, but it runs on the worker thread except for the call chain from onDestroy, which
     * never sets status.
     */
    private void saveStatus(String category, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(category, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Receivers get the current status name plus whichever of filename and playlist id is known.
     * Null values are left out of the intent instead of being stored as null extras.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * May be null before any successful load or expand in this process.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Like the two queries below, this reads the persisted status, so it reflects the last status
     * written by any instance of this service.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * The broadcaster must be set here, before any request reaches onHandleIntent, because every
     * broadcast helper uses it without a null check.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Loads and expansions still running are cancelled when the service is destroyed. A loader is
     * left alone while the status is SAVING, so an ongoing write can finish.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isReading() || loader.isWriting())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process. Only one Intent is
     * processed at a time, but the processing happens on a worker thread that runs independently
     * from other application logic. So, if this code takes a long time, it will hold up other
     * requests to the same IntentService, but it will not hold up anything else. When all requests
     * have been handled, the IntentService stops itself, so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // LOAD sets LOADING, then ends in PLAYLIST_LOADED, PLAYLIST_NOT_LOADED (status NOT_FOUND,
        // STALE or ERROR_LOADING) or ERROR (empty name or cancel).
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent. Intents built by
                // createLoadIntent always carry 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS));
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // This is checked before the playlist result, so a cancel wins even if loading
                // succeeded. A cancelled expander from an earlier request also counts here.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // The success path stores the playlist in loadedPlaylist inside
                // broadcastPlaylistLoaded.
                if (playlist != null) {
                    broadcastPlaylistLoaded(filename, playlist);
                } else {
                    // Sent for every null result that was not a cancel. EXTRA_STATUS names the
                    // reason that loadPlaylist recorded.
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expanding needs a playlist from an earlier load or expand in this process.
                // Without one it reports ERROR_EXPANDING with no ids.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = loadedPlaylist;   // so we have a local copy in case it is changed while expanding
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is taken from the snapshot so that error broadcasts name the playlist
                // that was actually expanded.
                String playlistId = playlist.id;
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean save = false;
                // A null filename still passes this test, so save can be true, and savePlaylist
                // then reports ERROR_SAVING.
                if (!"".equals(filename)) {
                    save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                Playlist expanded = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    Resources res = getResources();
                    if (res != null) {
                        // Stored in the volatile field so that a cancel or onDestroy on the main
                        // thread can stop this expansion.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            // The expander starts from the source playlist's id and title and
                            // copies its metadata, so the expanded playlist keeps them.
                            expander.description = playlist.description;
                            expander.author = playlist.author;
                            expander.artwork = playlist.artwork;
                            expander.genre = playlist.genre;
                            expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation is checked before the result, so an expansion cancelled midway is
                // reported as cancelled even if build returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService hears of the new playlist first. The broadcast then makes it
                    // the shared playlist before the optional save, so a failed save still leaves
                    // the expansion announced. Status then goes EXPANDED, SAVING, then SAVED or
                    // ERROR_SAVING.
                    AudioService.onPlaylistExpanded(expanded);
                    broadcastPlaylistExpanded(expanded);
                    if (save) {
                        savePlaylist(expanded, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // The save writes the shared playlist as it stands when this request runs.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Besides broadcasting, this makes the playlist the shared one that later expand and save
     * requests use.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * The expanded playlist replaces the shared one, so a later save writes the expanded version.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * Check whether an Intent is cancellation request, and if so, trigger the cancellation.
     * @param intent    Intent to process
     * @param flags     Cf. superclass
     * @param startId   Cf. superclass
     * @return  Cf. superclass
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as each intent arrives, before the intent is queued. That
        // lets a cancel reach the loader or expander of a request still running on the worker
        // thread.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) expander.cancel();
                // stopSelf() does not stop the worker thread, so the running request returns
                // normally and reports its cancellation. The cancel intent is still queued by the
                // superclass call, and onHandleIntent ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
