/*
 * A background IntentService that loads, expands and saves one playlist on its worker thread, one
 * intent at a time, and reports each outcome with a local broadcast. Every step records a
 * PlaylistStatus in a volatile field and also in private SharedPreferences under "STATUS", which
 * the static readers consult from other components. A loaded or expanded playlist goes into a
 * static field, and EXPAND and SAVE work only from that field, so one of them needs an earlier
 * LOAD or EXPAND to have anything to use. CANCEL is acted on in onStartCommand on the main thread,
 * which sets flags that the worker checks after loading or expanding.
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

/**
 * IntentService runs onHandleIntent on a single worker thread, so the LOAD, EXPAND and SAVE
 * intents run one after another and never overlap.
 */
public class Audioplayer_1590620164_162d045074_PlaylistManager extends IntentService {
    private static final String PlaylistManager_PREFS_NAME =
        "com.jallelia.bestanimesongs.Audioplayer_1590620164_162d045074.PlaylistManager";
    /**
     * Every action and broadcast constant begins with this prefix, but the extra keys below do
     * not.
     */
    private static final String PlaylistManager_ACTION_PREFIX =
        "com.jallelia.bestanimesongs.Audioplayer_1590620164_162d045074.PlaylistManager.";

    private static final String PlaylistManager_LOAD =
        "com.jallelia.bestanimesongs.Audioplayer_1590620164_162d045074.PlaylistManager.action.LOAD";
    private static final String PlaylistManager_EXPAND =
        "com.jallelia.bestanimesongs.Audioplayer_1590620164_162d045074.PlaylistManager.action.EXPAND";
    private static final String PlaylistManager_SAVE =
        "com.jallelia.bestanimesongs.Audioplayer_1590620164_162d045074.PlaylistManager.action.SAVE";
    private static final String PlaylistManager_CANCEL =
        "com.jallelia.bestanimesongs.Audioplayer_1590620164_162d045074.PlaylistManager.action.CANCEL";

    private static final String PlaylistManager_BROADCAST_PLAYLIST_SAVED =
        "com.jallelia.bestanimesongs.Audioplayer_1590620164_162d045074.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PlaylistManager_BROADCAST_ERROR =
        "com.jallelia.bestanimesongs.Audioplayer_1590620164_162d045074.PlaylistManager.broadcast.ERROR";
    private static final String PlaylistManager_BROADCAST_PLAYLIST_LOADED =
        "com.jallelia.bestanimesongs.Audioplayer_1590620164_162d045074.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PlaylistManager_BROADCAST_PLAYLIST_NOT_LOADED =
        "com.jallelia.bestanimesongs.Audioplayer_1590620164_162d045074.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PlaylistManager_BROADCAST_PLAYLIST_EXPANDED =
        "com.jallelia.bestanimesongs.Audioplayer_1590620164_162d045074.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String PlaylistManager_EXTRA_FILENAME =
        "com.jallelia.bestanimesongs.PlaylistManager.extra.FILENAME";
    private static final String PlaylistManager_EXTRA_MAX_AGE_MILLISECS =
        "com.jallelia.bestanimesongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PlaylistManager_EXTRA_STATUS =
        "com.jallelia.bestanimesongs.PlaylistManager.extra.STATUS";
    private static final String PlaylistManager_EXTRA_PLAYLIST_ID =
        "com.jallelia.bestanimesongs.PlaylistManager.extra.PLAYLIST_ID";
    private static final String PlaylistManager_EXTRA_FILES_RES_ID =
        "com.jallelia.bestanimesongs.PlaylistManager.extra.FILES_RES_ID";
    private static final String PlaylistManager_EXTRA_TITLES_RES_ID =
        "com.jallelia.bestanimesongs.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PlaylistManager_EXTRA_DESCRIPTIONS_RES_ID =
        "com.jallelia.bestanimesongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PlaylistManager_EXTRA_TRACK_TYPES_RES_ID =
        "com.jallelia.bestanimesongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PlaylistManager_EXTRA_SAVE_AFTER_EXPANDING =
        "com.jallelia.bestanimesongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 24 hours in milliseconds (24 × 60 × 60 × 1000). It is used only when a LOAD intent carries
     * no max-age extra.
     */
    private static final long PlaylistManager_MAX_AGE_MILLISECS_DEFAULT = 86400000L;

    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read or change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Only a CANCEL intent sets this flag, and nothing here clears it. After that, LOAD and EXPAND
     * on this instance report cancellation.
     */
    private volatile boolean cancelled;
    
