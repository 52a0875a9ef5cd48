package com.jallelia.bestanimesongs;

final class Audioplayer_1590320028_5d50326af7$18 implements Runnable {

	Audioplayer_1590320028_5d50326af7$18(Audioplayer_1590320028_5d50326af7 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.updateDrawableState();
		outer.buildTextExclusionRegex();
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackGenre = "";
		outer.trackComment = "";
		outer.trackSource = item.source;
		outer.populateUi();
		outer.trackInfoLoaded = true;
		outer.showDialog(2);
	}

	private final Audioplayer_1590320028_5d50326af7 outer;
	private final AudioItem item;
}
