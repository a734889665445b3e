/*
 * Runs AudioCacheService end to end under Robolectric. Action intents go in, ServiceHost runs the
 * worker services, and a local HttpServer answers the downloads. Each test starts actions, waits
 * with await or settle, and then checks the broadcasts, item states, files and notifications. The
 * served map decides what each path returns, requested records every hit, and releaseSlow holds
 * back the second half of any /slow body until a test or tearDown releases it.
 */
package com.cynelia.maulidsimtuddurormp3offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * The jobs of AudioCacheService, run as the program joins it: intents in, the worker services run
 * by ServiceHost, a local HTTP server for the downloads, broadcasts and files out.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The prefix of every extra name, such as FROM_URI or FILENAME.
     */
    private static final String EXTRA = ServiceHost.PACKAGE + "extra.";

    /**
     * Response bodies by request path; a path with no entry gets a 404. The server thread reads
     * this while tests write it.
     */
    private final Map<String, byte[]> served = new ConcurrentHashMap<>();
    /**
     * Every request path in arrival order, used to show that a cached item is not fetched again.
     */
    private final List<String> requested = new CopyOnWriteArrayList<>();
    /**
     * Counted down once, either by the cancel test or by tearDown.
     */
    private final CountDownLatch releaseSlow = new CountDownLatch(1);
    private HttpServer server;
    private ServiceHost host;
    private Context context;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requested.add(path);
            byte[] body = served.get(path);
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                // An .html path is served as text/html so a download can be refused for its type.
                // Every other path is audio/mpeg.
                exchange.getResponseHeaders().set("Content-Type",
                        path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
                // The body length is sent as Content-Length, so the downloader knows the total
                // size.
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    // A /slow path sends half its body, flushes and waits up to 20 seconds, so a
                    // test can stop the downloader partway through.
                    if (path.startsWith("/slow")) {
                        out.write(body, 0, body.length / 2);
                        out.flush();
                        releaseSlow.await(20, TimeUnit.SECONDS);
                        out.write(body, body.length / 2, body.length - body.length / 2);
                    } else {
                        out.write(body);
                    }
                } catch (InterruptedException | IOException e) {
                    // The client has gone.
                }
            }
            exchange.close();
        });
        server.start();
        host = new ServiceHost();
        context = host.application;
    }

    @After
    public void tearDown() {
        // Releasing the latch first lets any handler still waiting on a slow body end before the
        // server stops.
        releaseSlow.countDown();
        host.close();
        server.stop(0);
    }

    @Test
    public void startAndBindAnswersTheApiAndReportsStateChanges() {
        host.start(action("START"));
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        assertNotNull(notificationManager.getNotificationChannel("audio_cache"));

        AudioCacheApi api = (AudioCacheApi) ((ServiceBinder<?>) host.service.onBind(
                new Intent(context, AudioCacheService.class))).getService();
        List<String> heard = new ArrayList<>();
        host.service.setStatusListener((uri, state) -> heard.add(uri + " " + state));
        api.setItemState("http://x/one.mp3", CacheItem.ItemState.QUEUED);

        Intent change = await("AudioCache.broadcast.STATUS_CHANGE");
        assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals("http://x/one.mp3", change.getStringExtra(EXTRA + "FILE"));
        assertEquals(List.of("http://x/one.mp3 QUEUED"), heard);
        // A set state loads the item but leaves it uncached, since only the keep flag makes an
        // item cached.
        assertTrue(api.isLoaded("http://x/one.mp3"));
        assertFalse(api.isCached("http://x/one.mp3"));
    }

    @Test
    public void downloadFetchesFilesAutoplaysOnceAndSavesTheNamedCache() throws Exception {
        // With downloads as the current cache, finishing the downloads writes that file, which the
        // last lines read back.
        useNamedCache("downloads");
        // 200000 bytes take many 8192-byte reads in FileDownloader; 3000 bytes take one.
        byte[] first = bytes(200000);
        byte[] second = bytes(3000);
        served.put("/first.mp3", first);
        served.put("/second.mp3", second);
        PendingIntent autoplay = PendingIntent.getBroadcast(context, 0, new Intent("autoplay"),
                PendingIntent.FLAG_IMMUTABLE);

        // Only the first download asks for autoplay, and its PendingIntent must be sent exactly
        // once.
        host.start(action("DOWNLOAD", "FROM_URI", url("/first.mp3"), "AUTOPLAY", true,
                "AUTOPLAY_INTENT", autoplay));
        host.start(action("DOWNLOAD", "FROM_URI", url("/second.mp3")));
        // While downloads run, the service's foreground notification is titled Downloading.
        assertEquals("Downloading", shadowOf(host.service).getLastForegroundNotification()
                .extras.getString(Notification.EXTRA_TITLE));
        host.settle();

        // The first item passes through these three states, each reported exactly once.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), states(url("/first.mp3")));
        assertEquals(1, received("AudioCache.broadcast.DOWNLOADING", url("/first.mp3")).size());
        assertEquals(1, received("AudioCache.broadcast.DOWNLOADED", url("/first.mp3")).size());
        assertArrayEquals(first, Files.readAllBytes(new File(host.service.getPath(url("/first.mp3"))).toPath()));
        assertArrayEquals(second, Files.readAllBytes(new File(host.service.getPath(url("/second.mp3"))).toPath()));
        assertTrue(host.service.isCached(url("/first.mp3")));
        assertEquals(1, shadowOf(host.application).getBroadcastIntents().stream()
                .filter(intent -> "autoplay".equals(intent.getAction())).count());
        // Once all downloads end, no notification is left.
        assertNoNotification();
        AudioCacheMap saved = AudioCacheMap.read(context.openFileInput("downloads"));
        assertTrue(saved.isCached(url("/second.mp3")));
        assertEquals(host.service.getPath(url("/second.mp3")), saved.getPath(url("/second.mp3")));
    }

    @Test
    public void downloadOfACachedItemFetchesNothingUnlessOverwritten() throws Exception {
        served.put("/cached.mp3", bytes(1000));
        host.start(action("DOWNLOAD", "FROM_URI", url("/cached.mp3")));
        host.settle();

        host.start(action("DOWNLOAD", "FROM_URI", url("/cached.mp3")));
        host.settle();
        assertEquals(1, received("AudioCache.broadcast.ALREADY_IN_CACHE", url("/cached.mp3")).size());
        assertEquals(CacheItem.ItemState.READY, host.service.getItem(url("/cached.mp3")).getState());
        // One request in total, made by the first download.
        assertEquals(1, requested.size());
        assertNoNotification();

        byte[] changed = bytes(2000);
        served.put("/cached.mp3", changed);
        host.start(action("DOWNLOAD", "FROM_URI", url("/cached.mp3"), "OVERWRITE", true));
        host.settle();
        assertArrayEquals(changed, Files.readAllBytes(new File(host.service.getPath(url("/cached.mp3"))).toPath()));
    }

    @Test
    public void failedDownloadsReportTheUriAndLeaveNoFile() {
        served.put("/page.html", "<html></html>".getBytes());
        for (String path : new String[] {"/missing.mp3", "/page.html"}) {
            host.start(action("DOWNLOAD", "FROM_URI", url(path)));
            host.settle();
            List<Intent> errors = received("AudioCache.broadcast.ERROR");
            Intent error = errors.get(errors.size() - 1);
            assertEquals(url(path), error.getStringExtra(EXTRA + "FILE"));
            assertEquals(CacheItem.ItemState.ERROR, host.service.getItem(url(path)).getState());
            assertFalse(new File(host.service.getPath(url(path))).exists());
        }
        List<Intent> errors = received("AudioCache.broadcast.ERROR");
        // The first message carries the HTTP status and the second the refused MIME type, both
        // built in FileDownloader.
        assertTrue(errors.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        assertTrue(errors.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertNoNotification();

        // An empty FROM_URI must also end with no notification left behind.
        host.start(action("DOWNLOAD", "FROM_URI", ""));
        host.settle();
        assertNoNotification();
    }

    @Test
    public void downloadStoppedMidWayIsCancelledAndLeavesNoFile() {
        served.put("/slow.mp3", bytes(100000));
        host.start(action("DOWNLOAD", "FROM_URI", url("/slow.mp3")));
        await("FileDownloader.broadcast.DOWNLOADING");
        context.stopService(new Intent(context, FileDownloader.class));
        host.runUntil(() -> true, 1000);
        // The rest of the body is released only after the stop, so the blocked read returns and
        // the loop's destroyed check ends the download.
        releaseSlow.countDown();
        host.settle();

        assertEquals(CacheItem.ItemState.CANCELLED, host.service.getItem(url("/slow.mp3")).getState());
        String path = host.service.getPath(url("/slow.mp3"));
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".part").exists());
        assertNoNotification();
    }

    /** No network from the moment a test says so. */
    @Implements(NetworkUtil.class)
    public static class ShadowNetworkUtil {
        /**
         * Static, so it outlives a single test; the test that clears it sets it back in finally.
         */
        static boolean available = true;

        @Implementation
        public static boolean isAvailable() {
            return available;
        }
    }

    @Test
    @Config(shadows = ShadowNetworkUtil.class)
    public void deleteRemovesTheFileWithoutNetwork() {
        served.put("/delete.mp3", bytes(1000));
        host.start(action("DOWNLOAD", "FROM_URI", url("/delete.mp3")));
        host.settle();
        String path = host.service.getPath(url("/delete.mp3"));

        ShadowNetworkUtil.available = false;
        try {
            host.start(action("DELETE", "FROM_URI", url("/delete.mp3")));
            Intent deleted = await("AudioCache.broadcast.DELETED");
            assertEquals(url("/delete.mp3"), deleted.getStringExtra(EXTRA + "FROM_URI"));
            assertEquals(path, deleted.getStringExtra(EXTRA + "TO_PATH"));
        } finally {
            ShadowNetworkUtil.available = true;
        }
        assertFalse(new File(path).exists());
        assertFalse(host.service.isCached(url("/delete.mp3")));
        assertEquals(CacheItem.ItemState.READY, host.service.getItem(url("/delete.mp3")).getState());
    }

    @Test
    public void saveWritesTheCacheFileAndSkipsAnUnchangedCacheWhenAsked() throws Exception {
        host.service.setItemState("http://x/kept.mp3", CacheItem.ItemState.DOWNLOADED);
        host.service.setKeepFlag("http://x/kept.mp3", true);
        host.start(action("SAVE_CACHE", "FILENAME", "saved"));
        assertEquals("saved", await("AudioCache.broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));
        AudioCacheMap saved = AudioCacheMap.read(context.openFileInput("saved"));
        assertTrue(saved.isCached("http://x/kept.mp3"));
        assertEquals(CacheItem.ItemState.DOWNLOADED, saved.getItem("http://x/kept.mp3").getState());

        host.start(action("SAVE_CACHE", "FILENAME", "saved", "ONLY_IF_CHANGED", true));
        host.settle();
        assertEquals(1, received("AudioCache.broadcast.SAVED").size());

        Thread.sleep(5);
        host.service.setItemState("http://x/kept.mp3", CacheItem.ItemState.READY);
        host.start(action("SAVE_CACHE", "FILENAME", "saved", "ONLY_IF_CHANGED", true));
        host.settle();
        assertEquals(2, received("AudioCache.broadcast.SAVED").size());
    }

    @Test
    public void loadMakesTheFileCurrentWithThePreviousItemsMergedIn() throws Exception {
        writeCache("loaded", "http://x/from-file.mp3");
        host.service.setItemState("http://x/previous.mp3", CacheItem.ItemState.QUEUED);

        host.start(action("LOAD_CACHE", "FILENAME", "loaded"));
        assertEquals("loaded", await("AudioCache.broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals("loaded", host.service.currentFileName);
        assertTrue(host.service.isCached("http://x/from-file.mp3"));
        assertTrue(host.service.isLoaded("http://x/previous.mp3"));

        host.start(action("LOAD_CACHE", "FILENAME", "missing"));
        assertEquals("", await("AudioCache.broadcast.ERROR").getStringExtra(EXTRA + "FILE"));
        assertEquals("loaded", host.service.currentFileName);
    }

    @Test
    public void loadAskedForDuringASaveRunsWhenTheSaveEnds() throws Exception {
        writeCache("later", "http://x/later.mp3");
        host.start(action("SAVE_CACHE", "FILENAME", "saving"));
        host.start(action("LOAD_CACHE", "FILENAME", "later"));
        // Only AudioCacheSaver has been started at this point, which shows the loader has not run
        // yet.
        assertEquals(List.of(AudioCacheSaver.class.getName()),
                shadowOf(host.application).getAllStartedServices().stream()
                        .map(intent -> intent.getComponent().getClassName()).collect(Collectors.toList()));

        assertEquals("later", await("AudioCache.broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(host.service.isCached("http://x/later.mp3"));
    }

    @Test
    public void mergeFoldsABackgroundCacheInAndDeletesItsFile() throws Exception {
        writeCache("bg", "http://x/background.mp3");
        host.service.setItemState("http://x/current.mp3", CacheItem.ItemState.QUEUED);
        Intent merge = new Intent(context, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "bg").putExtra(EXTRA + "MERGE_AND_DELETE", true);

        context.startService(merge);
        assertEquals("bg", await("AudioCache.broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
        host.settle();
        assertTrue(host.service.isCached("http://x/background.mp3"));
        assertTrue(host.service.isLoaded("http://x/current.mp3"));
        assertFalse(context.getFileStreamPath("bg").exists());

        writeCache("bg", "http://x/background.mp3");
        context.startService(merge);
        assertEquals("bg", await("AudioCacheLoader.broadcast.FILE_NOT_FOUND").getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void downloadForAnotherCacheIsRecordedThereUnlessAppliedHere() throws Exception {
        served.put("/elsewhere.mp3", bytes(1000));
        served.put("/here.mp3", bytes(1000));
        host.service.setItemState(url("/here.mp3"), CacheItem.ItemState.QUEUED);
        File folder = context.getFilesDir();
        for (String path : new String[] {"/elsewhere.mp3", "/here.mp3"}) {
            context.startService(new Intent(context, FileDownloader.class)
                    .putExtra(EXTRA + "FROM_URI", url(path))
                    .putExtra(EXTRA + "TO_PATH", new File(folder, path.substring(1)).getPath())
                    .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "other"));
        }
        host.settle();

        List<Intent> updates = received("AudioCacheUpdater.broadcast.SAVED");
        assertEquals(1, updates.size());
        assertEquals(url("/elsewhere.mp3"), updates.get(0).getStringExtra(EXTRA + "KEY"));
        assertEquals(1, received("AudioCache.broadcast.DOWNLOADED", url("/elsewhere.mp3")).size());
        assertEquals(1, received("AudioCache.broadcast.DOWNLOADED", url("/here.mp3")).size());
        AudioCacheMap other = AudioCacheMap.read(context.openFileInput("other"));
        assertTrue(other.isCached(url("/elsewhere.mp3")));
        assertEquals(new File(folder, "elsewhere.mp3").getPath(), other.getPath(url("/elsewhere.mp3")));
        assertFalse(other.isLoaded(url("/here.mp3")));
        assertEquals(CacheItem.ItemState.DOWNLOADED, host.service.getItem(url("/here.mp3")).getState());
    }

    @Test
    public void stopSavesAChangedNamedCache() throws Exception {
        useNamedCache("stopped");
        host.service.setItemState("http://x/changed.mp3", CacheItem.ItemState.QUEUED);
        host.destroy();
        assertTrue(AudioCacheMap.read(context.openFileInput("stopped")).isLoaded("http://x/changed.mp3"));
    }

    @Test
    public void mergeKeepsTheOnlyCachedItemAndDeletesAFileThatIsReplaced() throws Exception {
        File replaced = new File(context.getFilesDir(), "replaced.mp3");
        assertTrue(replaced.createNewFile());
        List<String> deleted = new CopyOnWriteArrayList<>();
        AudioCacheMap map = new AudioCacheMap((key, path, result) -> deleted.add(key + " " + path + " " + result));
        AudioCacheMap other = new AudioCacheMap(null);
        map.setPath("both", replaced.getPath());
        map.setKeepFlag("both", true);
        other.setPath("both", "/other/both.mp3");
        other.setKeepFlag("both", true);
        map.setPath("mine", "/mine.mp3");
        map.setKeepFlag("mine", true);
        other.setState("mine", CacheItem.ItemState.QUEUED);
        other.setState("theirs", CacheItem.ItemState.QUEUED);

        map.merge(other);
        // The delete result arrives through FileDeleteTask on the main thread, so the host is run
        // until the callback fires.
        assertTrue(host.runUntil(() -> !deleted.isEmpty(), 10000));
        assertEquals(List.of("both " + replaced.getPath() + " true"), deleted);
        assertFalse(replaced.exists());
        assertEquals("/other/both.mp3", map.getPath("both"));
        assertEquals("/mine.mp3", map.getPath("mine"));
        assertTrue(map.isCached("mine"));
        assertEquals(CacheItem.ItemState.QUEUED, map.getItem("theirs").getState());
    }

    private Intent action(String name, Object... extras) {
        // Takes name and value pairs. For example, action("DOWNLOAD", "OVERWRITE", true) puts a
        // boolean extra under EXTRA + "OVERWRITE".
        Intent intent = new Intent(ServiceHost.PACKAGE + "AudioCache.action." + name);
        for (int i = 0; i < extras.length; i += 2) {
            Object value = extras[i + 1];
            // The casts choose the matching putExtra overload. Any other value must be a String,
            // or the cast throws.
            if (value instanceof Boolean) {
                intent.putExtra(EXTRA + extras[i], (Boolean) value);
            } else if (value instanceof Parcelable) {
                intent.putExtra(EXTRA + extras[i], (Parcelable) value);
            } else {
                intent.putExtra(EXTRA + extras[i], (String) value);
            }
        }
        return intent;
    }

    /** Makes name the current cache the way a client does: saves it, then loads it. */
    private void useNamedCache(String name) {
        host.start(action("SAVE_CACHE", "FILENAME", name));
        await("AudioCache.broadcast.SAVED");
        host.start(action("LOAD_CACHE", "FILENAME", name));
        await("AudioCache.broadcast.LOADED");
        // Clearing the broadcasts leaves only those of the test itself to count.
        host.broadcasts.clear();
    }

    private void writeCache(String name, String cachedUri) throws Exception {
        // Writes a one-item cache in which cachedUri is kept at cached.mp3 in the files folder.
        // The audio file itself is never created.
        AudioCacheMap map = new AudioCacheMap(null);
        map.setPath(cachedUri, new File(context.getFilesDir(), "cached.mp3").getPath());
        map.setKeepFlag(cachedUri, true);
        map.write(context.openFileOutput(name, Context.MODE_PRIVATE));
    }

    private Intent await(String action) {
        // Waits up to 20 seconds and returns the first matching broadcast. The action name serves
        // as the failure message.
        assertTrue(action, host.runUntil(() -> !received(action).isEmpty(), 20000));
        return received(action).get(0);
    }

    private List<Intent> received(String action) {
        // Broadcast actions are matched with ServiceHost.PACKAGE in front.
        return host.broadcasts.stream()
                .filter(intent -> (ServiceHost.PACKAGE + action).equals(intent.getAction()))
                .collect(Collectors.toList());
    }

    private List<Intent> received(String action, String fromUri) {
        // Keeps only the broadcasts whose FROM_URI extra equals fromUri.
        return received(action).stream()
                .filter(intent -> fromUri.equals(intent.getStringExtra(EXTRA + "FROM_URI")))
                .collect(Collectors.toList());
    }

    private List<String> states(String uri) {
        // The STATUS values of this URI's STATUS_CHANGE broadcasts, in arrival order.
        return received("AudioCache.broadcast.STATUS_CHANGE").stream()
                .filter(intent -> uri.equals(intent.getStringExtra(EXTRA + "FILE")))
                .map(intent -> intent.getStringExtra(EXTRA + "STATUS"))
                .collect(Collectors.toList());
    }

    private void assertNoNotification() {
        assertEquals(0, shadowOf(context.getSystemService(NotificationManager.class))
                .getAllNotifications().size());
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static byte[] bytes(int size) {
        byte[] bytes = new byte[size];
        // Seeding with the size makes each size give the same bytes on every run.
        new Random(size).nextBytes(bytes);
        return bytes;
    }
}
