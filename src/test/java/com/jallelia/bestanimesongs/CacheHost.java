package com.jallelia.bestanimesongs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Test helper playing the host's part for the audio cache: it runs the services that the app
 * starts (one instance of each, kept as the host keeps them), records the AudioService intents,
 * and collects the AudioCache broadcasts while running the main looper.
 */
final class CacheHost extends BroadcastReceiver {
    static final String BROADCAST = "com.jallelia.bestanimesongs.AudioCache.broadcast.";
    static final String EXTRA = "com.jallelia.bestanimesongs.extra.";
    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> received = new ArrayList<Intent>();
    final List<Intent> played = new ArrayList<Intent>();
    private final Map<String, Service> services = new HashMap<String, Service>();
    /**
     * Increases across all services, so each onStartCommand gets a start id that no earlier one
     * had.
     */
    private int startId;

    CacheHost() {
        // The support library keeps one LocalBroadcastManager per process; the receivers of the
        // services of earlier tests go with it.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        final IntentFilter filter = new IntentFilter();
        // An intent that carries CATEGORY_DEFAULT matches only a filter that lists that category
        // too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Only these AudioCache broadcasts are collected; any other action sent locally is not
        // received.
        for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED",
                "LOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(BROADCAST + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        received.add(intent);
    }

    /**
     * Drains the started-service queue. AudioService intents are only recorded in played and never
     * run; every other intent goes to the one instance of its class.
     */
    void deliver() throws ClassNotFoundException {
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            final String name = next.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                played.add(next);
                continue;
            }
            // Robolectric lists the intent of a bindService among the started ones; a bind is no start.
            if (next.filterEquals(new Intent(app, AudioCacheService.class))) continue;
            // Flags 0: the intents are delivered as first starts, not redeliveries or retries.
            service(name).onStartCommand(next, 0, ++startId);
        }
    }

    /** Answers bindService for AudioCacheService with the instance that its started intents reach. */
    void answerBind() throws ClassNotFoundException {
        // Uses the same instance as service(), so the bound binder and the started intents share
        // one AudioCacheService.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                service(AudioCacheService.class.getName()).onBind(null));
    }

    @SuppressWarnings("unchecked")
    private Service service(final String name) throws ClassNotFoundException {
        // One instance per class name, created and onCreate'd on first use; an unknown name throws
        // ClassNotFoundException.
        Service service = services.get(name);
        if (service == null) {
            service = Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create().get();
            services.put(name, service);
        }
        return service;
    }

    /** Runs the started services and the main looper until done, for up to five seconds. */
    void until(final BooleanSupplier done) throws Exception {
        final long deadline = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            // done is tested before the deadline, so a condition that already holds never times
            // out.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            deliver();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** Waits for the next AudioCache broadcast of that name, such as "ERROR", and takes it. */
    Intent await(final String name) throws Exception {
        // find runs twice: once to wait and once to take the first match in arrival order.
        until(() -> find(name) != null);
        final Intent intent = find(name);
        // Removes only that one intent, so a later broadcast of the same name stays for the next
        // await.
        received.remove(intent);
        return intent;
    }

    /**
     * First broadcast of that name in arrival order, or null if none is held.
     */
    Intent find(final String name) {
        for (final Intent intent : received) {
            if (intent.getAction().equals(BROADCAST + name)) return intent;
        }
        return null;
    }
}
