/*
 * Exercises AudioCacheService with the real downloader, loader, saver and updater services against
 * a local HTTP server. setUp starts the server and records every local cache and progress
 * broadcast. run plays the host, delivering each started intent synchronously to a fresh service
 * instance until none is left, and await polls for work done outside that loop. The tests check
 * the files on disk, the items' states, the recorded broadcasts and the foreground state,
 * including the saving and reloading of the index files named by setCurrentFile and preload.
 */
package com.pelveren.claudia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The download cache, driven as the host drives it: intents to the real services. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Package prefix of every action and extra name; actions() strips it for shorter comparisons.
     */
    private static final String X = "com.pelveren.claudia.";
    /**
     * Filled with 7s in every setUp; its 40000 bytes are the body of every good response.
     */
    private static final byte[] BODY = new byte[40000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> sent = new ArrayList<>();
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    /**
     * served opens once the slow response has sent its first 1000 bytes. release lets that
     * response finish, and tearDown opens it too so no handler waits out its 5 seconds.
     */
    private final CountDownLatch served = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sent.add(intent);
        }
    };
    private HttpServer server;
    private String base;
    private AudioCacheService acs;

    @Before
    public void setUp() throws Exception {
        Arrays.fill(BODY, (byte) 7);
        // Port 0 lets the system pick a free port, which is read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // page.html gets the same 200 and body as a track but a text/html type; the test
            // expects its download to end in ERROR.
            ex.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            if (path.startsWith("/missing")) {
                // Length -1 sends the 404 with no body.
                ex.sendResponseHeaders(404, -1);
            } else {
                ex.sendResponseHeaders(200, BODY.length);
                OutputStream out = ex.getResponseBody();
                if (path.startsWith("/slow")) {
                    out.write(BODY, 0, 1000);
                    out.flush();
                    served.countDown();
                    try {
                        release.await(5, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                    out.write(BODY, 1000, BODY.length - 1000);
                } else {
                    out.write(BODY);
                }
            }
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        IntentFilter filter = new IntentFilter();
        // Every AudioCache broadcast the tests look for, plus the downloader's progress, is
        // recorded in sent.
        for (String a : "STATUS_CHANGE DOWNLOADING DOWNLOADED ALREADY_IN_CACHE DELETED ERROR SAVED".split(" ")) {
            filter.addAction(X + "AudioCache.broadcast." + a);
        }
        filter.addAction(X + "FileDownloader.broadcast.PROGRESS");
        // An intent's categories must all appear in the filter, so adding DEFAULT lets intents
        // that carry it match as well as those without.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // acs is the first entry of services, which savedIndexIsKnownToANewService removes and
        // destroys before building a second service.
        acs = newService();
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        for (ServiceController<AudioCacheService> c : services) {
            c.destroy();
        }
    }

    private AudioCacheService newService() {
        ServiceController<AudioCacheService> c = Robolectric.buildService(AudioCacheService.class).create();
        services.add(c);
        return c.get();
    }

    private static void idle() {
        // Runs the main looper's pending messages, which is where LocalBroadcastManager delivers
        // its broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Does the host's part: delivers every started intent to a new instance of its service. */
    @SuppressWarnings("unchecked")
    private void run() throws Exception {
        idle();
        // Idling after each intent lets its broadcasts and any service it started be seen before
        // the next one is taken; the loop stops when no started intent is left.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; idle()) {
            Service s = Robolectric.buildService((Class<Service>) Class.forName(i.getComponent().getClassName()), i).create().get();
            // onHandleIntent is called directly on the test thread, so each job is finished before
            // the loop goes on.
            if (s instanceof FileDownloader) ((FileDownloader) s).onHandleIntent(i);
            if (s instanceof AudioCacheLoader) ((AudioCacheLoader) s).onHandleIntent(i);
            if (s instanceof AudioCacheSaver) ((AudioCacheSaver) s).onHandleIntent(i);
            if (s instanceof AudioCacheUpdater) ((AudioCacheUpdater) s).onHandleIntent(i);
        }
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 10 ms, idling the main looper each time, and fails once 5000 ms pass without
        // the condition holding.
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean(); idle()) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent i : sent) actions.add(i.getAction().substring(X.length()));
        return actions;
    }

    /** The STATUS_CHANGE statuses sent for a url, repeats left out. */
    private List<String> statuses(String url) {
        List<String> statuses = new ArrayList<>();
        for (Intent i : sent) {
            String s = i.getStringExtra(X + "extra.STATUS");
            // Consecutive repeats are dropped: QUEUED, DOWNLOADING, DOWNLOADING, DOWNLOADED gives
            // three entries.
            if (url.equals(i.getStringExtra(X + "extra.FILE")) && s != null && (statuses.isEmpty() || !statuses.get(statuses.size() - 1).equals(s))) statuses.add(s);
        }
        return statuses;
    }

    private String download(String name) throws Exception {
        // download returns true when the request is accepted; run then carries it out.
        assertTrue(acs.download(base + name));
        run();
        return base + name;
    }

    @Test
    public void downloadStoresTheFileAndPlays() throws Exception {
        String url = base + "a.mp3";
        // The service is expected to send this PendingIntent once the file is stored. It is the
        // first of the app's recorded broadcasts because local broadcasts don't pass through the
        // context.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        acs.onStartCommand(new Intent(X + "AudioCache.action.DOWNLOAD").putExtra(X + "extra.FROM_URI", url)
                .putExtra(X + "extra.AUTOPLAY", true).putExtra(X + "extra.AUTOPLAY_INTENT", play), 0, 1);
        // A foreground notification is shown as soon as the DOWNLOAD command arrives, before any
        // download work runs.
        assertNotNull(shadowOf(acs).getLastForegroundNotification());
        run();
        File file = new File(acs.getPath(url));
        assertEquals(new File(app.getExternalFilesDir(null), "audio_cache"), file.getParentFile());
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        assertTrue(acs.isCached(url));
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(url));
        assertTrue(actions().containsAll(Arrays.asList("AudioCache.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS", "AudioCache.broadcast.DOWNLOADED")));
        assertTrue(shadowOf(acs).isForegroundStopped());
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void downloadAnswersFromCacheRefusesFailsAndCancels() throws Exception {
        String url = download("a.mp3");
        // A cached url is still accepted, but no service starts and the answer is
        // ALREADY_IN_CACHE.
        assertTrue(acs.download(url));
        assertNull(shadowOf(app).getNextStartedService());
        idle();
        assertTrue(actions().contains("AudioCache.broadcast.ALREADY_IN_CACHE"));
        assertTrue(shadowOf(acs).isForegroundStopped());

        for (String name : new String[] {"page.html", "missing.mp3"}) {
            String bad = download(name);
            // A text/html answer and a 404 both leave the item in ERROR and no file behind.
            assertEquals(CacheItem.Status.ERROR, acs.getItem(bad).state);
            assertFalse(new File(acs.getPath(bad)).exists());
        }

        String slow = base + "slow.mp3";
        assertTrue(acs.download(slow));
        Intent request = shadowOf(app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
        // The slow download blocks on the server, so it runs on its own thread while the test
        // cancels it.
        Thread thread = new Thread(() -> downloader.onHandleIntent(request));
        thread.start();
        assertTrue(served.await(5, TimeUnit.SECONDS));
        acs.cancelDownload(slow);
        // The cancel request is handed to the running downloader through onStartCommand, as a
        // second start, while its worker is still busy.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Releasing the server lets the blocked transfer end, so the thread returns and the
        // cancellation can be checked.
        release.countDown();
        thread.join(5000);
        idle();
        assertEquals(CacheItem.Status.CANCELLED, acs.getItem(slow).state);
        // Neither the partial .part file nor the final file may remain after a cancel.
        assertFalse(new File(acs.getPath(slow) + ".part").exists());
        assertFalse(new File(acs.getPath(slow)).exists());

        // With no active network the download is refused outright and the foreground state ends.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(acs.download(base + "b.mp3"));
        assertTrue(shadowOf(acs).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFileAndKeepsTheItem() throws Exception {
        String url = download("a.mp3");
        File file = new File(acs.getPath(url));
        acs.onStartCommand(new Intent(X + "AudioCache.action.DELETE").putExtra(X + "extra.FROM_URI", url), 0, 2);
        // The DELETED broadcast arrives outside run's loop, so the test polls for it.
        await(() -> actions().contains("AudioCache.broadcast.DELETED"));
        assertFalse(file.exists());
        assertFalse(acs.isCached(url));
        // Deleting removes only the file: the item stays, back in READY.
        assertEquals(CacheItem.Status.READY, acs.getItem(url).state);
    }

    @Test
    public void savedIndexIsKnownToANewService() throws Exception {
        acs.setCurrentFile("t1.dat");
        String url = download("a.mp3");
        acs.onStartCommand(new Intent(X + "AudioCache.action.SAVE_CACHE"), 0, 2);
        Intent save = shadowOf(app).getNextStartedService();
        // The saver runs by hand here, leaving its reply for the run below.
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        // a change made after the saver wrote, before its reply, is saved by the next save if changed
        SystemClock.sleep(5);
        acs.setSavedPosition(url, 1234);
        run();
        // ONLY_IF_CHANGED must still save, since position 1234 was set after the last write.
        acs.onStartCommand(new Intent(X + "AudioCache.action.SAVE_CACHE").putExtra(X + "extra.ONLY_IF_CHANGED", true), 0, 3);
        run();
        String path = acs.getPath(url);
        services.remove(0).destroy();
        // With the first service destroyed and null registered for t1.dat, the checks below expect
        // a new service to learn url, its path and position 1234 from the saved index.
        AudioCacheService.registerCacheMap("t1.dat", null);
        AudioCacheService second = newService();
        second.setCurrentFile("t1.dat");
        run();
        assertTrue(second.isCached(url));
        assertEquals(path, second.getPath(url));
        assertEquals(1234, second.getItem(url).position);

        AudioCacheMap other = new AudioCacheMap(null);
        other.setAvailable(base + "b.mp3", true);
        // An index written straight to t1.dat, followed by LOAD_CACHE, adds b.mp3 while url stays
        // cached.
        other.write(app.getFileStreamPath("t1.dat"));
        second.onStartCommand(new Intent(X + "AudioCache.action.LOAD_CACHE"), 0, 2);
        run();
        assertTrue(second.isCached(base + "b.mp3"));
        assertTrue(second.isCached(url));
    }

    @Test
    public void preloadMergesAndSwitchingKeepsFilesApart() throws Exception {
        String shared = base + "s.mp3";
        AudioCacheMap old = new AudioCacheMap(null);
        old.setAvailable(shared, true);
        old.write(app.getFileStreamPath("shared.dat"));
        String early = base + "early.mp3";
        acs.setAvailable(early, true);
        // preload is called before setCurrentFile and after early was marked available; both
        // shared.dat's item and early end up in the current index.
        acs.preload("shared.dat");
        acs.setCurrentFile("p1.dat");
        run();
        assertTrue(acs.isCached(shared));
        assertTrue(acs.isCached(early));
        // shared.dat is removed once merged, so preloading it again starts no service.
        await(() -> !app.getFileStreamPath("shared.dat").exists());
        acs.preload("shared.dat");
        assertNull(shadowOf(app).getNextStartedService());

        acs.setCurrentFile("p2.dat");
        run();
        // Switching files drops p1's items from the current index but keeps them in p1.dat.
        assertFalse(acs.contains(shared));
        assertTrue(AudioCacheMap.read(app.getFileStreamPath("p1.dat")).isCached(shared));
        acs.setCurrentFile("p1.dat");
        // Switching back sees the item at once, with no run in between.
        assertTrue(acs.isCached(shared));
    }

    @Test
    public void downloadForAnotherIndexFileIsRecordedThere() throws Exception {
        acs.setCurrentFile("u1.dat");
        run();
        String url = base + "a.mp3";
        acs.download(url);
        // The file changes while the download waits; on completion the download is recorded in
        // u1.dat, not in the current u2 index.
        acs.setCurrentFile("u2.dat");
        run();
        assertFalse(acs.contains(url));
        assertTrue(AudioCacheMap.read(app.getFileStreamPath("u1.dat")).isCached(url));
        assertTrue(actions().contains("AudioCache.broadcast.DOWNLOADED"));
        assertTrue(shadowOf(acs).isForegroundStopped());
    }

    @Test
    public void screenCallsPathAndRemove() throws Exception {
        String url = download("a.mp3");
        // getCacheFilePath applied to the item's fileName gives a file that exists after the
        // download.
        File file = new File(acs.getCacheFilePath(acs.getItem(url).fileName));
        assertTrue(file.exists());
        // remove drops the item at once, and the file is gone by the time DELETED is recorded.
        acs.remove(url);
        assertFalse(acs.contains(url));
        await(() -> actions().contains("AudioCache.broadcast.DELETED"));
        assertFalse(file.exists());
    }
}
