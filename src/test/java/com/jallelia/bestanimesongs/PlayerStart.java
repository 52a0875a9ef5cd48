package com.jallelia.bestanimesongs;

import android.support.v7.widget.GridLayoutManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches a player screen under Robolectric, which is the host here. It plays only the
 * host's part (CacheHost runs the services that the app starts and answers its bindService), then
 * prints the playlist's title, the grid's span count and the track titles shown. Run:
 * mvn -B test -Dtest=PlayerStart -Dplayer=Audioplayer_1590597338_686b661c78
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerStart {
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        final CacheHost host = new CacheHost();
        // Must come before the activity is built, so its bindService finds the AudioCacheService
        // binder.
        host.answerBind();
        // Names an activity class in this package; the default below applies when -Dplayer is not
        // given.
        final String player = System.getProperty("player", "Audioplayer_1590597338_686b661c78");
        final AudioplayerActivity activity = Robolectric.buildActivity((Class<? extends AudioplayerActivity>)
                Class.forName(PlayerStart.class.getPackage().getName() + "." + player)).setup().get();
        // Fails after five seconds if the grid never shows a child.
        host.until(() -> activity.grid.getChildCount() > 0);
        System.out.println("Playlist: " + activity.getTitle());
        System.out.println("Span count: " + ((GridLayoutManager) activity.grid.getLayoutManager()).getSpanCount());
        for (int i = 0; i < activity.grid.getChildCount(); i++) {
            // Every grid child is cast to TextView; any other view type throws ClassCastException.
            System.out.println("Track: " + ((TextView) activity.grid.getChildAt(i)).getText());
        }
    }
}
