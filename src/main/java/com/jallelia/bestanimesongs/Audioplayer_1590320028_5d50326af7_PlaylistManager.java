/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. onHandleIntent dispatches LOAD, EXPAND
 * and SAVE: LOAD reads a file through a PlaylistLoader and checks its age, EXPAND rebuilds the
 * shared current playlist from four string-array resources through a PlaylistExpander, and SAVE
 * writes the current playlist out. The static currentPlaylist carries results between actions, so
 * EXPAND and SAVE rely on an earlier LOAD or setCurrentPlaylist. Each status change is also
 * committed to SharedPreferences for the static query helpers. CANCEL is acted on in
 * onStartCommand on the main thread, through the volatile loader, expander and cancelled fields.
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

public class Audioplayer_1590320028_5d50326af7_PlaylistManager extends IntentService
{
    private LocalBroadcastManager broadcaster;
    /**
     * Last status set by setStatus; the same value is also committed to SharedPreferences, and the
     * static helpers read that stored copy rather than this field.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand (main thread) and onDestroy write its state while
     * onHandleIntent (worker thread) may be using it; replaced on every load and every save.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent; onHandleIntent checks it before and after the long-running
     * steps.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives one service instance and is shared with callers of getCurrentPlaylist
     * and setCurrentPlaylist; EXPAND and SAVE operate on whatever it holds.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Prefix shared by the action and broadcast strings below; the extra keys use a different
     * prefix and do not start with it.
     */
    public static String getActionPrefix() {
        return "com.jallelia.bestanimesongs.Audioplayer_1590320028_5d50326af7.PlaylistManager.";
    }
    
