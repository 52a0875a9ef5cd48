package com.jallelia.bestanimesongs;

/**
 * Receives the result of a track lookup for one item of the activity.
 */
final class Audioplayer_1590320028_5d50326af7$16 implements TrackLookup.TrackLookupListener {

	Audioplayer_1590320028_5d50326af7$16(Audioplayer_1590320028_5d50326af7 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onLoaded(TrackMatch match) {
		outer.onTrackMatched(item, match);
	}

	@Override
	public final void onStatus(String message, int errorCode) {
		// Only error codes -3 and -1 record the message on the activity; other failures are
		// ignored here.
		if (errorCode == -3 || errorCode == -1) {
			outer.lookupError = message;
		}
	}

	private final Audioplayer_1590320028_5d50326af7 outer;
	private final AudioItem item;
}
