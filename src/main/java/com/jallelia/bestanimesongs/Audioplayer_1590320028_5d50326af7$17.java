package com.jallelia.bestanimesongs;

final class Audioplayer_1590320028_5d50326af7$17 implements TrackInfoListener {

	Audioplayer_1590320028_5d50326af7$17(Audioplayer_1590320028_5d50326af7 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown.
		outer.removeDialog(3);
		outer.updateDrawableState();
		outer.trackTitle = item.title;
		if (info != null) {
			outer.trackArtist = info.artist;
			outer.trackAlbum = info.album;
			outer.trackGenre = info.genre;
		}
		else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackGenre = "";
		}
		outer.trackComment = "";
		outer.trackSource = item.source;
		outer.populateUi();
		outer.trackInfoLoaded = true;
		outer.buildTextExclusionRegex();
		outer.showDialog(2);
	}

	private final Audioplayer_1590320028_5d50326af7 outer;
	private final AudioItem item;
}