    public Audioplayer_1590320028_5d50326af7_PlaylistManager() {
        super("Audioplayer_1590320028_5d50326af7_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // CANCEL is handled here rather than in onHandleIntent because the worker thread processes
        // intents one at a time, so a queued CANCEL would only run after the work it is meant to
        // stop; flagging loader and expander lets the running job notice it.
        if (intent != null && "com.jallelia.bestanimesongs.Audioplayer_1590320028_5d50326af7.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        // The CANCEL intent is still passed to super, so it is queued and later reaches
        // onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onDestroy() {
        // A loader left over from a save is not cancelled while the status is SAVING, so a write
        // in progress can finish; reads and writes in other states are marked cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isReading() || this.loader.isWriting())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.jallelia.bestanimesongs.Audioplayer_1590320028_5d50326af7.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.jallelia.bestanimesongs.PlaylistManager.extra.FILENAME");
                // Defaults to 86400000 ms (24 hours) when the extra is absent; createLoadIntent
                // passes 0, which turns the age check in loadPlaylist off.
                final long maxAgeMillis = intent.getLongExtra("com.jallelia.bestanimesongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A null or empty file name ends the load at once with ERROR_LOADING and an ERROR
                // broadcast carrying no file name extra.
                if (fileName == null || "".equals(fileName)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(fileName, null);
                    return;
                }
                final Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
                // Any of three cancellation signals wins over the result, even when loadPlaylist
                // returned a playlist, so no PLAYLIST_LOADED broadcast is sent after a cancel.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(fileName, null);
                    return;
                }
                if (playlist != null) {
                    final Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.jallelia.bestanimesongs.Audioplayer_1590320028_5d50326af7.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The loaded playlist becomes the shared current playlist before the
                    // broadcast, so receivers can fetch it with getCurrentPlaylist.
                    Audioplayer_1590320028_5d50326af7_PlaylistManager.currentPlaylist = playlist;
                    loadedIntent.putExtra("com.jallelia.bestanimesongs.PlaylistManager.extra.FILENAME", fileName);
                    loadedIntent.putExtra("com.jallelia.bestanimesongs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    this.broadcaster.sendBroadcast(loadedIntent);
                }
                else {
                    // A null result covers STALE, NOT_FOUND and ERROR_LOADING alike; the STATUS
                    // extra carries the status name so receivers can tell them apart.
                    final Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.jallelia.bestanimesongs.Audioplayer_1590320028_5d50326af7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra("com.jallelia.bestanimesongs.PlaylistManager.extra.STATUS", this.status.name());
                    notLoadedIntent.putExtra("com.jallelia.bestanimesongs.PlaylistManager.extra.FILENAME", fileName);
                    this.broadcaster.sendBroadcast(notLoadedIntent);
                }
            }
            else if ("com.jallelia.bestanimesongs.Audioplayer_1590320028_5d50326af7.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the shared playlist; with none set it goes straight to
                // ERROR_EXPANDING with no playlist id.
                final Playlist playlist = Audioplayer_1590320028_5d50326af7_PlaylistManager.currentPlaylist;
                String playlistId;
                Playlist expanded;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // All four ids default to 0 when the extra is missing, and 0 is not a valid
                    // resource id, so callers must supply each one for getStringArray to succeed.
                    final int filesResId = intent.getIntExtra("com.jallelia.bestanimesongs.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.jallelia.bestanimesongs.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.jallelia.bestanimesongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.jallelia.bestanimesongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String fileName = intent.getStringExtra("com.jallelia.bestanimesongs.PlaylistManager.extra.FILENAME");
                    // Saving after expansion needs the flag and a non-empty name; a null name
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.jallelia.bestanimesongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                        return;
                    }
                    else {
                        if (playlist != null) {
                            final Resources resources = this.getResources();
                            if (resources != null) {
                                this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if (this.expander != null) {
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // Metadata not passed to the expander constructor is copied
                                    // from the source playlist so the expanded playlist keeps it.
                                    this.expander.description = playlist.description;
                                    this.expander.artwork = playlist.artwork;
                                    this.expander.author = playlist.author;
                                    this.expander.genre = playlist.genre;
                                    expanded = this.expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                                else {
                                    expanded = null;
                                }
                            }
                            else {
                                expanded = null;
                            }
                        }
                        else {
                            expanded = null;
                        }
                    }
                    // A cancel that reached the expander during expand takes priority over any
                    // built result.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                    else if (expanded != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first, then the expanded playlist replaces the
                        // shared one and PLAYLIST_EXPANDED is sent; the optional save runs last
                        // and sends its own broadcast.
                        AudioService.onPlaylistExpanded(expanded);
                        final Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.jallelia.bestanimesongs.Audioplayer_1590320028_5d50326af7.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audioplayer_1590320028_5d50326af7_PlaylistManager.currentPlaylist = expanded;
                        expandedIntent.putExtra("com.jallelia.bestanimesongs.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        this.broadcaster.sendBroadcast(expandedIntent);
                        if (saveAfterExpanding) {
                            this.savePlaylist(expanded, fileName);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                }
                else {
                    playlistId = null;
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
            }
            else if ("com.jallelia.bestanimesongs.Audioplayer_1590320028_5d50326af7.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again or ERROR_SAVING itself; the status here marks the
                // action as started before any checks.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(Audioplayer_1590320028_5d50326af7_PlaylistManager.currentPlaylist, intent.getStringExtra("com.jallelia.bestanimesongs.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.jallelia.bestanimesongs.Audioplayer_1590320028_5d50326af7.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }
    
    /**
     * Returns null for stale, failed, cancelled or missing files; the status left behind tells the
     * caller which. Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms old, age
     * exceeds the limit, status becomes STALE and readPlaylist is never called.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The clock is read before load, so the age is measured from when loading began.
                final long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, fileName);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    final long age = currentTimeMillis - this.loader.timestamp;
                    // A negative age means the stored timestamp lies in the future, which is also
                    // treated as stale; maxAgeMillis of 0 or less skips the check entirely.
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        this.setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = this.loader.readPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    // AudioService is notified only for a fresh playlist, before onHandleIntent
                    // broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                }
                else if (this.loader.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // Caught before IOException because FileNotFoundException is its subclass;
                // reversing the order would not compile.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Writes through a new PlaylistLoader built from the given playlist; it is stored in the
     * loader field so onDestroy and CANCEL can see it. Each outcome sends either PLAYLIST_SAVED or
     * ERROR with the file name.
     */
    private void savePlaylist(final Playlist currentPlaylist, final String fileName) {
        if (currentPlaylist == null || fileName == null || "".equals(fileName)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
        }
        else {
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(currentPlaylist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.write(this, fileName);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastPlaylistSaved(fileName);
            }
            catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_SAVING);
                this.broadcastError(fileName, null);
            }
        }
    }
    
    /**
     * The STATUS extra always holds the current status name; file name and playlist id are added
     * only when non-null, so receivers must treat both as optional.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.jallelia.bestanimesongs.Audioplayer_1590320028_5d50326af7.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jallelia.bestanimesongs.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.jallelia.bestanimesongs.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.jallelia.bestanimesongs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistSaved(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.jallelia.bestanimesongs.Audioplayer_1590320028_5d50326af7.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jallelia.bestanimesongs.PlaylistManager.extra.FILENAME", fileName);
        this.broadcaster.sendBroadcast(intent);
    }
    
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        // commit writes synchronously, so the stored status is up to date before the next
        // broadcast is sent.
        this.saveStatus("STATUS", status);
    }
    
    private void saveStatus(final String key, final PlaylistStatus playlistStatus) {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.jallelia.bestanimesongs.Audioplayer_1590320028_5d50326af7.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                editor.commit();
            }
        }
    }
    
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.jallelia.bestanimesongs.Audioplayer_1590320028_5d50326af7.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            // The stored string is mapped back with valueOf; with no STATUS key the result stays
            // UNKNOWN.
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    /**
     * These helpers read the stored status, so they report the last state the service recorded
     * even when no service instance is running.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    static Playlist getCurrentPlaylist() {
        return Audioplayer_1590320028_5d50326af7_PlaylistManager.currentPlaylist;
    }
    
    /**
     * Uses a max age of 0, so a load started this way never reports STALE.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        final Intent intent = new Intent("com.jallelia.bestanimesongs.Audioplayer_1590320028_5d50326af7.PlaylistManager.action.LOAD", null, context, Audioplayer_1590320028_5d50326af7_PlaylistManager.class);
        intent.putExtra("com.jallelia.bestanimesongs.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.jallelia.bestanimesongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Lets other components install a playlist that later EXPAND or SAVE intents will act on.
     */
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audioplayer_1590320028_5d50326af7_PlaylistManager.currentPlaylist = currentPlaylist;
    }
}
