/*
 * Drives AudioCacheService under Robolectric against a local SongServer. Each test builds a fresh
 * server, CacheHost and created service, then makes requests either as intents passed to
 * onStartCommand or through the service's own methods. Results are read from the intents CacheHost
 * gives back for an action name, from cache item states, from the files on disk, and from shadows
 * of the notification manager and the application. The tests cover downloading with autoplay,
 * progress and cancelling, refusals, deleting, saving, loading, switching and merging cache files,
 * and eviction.
 */
package com.jallelia.bestanimesongs;

import static com.jallelia.bestanimesongs.CacheHost.EXTRA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;

/**
 * AudioCacheService as the host runs it, with songs from a server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Joined to an action name such as DOWNLOAD, DELETE, SAVE_CACHE or LOAD_CACHE to form the
     * intents handed to onStartCommand; their extras use the EXTRA prefix from CacheHost.
     */
    private static final String ACTION = "com.jallelia.bestanimesongs.AudioCache.action.";
    private SongServer server;
    private CacheHost host;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    /**
     * The service has been through onCreate but never started, so each test calls onStartCommand
     * itself and picks the start id.
     */
    @Before
    public void setUp() throws Exception {
        server = new SongServer();
        host = new CacheHost();
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    /**
     * Closing the server frees it, so the next test can make its own.
     */
    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Puts fileName in the FILENAME extra even when it is null, as the SAVE_CACHE calls below pass
     * it.
     */
    private Intent action(final String name, final String fileName) {
        return new Intent(ACTION + name).putExtra(EXTRA + "FILENAME", fileName);
    }

    @Test
    public void downloadsLinksIntoTheCacheAndPlaysWhenAsked() throws Exception {
        final String one = server.url("/one.mp3");
        final String two = server.url("/two.mp3");
        // This play intent for one.mp3 rides along as AUTOPLAY_INTENT, which is how the title
        // "One" later turns up in host.played.
        final PendingIntent play = PendingIntent.getService(host.app, 0,
                AudioService.createPlayIntent(host.app, "one.mp3", "One"), 0);

        // One link goes in through a DOWNLOAD intent with AUTOPLAY and the other through
        // queueDownload, which returns true once queued. The two DOWNLOADED results then come back
        // in that order.
        service.onStartCommand(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", one)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play), 0, 1);
        assertTrue(service.queueDownload(two));

        assertEquals(one, host.await("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(two, host.await("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        // Each cached file must hold exactly the bytes the server sent for its link.
        assertArrayEquals(SongServer.ONE, Files.readAllBytes(new File(service.getFilePath(one)).toPath()));
        assertArrayEquals(SongServer.TWO, Files.readAllBytes(new File(service.getFilePath(two)).toPath()));
        assertEquals(CacheItem.State.DOWNLOADED, service.getCacheItem(two).state);
        assertTrue(service.getCachedUri(one).startsWith("file:"));
        // The autoplay intent appears in host.played only after host.deliver, and only once,
        // because only one link asked for autoplay.
        host.deliver();
        assertEquals(1, host.played.size());
        assertEquals("One", host.played.get(0).getStringExtra(AudioService.EXTRA_TITLE));

        // Downloading a link that is already cached still returns true. It answers
        // ALREADY_IN_CACHE with the same TO_PATH as getFilePath, starts no service and leaves the
        // service out of the foreground.
        assertTrue(service.download(one, false, false, null));
        assertEquals(service.getFilePath(one), host.await("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertNull(shadowOf(host.app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void showsProgressAndCancels() throws Exception {
        final String slow = server.url("/slow.mp3");
        assertTrue(service.queueDownload(slow));
        final NotificationManager notifications =
                (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls until the download notification reports progress above zero, so slow.mp3 is part
        // way through when it is checked.
        host.until(() -> {
            final Notification progress = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            return progress != null && progress.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
        });
        final Notification progress = shadowOf(notifications).getNotification(R.id.audio_download_notification);
        // The progress maximum is 10000000, and the notification text is the cache file's name
        // rather than the link.
        assertEquals(10000000, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        final File file = new File(service.getFilePath(slow));
        assertEquals(file.getName(), progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // After cancelDownload the item reaches CANCELLED, the partial file is removed and
        // isFilePresent turns false.
        service.cancelDownload(slow);
        host.until(() -> service.getCacheItem(slow).state == CacheItem.State.CANCELLED);
        assertFalse(file.exists());
        assertFalse(service.isFilePresent(slow));
    }

    @Test
    public void refusedDownloadsGiveErrors() throws Exception {
        final String missing = server.url("/missing.mp3");
        // A link that answers 404 is still queued (true). The failure comes back as an ERROR
        // intent that names the link in FILE and carries the status in ERROR_MESSAGE, and the item
        // is left in ERROR.
        assertTrue(service.queueDownload(missing));
        final Intent error = host.await("ERROR");
        assertEquals(missing, error.getStringExtra(EXTRA + "FILE"));
        assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        assertEquals(CacheItem.State.ERROR, service.getCacheItem(missing).state);

        // The page is served as text/html. It is refused with that type in the message, and no
        // file is left at its path.
        final String page = server.url("/page");
        assertTrue(service.queueDownload(page));
        assertTrue(host.await("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertFalse(service.isFilePresent(page));
        assertFalse(new File(service.getFilePath(page)).exists());

        host.deliver();
        final ConnectivityManager connectivity =
                (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, queueDownload returns false, nothing is started, the service
        // leaves the foreground and the link is not cached.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(service.queueDownload(server.url("/one.mp3")));
        assertNull(shadowOf(host.app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(service.isCached(server.url("/one.mp3")));
    }

    @Test
    public void deletesCachedFilesAndResetsTheirEntries() throws Exception {
        final String one = server.url("/one.mp3");
        final String two = server.url("/two.mp3");
        service.queueDownload(one);
        service.queueDownload(two);
        host.await("DOWNLOADED");
        host.await("DOWNLOADED");
        final String path = service.getFilePath(one);

        // A DELETE intent announces DELETED with the removed path. It resets the entry to READY
        // rather than dropping it.
        service.onStartCommand(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", one), 0, 1);
        assertEquals(path, host.await("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertEquals(CacheItem.State.READY, service.getCacheItem(one).state);
        assertFalse(service.isFilePresent(one));

        // When the file is already gone, deleteCached still returns true and resets the entry, but
        // no DELETED comes even after the main looper is idled.
        assertTrue(new File(service.getFilePath(two)).delete());
        assertTrue(service.deleteCached(two));
        assertEquals(CacheItem.State.READY, service.getCacheItem(two).state);
        assertFalse(service.isFilePresent(two));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(host.find("DELETED"));

        // A delete that reports back after the service is gone is still announced.
        service.queueDownload(one);
        host.await("DOWNLOADED");
        assertTrue(service.deleteCached(one));
        controller.destroy();
        host.await("DELETED");
    }

    @Test
    public void savesLoadsSwitchesAndMergesCacheFiles() throws Exception {
        final String link = server.url("/one.mp3");
        // An entry made before the first file is selected is kept in that file.
        service.setFileSize(link, 1234);
        // A cache file that is not in storage answers ERROR when selected. The size 1234 set
        // earlier stays in the entry and is saved with it.
        service.selectFile("saved.cache");
        host.await("ERROR");
        service.setState(link, CacheItem.State.DOWNLOADED);
        // With ONLY_IF_CHANGED, the first save writes the file and answers SAVED with its name.
        // The second save, with nothing changed in between, leaves no started service.
        service.onStartCommand(action("SAVE_CACHE", null).putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 1);
        assertEquals("saved.cache", host.await("SAVED").getStringExtra(EXTRA + "FILENAME"));
        service.onStartCommand(action("SAVE_CACHE", null).putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 2);
        assertNull(shadowOf(host.app).getNextStartedService());

        // A new service whose cache file is not registered reads it from storage.
        controller.destroy();
        AudioCacheService.registerCache("saved.cache", null);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        // Selecting the saved file answers LOADED and brings back the size 1234. An explicit
        // LOAD_CACHE for the same file answers LOADED again, naming it in FILENAME.
        service.selectFile("saved.cache");
        host.await("LOADED");
        assertEquals(1234, service.getCacheItem(link).fileSize);
        service.onStartCommand(action("LOAD_CACHE", "saved.cache"), 0, 1);
        assertEquals("saved.cache", host.await("LOADED").getStringExtra(EXTRA + "FILENAME"));

        // Switching to other.cache first saves the current file (SAVED) and then fails to find the
        // new one (ERROR), so the link is no longer cached. Switching back restores its DOWNLOADED
        // state.
        service.selectFile("other.cache");
        host.await("SAVED");
        host.await("ERROR");
        assertFalse(service.isCached(link));
        service.selectFile("saved.cache");
        assertEquals(CacheItem.State.DOWNLOADED, service.getCacheItem(link).state);

        // A map written straight to storage as old.cache is merged in by requestLoad. Afterwards
        // both its entry (99) and the existing one (1234) are present, and old.cache is deleted
        // from storage.
        final AudioCacheMap old = new AudioCacheMap(10, null);
        old.setFileSize("old-link", 99);
        old.write(host.app, "old.cache");
        service.requestLoad("old.cache");
        assertEquals("old.cache", host.await("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(99, service.getCacheItem("old-link").fileSize);
        assertEquals(1234, service.getCacheItem(link).fileSize);
        host.until(() -> !host.app.getFileStreamPath("old.cache").exists());

        // A missing file is recorded as notfound_ plus its name in the AudioCacheService
        // preferences. Later requests for the merged old.cache or the missing absent.cache start
        // no service.
        service.requestLoad("absent.cache");
        host.until(() -> host.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
                .getBoolean("notfound_absent.cache", false));
        service.requestLoad("old.cache");
        service.requestLoad("absent.cache");
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void recordsADownloadInTheCacheFileItWasStartedFor() throws Exception {
        final String link = server.url("/two.mp3");
        // first.cache is not in storage, so it answers ERROR. The download is queued while
        // first.cache is selected, and the selection moves on before the download finishes.
        service.selectFile("first.cache");
        host.await("ERROR");
        service.queueDownload(link);
        service.selectFile("second.cache");

        // The finished download is recorded in first.cache, which is read back from storage, and
        // not in the now-selected second.cache.
        assertEquals(link, host.await("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(service.isCached(link));
        final AudioCacheMap first = AudioCacheMap.read(host.app, "first.cache", 10);
        assertTrue(first.isFilePresent(link));
        assertArrayEquals(SongServer.TWO, Files.readAllBytes(new File(first.getFilePath(link)).toPath()));
    }

    @Test
    public void evictsTheLeastRecentlyUsedEntryWithItsFile() throws Exception {
        final String link = server.url("/one.mp3");
        service.queueDownload(link);
        host.await("DOWNLOADED");
        final String path = service.getFilePath(link);

        // One cached entry plus getMaxCacheSize new QUEUED entries comes to one more than the
        // maximum. The downloaded link, used least recently, is evicted, and its file is deleted
        // and announced in DELETED with both FROM_URI and TO_PATH.
        for (int i = 0; i < AudioCacheService.getMaxCacheSize(); i++) {
            service.setState("link" + i, CacheItem.State.QUEUED);
        }
        final Intent deleted = host.await("DELETED");
        assertEquals(link, deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(path, deleted.getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(link));
    }
}
