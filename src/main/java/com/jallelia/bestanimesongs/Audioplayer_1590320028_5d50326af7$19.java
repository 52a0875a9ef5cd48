package com.jallelia.bestanimesongs;

import android.widget.Toast;

final class Audioplayer_1590320028_5d50326af7$19 implements Runnable {

	Audioplayer_1590320028_5d50326af7$19(Audioplayer_1590320028_5d50326af7 activity) {
		outer = activity;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}

	private final Audioplayer_1590320028_5d50326af7 outer;
}
