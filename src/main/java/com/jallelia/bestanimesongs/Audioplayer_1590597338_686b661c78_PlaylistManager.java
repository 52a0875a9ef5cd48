/*
 * Runs as a background service that loads, expands and saves a playlist one request at a time on
 * its worker thread. The working playlist sits in a static field that the static accessors and all
 * three actions share. Each step is recorded both in the status field and in shared preferences,
 * so other components can poll progress through the static helpers, and each outcome is announced
 * by a local broadcast. LOAD reads a file and checks its age, EXPAND builds a larger playlist from
 * four string-array resources, and SAVE writes the current playlist. CANCEL is handled on the main
 * thread in onStartCommand, so it can stop work already running.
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

public class Audioplayer_1590597338_686b661c78_PlaylistManager extends IntentService
{
	/**
	 * Shared by every instance and by the static accessors. A successful LOAD or EXPAND replaces
	 * it, and SAVE writes whatever it holds at that moment.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and set its state while
	 * onHandleIntent may be using it on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader serializer;
	private volatile Playlist.PlaylistExpander builder;
	/**
	 * Set by a CANCEL request. It is checked after a load and before an expansion starts.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the last value passed to setStatus. broadcastError and the not-loaded broadcast
	 * report its name to receivers.
	 */
	private volatile PlaylistStatus status;

	public Audioplayer_1590597338_686b661c78_PlaylistManager()
	{
		super("Audioplayer_1590597338_686b661c78_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Passes a max age of 0, which turns off the staleness check in loadPlaylist because that
	 * check needs a positive limit. LOAD intents built elsewhere without this extra get the
	 * one-day default instead.
	 */
	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent localIntent = new Intent("com.jallelia.bestanimesongs.Audioplayer_1590597338_686b661c78.PlaylistManager.action.LOAD", null, context, Audioplayer_1590597338_686b661c78_PlaylistManager.class);
		localIntent.putExtra("com.jallelia.bestanimesongs.PlaylistManager.extra.FILENAME", fileName);
		localIntent.putExtra("com.jallelia.bestanimesongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return localIntent;
	}

	/**
	 * Returns null when the file is stale, fails, is cancelled or throws, and leaves the reason in
	 * status. Example: the file is 1,800,000 ms old and the limit is 3,600,000 ms, so the playlist
	 * is read and the status becomes FRESH. A timestamp later than now gives a negative age, which
	 * is also treated as stale.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis)
	{
		this.serializer = new Playlist.PlaylistLoader();
		Playlist localPlaylist = null;

		if (this.serializer != null)
		{
			PlaylistStatus localErrorStatus;

			try
			{
				// The time is taken before the load, so the age is measured from when the read
				// began.
				long now = System.currentTimeMillis();
				this.serializer.load(this, fileName);
				if (!this.serializer.isCancelled() && !this.serializer.hasFailed())
				{
					long age = now - this.serializer.timestamp;
					if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
					{
						setStatus(PlaylistStatus.STALE);
						return localPlaylist;
					}
					localPlaylist = this.serializer.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// The audio service is told about the playlist here, before onHandleIntent
					// checks for cancellation. It can therefore receive a playlist even when the
					// broadcast that follows reports CANCELLED_LOADING.
					AudioService.onPlaylistLoaded(localPlaylist);
				}
				else if (this.serializer.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				return localPlaylist;
			}
			catch (FileNotFoundException ex1)
			{
				localErrorStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException ex2)
			{
				ex2.printStackTrace();
				localErrorStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Reached only after a caught exception. A cancelled read without an exception leaves
			// the status at LOADING.
			setStatus(localErrorStatus);
		}

		return localPlaylist;
	}

	/**
	 * Static so callers can read progress without a service instance. It returns UNKNOWN when no
	 * status has been stored yet, and valueOf throws if the stored string is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper paramContextWrapper)
	{
		PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.jallelia.bestanimesongs.Audioplayer_1590597338_686b661c78.PlaylistManager", Context.MODE_PRIVATE);
		
		if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
			localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", localPlaylistStatus.name()));
		return localPlaylistStatus;
	}

	/**
	 * Action strings are this prefix plus "action.", and broadcast actions are this prefix plus
	 * "broadcast.". Extra keys use a different prefix that lacks the class segment.
	 */
	public static String getActionPrefix()
	{
		return "com.jallelia.bestanimesongs.Audioplayer_1590597338_686b661c78.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist paramPlaylist)
	{
		currentPlaylist = paramPlaylist;
	}

	/**
	 * Receivers tell the kind of failure apart by the STATUS extra. The file name and playlist id
	 * are added only when they are non-null.
	 */
	private void broadcastError(String paramFileName, String paramPlaylistId)
	{
		Intent localIntent = new Intent();
		localIntent.setAction("com.jallelia.bestanimesongs.Audioplayer_1590597338_686b661c78.PlaylistManager.broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.jallelia.bestanimesongs.PlaylistManager.extra.STATUS", this.status.name());
		if (paramFileName != null)
			localIntent.putExtra("com.jallelia.bestanimesongs.PlaylistManager.extra.FILENAME", paramFileName);
		if (paramPlaylistId != null)
			localIntent.putExtra("com.jallelia.bestanimesongs.PlaylistManager.extra.PLAYLIST_ID", paramPlaylistId);
		this.broadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * commit writes synchronously, so a getStatus call made after setStatus returns sees the new
	 * value.
	 */
	private void saveStatus(String paramKey, PlaylistStatus paramPlaylistStatus)
	{
		SharedPreferences localSharedPreferences = getSharedPreferences("com.jallelia.bestanimesongs.Audioplayer_1590597338_686b661c78.PlaylistManager", Context.MODE_PRIVATE);
		if (localSharedPreferences != null)
		{
			SharedPreferences.Editor localEditor = localSharedPreferences.edit();
			if (localEditor != null)
			{
				localEditor.putString(paramKey, paramPlaylistStatus.name());
				localEditor.commit();
			}
		}
	}

	static boolean isExpanding(ContextWrapper paramContextWrapper)
	{
		return PlaylistStatus.EXPANDING == getStatus(paramContextWrapper);
	}

	static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
	{
		PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
		return (PlaylistStatus.LOADING == localPlaylistStatus) || (PlaylistStatus.EXPANDING == localPlaylistStatus);
	}

	static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
	{
		PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
		return (PlaylistStatus.SAVING == localPlaylistStatus) || (PlaylistStatus.EXPANDING == localPlaylistStatus);
	}

	/**
	 * A null playlist, or a null or empty name, skips the write and ends in ERROR_SAVING with an
	 * error broadcast, as an IOException does. Success gives SAVED and a PLAYLIST_SAVED broadcast.
	 */
	private void savePlaylist(Playlist paramPlaylist, String fileName)
	{
		if ((paramPlaylist != null) && (fileName != null) && (!"".equals(fileName)))
		{
			setStatus(PlaylistStatus.SAVING);
			this.serializer = new Playlist.PlaylistLoader(paramPlaylist);
			if (this.serializer == null)
				return;
			try
			{
				this.serializer.write(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
				return;
			}
			catch (IOException localIOException)
			{
				localIOException.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	private void setStatus(PlaylistStatus paramPlaylistStatus)
	{
		this.status = paramPlaylistStatus;
		saveStatus("STATUS", paramPlaylistStatus);
	}
	
	private void broadcastPlaylistSaved(String fileName)
	{
		Intent localIntent = new Intent();
		
		localIntent.setAction("com.jallelia.bestanimesongs.Audioplayer_1590597338_686b661c78.PlaylistManager.broadcast.PLAYLIST_SAVED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.jallelia.bestanimesongs.PlaylistManager.extra.FILENAME", fileName);
		
		broadcastManager.sendBroadcast(localIntent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * While the status is SAVING the loader is left alone here, so a write started by savePlaylist
	 * is not cancelled on teardown. Reads and a pending or running expansion are cancelled.
	 */
	@Override
	public void onDestroy()
	{
		if ((this.status != PlaylistStatus.SAVING) && (this.serializer != null) && (this.serializer.isReading() || this.serializer.isWriting()))
			this.serializer.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if ((this.builder != null) && (this.builder.isPending() || this.builder.isRunning()))
			this.builder.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent paramIntent)
	{
		if (paramIntent != null)
		{
			String action = paramIntent.getAction();
			if ("com.jallelia.bestanimesongs.Audioplayer_1590597338_686b661c78.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String fileName = paramIntent.getStringExtra("com.jallelia.bestanimesongs.PlaylistManager.extra.FILENAME");
				// The default of 1000 * 3600 * 24 is 86,400,000 ms, one day, and applies when the
				// intent has no max-age extra.
				long maxAgeMillis = paramIntent.getLongExtra("com.jallelia.bestanimesongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 3600 * 24L);
				if ((fileName != null) && (!"".equals(fileName)))
				{
					Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);

					// A load counts as cancelled if the service flag is set, or if the loader or
					// the expander reports cancellation.
					if ((!this.cancelled)
							&& ((this.serializer == null) || !this.serializer.isCancelled())
							&& ((this.builder == null) || !this.builder.isCancelled()))
					{
						if (loadedPlaylist != null)
						{
							Intent loadedIntent = new Intent();
							loadedIntent.setAction("com.jallelia.bestanimesongs.Audioplayer_1590597338_686b661c78.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static field is set before sending so that receivers calling
							// getCurrentPlaylist get the new playlist.
							currentPlaylist = loadedPlaylist;
							loadedIntent.putExtra("com.jallelia.bestanimesongs.PlaylistManager.extra.FILENAME", fileName);
							loadedIntent.putExtra("com.jallelia.bestanimesongs.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
							this.broadcastManager.sendBroadcast(loadedIntent);
						}
						else
						{
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction("com.jallelia.bestanimesongs.Audioplayer_1590597338_686b661c78.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING.
							notLoadedIntent.putExtra("com.jallelia.bestanimesongs.PlaylistManager.extra.STATUS", this.status.name());
							notLoadedIntent.putExtra("com.jallelia.bestanimesongs.PlaylistManager.extra.FILENAME", fileName);
							this.broadcastManager.sendBroadcast(notLoadedIntent);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				}
				else
				{
					// A null or empty file name fails at once, without touching the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if ("com.jallelia.bestanimesongs.Audioplayer_1590597338_686b661c78.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Copied to a local so that the reference stays fixed for the whole expansion,
				// even if the static field changes.
				Playlist sourcePlaylist = currentPlaylist;

				if (sourcePlaylist != null)
				{
					String playlistId = sourcePlaylist.id;

					// Each ID defaults to 0 when absent, so callers must supply all four array
					// resources for getStringArray to find them.
					int filesResId = paramIntent.getIntExtra("com.jallelia.bestanimesongs.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = paramIntent.getIntExtra("com.jallelia.bestanimesongs.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = paramIntent.getIntExtra("com.jallelia.bestanimesongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = paramIntent.getIntExtra("com.jallelia.bestanimesongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = paramIntent.getStringExtra("com.jallelia.bestanimesongs.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
					// A null file name passes the empty-string test. With the save flag on,
					// savePlaylist then rejects it and reports ERROR_SAVING after EXPANDED.
					if ((!"".equals(fileName)) && (paramIntent.getBooleanExtra("com.jallelia.bestanimesongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
					{
						saveAfterExpanding = true;
					}

					Playlist expandedPlaylist;
					if (this.cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					}
					else if (sourcePlaylist != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							this.builder = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							if (this.builder != null)
							{
								String[] filesList = res.getStringArray(filesResId);
								String[] trackTitlesList = res.getStringArray(titlesResId);
								String[] descriptionsList = res.getStringArray(descriptionsResId);
								String[] trackTypesList = res.getStringArray(trackTypesResId);

								// Metadata is copied from the source playlist to the expander,
								// which was created with only the id and title.
								this.builder.description = sourcePlaylist.description;
								this.builder.artwork = sourcePlaylist.artwork;
								this.builder.author = sourcePlaylist.author;
								this.builder.genre = sourcePlaylist.genre;
								expandedPlaylist = this.builder.expand(filesList, trackTitlesList, descriptionsList, trackTypesList).build();
							}
							else
							{
								expandedPlaylist = null;
							}
						}
						else
						{
							expandedPlaylist = null;
						}
					}
					else
					{
						expandedPlaylist = null;
					}

					// An expander cancelled by CANCEL or onDestroy during expand is reported as
					// CANCELLED_EXPANDING, even if it returned a playlist.
					if ((this.builder == null) || !this.builder.isCancelled())
					{
						if (expandedPlaylist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);

							Intent expandedIntent = new Intent();
							expandedIntent.setAction("com.jallelia.bestanimesongs.Audioplayer_1590597338_686b661c78.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra("com.jallelia.bestanimesongs.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							this.broadcastManager.sendBroadcast(expandedIntent);

							// The save runs after the expanded broadcast, so the status goes from
							// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							if (saveAfterExpanding)
								savePlaylist(expandedPlaylist, fileName);
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.jallelia.bestanimesongs.Audioplayer_1590597338_686b661c78.PlaylistManager.action.SAVE".equals(action))
			{
				// savePlaylist sets SAVING again only when its inputs are valid. This earlier call
				// makes pollers see SAVING in every case.
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.jallelia.bestanimesongs.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.jallelia.bestanimesongs.Audioplayer_1590597338_686b661c78.PlaylistManager.action.CANCEL".equals(action))
			{
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Unlike onHandleIntent, this runs on the main thread as soon as startService is called, so
	 * CANCEL can reach work already in progress. The intent is still passed to super and queued,
	 * where onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent paramIntent, int flags, int startId)
	{
		if ((paramIntent != null) 
				&& ("com.jallelia.bestanimesongs.Audioplayer_1590597338_686b661c78.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
		{
			this.cancelled = true;
			if (this.serializer != null)
				this.serializer.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (this.builder != null)
				this.builder.cancel();
			stopSelf();
		}
		return super.onStartCommand(paramIntent, flags, startId);
	}
}
