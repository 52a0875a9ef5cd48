package com.jallelia.bestanimesongs;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure in a toast.
 */
final class Audioplayer_1590619222_1b61c17043$19
	implements Runnable
{

	final Audioplayer_1590619222_1b61c17043 this$0;

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// The 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}

	Audioplayer_1590619222_1b61c17043$19(Audioplayer_1590619222_1b61c17043 activity)
	{
		this$0 = activity;
	}
}
