package com.jallelia.bestanimesongs;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user track info could not be fetched.
 */
final class Audioplayer_1590597338_686b661c78$19 implements Runnable
{
    final Audioplayer_1590597338_686b661c78 outer;
    
    Audioplayer_1590597338_686b661c78$19(final Audioplayer_1590597338_686b661c78 outer) {
        this.outer = outer;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
