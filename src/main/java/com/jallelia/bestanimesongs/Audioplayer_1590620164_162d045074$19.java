package com.jallelia.bestanimesongs;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast instead of the info dialog.
 */
final class Audioplayer_1590620164_162d045074$19 implements Runnable {
    final Audioplayer_1590620164_162d045074 activity;

    Audioplayer_1590620164_162d045074$19(Audioplayer_1590620164_162d045074 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
