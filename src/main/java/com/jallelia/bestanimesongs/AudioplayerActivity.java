/*
 * Gives each player screen its grid, its cache link and its info dialog, while a subclass supplies
 * its own PlaylistManager and listeners. onCreate registers for the manager's broadcasts, starts
 * and binds AudioCacheService, and then asks the manager to load a playlist file named after the
 * runtime class. If the playlist is not found, a placeholder is set and an expand from the
 * resource arrays is requested; if it is loaded or expanded, its tracks fill the grid. A tap runs
 * a TrackLookup whose result goes to onTrackMatched and plays through AudioService. A long press
 * reads the cached file's tags on a worker thread, and the subclass's tasks then fill the info
 * fields, call populateUi and buildTextExclusionRegex, and show dialog 2.
 */
package com.jallelia.bestanimesongs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * What the player screens share: the grid of the tracks of the playlist that their own
 * PlaylistManager loads (or, when there is none, expands from the playlist_* arrays and saves), the
 * audio cache file they look the tracks up in, playback through AudioService, and the track details
 * of dialog 2 (after progress dialog 3).
 */
public abstract class AudioplayerActivity extends Activity {
    private static final String EXTRA = "com.jallelia.bestanimesongs.PlaylistManager.extra.";
    private static final int GRID_SPAN_COUNT = 2;

    /**
     * Prefix of the subclass manager's actions and broadcasts, for example prefix +
     * "broadcast.PLAYLIST_LOADED".
     */
    private final String actionPrefix;
    /**
     * String resource used as the format for getInfoValues().
     */
    private final int infoFormat;
    /**
     * getClass() is the runtime subclass, so each player screen has its own cache and playlist
     * files.
     */
    private final String cacheFile = getClass().getSimpleName() + ".cache";
    private final String playlistFile = getClass().getSimpleName() + ".playlist";
    /**
     * Copy of the playlist's tracks that the adapter shows; it changes only in playlistReceiver.
     */
    private final List<AudioItem> tracks = new ArrayList<AudioItem>();
    /**
     * Null until the service connects and after it disconnects.
     */
    AudioCacheApi cache;
    RecyclerView grid;
    /**
     * The link of the track playing, which the grid shows activated.
     */
    private String playingSource;
    private String infoText = "";
    /**
     * Null until buildTextExclusionRegex runs, and onPrepareDialog for dialog 2 uses it, so it
     * must be built before showDialog(2).
     */
    private Pattern textExclusion;

    AudioplayerActivity(final String actionPrefix, final int infoFormat) {
        this.actionPrefix = actionPrefix;
        this.infoFormat = infoFormat;
    }

    /**
     * The intent that starts the subclass's manager on a file; playlistReceiver sets its own
     * action on it for the expand request.
     */
    abstract Intent createLoadIntent(String fileName);

    abstract Playlist getPlaylist();

    abstract void setPlaylist(Playlist playlist);

    /**
     * The message that the last failed lookup stored.
     */
    abstract String getLookupMessage();

    /**
     * The info fields, in the order of the activity's info format string.
     */
    abstract Object[] getInfoValues();

    abstract TrackLookup.TrackLookupListener createLookupListener(AudioItem item);

    abstract TrackInfoListener createInfoListener(AudioItem item);

    abstract Runnable createNoInfoTask(AudioItem item);

    abstract Runnable createInfoErrorTask();

    /**
     * LocalBroadcastManager delivers on the main thread, so the track list and the grid change on
     * the UI thread.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // PLAYLIST_LOADED and PLAYLIST_EXPANDED both take the else branch.
            if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")) {
                // A placeholder built from the string resources stands in until the expand
                // finishes; SAVE_AFTER_EXPANDING asks the manager to save the expanded playlist to
                // the playlist file.
                setPlaylist(new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_title)));
                // The load intent already names the manager and the playlist file.
                startService(createLoadIntent(playlistFile).setAction(actionPrefix + "action.EXPAND")
                        .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                        .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                        .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
            } else {
                // Reads the playlist through the subclass's getPlaylist rather than from the
                // broadcast.
                final Playlist playlist = getPlaylist();
                setTitle(playlist.title);
                // Clearing first makes a repeated broadcast replace the list rather than append to
                // it.
                tracks.clear();
                tracks.addAll(playlist.tracks);
                updateDrawableState();
            }
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            // Unchecked cast: the binder is expected to wrap the AudioCacheApi of
            // AudioCacheService.
            cache = ((ServiceBinder<AudioCacheApi>) binder).getService();
            // Points the service at this screen's own cache file.
            cache.selectFile(cacheFile);
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Called when the service's process goes away, not on unbindService.
            cache = null;
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        grid = new RecyclerView(this);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, GRID_SPAN_COUNT));
        grid.setAdapter(new TrackAdapter());
        setContentView(grid);

        final IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addAction(actionPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(actionPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(actionPrefix + "broadcast.PLAYLIST_EXPANDED");
        // Registered before the load request below, so the broadcast that answers it cannot arrive
        // unheard.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        // Started as well as bound, so that downloads go on after the screen is gone.
        final Intent cacheService = new Intent(this, AudioCacheService.class);
        // A copy carries the START action, so the bind intent stays without one.
        startService(new Intent(cacheService).setAction("com.jallelia.bestanimesongs.AudioCache.action.START"));
        bindService(cacheService, connection, BIND_AUTO_CREATE);
        startService(createLoadIntent(playlistFile));
    }

    @Override
    protected void onDestroy() {
        // Unbinding does not end downloads, because the service was also started.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(connection);
        super.onDestroy();
    }

    /**
     * Plays the track that the lookup found, or shows the lookup's message when it found none.
     */
    void onTrackMatched(final AudioItem item, final TrackMatch match) {
        // A null match means the lookup found nothing; the message comes from the subclass's last
        // stored status.
        if (match != null) {
            startService(AudioService.createPlayIntent(this, match.path, item.title));
            playingSource = item.source;
        } else {
            Toast.makeText(this, getLookupMessage(), Toast.LENGTH_LONG).show();
        }
        updateDrawableState();
    }

