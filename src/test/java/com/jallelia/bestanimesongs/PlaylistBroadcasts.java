/*
 * Collects the local broadcasts that one playlist manager sends, in the order they arrive. Each
 * action name is built from the manager's class name. next() runs the main looper until a
 * broadcast arrives, then returns its short name and keeps the intent in last, which status()
 * reads.
 */
package com.jallelia.bestanimesongs;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Test helper: collects a playlist manager's local broadcasts, running the main looper as the host
 * does until the next one arrives.
 */
final class PlaylistBroadcasts extends BroadcastReceiver {
    static final String EXTRA_STATUS = "com.jallelia.bestanimesongs.PlaylistManager.extra.STATUS";
    static final String EXTRA_FILENAME = "com.jallelia.bestanimesongs.PlaylistManager.extra.FILENAME";
    /**
     * First in, first out, so next() hands broadcasts out in the order the manager sent them.
     */
    private final LinkedBlockingQueue<Intent> received = new LinkedBlockingQueue<Intent>();
    final String prefix;
    Intent last;

    PlaylistBroadcasts(final Context context, final Class<?> manager) {
        // For Audioplayer_1590620164_162d045074_PlaylistManager this gives
        // "com.jallelia.bestanimesongs.Audioplayer_1590620164_162d045074.PlaylistManager.", which
        // the broadcast and action names both start with.
        prefix = "com.jallelia.bestanimesongs." + manager.getSimpleName().replace("_PlaylistManager", "")
                + ".PlaylistManager.";
        final IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        received.add(intent);
    }

    Intent action(final String name) {
        return new Intent(prefix + "action." + name);
    }

    /** Waits up to five seconds for the next broadcast; returns its name, such as "ERROR". */
    String next() throws InterruptedException {
        final long deadline = System.currentTimeMillis() + 5000;
        // Stops as soon as one broadcast is queued or the five seconds are up; idling the looper
        // lets posted work run and deliver what it sends.
        while (received.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // After a timeout the queue is still empty, so poll gives null and the assertion fails the
        // test.
        final Intent intent = received.poll();
        assertNotNull("no broadcast", intent);
        last = intent;
        // Strips the prefix and "broadcast.", so an action ending in "broadcast.ERROR" comes back
        // as "ERROR".
        return intent.getAction().substring(prefix.length() + "broadcast.".length());
    }

    /**
     * Reads the status extra of the intent taken by the last next(); calling this before any
     * next() throws, because last is still null.
     */
    String status() {
        return last.getStringExtra(EXTRA_STATUS);
    }
}
