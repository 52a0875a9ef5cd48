package com.jallelia.bestanimesongs;

// Shows the track info dialog without any received track details
final class Audioplayer_1590319256_e023bcbfc1$18 implements Runnable
{
    final Audioplayer_1590319256_e023bcbfc1 outer;
    final AudioItem item;

    Audioplayer_1590319256_e023bcbfc1$18(Audioplayer_1590319256_e023bcbfc1 outer, AudioItem item)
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
