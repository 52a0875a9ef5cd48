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
		Audioplayer_1590619222_1b61c17043.access$5300(this$0);
		Audioplayer_1590619222_1b61c17043.access$5500(this$0);
		this$0.infoTitle = val$a.title;
		this$0.infoAlbum = "";
		this$0.infoArtist = "";
		this$0.infoYear = "";
		this$0.infoComment = "";
		this$0.infoPath = val$a.path;
		Audioplayer_1590619222_1b61c17043.access$5100(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

	Audioplayer_1590619222_1b61c17043$18(Audioplayer_1590619222_1b61c17043 activity, AudioItem audioitem)
	{
		this$0 = activity;
		val$a = audioitem;
	}
}
