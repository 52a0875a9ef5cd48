/*
 * Runs the audio download cache as an Android service: it owns the AudioCacheMap for the selected
 * cache file and starts downloader, saver, loader and updater services by intent. It turns their
 * local broadcasts back into map state and its own AudioCache broadcasts. Callers reach it through
 * AudioCacheApi over a binder or through start intents handled in onStartCommand. Every map change
 * stamps lastChangeTime, a SAVED result stamps lastSaveTime, and flushChanges saves only while the
 * change is newer. Each started download raises activeDownloads and holds the foreground; the
 * receivers lower it and, at zero, flush and leave the foreground.
 */
package com.jallelia.bestanimesongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound and started service; all fields are touched from the main thread through lifecycle calls,
 * binder calls and LocalBroadcastManager receivers, and the static caches registry is shared by
 * every instance in the process.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Prefix for SharedPreferences keys that flag a cache file as already merged or missing;
     * requestLoad checks the flag and markNotFound sets it.
     */
    private static final String NOT_FOUND_PREFIX = "notfound_";

    /**
     * Name of the private SharedPreferences file holding the not-found flags.
     */
    private static final String PREF = "AudioCacheService";

    /**
     * Capacity handed to every AudioCacheMap this service creates, read through getMaxCacheSize.
     */
    private static final int MAX_CACHE_SIZE = 1024;

    /**
     * Name of the save in flight, or empty when none; startSave uses it to refuse a second save of
     * the same file, and the saver receiver ignores results for any other name.
     */
    private String savingFile;
    /**
     * Name of the load in flight, or empty when none; loadFile uses it to avoid starting the same
     * load twice, and the loader receiver matches CANCELLED, FILE_NOT_FOUND and ERROR results
     * against it.
     */
    private String loadingFile;
    /**
     * Cache file whose map is currentCache; empty means no file has been chosen yet, which makes
     * selectFile merge the entries collected so far into the first file chosen.
     */
    private String currentFile = "";
    /**
     * A file name waiting to be loaded once the running save ends; loadFile clears it when that
     * file is loaded, and the saver receiver loads it after SAVED, CANCELLED or ERROR.
     */
    private String pendingFile = "";

    /**
     * Every broadcast in or out of this service goes through this in-process manager, set in
     * onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    private NotificationManager notificationManager;
    /**
     * Shared builder, created lazily, reused for the start notification and every progress update
     * so they replace one another.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads started that have not yet reported an outcome; incremented only in
     * showForegroundNotification and clamped at zero by the receivers, which leave the foreground
     * when it reaches zero.
     */
    private int activeDownloads;

    /**
     * lastChangeTime is set on every map status change and after a load or merge; lastSaveTime
     * only on a SAVED result. hasUnsavedChanges compares the two.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Links of downloads started or reported as downloading; null instead of empty, so every
     * removal also drops the set once it runs out.
     */
    private Set<String> pendingDownloads;

    /**
     * Attached to every map this service makes current; turns a map's file deletion into a DELETED
     * broadcast, or into an ERROR broadcast carrying the link and a localized message.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String link, String fileName,
                                    boolean success) {

            if (success) broadcastDeleted(link, fileName);
            else broadcastErrorMessage(link, getString(R.string.unable_to_delete_file, fileName));
        }
    };

    /**
     * Built when the instance is constructed; onCreate replaces it when it is null or the shared
     * EMPTY map, and switchCache and the loader receiver replace it whenever the current file
     * changes.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(
            getMaxCacheSize(), deleteListener);

    /**
     * Optional second receiver of status changes, called after the broadcast.
     */
    private StatusListener externalListener;

    /**
     * Set as statusListener of the current map: stamping lastChangeTime here marks the cache as
     * unsaved, so flushChanges will save it; the state travels as its enum name in the STATUS
     * extra.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String file, CacheItem.State state) {

            lastChangeTime = System.currentTimeMillis();

            Intent i = new Intent();
            i.setAction("com.jallelia.bestanimesongs.AudioCache.broadcast.STATUS_CHANGE");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.jallelia.bestanimesongs.extra.STATUS", state.name());
            i.putExtra("com.jallelia.bestanimesongs.extra.FILE", file);

            localBroadcastManager.sendBroadcast(i);

            if (externalListener != null) externalListener.onStatusChanged(file, state);
        }
    };

    /**
     * Each bind gets a new ServiceBinder wrapping this service, through which clients call the
     * AudioCacheApi methods.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Sets up the notification channel and registers the four result receivers; the receivers must
     * be registered before any download, save or load is started, or their outcomes would be
     * missed.
     */
    @Override
    public void onCreate() {

        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        // From Android O the "audio_cache" channel used by getNotificationBuilder must exist
        // before a notification is posted; it is low importance, hidden on the lock screen,
        // without badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Guarantees a real map with this service's listeners before any API call reaches it.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
            currentCache = new AudioCacheMap(getMaxCacheSize(), deleteListener);

        currentCache.statusListener = statusListener;

        // Each receiver is created and registered only while its field is null, and onDestroy
        // nulls the field after unregistering, so one registration exists per receiver.
        if (downloaderReceiver == null) {

            IntentFilter filter = new IntentFilter(
                    "com.jallelia.bestanimesongs.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.jallelia.bestanimesongs.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.jallelia.bestanimesongs.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.jallelia.bestanimesongs.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.jallelia.bestanimesongs.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {

            IntentFilter filter = new IntentFilter(
                    "com.jallelia.bestanimesongs.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.jallelia.bestanimesongs.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.jallelia.bestanimesongs.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // No save can be in flight for a fresh instance, so the marker starts empty; the
                // same holds for loadingFile below.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {

            IntentFilter filter = new IntentFilter(
                    "com.jallelia.bestanimesongs.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.jallelia.bestanimesongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.jallelia.bestanimesongs.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.jallelia.bestanimesongs.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {

            IntentFilter filter = new IntentFilter(
                    "com.jallelia.bestanimesongs.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.jallelia.bestanimesongs.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.jallelia.bestanimesongs.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Unregisters the receivers first so no late result touches a service being torn down, then
     * saves pending changes while currentCache is still set.
     */
    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before currentCache is nulled, since flushChanges saves currentCache under
        // currentFile; an empty currentFile makes startSave skip it.
        flushChanges();

        // The map may stay in the static caches registry after this instance is gone, so its
        // listeners are detached to stop it from calling back into a destroyed service.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }

        // Once null, every AudioCacheApi method falls back to its no-op or default result.
        currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {

        super.onLowMemory();
    }

    /**
     * Dispatches the start-intent actions; START_NOT_STICKY means the system does not recreate the
     * service after killing it, so work is only redone on a new start.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();

        if (action.equals("com.jallelia.bestanimesongs.AudioCache.action.START")) {
            //Do nothing
        } else if (action.equals("com.jallelia.bestanimesongs.AudioCache.action.SAVE_CACHE")) {

            // A missing or empty FILENAME falls back to currentFile; if both are empty, startSave
            // ignores the request.
            String file = intent.getStringExtra("com.jallelia.bestanimesongs.extra.FILENAME");
            if ((file == null || file.length() == 0) &&
                    currentFile != null && currentFile.length() > 0)
                file = currentFile;

            // With ONLY_IF_CHANGED the save is skipped when no status change happened since the
            // last SAVED result.
            if (intent.getBooleanExtra("com.jallelia.bestanimesongs.extra.ONLY_IF_CHANGED", false)) {
                if (hasUnsavedChanges()) saveCache(file);
            }
            else saveCache(file);

        } else if (action.equals("com.jallelia.bestanimesongs.AudioCache.action.LOAD_CACHE")) {

            // Same currentFile fallback as for saving; loadFile ignores an empty name or a load
            // already running for it.
            String file = intent.getStringExtra("com.jallelia.bestanimesongs.extra.FILENAME");
            if ((file == null || file.length() == 0) &&
                    currentFile != null && currentFile.length() > 0)
                file = currentFile;

            loadFile(file);

        } else if (action.equals("com.jallelia.bestanimesongs.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.jallelia.bestanimesongs.AudioCache.action.DOWNLOAD")) {

            // The returned success flag is dropped here; a failed start leaves only the map state
            // to show it.
            download(intent.getStringExtra("com.jallelia.bestanimesongs.extra.FROM_URI"),
                    intent.getBooleanExtra("com.jallelia.bestanimesongs.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.jallelia.bestanimesongs.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.jallelia.bestanimesongs.extra.AUTOPLAY_INTENT"));

        } else if (action.equals("com.jallelia.bestanimesongs.AudioCache.action.DELETE")) {

            deleteCached(intent.getStringExtra("com.jallelia.bestanimesongs.extra.FROM_URI"));
        }

        // START is a no-op that only brings the service up, and SET_ITEM is accepted but does
        // nothing.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {

        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks the system to call onRebind when a client binds again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {

        return true;
    }

    /**
     * The title, icon and channel are set once; callers change only the content text and progress
     * before building.
     */
    private NotificationCompat.Builder getNotificationBuilder() {

        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);

        return notificationBuilder;
    }

    /**
     * False for a null link or when no download is pending, because pendingDownloads is null
     * whenever it would be empty.
     */
    final boolean isPending(String link) {

        return pendingDownloads != null && link != null && pendingDownloads.contains(link);
    }

    /**
     * Sent instead of starting a transfer when the map and the disk both already hold the file;
     * TO_PATH carries the cached file path.
     */
    private void broadcastAlreadyInCache(String link, String fileName) {

        Intent intent = new Intent();
        intent.setAction("com.jallelia.bestanimesongs.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jallelia.bestanimesongs.extra.FROM_URI", link);
        intent.putExtra("com.jallelia.bestanimesongs.extra.TO_PATH", fileName);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String link, String fileName) {

        Intent intent = new Intent();
        intent.setAction("com.jallelia.bestanimesongs.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jallelia.bestanimesongs.extra.FROM_URI", link);
        intent.putExtra("com.jallelia.bestanimesongs.extra.TO_PATH", fileName);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String link, String fileName) {

        Intent intent = new Intent();
        intent.setAction("com.jallelia.bestanimesongs.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jallelia.bestanimesongs.extra.FROM_URI", link);
        intent.putExtra("com.jallelia.bestanimesongs.extra.TO_PATH", fileName);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {

        Intent intent = new Intent();
        intent.setAction("com.jallelia.bestanimesongs.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jallelia.bestanimesongs.extra.FILENAME", fileName);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {

        Intent intent = new Intent();
        intent.setAction("com.jallelia.bestanimesongs.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jallelia.bestanimesongs.extra.FILENAME", fileName);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra and no message, used when a save, load or download
     * failed without a usable reason.
     */
    final void broadcastError() {

        Intent intent = new Intent();
        intent.setAction("com.jallelia.bestanimesongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jallelia.bestanimesongs.extra.FILE", "");

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String file, String errorMsg) {

        Intent intent = new Intent();
        intent.setAction("com.jallelia.bestanimesongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jallelia.bestanimesongs.extra.ERROR_MESSAGE", errorMsg);
        intent.putExtra("com.jallelia.bestanimesongs.extra.FILE", file);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Makes the map for file current. With no registered map, a fresh one is made, registered and
     * a load is started; when LOADED arrives for the same current file, switchCache runs again and
     * now finds the map. With saveCurrentFirst, the outgoing entries are merged in so they are not
     * lost. Example: currentFile empty, selectFile("a") calls switchCache("a", true): a new map
     * takes the old entries, is registered as "a" and loadFile("a") starts.
     */
    private void switchCache(String file, boolean saveCurrentFirst) {

        AudioCacheMap target = getCache(file);

        if (target == null) {

            AudioCacheMap outgoing = currentCache;
            currentCache = new AudioCacheMap(getMaxCacheSize(), deleteListener);
            currentCache.statusListener = statusListener;
            // With saveCurrentFirst, entries of the outgoing cache are merged in, as below.
            if (saveCurrentFirst && outgoing != null) currentCache.mergeFrom(outgoing);

            registerCache(file, currentCache);
            loadFile(file);

        } else {

            // A registered map may have been detached by an earlier onDestroy, so this instance's
            // listeners are reattached before it becomes current.
            target.deleteListener = deleteListener;
            target.statusListener = statusListener;
            boolean isCurrent = target == currentCache;
            // Merging a map into itself is skipped when the target is already current.
            if (saveCurrentFirst && !isCurrent) {

                if (currentCache != null) target.mergeFrom(currentCache);
            }

            currentCache = target;
        }

        // Set in both branches, so the LOADED result of the load started above matches currentFile
        // and is accepted.
        currentFile = file;
    }

    /**
     * Always saves currentCache, whatever file name is given; callers pass the file that map
     * belongs to.
     */
    private void saveCache(final String file) {

        startSave(file, currentCache);
    }

    /**
     * Saves only when a status change happened after the last SAVED result, and only under
     * currentFile.
     */
    private void flushChanges() {

        if (hasUnsavedChanges()) {

            saveCache(currentFile);
        }
    }

    /**
     * The setters below forward to the current map and do nothing once onDestroy has cleared it.
     */
    @Override
    public final void setState(String link, CacheItem.State state) {

        if (currentCache != null) currentCache.setState(link, state);
    }

    @Override
    public final void setProgress(String link, int progress, CacheItem.State state) {

        if (currentCache != null) currentCache.setProgress(link, progress, state);
    }

    @Override
    public final void setFileSize(String link, int fileSize) {

        if (currentCache != null) currentCache.setFileSize(link, fileSize);
    }

    @Override
    public final void setCompleted(String link, boolean completed) {

        if (currentCache != null) currentCache.setCompleted(link, completed);
    }

    /**
     * The queries below return false, CacheItem.empty() or an empty string when there is no
     * current map.
     */
    @Override
    public final boolean isCached(String link) {

        return currentCache != null ? currentCache.isCached(link) : false;
    }

    @Override
    public final CacheItem getCacheItem(String link) {

        return currentCache != null ? currentCache.getItem(link) : CacheItem.empty();
    }

    @Override
    public final boolean isFilePresent(String link) {

        return currentCache != null ? currentCache.isFilePresent(link) : false;
    }

    @Override
    public final String getFilePath(String link) {

        return currentCache != null ? currentCache.getFilePath(link) : "";
    }

    @Override
    public final String getCacheDirectory() {

        return currentCache != null ? currentCache.getDirectory() : "";
    }

    @Override
    public final String getCachedUri(String link) {

        return currentCache != null ? currentCache.getCachedUri(link) : "";
    }

    /**
     * Merges another cache file into the current one: the loader is started with MERGE_AND_DELETE,
     * and its LOADED result merges, deletes the source and flags it not found. A flagged file, the
     * current file or an empty name starts nothing, so each file is merged at most once.
     * loadingFile is left untouched, so this runs beside a normal load.
     */
    @Override
    public final void requestLoad(String fileName) {

        if (fileName.length() > 0) {

            boolean fileNotFound = false;
            SharedPreferences pref = getSharedPreferences(PREF, MODE_PRIVATE);
            if (pref != null) fileNotFound = pref.getBoolean(NOT_FOUND_PREFIX + fileName, false);

            if (!fileNotFound && !fileName.equals(currentFile)) {

                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.jallelia.bestanimesongs.extra.FILENAME", fileName);
                intent.putExtra("com.jallelia.bestanimesongs.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Switches to another cache file. When a file is already current, its map is registered and
     * saved under the old name before the switch, and the new file starts without merging. When no
     * file was chosen yet, the unsaved entries gathered so far are merged into the new file
     * instead. The same name as currentFile, or an empty one, does nothing.
     */
    @Override
    public final void selectFile(String fileName) {

        if (fileName.length() > 0) {

            if (currentCache != null) {

                if (fileName.equals(currentFile)) return;

                if (currentFile != null && currentFile.length() > 0) {

                    registerCache(currentFile, currentCache);
                    saveCache(currentFile);
                    switchCache(fileName, false);
                } else
                    switchCache(fileName, true);
            } else
                switchCache(fileName, false);
        }
    }

    /**
     * Returns true when the file is already pending, already cached and present on disk, or a
     * transfer was started; false for a null or empty link, a missing map or no connection.
     * Example: a link already in pendingDownloads returns true at once and starts no second
     * transfer.
     */
    @Override
    public final boolean download(String link, boolean overwrite, boolean autoplay,
                                  PendingIntent autoplayPendingIntent) {

        if (isPending(link)) return true;

        if (currentCache != null && link != null && link.length() > 0) {

            // The map's record alone is not trusted: the file must also exist on disk, otherwise
            // the link is downloaded again.
            if (!overwrite && currentCache.isFilePresent(link)) {

                String filePath = currentCache.getFilePath(link);
                File f = new File(filePath);

                if (f.exists()) {

                    currentCache.setState(link, CacheItem.State.READY);
                    broadcastAlreadyInCache(link, filePath);
                    return true;
                }
            }
            // With no connection the state is left as it was and the caller gets false.
            if (!TransferService.isConnected()) return false;
            currentCache.setState(link, CacheItem.State.QUEUED);

            // The cache directory is created on demand; the transfer writes to a temporary path
            // chosen by the map, which is stored as the entry's path and passed to the downloader
            // through TO_PATH.
            File dir = new File(currentCache.getDirectory());
            dir.mkdirs();
            String targetPath = currentCache.createTempPath(link);
            currentCache.setPath(link, targetPath);

            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.jallelia.bestanimesongs.extra.FROM_URI", link);
            intent.putExtra("com.jallelia.bestanimesongs.extra.TO_PATH", currentCache.getFilePath(link));
            intent.putExtra("com.jallelia.bestanimesongs.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.jallelia.bestanimesongs.extra.AUTOPLAY", autoplay);
            // AUDIO_CACHE_FILENAME records which cache file the download belongs to; the
            // downloader receiver compares it with currentFile to tell whether the result belongs
            // to the map in use.
            intent.putExtra("com.jallelia.bestanimesongs.extra.AUDIO_CACHE_FILENAME", currentFile);
            intent.putExtra("com.jallelia.bestanimesongs.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayPendingIntent != null)
                intent.putExtra("com.jallelia.bestanimesongs.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
            // The downloader always gets OVERWRITE false; the overwrite flag only decides whether
            // the cached-file check above is skipped.
            intent.putExtra("com.jallelia.bestanimesongs.extra.OVERWRITE", false);

            // HTML responses are listed as unacceptable, so a web page returned instead of audio
            // is not accepted as the file.
            ArrayList<String> unacceptableMimes = new ArrayList<>();
            unacceptableMimes.add("text/html");
            intent.putStringArrayListExtra("com.jallelia.bestanimesongs.extra.UNACCEPTABLE_MIME_TYPES",
                    unacceptableMimes);

            // Only a transfer really started increments activeDownloads and enters the
            // foreground. The matching decrement happens in the receivers.
            showForegroundNotification(getNotificationBuilder().setContentText("").build());
            startService(intent);
            // Added after the transfer is started; the receivers use membership here to decide
            // whether an outcome should lower activeDownloads.
            addPending(link);

            return true;
        }

        return false;
    }

    /**
     * Returns true whenever the map says the file is present, connection allowed, even if the path
     * is empty or the deletion is still running; false otherwise. The outcome of a real deletion
     * arrives later as a DELETED or ERROR broadcast.
     */
    @Override
    public final boolean deleteCached(final String link) {

        if (currentCache != null && link != null && link.length() > 0 &&
                TransferService.isConnected()) {
            if (currentCache.isFilePresent(link)) {

                final String filePath = currentCache.getFilePath(link);
                if (filePath != null && filePath.length() > 0) {

                    File f = new File(filePath);
                    if (f.exists()) {

                        // The entry is reset in this cache, even if the service has switched
                        // files or is gone by the time the task reports back.
                        final AudioCacheMap cache = currentCache;
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                            @Override
                            public final void onResult(boolean success) {

                                if (success) {

                                    cache.setCompleted(link, false);
                                    cache.setState(link, CacheItem.State.READY);
                                    broadcastDeleted(link, filePath);
                                } else {

                                    broadcastErrorMessage(link,
                                            getString(R.string.unable_to_delete_file, filePath));
                                }
                            }
                        });
                        task.execute(filePath);
                    } else {

                        // The file is already gone from disk, so the entry is reset at once and no
                        // broadcast is sent.
                        currentCache.setCompleted(link, false);
                        currentCache.setState(link, CacheItem.State.READY);
                    }
                }
                return true;
            }
        }

        return false;
    }

    private void addPending(String link) {

        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(link);
    }

    /**
     * Only a QUEUED or DOWNLOADING entry is cancelled; the downloader then reports CANCELLED, and
     * that receiver updates the state and the counter.
     */
    @Override
    public final void cancelDownload(String uri) {

        if (currentCache != null && uri != null && uri.length() > 0) {

            CacheItem.State state = currentCache.getState(uri);
            if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {

                Intent intent = new Intent("com.jallelia.bestanimesongs.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.jallelia.bestanimesongs.extra.FROM_URI", uri);
                intent.putExtra("com.jallelia.bestanimesongs.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.jallelia.bestanimesongs.extra.AUDIO_CACHE_FILENAME", currentFile);

                startService(intent);
            }
        }
    }

    /**
     * Shorthand for a download with no overwrite and no autoplay.
     */
    @Override
    public final boolean queueDownload(String uri) {

        return download(uri, false, false, null);
    }

    /**
     * Refuses an empty name, a missing map or a second save of the name already being saved. The
     * saver intent carries only the name, so the map is registered under that name before the
     * saver is started; savingFile is set so the receiver accepts only this result.
     */
    private void startSave(final String file, AudioCacheMap cache) {

        if (file == null || file.length() == 0 || cache == null || file.equals(savingFile)) return;

        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCache(file, cache);
        intent.putExtra("com.jallelia.bestanimesongs.extra.FILENAME", file);
        savingFile = file;
        // Started as a foreground service because it may be started while the app is in the
        // background.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Skips null, empty or already-loading names; clearing a matching pendingFile keeps the saver
     * receiver from loading the same file again.
     */
    final void loadFile(String fileName) {

        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFile)) {

            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.jallelia.bestanimesongs.extra.FILENAME", fileName);
            loadingFile = fileName;
            startService(intent);

            if (fileName.equals(pendingFile)) pendingFile = "";
        }
    }

    /**
     * Each call counts one more active download; startForeground always uses the same notification
     * id, so repeated calls replace the one notification.
     */
    private void showForegroundNotification(Notification notification) {

        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Both stamps start at zero, so a fresh instance reports no unsaved changes until the first
     * status change.
     */
    private boolean hasUnsavedChanges() {

        return lastChangeTime > lastSaveTime;
    }

    static int getMaxCacheSize() {

        return MAX_CACHE_SIZE;
    }

    /**
     * Stores a persistent flag for fileName so requestLoad never asks for it again; apply writes
     * in the background. Null or empty names are ignored.
     */
    private static void markNotFound(Context context, String fileName) {

        if (fileName == null || fileName.length() == 0) return;

        SharedPreferences pref = context.getSharedPreferences(PREF, MODE_PRIVATE);
        if (pref == null) return;

        SharedPreferences.Editor editor = pref.edit();
        if (editor == null) return;

        editor.putBoolean(NOT_FOUND_PREFIX + fileName, true);
        editor.apply();
    }

    /**
     * Process-wide registry of maps by cache file name, created on first registration; it outlives
     * service instances, which lets a map be found again by name after a switch or a restart of
     * the service.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * A null cache removes the name; a null or empty name is ignored. Registering a name again
     * replaces the earlier map.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {

        if (fileName == null || fileName.length() <= 0) return;

        if (caches == null) caches = new ConcurrentHashMap<>();
        if (caches != null) {

            if (cache != null) caches.put(fileName, cache);
            else caches.remove(fileName);
        }
    }

    /**
     * Returns null for an empty name, an unknown name or before anything was registered.
     */
    public static AudioCacheMap getCache(String fileName) {

        if (fileName != null && fileName.length() > 0 && caches != null)
            return caches.get(fileName);

        return null;
    }

    // Broadcast receivers

    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        /**
         * Results whose file name differs from savingFile are dropped, so a stale result cannot
         * end the current save.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.jallelia.bestanimesongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String fileName = intent.getStringExtra("com.jallelia.bestanimesongs.extra.FILENAME");
                if (fileName == null || !fileName.equals(savingFile)) return;

                // Stamps the save time, so hasUnsavedChanges stays false until the next status
                // change.
                lastSaveTime = System.currentTimeMillis();

                Intent i = new Intent();
                i.setAction("com.jallelia.bestanimesongs.AudioCache.broadcast.SAVED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.jallelia.bestanimesongs.extra.FILENAME", fileName);
                localBroadcastManager.sendBroadcast(i);

                // Cleared before loading pendingFile, so a save started afterwards is not refused
                // as a duplicate.
                savingFile = "";

                if (pendingFile != null && pendingFile.length() > 0) {

                    loadFile(pendingFile);
                    pendingFile = "";
                }
            } else if ("com.jallelia.bestanimesongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                String fileName = intent.getStringExtra("com.jallelia.bestanimesongs.extra.FILENAME");
                if (fileName == null || !fileName.equals(savingFile)) return;

                // Cancellation leaves lastSaveTime as it was, so the changes still count as
                // unsaved and the next flush tries again; ERROR below behaves the same.
                broadcastCancelled(fileName);

                savingFile = "";

                if (pendingFile != null && pendingFile.length() > 0) {

                    loadFile(pendingFile);
                    pendingFile = "";
                }
            } else if ("com.jallelia.bestanimesongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                String fileName = intent.getStringExtra("com.jallelia.bestanimesongs.extra.FILENAME");
                if (fileName == null || !fileName.equals(savingFile)) return;

                broadcastError();

                savingFile = "";

                if (pendingFile != null && pendingFile.length() > 0) {

                    loadFile(pendingFile);
                    pendingFile = "";
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        /**
         * Results carrying MERGE_AND_DELETE come from requestLoad merges; all others answer
         * loadFile and are matched against currentFile or loadingFile.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.jallelia.bestanimesongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String fileName = intent.getStringExtra("com.jallelia.bestanimesongs.extra.FILENAME");
                if (fileName == null || fileName.length() == 0) return;

                // Merge path: the loaded map takes the current entries, becomes current and is
                // registered under currentFile, so the current file now owns the merged map. The
                // source file is then deleted, flagged not found and dropped from the registry.
                // Example: currentFile "main", requestLoad("old"): "old"'s map gains "main"'s
                // entries and is saved later as "main", while "old" is removed and never merged
                // again.
                if (intent.getBooleanExtra("com.jallelia.bestanimesongs.extra.MERGE_AND_DELETE", false)) {

                    boolean done = false;
                    if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFile)) {

                        AudioCacheMap map = getCache(fileName);

                        if (map != null) {

                            map.deleteListener = deleteListener;
                            map.statusListener = statusListener;

                            if (map != currentCache && currentCache != null)
                                map.mergeFrom(currentCache);

                            currentCache = map;
                            registerCache(currentFile, currentCache);

                            // getFileStreamPath resolves the name in the app's private files
                            // directory; the deletion result is ignored.
                            File f = getFileStreamPath(fileName);
                            if (f.exists()) {

                                FileDeleteTask task = new FileDeleteTask(
                                        new FileDeleteTask.DeleteResultListener() {
                                    @Override
                                    public final void onResult(boolean success) { }
                                });
                                task.execute(f.getAbsolutePath());
                            }

                            markNotFound(AudioCacheService.this, fileName);

                            if (fileName != null && fileName.length() > 0 && caches != null)
                                caches.remove(fileName);

                            done = true;
                        }
                    }

                    // Stamping the change time makes the merged map count as unsaved, so it is
                    // written out by the next flush or save.
                    if (done) {

                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                    }
                } else {

                    // A load for a file the user has switched away from is ignored; only the
                    // current file's map is taken over.
                    if (fileName.equals(currentFile)) {

                        // switchCache now finds the map registered for this file and makes it
                        // current, merging the previous current map into it when they differ.
                        switchCache(fileName, true);

                        if (fileName.equals(pendingFile))
                            pendingFile = "";

                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(fileName);

                        loadingFile = "";
                    }
                }
            } else if ("com.jallelia.bestanimesongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                String fileName = intent.getStringExtra("com.jallelia.bestanimesongs.extra.FILENAME");
                if (fileName == null || !fileName.equals(loadingFile))
                    return;

                broadcastCancelled(fileName);

                loadingFile = "";
            } else if ("com.jallelia.bestanimesongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                String fileName = intent.getStringExtra("com.jallelia.bestanimesongs.extra.FILENAME");
                // A missing merge source is only flagged so requestLoad skips it later; a missing
                // normal load is reported as an error.
                if (intent.getBooleanExtra("com.jallelia.bestanimesongs.extra.MERGE_AND_DELETE", false)) {

                    markNotFound(AudioCacheService.this, fileName);
                } else {

                    if (fileName == null || !fileName.equals(loadingFile))
                        return;

                    broadcastError();

                    loadingFile = "";
                }
            } else if ("com.jallelia.bestanimesongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                String fileName = intent.getStringExtra("com.jallelia.bestanimesongs.extra.FILENAME");
                // Errors of merge loads are dropped without touching loadingFile, since merge
                // loads never set it.
                if (intent.getBooleanExtra("com.jallelia.bestanimesongs.extra.MERGE_AND_DELETE", false))
                    return;
                if (fileName == null || !fileName.equals(loadingFile))
                    return;

                broadcastError();

                loadingFile = "";
            }
        }
    }

    /**
     * Matches downloader results to the map in use: a result counts when its cache file is current
     * or the current map already knows the link. Each outcome that ends a counted download
     * decrements activeDownloads, and the last one flushes the cache and leaves the foreground.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.jallelia.bestanimesongs.extra.AUDIO_CACHE_FILENAME");
            // Compared with the cache file recorded by download(); false when the extra is
            // missing.
            final boolean isCurrent = fileName != null && fileName.equals(currentFile);

            if ("com.jallelia.bestanimesongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String link = intent.getStringExtra("com.jallelia.bestanimesongs.extra.FROM_URI");
                if (link == null || link.length() <= 0) return;

                if (!isCurrent && !currentCache.isCached(link)) return;

                String path = intent.getStringExtra("com.jallelia.bestanimesongs.extra.TO_PATH");
                currentCache.setState(link, CacheItem.State.DOWNLOADING);
                // Adding is harmless when download() already added the link, since the set ignores
                // duplicates.
                addPending(link);

                Intent i = new Intent();
                i.setAction("com.jallelia.bestanimesongs.AudioCache.broadcast.DOWNLOADING");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.jallelia.bestanimesongs.extra.FROM_URI", link);
                i.putExtra("com.jallelia.bestanimesongs.extra.TO_PATH", path);

                localBroadcastManager.sendBroadcast(i);
            }

            if ("com.jallelia.bestanimesongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String link = intent.getStringExtra("com.jallelia.bestanimesongs.extra.FROM_URI");
                if (link == null || link.length() <= 0) return;

                // Both branches below can run: when the link is known to the current map but
                // belongs to another file, the map is updated here and the updater records it in
                // its own file.
                if (isCurrent || currentCache.isCached(link)) {

                    final String path = intent.getStringExtra("com.jallelia.bestanimesongs.extra.TO_PATH");
                    currentCache.setCompleted(link, true);
                    currentCache.setState(link, CacheItem.State.DOWNLOADED);

                    if (intent.getBooleanExtra("com.jallelia.bestanimesongs.extra.AUTOPLAY", false)) {

                        PendingIntent pi = intent.getParcelableExtra(
                                "com.jallelia.bestanimesongs.extra.AUTOPLAY_INTENT");
                        if (pi != null) try {
                            pi.send();
                        } catch (PendingIntent.CanceledException ignore) {
                        }
                    }

                    // Taken before the link is removed from pendingDownloads, which would
                    // otherwise make isPending false.
                    boolean decrease = isCurrent || isPending(link);

                    if (pendingDownloads != null) {

                        pendingDownloads.remove(link);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }

                    broadcastDownloaded(link, path);

                    if (decrease) {

                        activeDownloads--;
                        // Clamped at zero so an extra outcome cannot drive the counter negative;
                        // flushing before leaving the foreground saves the final download's state.
                        if (activeDownloads <= 0) {

                            activeDownloads = 0;
                            flushChanges();
                            stopForeground(true);
                        }
                    }
                }

                if (!isCurrent) {

                    // The download belongs to another cache file: let the updater record it there
                    final String path = intent.getStringExtra("com.jallelia.bestanimesongs.extra.TO_PATH");
                    // Every piece the updater needs must be present, otherwise nothing is
                    // forwarded.
                    if (fileName == null || fileName.isEmpty() ||
                            link == null || link.isEmpty() ||
                            path == null || path.isEmpty())
                        return;

                    Intent i = new Intent("com.jallelia.bestanimesongs.AudioCacheUpdater.action.SET_DOWNLOADED",
                            null, getApplicationContext(), AudioCacheUpdater.class);
                    // All downloader extras are copied, so AUTOPLAY and AUTOPLAY_INTENT reach the
                    // updater and come back with its SAVED result.
                    if (intent != null) i.putExtras(intent.getExtras());
                    i.putExtra("com.jallelia.bestanimesongs.extra.AUDIO_CACHE_FILENAME", fileName);
                    i.putExtra("com.jallelia.bestanimesongs.extra.KEY", link);
                    i.putExtra("com.jallelia.bestanimesongs.extra.PATH", path);
                    ContextCompat.startForegroundService(AudioCacheService.this, i);
                }
            } else if ("com.jallelia.bestanimesongs.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String link = intent.getStringExtra("com.jallelia.bestanimesongs.extra.FROM_URI");
                if (link == null || link.length() <= 0) return;

                if (!isCurrent && !currentCache.isCached(link)) return;

                long downloadedBytes = intent.getLongExtra("com.jallelia.bestanimesongs.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra("com.jallelia.bestanimesongs.extra.TOTAL_BYTES", 0);
                String fullPath = intent.getStringExtra("com.jallelia.bestanimesongs.extra.TO_PATH");
                String path = "";
                // Only the last path segment is shown, trying both separators. Example:
                // "/files/cache/song.tmp" becomes "song.tmp"; a name with no separator is shown
                // whole.
                if (fullPath != null) {

                    int index = fullPath.lastIndexOf('/');
                    if (index < 0) index = fullPath.lastIndexOf('\\');
                    if (index >= 0) path = fullPath.substring(index + 1);
                    else path = fullPath;
                }

                // The byte counts are cast to int for setProgress; the notification id matches the
                // foreground one, so this updates the same notification.
                Notification notification =
                        getNotificationBuilder()
                                .setContentText(path)
                                .setProgress((int) totalBytes, (int) downloadedBytes, false).build();
                notificationManager.notify(R.id.audio_download_notification, notification);
            } else if ("com.jallelia.bestanimesongs.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String link = intent.getStringExtra("com.jallelia.bestanimesongs.extra.FROM_URI");
                if (link == null || link.length() <= 0) return;

                if (!isCurrent && !currentCache.isCached(link)) return;

                currentCache.setState(link, CacheItem.State.CANCELLED);

                boolean decrease = isCurrent || isPending(link);

                // Unlike DOWNLOADED, the link is removed from pendingDownloads only when the
                // download was counted.
                if (decrease) {
                    if (pendingDownloads != null) {

                        pendingDownloads.remove(link);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {

                        activeDownloads = 0;
                        flushChanges();
                        stopForeground(true);
                    }
                }
            } else if ("com.jallelia.bestanimesongs.FileDownloader.broadcast.ERROR".equals(action)) {

                String link = intent.getStringExtra("com.jallelia.bestanimesongs.extra.FROM_URI");
                if (link == null || link.length() <= 0) return;

                if (!isCurrent && !currentCache.isCached(link)) return;

                currentCache.setState(link, CacheItem.State.ERROR);

                final String errorMsg = intent.getStringExtra("com.jallelia.bestanimesongs.extra.ERROR_MESSAGE");
                // The downloader's own message is forwarded when present, otherwise a generic
                // error.
                if (errorMsg != null && errorMsg.length() > 0)
                    broadcastErrorMessage(link, errorMsg);
                else
                    broadcastError();

                boolean decrease = isCurrent || isPending(link);

                if (decrease) {
                    if (pendingDownloads != null) {

                        pendingDownloads.remove(link);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {

                        activeDownloads = 0;
                        flushChanges();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles results of the updater, which records downloads into a cache file other than the
     * current one; only links still pending lower activeDownloads, so a download already counted
     * by the downloader receiver is not counted twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Updater SAVED mirrors the DOWNLOADED handling for links recorded in another cache
            // file: autoplay, pending cleanup, broadcast, then the counter. A link no longer
            // pending was settled by the downloader receiver, so it is not played or announced
            // again.
            if ("com.jallelia.bestanimesongs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                // KEY holds the download link, matched against pendingDownloads, which stores
                // links.
                String link = intent.getStringExtra("com.jallelia.bestanimesongs.extra.KEY");
                if (link == null || link.length() <= 0) return;

                // The path recorded by the updater, forwarded in the DOWNLOADED broadcast.
                final String path = intent.getStringExtra("com.jallelia.bestanimesongs.extra.PATH");

                if (isPending(link) && intent.getBooleanExtra("com.jallelia.bestanimesongs.extra.AUTOPLAY", false)) {

                    PendingIntent pi = intent.getParcelableExtra("com.jallelia.bestanimesongs.extra.AUTOPLAY_INTENT");
                    if (pi != null) try {
                        pi.send();
                    } catch (PendingIntent.CanceledException ignore) {
                    }
                }

                // Read before removal; removing the link afterwards is harmless when it was never
                // pending.
                boolean decrease = isPending(link);

                if (pendingDownloads != null) {

                    pendingDownloads.remove(link);
                    if (pendingDownloads.isEmpty()) pendingDownloads = null;
                }

                if (decrease) broadcastDownloaded(link, path);

                if (decrease) {

                    activeDownloads--;
                    if (activeDownloads <= 0) {

                        activeDownloads = 0;
                        flushChanges();
                        stopForeground(true);
                    }
                }
            } else if ("com.jallelia.bestanimesongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                String link = intent.getStringExtra("com.jallelia.bestanimesongs.extra.KEY");
                if (link == null || link.length() <= 0) return;

                // Cancelled and failed updates broadcast nothing here; they only settle pending
                // links and the counter.
                boolean decrease = isPending(link);

                if (decrease) {
                    if (pendingDownloads != null) {

                        pendingDownloads.remove(link);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {

                        activeDownloads = 0;
                        flushChanges();
                        stopForeground(true);
                    }
                }
            } else if ("com.jallelia.bestanimesongs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                String link = intent.getStringExtra("com.jallelia.bestanimesongs.extra.KEY");
                if (link == null || link.length() <= 0) return;

                // Same handling as CANCELLED: a pending link is removed and the counter lowered,
                // leaving the foreground at zero.
                boolean decrease = isPending(link);

                if (decrease) {
                    if (pendingDownloads != null) {

                        pendingDownloads.remove(link);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {

                        activeDownloads = 0;
                        flushChanges();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
