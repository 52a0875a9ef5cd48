package com.jallelia.bestanimesongs;

/**
 * Fills the track-info fields from the lookup result and swaps dialog 3 for dialog 2.
 */
final class Audioplayer_1590619222_1b61c17043$17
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

	Audioplayer_1590619222_1b61c17043$17(Audioplayer_1590619222_1b61c17043 activity, AudioItem audioitem)
	{
		this$0 = activity;
		val$a = audioitem;
	}
}