    /**
     * Redraws the grid, the track playing activated.
     */
    void updateDrawableState() {
        // Rebinds every row, and onBindViewHolder recomputes which row is activated from
        // playingSource.
        grid.getAdapter().notifyDataSetChanged();
    }

    /**
     * Writes the info fields into the text of dialog 2.
     */
    void populateUi() {
        final Object[] values = getInfoValues();
        for (int i = 0; i < values.length; i++) {
            // Nulls become "", so %s prints a blank value rather than "null", and the exclusion
            // regex can then drop that line.
            if (values[i] == null) values[i] = "";
        }
        infoText = getString(infoFormat, values);
    }

    /**
     * The lines of dialog 2 whose value is blank, which it leaves out.
     */
    void buildTextExclusionRegex() {
        // Matches a line that holds one colon and nothing but spaces or tabs after it: in "Author:
        // \nTitle: Song" the line "Author: " and its line break are removed, leaving "Title:
        // Song".
        textExclusion = Pattern.compile("^[^:\\n]*:[ \\t]*(\\n|$)", Pattern.MULTILINE);
    }

    /**
     * Shows progress dialog 3 while the tags of the track's cached file are read in the background,
     * then the track's details, or a toast when the file cannot be read.
     */
    void showTrackInfo(final AudioItem item) {
        // In the subclass shown, each of the three follow-up tasks removes dialog 3.
        showDialog(3);
        // The cache is queried on the main thread before the worker starts, so the worker reads
        // only the path.
        final String path = cache != null && cache.isFilePresent(item.source) ? cache.getFilePath(item.source) : null;
        // TrackInfo.read does file I/O, so it runs off the UI thread and each result is posted
        // back with runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (path == null) {
                    // With no finished cached file, the details are shown blank rather than as an
                    // error.
                    runOnUiThread(createNoInfoTask(item));
                    return;
                }
                try {
                    final TrackInfo info = TrackInfo.read(path);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            createInfoListener(item).onTrackInfo(info);
                        }
                    });
                } catch (final IOException e) {
                    // Only an IOException from the read leads to the error task.
                    runOnUiThread(createInfoErrorTask());
                }
            }
        }).start();
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // showDialog builds a dialog once and reuses it until removeDialog, so removing dialog 3
        // each time gives a fresh one.
        if (id == 3) {
            final ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.reading_track_info));
            return progress;
        } else if (id == 2) {
            // An empty message at creation keeps the message view in the dialog, so
            // onPrepareDialog can fill it in later.
            final Dialog info = new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage("")
                    .setPositiveButton(android.R.string.ok, null).create();
            info.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(final DialogInterface dialog) {
                    // Removed on dismiss, so the next track's details build a new dialog.
                    removeDialog(2);
                }
            });
            return info;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        // Runs before each showing; blank lines are removed, then trim drops the leading and
        // trailing whitespace left over.
        if (id == 2) {
            ((AlertDialog) dialog).setMessage(textExclusion.matcher(infoText).replaceAll("").trim());
        }
    }

    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            return new TrackHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.track_item, parent, false));
        }

        @Override
        public void onBindViewHolder(final TrackHolder holder, final int position) {
            // The holder keeps its track so that its click handlers know which track to act on.
            holder.item = tracks.get(position);
            ((TextView) holder.itemView).setText(holder.item.title);
            // While nothing is playing, playingSource is null and no row is activated.
            holder.itemView.setActivated(holder.item.source.equals(playingSource));
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    private final class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {
        AudioItem item;

        TrackHolder(final View view) {
            super(view);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public void onClick(final View view) {
            new TrackLookup(AudioplayerActivity.this, item, createLookupListener(item)).start(cache);
        }

        @Override
        public boolean onLongClick(final View view) {
            // Returning true consumes the long press, so onClick does not also fire.
            showTrackInfo(item);
            return true;
        }
    }
}
