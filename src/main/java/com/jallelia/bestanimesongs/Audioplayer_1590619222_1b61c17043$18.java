package com.jallelia.bestanimesongs;

/**
 * Fallback that shows dialog 2 with only the title and path, and all other fields blank.
 */
final class Audioplayer_1590619222_1b61c17043$18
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

	Audioplayer_1590619222_1b61c17043$18(Audioplayer_1590619222_1b61c17043 activity, AudioItem audioitem)
	{
		this$0 = activity;
		val$a = audioitem;
	}
}
