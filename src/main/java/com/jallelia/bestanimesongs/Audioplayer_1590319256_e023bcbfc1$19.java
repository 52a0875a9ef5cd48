package com.jallelia.bestanimesongs;

import android.widget.Toast;

// Reports that the track info could not be fetched
final class Audioplayer_1590319256_e023bcbfc1$19 implements Runnable
{
    final Audioplayer_1590319256_e023bcbfc1 outer;

    Audioplayer_1590319256_e023bcbfc1$19(Audioplayer_1590319256_e023bcbfc1 outer)
    {
        this.outer = outer;
    }

    @Override
    public final void run()
    {
        // Dismisses dialog 3 before showing the failure message.
        outer.removeDialog(3);
        // A Toast shown for the long duration, using the outer activity as context.
        Toast.makeText(
                outer,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

}
