/*
 * Exercises AudioCacheService against a LocalServer that serves an audio file and an HTML page
 * under .mp3 names, driving it by start intents and by direct calls. A local receiver records the
 * suffix of each broadcast in the order sent, so a test can check the exact sequence. The last two
 * tests drive AudioCacheMap alone: its dropping of the item used longest ago along with its file,
 * and its merge. host.idle and host.deliverStarted run queued work before each check.
 */
package com.brameto.laguavrillavignemp3offline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Downloading tracks into the audio cache, by intent and through the bound service.
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * These strings must equal the action, broadcast and extra names the service uses, since the
     * intents here are built from them.
     */
    private static final String ACTION = "com.brameto.laguavrillavignemp3offline.AudioCache.action.";
    private static final String BROADCAST = "com.brameto.laguavrillavignemp3offline.AudioCache.broadcast.";
    private static final String EXTRA_FROM_URI = "com.brameto.laguavrillavignemp3offline.extra.FROM_URI";
    private static final String EXTRA_FILENAME = "com.brameto.laguavrillavignemp3offline.extra.FILENAME";
    /**
     * The downloaded file must match this length; the slow server sends it twice.
     */
    private static final byte[] AUDIO = new byte[200000];

    private final Host host = new Host();
    private final List<String> broadcasts = new ArrayList<>();
    private LocalServer server;
    private AudioCacheService service;

    @Before
    public void start() throws Exception {
        server = new LocalServer().serve("/song.mp3", "audio/mpeg", AUDIO).serve("/page.mp3", "text/html", "<html></html>");
        service = host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"ERROR", "SAVED", "LOADED", "CANCELLED", "DOWNLOADING", "DOWNLOADED",
                "DELETED", "ALREADY_IN_CACHE"}) {
            filter.addAction(BROADCAST + name);
        }
        // Broadcasts in the default category match only because the filter lists that category
        // too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.application).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the part after the prefix is kept, e.g. DOWNLOADED, so the lists compare as
                // short strings.
                broadcasts.add(intent.getAction().substring(BROADCAST.length()));
            }
        }, filter);
    }

    @After
    public void stop() {
        server.close();
    }

    /**
     * Starts the service by an explicit intent whose action is the given suffix, then idles so the
     * whole command has run before the asserts.
     */
    private void send(String action, String extra, String value) {
        host.application.startService(new Intent(ACTION + action, null, host.application, AudioCacheService.class)
                .putExtra(extra, value));
        host.idle();
    }

    @Test
    public void downloadPutsTheFileInTheCache() {
        String uri = server.url("/song.mp3");
        send("DOWNLOAD", EXTRA_FROM_URI, uri);
        // A good download ends DOWNLOADED and cached, with the file in the cache directory at full
        // length, exactly two broadcasts and the foreground notification stopped.
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).state);
        assertTrue(service.getItem(uri).cached);
        File file = new File(service.getFilePath(uri));
        assertEquals(service.getCacheDirectory(), file.getParent());
        assertEquals(AUDIO.length, file.length());
        assertEquals("[DOWNLOADING, DOWNLOADED]", broadcasts.toString());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadOfAPageIsAnError() {
        // An HTML answer is refused: the item ends in ERROR and no file is left.
        String uri = server.url("/page.mp3");
        send("DOWNLOAD", EXTRA_FROM_URI, uri);
        assertEquals(CacheItem.Status.ERROR, service.getItem(uri).state);
        assertEquals("[DOWNLOADING, ERROR]", broadcasts.toString());
        assertFalse(new File(service.getFilePath(uri)).exists());

        // One that fails after the current key changed still ends and takes its notification.
        service.setCurrentKey("first.dat");
        // The key changes between queuing and idle, so the download runs after its key is no
        // longer current.
        service.downloadItem(uri);
        service.setCurrentKey("second.dat");
        host.idle();
        assertFalse(service.isDownloading(uri));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadOfACachedFileLeavesNoNotification() {
        String uri = server.url("/song.mp3");
        send("DOWNLOAD", EXTRA_FROM_URI, uri);
        broadcasts.clear();
        // A second request for a cached uri returns true, broadcasts ALREADY_IN_CACHE alone, sets
        // READY and asks nothing more of the server, whose count stays at one.
        assertTrue(service.downloadItem(uri));
        host.idle();
        assertEquals("[ALREADY_IN_CACHE]", broadcasts.toString());
        assertEquals(CacheItem.Status.READY, service.getItem(uri).state);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(1, server.requests.get());
    }

    @Test
    public void cancelDuringATransfer() throws Exception {
        CountDownLatch cancelled = new CountDownLatch(1);
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The handler declares twice AUDIO's length, sends half, then waits up to 10 s on the
        // latch, so the download stays mid-transfer while the test cancels it.
        slow.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 2 * AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO);
                out.flush();
                cancelled.await(10, TimeUnit.SECONDS);
                out.write(AUDIO);
            } catch (Exception e) {
                // The downloader hung up
            }
        });
        slow.start();
        try {
            // The server bound port 0 on loopback, so the port it picked is read back here.
            String uri = "http://127.0.0.1:" + slow.getAddress().getPort() + "/slow.mp3";
            service.downloadItem(uri);
            host.deliverStarted();
            long end = System.currentTimeMillis() + 10000;
            // Waits up to 10 s of wall time, idling the main looper between sleeps, for the
            // service to report DOWNLOADING.
            while (service.getItem(uri).state != CacheItem.Status.DOWNLOADING && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            service.cancelDownload(uri);
            host.deliverStarted();
            // The latch is released only after the cancel was delivered, so the server's second
            // write cannot finish the download first.
            cancelled.countDown();
            host.idle();
            // A cancel mid-transfer leaves CANCELLED, no partial file and no foreground
            // notification.
            assertEquals(CacheItem.Status.CANCELLED, service.getItem(uri).state);
            assertFalse(new File(service.getFilePath(uri)).exists());
            assertTrue(shadowOf(service).isForegroundStopped());
        } finally {
            slow.stop(0);
        }
    }

    @Test
    public void deleteRemovesTheFile() {
        String uri = server.url("/song.mp3");
        send("DOWNLOAD", EXTRA_FROM_URI, uri);
        File file = new File(service.getFilePath(uri));
        broadcasts.clear();
        send("DELETE", EXTRA_FROM_URI, uri);
        assertFalse(file.exists());
        assertEquals("[DELETED]", broadcasts.toString());
        assertFalse(service.hasLocalFile(uri));

        // A delete that ends after the service was destroyed
        send("DOWNLOAD", EXTRA_FROM_URI, uri);
        broadcasts.clear();
        // deleteItem returns true once the delete is queued; onDestroy runs before idle, yet the
        // file is still removed and DELETED still sent.
        assertTrue(service.deleteItem(uri));
        service.onDestroy();
        host.idle();
        assertFalse(file.exists());
        assertEquals("[DELETED]", broadcasts.toString());
    }

    @Test
    public void savedCacheLoadsIntoANewService() {
        String uri = server.url("/song.mp3");
        send("DOWNLOAD", EXTRA_FROM_URI, uri);
        send("SAVE_CACHE", EXTRA_FILENAME, "saved.dat");
        assertTrue(broadcasts.contains("SAVED"));
        assertTrue(host.application.getFileStreamPath("saved.dat").exists());
        // A new process: nothing registered
        AudioCacheService.registerCache("saved.dat", null);

        // A second Host stands in for the new process; the cache comes back only through
        // LOAD_CACHE reading saved.dat.
        Host next = new Host();
        next.application.startService(new Intent(ACTION + "LOAD_CACHE", null, next.application, AudioCacheService.class)
                .putExtra(EXTRA_FILENAME, "saved.dat"));
        next.idle();
        AudioCacheMap loaded = AudioCacheService.getCache("saved.dat");
        assertNotNull(loaded);
        assertEquals(CacheItem.Status.DOWNLOADED, loaded.getStatus(uri));
        assertTrue(loaded.hasLocalFile(uri));
    }

    @Test
    public void mergeAndDeleteTakesInAnotherCacheFile() throws Exception {
        // The first argument caps the item count; at 10 nothing is dropped here.
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setStatus("http://127.0.0.1:1/other.mp3", CacheItem.Status.DOWNLOADED);
        AudioCacheSaver.write(host.application, "other.dat", other);
        service.setItemState("http://127.0.0.1:1/mine.mp3", CacheItem.Status.QUEUED);
        // Items from other.dat join the service's own QUEUED one, the file is deleted and LOADED
        // is broadcast.
        service.mergeAndDelete("other.dat");
        host.idle();
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem("http://127.0.0.1:1/other.mp3").state);
        assertEquals(CacheItem.Status.QUEUED, service.getItem("http://127.0.0.1:1/mine.mp3").state);
        assertFalse(host.application.getFileStreamPath("other.dat").exists());
        assertTrue(broadcasts.contains("LOADED"));
    }

    @Test
    public void aDownloadForAnEarlierKeyIsRecordedInItsOwnFile() throws Exception {
        String uri = server.url("/song.mp3");
        // This idle lets the switch to first.dat take effect before the download is queued under
        // it.
        service.setCurrentKey("first.dat");
        host.idle();
        service.downloadItem(uri);
        service.setCurrentKey("second.dat");
        host.idle();
        // With the key moved to second.dat, the finished download is written to first.dat rather
        // than the current map, and an AudioCacheUpdater service is left with a foreground
        // notification.
        AudioCacheMap first = AudioCacheLoader.read(host.application, "first.dat");
        assertTrue(first.hasLocalFile(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, first.getStatus(uri));
        assertFalse(service.containsItem(uri));
        assertNotNull(shadowOf(host.service(AudioCacheUpdater.class)).getLastForegroundNotification());
    }

    @Test
    public void theMapDropsTheItemUsedLongestAgoWithItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2; the listener records each dropped uri with the result it is given.
        AudioCacheMap map = new AudioCacheMap(2, (fromUri, toPath, result) -> deleted.add(fromUri + " " + result));
        new File(map.getDirectory()).mkdirs();
        map.setFileName("a", "a.mp3");
        assertTrue(new File(map.getFilePath("a")).createNewFile());
        map.setStatus("b", CacheItem.Status.QUEUED);
        map.getItem("a");
        // a, then b, then a read again: adding c makes three, so b, used longest ago, goes, and
        // the listener is not called for it.
        map.setStatus("c", CacheItem.Status.QUEUED);
        assertTrue(map.contains("a"));
        assertFalse(map.contains("b"));
        assertTrue(deleted.isEmpty());
        // The map now holds a and c, with a used before c, so d drops a, whose listener result is
        // true and whose a.mp3 is removed.
        map.setStatus("d", CacheItem.Status.QUEUED);
        assertFalse(map.contains("a"));
        assertEquals("[a true]", deleted.toString());
        assertFalse(new File(map.getDirectory(), "a.mp3").exists());
    }

    @Test
    public void mergeTakesTheOtherMapsItemsOverItsOwn() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setStatus("a", CacheItem.Status.QUEUED);
        map.setStatus("b", CacheItem.Status.QUEUED);
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setStatus("b", CacheItem.Status.DOWNLOADED);
        other.setStatus("c", CacheItem.Status.ERROR);
        // On a key in both maps the other map's status wins; a key in only one map keeps its
        // status.
        map.merge(other);
        assertEquals(CacheItem.Status.QUEUED, map.getStatus("a"));
        assertEquals(CacheItem.Status.DOWNLOADED, map.getStatus("b"));
        assertEquals(CacheItem.Status.ERROR, map.getStatus("c"));
    }
}
