package com.jallelia.bestanimesongs;

/**
 * Playlist callback for one audio item, forwarding the ready track to the activity.
 */
final class Audioplayer_1590619222_1b61c17043$16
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

	Audioplayer_1590619222_1b61c17043$16(Audioplayer_1590619222_1b61c17043 activity, AudioItem audioitem)
	{
		this$0 = activity;
		val$a = audioitem;
	}
}
