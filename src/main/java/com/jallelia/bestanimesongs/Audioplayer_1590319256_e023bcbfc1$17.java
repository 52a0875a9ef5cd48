package com.jallelia.bestanimesongs;

// Shows the track info dialog filled with the received track details
final class Audioplayer_1590319256_e023bcbfc1$17 implements TrackInfoListener
{
    final Audioplayer_1590319256_e023bcbfc1 outer;
    final AudioItem item;

    Audioplayer_1590319256_e023bcbfc1$17(Audioplayer_1590319256_e023bcbfc1 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // Dialog 3 is dismissed before dialog 2 is shown with the track details.
        outer.removeDialog(3);
        outer.updateDrawableState();
        outer.trackTitle = item.title;
        // With no info, author and license fields are cleared so values from a previous track are
        // not shown.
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
        outer.trackNotes = "";
        // Title and source always come from the item, not from the received info.
        outer.trackSource = item.source;
        outer.populateUi();
        outer.showTrackInfo = true;
        outer.buildTextExclusionRegex();
        outer.showDialog(2);
    }

}