    /**
     * Static, so it outlives the service instance, which is destroyed once its queue is empty. The
     * next EXPAND or SAVE reads whatever was stored last.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    
    public Audioplayer_1590620164_162d045074_PlaylistManager() {
        super("Audioplayer_1590620164_162d045074_PlaylistManager");
    }
    
    /**
     * Puts a max age of 0, so a load started from this intent skips the staleness check and reads
     * the file whatever its timestamp.
     */
    static Intent createLoadIntent(final Context c, final String filename) {
	    final Intent i = new Intent(PlaylistManager_LOAD, null, c, Audioplayer_1590620164_162d045074_PlaylistManager.class);
	    i.putExtra(PlaylistManager_EXTRA_FILENAME, filename);
	    i.putExtra(PlaylistManager_EXTRA_MAX_AGE_MILLISECS, 0L);
	    
	    return i;
    }

	/**
	 * Returns null when the file is stale, missing, failed or cancelled. The caller tells these
	 * cases apart by the status set here and by the cancel flags.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
	    Playlist returnedPlayList = null;
	    
		// Kept in a field rather than a local so that onStartCommand and onDestroy can mark it
		// CANCELLED while load runs.
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
		    try {
		    	// The clock is read before the load, so the age is measured from when the request
		    	// started. For example, timestamp 1000 and time 5000 give age 4000, which is fresh
		    	// under the one-day default. With maxAge 3600000, an age of 7200000 is marked
		    	// STALE and null is returned.
		    	final long time = System.currentTimeMillis();
		    	playlistFile.load(this, filename);
		    	
		    	// if the playlist exists,
		        if ((!playlistFile.isCancelled()) && (!playlistFile.hasFailed())) {
		            // timestamp is filled in by load(), so this line must come after it.
		            final long age = time - playlistFile.timestamp;
		            
		            //
		            // 0 maxAge means to always load the playlist and never consider whether it is stale or not.
		            // a negative age (timestamp in the future) counts as stale.
		            //
		            if ((maxAge <= 0) ||
		            	((age >= 0) && (age <= maxAge))) {
			            // load the playlist
			            returnedPlayList = playlistFile.readPlaylist(this);
			            setStatus(PlaylistStatus.FRESH);
			            // The audio service receives the playlist here, before onHandleIntent
			            // stores it with setCurrentPlaylist.
			            AudioService.onPlaylistLoaded(returnedPlayList);
		            }
		            
		            // else set stale status
		            else setStatus(PlaylistStatus.STALE);
		        }
		        else if (playlistFile.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
		    }
			
			//---------------------------------------------------------
		    // if the playlist is not found,
		    //---------------------------------------------------------
			catch (final FileNotFoundException e) {
			     // This catch must come before the IOException catch because FileNotFoundException
			     // is a subclass of it. A missing file therefore gives NOT_FOUND, not
			     // ERROR_LOADING.
			     setStatus(PlaylistStatus.NOT_FOUND);
			}
			
			//---------------------------------------------------------
		    // if there is an error
		    //   loading the playlist,
		    //---------------------------------------------------------
		    catch (final IOException e1) {
			    e1.printStackTrace();
			    setStatus(PlaylistStatus.ERROR_LOADING);
		    }
		}
		return returnedPlayList;
    }

    public static String getActionPrefix() {
        return PlaylistManager_ACTION_PREFIX;
    }

    // Broadcasts that the playlist was saved.
	private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(PlaylistManager_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PlaylistManager_EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The current status name is always attached, so receivers can tell which failure happened. A
	 * null filename or id is left out rather than sent as null.
	 */
	private void broadcastError(final String filename,
			final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(PlaylistManager_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PlaylistManager_EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(PlaylistManager_EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(PlaylistManager_EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit() writes synchronously, so by the time setStatus returns, readStatus in another
	 * component sees the new value.
	 */
	private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PlaylistManager_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
	}
	
	//
	// save playlist to a file
	//
	private void savePlaylist(final Playlist playlist,
			final String filename) {
		//---------------------------------------------------------
	    // if: there is no playlist or no filename,
	    // then: error
		//---------------------------------------------------------
	    if ((playlist != null) &&
	    	(filename != null) && !"".equals(filename)) {
	        // While the status is SAVING, onDestroy leaves the loader alone, so a write in
	        // progress is not marked cancelled.
	        setStatus(PlaylistStatus.SAVING);

	        // The loader wraps the given playlist and is stored in the shared field, replacing any
	        // loader left from a LOAD.
	        playlistFile = new Playlist.PlaylistLoader(playlist);
	        
	        //
	        // save the playlist
	        // if there are no save-related errors,
	        // then: save the status.
	        //
	        if (playlistFile == null) {
	            return;
	        }
	        try {
				playlistFile.write(this, filename);
		        // On success the return skips the error path. An IOException falls through to
		        // ERROR_SAVING below.
		        setStatus(PlaylistStatus.SAVED);
		        broadcastPlaylistSaved(filename);
		        return;
			} catch (IOException e) {
				e.printStackTrace();
			}
	    }

	    // Reached for a null playlist, a null or empty filename, or a failed write. The error
	    // broadcast then carries ERROR_SAVING as its status.
	    setStatus(PlaylistStatus.ERROR_SAVING);
	    broadcastError(filename, null); // error broadcast.
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
        // The broadcasts in onHandleIntent rely on this; it is set before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
    public void onDestroy() {
        // The loader is marked cancelled only if it is reading or writing and no save is in
        // progress. A pending or running expansion is cancelled in any case.
        if ((status != PlaylistStatus.SAVING) &&
			(playlistFile != null) && (playlistFile.isReading() || playlistFile.isWriting())) {
		    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    }
	    
	    if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
	        playlistExpander.cancel();
	    }
	    
	    super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (PlaylistManager_LOAD.equals(action)) {
                final String filename;
                final long maxAge;

                // A load action broadcasts PlaylistManager_BROADCAST_PLAYLIST_LOADED upon a successful load
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(PlaylistManager_EXTRA_FILENAME);
                // A missing extra falls back to one day. Zero or a negative value means load
                // without checking age.
                maxAge = intent.getLongExtra(PlaylistManager_EXTRA_MAX_AGE_MILLISECS, PlaylistManager_MAX_AGE_MILLISECS_DEFAULT);
                
                // A null or empty filename never reaches the loader. It is reported as
                // ERROR_LOADING.
                if ((filename != null) && !"".equals(filename)) {
                    final Playlist newPlaylist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked before the result, so a cancel that arrived during
                    // the load is reported even if a playlist was read.
                    if (cancelled ||
                    	((playlistFile != null) && playlistFile.isCancelled()) ||
                    	((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null); // error broadcast.
                    } else {
                    	if (newPlaylist != null) {
						    final Intent intentPlaylistLoaded = new Intent();
						    intentPlaylistLoaded.setAction(PlaylistManager_BROADCAST_PLAYLIST_LOADED);
						    intentPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						    // The playlist is stored before the broadcast is sent, so receivers
						    // that call getCurrentPlaylist see the new one.
						    setCurrentPlaylist(newPlaylist);
						    intentPlaylistLoaded.putExtra(PlaylistManager_EXTRA_FILENAME, filename);
						    intentPlaylistLoaded.putExtra(PlaylistManager_EXTRA_PLAYLIST_ID, newPlaylist.id);
						    broadcastManager.sendBroadcast(intentPlaylistLoaded);
                        } else {// if (newPlaylist == null)
                            final Intent intentPlaylistNotLoaded = new Intent();
                            intentPlaylistNotLoaded.setAction(PlaylistManager_BROADCAST_PLAYLIST_NOT_LOADED);
                            intentPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why nothing was loaded, for example
                            // STALE, NOT_FOUND or ERROR_LOADING.
                            intentPlaylistNotLoaded.putExtra(PlaylistManager_EXTRA_STATUS, status.name());
                            intentPlaylistNotLoaded.putExtra(PlaylistManager_EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(intentPlaylistNotLoaded);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null); // error broadcast.
                }
            } else if (PlaylistManager_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // the playlist to expand
                final Playlist basePlaylist = getCurrentPlaylist();
                
                // EXPAND needs a playlist already set by an earlier LOAD or EXPAND. Without one it
                // goes straight to ERROR_EXPANDING.
                if (basePlaylist != null) {
	                // The id is captured up front so the error broadcasts below can name the base
	                // playlist.
	                final String playlistIdForError = basePlaylist.id;
	                
                    // All four array ids need to be supplied. A missing extra yields 0, which is
                    // not a resource id that getStringArray can resolve.
                    final int playlistResID = intent.getIntExtra(PlaylistManager_EXTRA_FILES_RES_ID, 0);
	                
                    final int titleArrayID = intent.getIntExtra(PlaylistManager_EXTRA_TITLES_RES_ID, 0);
                    final int descriptionArrayID = intent.getIntExtra(PlaylistManager_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypeArrayID = intent.getIntExtra(PlaylistManager_EXTRA_TRACK_TYPES_RES_ID, 0);
                    
                    final String filename = intent.getStringExtra(PlaylistManager_EXTRA_FILENAME);
                    
                    // A null filename passes the empty check, since "".equals(null) is false. With
                    // the save flag set, savePlaylist then rejects it and reports ERROR_SAVING.
                    final boolean saveFilename = (!"".equals(filename)) &&
						intent.getBooleanExtra(PlaylistManager_EXTRA_SAVE_AFTER_EXPANDING, false);
                    
                    	Playlist newPlaylist = null;
	                
	                    //---------------------------------------------------------
	                    // if the expand was cancelled,
	                    // then: report the cancelled expand.
	                    //---------------------------------------------------------
						if (cancelled) {
	                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                        broadcastError(null, basePlaylist.id); // error broadcast.
	                        return;
	                    } else if (basePlaylist != null) {
	                        //---------------------------------------------------------
	                        // expand the current playlist
	                        // into a new playlist.
	                        //---------------------------------------------------------
	                        final Resources resources = getResources();

	                        if (resources != null) {
	                            // Stored in the field so that onStartCommand and onDestroy can
	                            // call cancel() on it from the main thread.
	                            playlistExpander =
	                            	new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
	                        
	                            if (playlistExpander != null) {
                                    // get the titles and descriptions array
                                    final String[] titles = resources.getStringArray(titleArrayID);
                                    final String[] descriptions = resources.getStringArray(descriptionArrayID);
                                    final String[] trackTypes = resources.getStringArray(trackTypeArrayID);
                                    
                                    final String[] playlistArrayOfUrls =
                                    	resources.getStringArray(playlistResID);
                                    
                                    //---------------------------------------------------------
                                    // copy the playlist's properties to the expander.
                                    //---------------------------------------------------------
                                    playlistExpander.description = basePlaylist.description;
                                    playlistExpander.author = basePlaylist.author;
                                    playlistExpander.artwork = basePlaylist.artwork;
                                    playlistExpander.genre = basePlaylist.genre;
                                    
	                                newPlaylist =
	                            		// expand the playlist
	                                    playlistExpander.expand(playlistArrayOfUrls, titles, descriptions, trackTypes).build();
	                            }
                            }
	                    }
	                
                    	// if the expand was cancelled,
						if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						    broadcastError(null, playlistIdForError); // error broadcast.
                    	} else if (newPlaylist != null) {
	                        setStatus(PlaylistStatus.EXPANDED);

                            // notify the audio service about the expanded playlist
                            AudioService.onPlaylistExpanded(newPlaylist);
	
						    final Intent intentPlaylistExpanded = new Intent();
						    intentPlaylistExpanded.setAction(PlaylistManager_BROADCAST_PLAYLIST_EXPANDED);
						    intentPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
						    // The new playlist replaces the current one before the broadcast. The
						    // optional save runs after it, so EXPANDED is sent even if the save
						    // later fails; the save then sends its own saved or error broadcast.
						    setCurrentPlaylist(newPlaylist);
						    intentPlaylistExpanded.putExtra(PlaylistManager_EXTRA_PLAYLIST_ID, newPlaylist.id);
						    broadcastManager.sendBroadcast(intentPlaylistExpanded);
							
							if (saveFilename) {
	                            savePlaylist(newPlaylist, filename);
							}
                    	} else { // the expand failed
	                        // Reached when no playlist was built, for example if getResources()
	                        // returned null.
	                        setStatus(PlaylistStatus.ERROR_EXPANDING);
	                        broadcastError(null, playlistIdForError); // error broadcast.
	                    }
                } else { //if (basePlaylist == null)
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null); // error broadcast.
                }
            } else if (PlaylistManager_SAVE.equals(action)) {
                // savePlaylist sets SAVING again. If there is no current playlist or no filename,
                // it ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                // save the current playlist
                final String filename = intent.getStringExtra(PlaylistManager_EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (PlaylistManager_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }
	
	/**
	 * Written from the worker thread in onHandleIntent and readable from any thread through
	 * getCurrentPlaylist.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
	    Audioplayer_1590620164_162d045074_PlaylistManager.currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
	    return currentPlaylist;
	}
	
	/**
	 * Reads the persisted value rather than the field, so it works without a service instance. A
	 * missing key gives UNKNOWN. The only writer here is saveStatus, which stores enum names, so
	 * valueOf receives a name it knows.
	 */
	static PlaylistStatus readStatus(final ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs;
		
		if ((prefs = ctx.getSharedPreferences(PlaylistManager_PREFS_NAME,
			Context.MODE_PRIVATE)) != null)
			if (prefs.contains("STATUS"))
				status =
					PlaylistStatus.valueOf(
						prefs.getString("STATUS",
							PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	// return true if the playlist is EXPANDING
	static boolean isExpanding(final ContextWrapper ctx) {
		// This reflects the last status persisted. Nothing in this class rewrites it when the
		// service stops, so it can still read EXPANDING after the service is gone.
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	// return true if the playlist is loading or expanding
	static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
		// LOADING is set before the filename is checked, so even an empty-filename request briefly
		// reports true here until ERROR_LOADING replaces it.
		final PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}
	
	// return true if the playlist is saving or expanding
	static boolean isSavingOrExpanding(final ContextWrapper ctx) {
		// SAVING is persisted both at the SAVE action and inside savePlaylist, so a save that
		// follows an expansion shows up here too.
		final PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}

	private void setStatus(final PlaylistStatus status) {
		// The field and the stored value are updated together. The error broadcasts read the
		// field, so they carry the status set just before.
		saveStatus("STATUS", this.status = status);
	}

	@Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread before the intent is queued. That lets a cancel
        // reach a load or expansion the worker is still running, through the volatile fields.
        if ((intent != null) &&
            PlaylistManager_CANCEL.equals(intent.getAction())) {
        	
        	cancelled = true;
        	
            if (playlistFile != null) playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (playlistExpander != null) playlistExpander.cancel();
            
            // stopSelf() with no start id asks the service to stop even if other intents are still
            // queued.
            stopSelf();
		}
    	
        // The CANCEL intent is still handed to the queue here, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
	}
}
