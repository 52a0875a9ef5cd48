package com.jallelia.bestanimesongs;

import android.content.Intent;
import android.widget.Toast;

/**
 * A player screen on the playlist of Audioplayer_1590619222_1b61c17043_PlaylistManager.
 */
public class Audioplayer_1590619222_1b61c17043 extends AudioplayerActivity {
    String errorMessage;
    String infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoPath;
    /**
     * Set once dialog 2 holds a track's details.
     */
    boolean showingTrackInfo;

    public Audioplayer_1590619222_1b61c17043() {
        super(Audioplayer_1590619222_1b61c17043_PlaylistManager.getActionPrefix(), R.string.track_info_1590619222);
    }

    @Override
    Intent createLoadIntent(final String fileName) {
        return Audioplayer_1590619222_1b61c17043_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1590619222_1b61c17043_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setPlaylist(final Playlist playlist) {
        Audioplayer_1590619222_1b61c17043_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    String getLookupMessage() {
        return errorMessage;
    }

    @Override
    Object[] getInfoValues() {
        return new Object[] {infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoPath};
    }

    @Override
    TrackLookup.TrackLookupListener createLookupListener(final AudioItem item) {
        return new LookupListener(this, item);
    }

    @Override
    TrackInfoListener createInfoListener(final AudioItem item) {
        return new InfoListener(this, item);
    }

    @Override
    Runnable createNoInfoTask(final AudioItem item) {
        return new NoInfoTask(this, item);
    }

    @Override
    Runnable createInfoErrorTask() {
        return new InfoErrorTask(this);
    }

    /**
     * Playlist callback for one audio item, forwarding the ready track to the activity.
     */
    static final class LookupListener
        implements TrackLookup.TrackLookupListener
    {

        final Audioplayer_1590619222_1b61c17043 this$0;
        final AudioItem val$a;

        @Override
        public final void onLoaded(TrackMatch loadedtrack)
        {
            this$0.onTrackMatched(val$a, loadedtrack);
        }

        @Override
        public final void onStatus(String s, int i)
        {
            // Only error codes -3 and -1 record the message; other codes are ignored.
            if(i == -3 || i == -1)
            {
                this$0.errorMessage = s;
            }
        }

        LookupListener(Audioplayer_1590619222_1b61c17043 activity, AudioItem audioitem)
        {
            this$0 = activity;
            val$a = audioitem;
        }
    }

    /**
     * Fills the track-info fields from the lookup result and swaps dialog 3 for dialog 2.
     */
    static final class InfoListener
        implements TrackInfoListener
    {

        final Audioplayer_1590619222_1b61c17043 this$0;
        final AudioItem val$a;

        @Override
        public final void onTrackInfo(TrackInfo trackinfo)
        {
            this$0.removeDialog(3);
            this$0.updateDrawableState();
            this$0.infoTitle = val$a.title;
            // A null result still shows the dialog, with empty artist, album and year.
            if(trackinfo != null)
            {
                this$0.infoArtist = trackinfo.artist;
                this$0.infoAlbum = trackinfo.album;
                this$0.infoYear = trackinfo.year;
            } else
            {
                this$0.infoArtist = "";
                this$0.infoAlbum = "";
                this$0.infoYear = "";
            }
            this$0.infoComment = "";
            this$0.infoPath = val$a.source;
            this$0.populateUi();
            this$0.showingTrackInfo = true;
            this$0.buildTextExclusionRegex();
            this$0.showDialog(2);
        }

        InfoListener(Audioplayer_1590619222_1b61c17043 activity, AudioItem audioitem)
        {
            this$0 = activity;
            val$a = audioitem;
        }
    }

    /**
     * Fallback that shows dialog 2 with only the title and path, and all other fields blank.
     */
    static final class NoInfoTask
        implements Runnable
    {

        final Audioplayer_1590619222_1b61c17043 this$0;
        final AudioItem val$a;

        @Override
        public final void run()
        {
            this$0.removeDialog(3);
            this$0.updateDrawableState();
            this$0.buildTextExclusionRegex();
            this$0.infoTitle = val$a.title;
            this$0.infoAlbum = "";
            this$0.infoArtist = "";
            this$0.infoYear = "";
            this$0.infoComment = "";
            this$0.infoPath = val$a.source;
            this$0.populateUi();
            this$0.showingTrackInfo = true;
            this$0.showDialog(2);
        }

        NoInfoTask(Audioplayer_1590619222_1b61c17043 activity, AudioItem audioitem)
        {
            this$0 = activity;
            val$a = audioitem;
        }
    }

    /**
     * Closes dialog 3 and reports the failure in a toast.
     */
    static final class InfoErrorTask
        implements Runnable
    {

        final Audioplayer_1590619222_1b61c17043 this$0;

        @Override
        public final void run()
        {
            this$0.removeDialog(3);
            // The 1 is Toast.LENGTH_LONG.
            Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
        }

        InfoErrorTask(Audioplayer_1590619222_1b61c17043 activity)
        {
            this$0 = activity;
        }
    }
}
