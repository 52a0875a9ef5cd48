/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome through local broadcasts. Each step records a PlaylistStatus in a
 * volatile field and in private shared preferences, so static helpers such as getStatus and
 * isLoadingOrExpanding can read progress through any context. A successful load or expand caches
 * the result in the static loadedPlaylist. Expand and save both work on that cached playlist, so
 * they need a prior load or a call to setLoadedPlaylist. Cancel intents are caught in
 * onStartCommand on the main thread, where they flag the running loader and expander while the
 * worker is still busy.
 */
package com.jallelia.bestanimesongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.jallelia.bestanimesongs.Playlist.PlaylistExpander;
import com.jallelia.bestanimesongs.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1590319256_e023bcbfc1_PlaylistManager extends IntentService {

	private static final String LOAD_PLAYLIST_ACTION = "com.jallelia.bestanimesongs.Audioplayer_1590319256_e023bcbfc1.PlaylistManager.action.LOAD";
	private static final String EXPAND_PLAYLIST_ACTION = "com.jallelia.bestanimesongs.Audioplayer_1590319256_e023bcbfc1.PlaylistManager.action.EXPAND";
	private static final String SAVE_PLAYLIST_ACTION = "com.jallelia.bestanimesongs.Audioplayer_1590319256_e023bcbfc1.PlaylistManager.action.SAVE";
	private static final String CANCEL_ACTION = "com.jallelia.bestanimesongs.Audioplayer_1590319256_e023bcbfc1.PlaylistManager.action.CANCEL";

	private static final String PLAYLIST_LOADED_BROADCAST = "com.jallelia.bestanimesongs.Audioplayer_1590319256_e023bcbfc1.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.jallelia.bestanimesongs.Audioplayer_1590319256_e023bcbfc1.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_BROADCAST = "com.jallelia.bestanimesongs.Audioplayer_1590319256_e023bcbfc1.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_BROADCAST = "com.jallelia.bestanimesongs.Audioplayer_1590319256_e023bcbfc1.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_ERROR_BROADCAST = "com.jallelia.bestanimesongs.Audioplayer_1590319256_e023bcbfc1.PlaylistManager.broadcast.ERROR";

	private static final String FILENAME_EXTRA = "com.jallelia.bestanimesongs.PlaylistManager.extra.FILENAME";
	private static final String MAX_AGE_MILLISECS_EXTRA = "com.jallelia.bestanimesongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String STATUS_EXTRA = "com.jallelia.bestanimesongs.PlaylistManager.extra.STATUS";
	private static final String PLAYLIST_ID_EXTRA = "com.jallelia.bestanimesongs.PlaylistManager.extra.PLAYLIST_ID";
	private static final String FILES_RES_ID_EXTRA = "com.jallelia.bestanimesongs.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID_EXTRA = "com.jallelia.bestanimesongs.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_EXTRA = "com.jallelia.bestanimesongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_EXTRA = "com.jallelia.bestanimesongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.jallelia.bestanimesongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREFERENCES_NAME = "com.jallelia.bestanimesongs.Audioplayer_1590319256_e023bcbfc1.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	/**
	 * 24 * 60 * 60 * 1000 = 86400000, one day; used only when a load intent carries no max-age
	 * extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent assigns them on the worker thread.
	 */
	private volatile PlaylistExpander expander;
	private volatile PlaylistLoader loader;
	/**
	 * Static, so the cached playlist outlives this service instance and is readable by other
	 * components through getLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Starts as UNKNOWN in each new instance; the copy in preferences keeps the last status across
	 * instances.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel intent and not cleared in this class; stopSelf follows right away.
	 */
	private volatile boolean cancelled;

	public Audioplayer_1590319256_e023bcbfc1_PlaylistManager() {
		super("Audioplayer_1590319256_e023bcbfc1_PlaylistManager");
	}

	/**
	 * Creates an intent that asks the service to load the playlist
	 * stored in the given file, whatever its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(LOAD_PLAYLIST_ACTION, null, context, Audioplayer_1590319256_e023bcbfc1_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, filename);
		// Zero means any age: loadPlaylist accepts a stored playlist when maxAgeMillis is zero or
		// less.
		intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
		return intent;
	}

	/**
	 * Returns null when the playlist is stale, missing, failed or cancelled, and sets the matching
	 * status for each of these except cancellation. The time is taken before load, so load time
	 * does not add to the age. For example, timestamp 1000, now 5000 and maximum 86400000 give age
	 * 4000, which is accepted. A timestamp after now gives a negative age, which is STALE unless
	 * the maximum is zero or less.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist result = null;

		// Stored in the field so a cancel intent or onDestroy can flag this loader while it is
		// reading.
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();

				loader.load(this, filename);

				if (! (loader.isCancelled() || loader.hasFailed())) {

					long age = now - loader.timestamp;
					// A maximum age of zero or less accepts a playlist of any age
					if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
						result = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told here, before the caller checks for cancellation and
						// broadcasts.
						AudioService.onPlaylistLoaded(result);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
				else if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException e) {
				// Caught before IOException because FileNotFoundException is its subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Shared by the action and broadcast strings; the extra keys use a different prefix.
	 */
	public static String getActionPrefix() {
		return "com.jallelia.bestanimesongs.Audioplayer_1590319256_e023bcbfc1.PlaylistManager.";
	}

	/**
	 * Returns UNKNOWN when no status has been stored. A stored name that matches no enum constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(STATUS_KEY)) {
				String name = preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(name);
			}
		}
		return result;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * A null playlist or an empty filename goes straight to ERROR_SAVING. On a successful write
	 * the method returns early, so the error broadcast is sent only on failure.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist != null && ! (TextUtils.isEmpty(filename))) {
			setStatus(PlaylistStatus.SAVING);

			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field feeds STATUS_EXTRA in broadcasts, and the preference feeds the static status
	 * queries.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME_EXTRA, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastLoadedPlaylist(String filename, Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_LOADED_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Cached before sending, so receivers that call getLoadedPlaylist get this playlist.
		loadedPlaylist = playlist;
		intent.putExtra(FILENAME_EXTRA, filename);
		intent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastNotLoadedPlaylist(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS_EXTRA, status.name());
		intent.putExtra(FILENAME_EXTRA, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastExpandedPlaylist(Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_EXPANDED_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		loadedPlaylist = playlist;
		intent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a static status query made after this returns
				// sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * The filename and playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_ERROR_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS_EXTRA, status.name());
		if (filename != null)
			intent.putExtra(FILENAME_EXTRA, filename);
		if (playlistId != null)
			intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is writing while the status is SAVING is not flagged as cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isReading() || loader.isWriting()))
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD_PLAYLIST_ACTION.equals(action)) {
				// Set before the filename is checked, so static queries report LOADING from the
				// start.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(FILENAME_EXTRA);
				long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, DEFAULT_MAX_AGE_MILLISECS);

				if (TextUtils.isEmpty(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);

				// Cancellation is checked before the result. A load cancelled after loadPlaylist
				// succeeded is still reported as CANCELLED_LOADING, even though AudioService may
				// already have received the playlist.
				if ( // Cancelled?
						cancelled ||
								// Loading or expanding cancelled?
								((loader != null && loader.isCancelled()) ||
										(expander != null && expander.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null)
					broadcastLoadedPlaylist(filename, playlist);
				else // playlist == null
					broadcastNotLoadedPlaylist(filename);
			}
			else if (EXPAND_PLAYLIST_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist basePlaylist = getLoadedPlaylist();
				// Expansion builds on the cached playlist, so it fails at once when nothing has
				// been loaded.
				if (basePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = "";
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				boolean saveAfterExpand = false;
				String filename = "";
				Resources resources = null;
				Playlist result = null;

				if (basePlaylist != null)
					playlistId = basePlaylist.id;

				filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
				titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
				descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
				trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
				filename = intent.getStringExtra(FILENAME_EXTRA);
				// A missing filename extra gives null, which passes the empty-string test.
				// savePlaylist then treats null as empty and reports ERROR_SAVING.
				saveAfterExpand = (!"".equals(filename)) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
					return;
				}
				else if (basePlaylist != null) {
					resources = getResources();
					if (resources != null) {
						expander = new PlaylistExpander(basePlaylist.id, basePlaylist.title);
						if (expander != null) {
							// Each id must name a string-array resource. The default 0 from a
							// missing extra names none, and Resources throws NotFoundException.
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							expander.author = basePlaylist.author;
							expander.artwork = basePlaylist.artwork;
							expander.description = basePlaylist.description;
							expander.genre = basePlaylist.genre;

							// Title, author, artwork, description and genre are taken from the base
							// playlist; the arrays supply the tracks.
							result = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// The cancellation check comes before the result check, so an expansion cancelled
				// mid-way is never reported as EXPANDED.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (result != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Order: AudioService is told first, then the broadcast replaces the cached
					// playlist, then the optional save writes the expanded playlist.
					AudioService.onPlaylistExpanded(result);
					broadcastExpandedPlaylist(result);
					if (saveAfterExpand)
						savePlaylist(result, filename);
				}
				else { // result == null
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (SAVE_PLAYLIST_ACTION.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(FILENAME_EXTRA);
				// Saves whatever is cached; a null cache leads to ERROR_SAVING.
				savePlaylist(getLoadedPlaylist(), filename);
			}
			else if (CANCEL_ACTION.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (CANCEL_ACTION.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// Stopping leads to onDestroy, which also cancels a pending or running expander.
				stopSelf();
			}
		}
		// Every intent, cancel included, is still queued for onHandleIntent, where a cancel does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
