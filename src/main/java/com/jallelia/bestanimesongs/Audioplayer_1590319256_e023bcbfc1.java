/*
 * Ties the shared player screen to Audioplayer_1590319256_e023bcbfc1_PlaylistManager through that
 * manager's static methods for the action prefix, the load intent and the stored playlist. The six
 * track fields feed getInfoValues in the order of the format string track_info_1590319256. Four
 * static nested classes each hold a reference to the activity. The lookup listener stores status
 * messages and passes matches on to onTrackMatched. The info listener and the no-info task fill
 * the fields, build the text and show dialog 2, while the error task shows a toast.
 */
package com.jallelia.bestanimesongs;

import android.content.Intent;
import android.widget.Toast;

/**
 * A player screen on the playlist of Audioplayer_1590319256_e023bcbfc1_PlaylistManager.
 */
public class Audioplayer_1590319256_e023bcbfc1 extends AudioplayerActivity {
    /**
     * Null until onStatus receives code -3 or -1; then it holds the last such message.
     */
    String lookupMessage;
    /**
     * Read by getInfoValues in this order, which must match the placeholders of the format string.
     */
    String trackTitle, trackAuthor, trackLicense, trackLicenseUrl, trackNotes, trackSource;
    /**
     * Set once dialog 2 holds a track's details.
     */
    boolean showTrackInfo;

    public Audioplayer_1590319256_e023bcbfc1() {
        // The base constructor receives the manager's action prefix and the info format string.
        super(Audioplayer_1590319256_e023bcbfc1_PlaylistManager.getActionPrefix(), R.string.track_info_1590319256);
    }

    @Override
    Intent createLoadIntent(final String fileName) {
        return Audioplayer_1590319256_e023bcbfc1_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Playlist getPlaylist() {
        // The playlist is held statically by the manager, so every instance of this screen sees
        // the same one.
        return Audioplayer_1590319256_e023bcbfc1_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setPlaylist(final Playlist playlist) {
        Audioplayer_1590319256_e023bcbfc1_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    String getLookupMessage() {
        return lookupMessage;
    }

    @Override
    Object[] getInfoValues() {
        // A fresh array on each call, so populateUi's replacing of nulls changes the array and not
        // the fields.
        return new Object[] {trackTitle, trackAuthor, trackLicense, trackLicenseUrl, trackNotes, trackSource};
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

    // Passes the result of a track lookup for an item back to the player activity
    static final class LookupListener implements TrackLookup.TrackLookupListener
    {
        /**
         * Holds the activity for as long as the lookup keeps this listener.
         */
        final Audioplayer_1590319256_e023bcbfc1 outer;
        final AudioItem item;

        LookupListener(Audioplayer_1590319256_e023bcbfc1 outer, AudioItem item)
        {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onLoaded(TrackMatch match)
        {
            // A null match makes the activity show lookupMessage in a toast.
            outer.onTrackMatched(item, match);
        }

        @Override
        public final void onStatus(String msg, int error)
        {
            // Only codes -3 and -1 store their message; any other status is ignored.
            if (error == -3 || error == -1) {
                outer.lookupMessage = msg;
            }
        }

    }

    // Shows the track info dialog filled with the received track details
    static final class InfoListener implements TrackInfoListener
    {
        final Audioplayer_1590319256_e023bcbfc1 outer;
        final AudioItem item;

        InfoListener(Audioplayer_1590319256_e023bcbfc1 outer, AudioItem item)
        {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info)
        {
            // Dismisses progress dialog 3 before the details replace it.
            outer.removeDialog(3);
            outer.updateDrawableState();
            outer.trackTitle = item.title;
            // A null info leaves author and license blank, and the exclusion regex later removes
            // those lines.
            if (info != null) {
                outer.trackAuthor = info.artist;
                outer.trackLicense = info.license;
                outer.trackLicenseUrl = info.licenseUrl;
            }
            else {
                outer.trackAuthor = "";
                outer.trackLicense = "";
                outer.trackLicenseUrl = "";
            }
            // Notes are always blank here, so their line is dropped from the dialog.
            outer.trackNotes = "";
            outer.trackSource = item.source;
            // populateUi runs after every field is set; the regex is built before showDialog(2)
            // because onPrepareDialog needs it.
            outer.populateUi();
            outer.showTrackInfo = true;
            outer.buildTextExclusionRegex();
            // onPrepareDialog fills in the message each time before the dialog shows.
            outer.showDialog(2);
        }

    }

    // Shows the track info dialog without any received track details
    static final class NoInfoTask implements Runnable
    {
        final Audioplayer_1590319256_e023bcbfc1 outer;
        final AudioItem item;

        NoInfoTask(Audioplayer_1590319256_e023bcbfc1 outer, AudioItem item)
        {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void run()
        {
            // Same flow as the track info listener but with all details blank; here buildTextExclusionRegex runs
            // before the fields are set.
            outer.removeDialog(3);
            outer.updateDrawableState();
            outer.buildTextExclusionRegex();
            outer.trackTitle = item.title;
            outer.trackAuthor = "";
            outer.trackLicense = "";
            outer.trackLicenseUrl = "";
            outer.trackNotes = "";
            outer.trackSource = item.source;
            outer.populateUi();
            outer.showTrackInfo = true;
            outer.showDialog(2);
        }

    }

    // Reports that the track info could not be fetched
    static final class InfoErrorTask implements Runnable
    {
        /**
         * Holds only the activity, since the error path shows no track details.
         */
        final Audioplayer_1590319256_e023bcbfc1 outer;

        InfoErrorTask(Audioplayer_1590319256_e023bcbfc1 outer)
        {
            this.outer = outer;
        }

        @Override
        public final void run()
        {
            // Dialog 3 is removed and dialog 2 is not shown; only the toast reports the failure.
            outer.removeDialog(3);
            Toast.makeText(
                    outer,
                    R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }

    }
}
