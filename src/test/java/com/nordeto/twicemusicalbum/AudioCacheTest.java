/*
 * Drives AudioCacheService as a client would: through its direct methods and through intents
 * started on the application, with AndroidHost delivering those intents and draining loopers. Each
 * test gets a new host, a temporary folder served by AudioServer, and a local receiver. The folder
 * holds a 200000-byte a.mp3 and a small HTML page. The receiver records every cache and loader
 * broadcast in arrival order, and last() searches that record from the newest. The download tests
 * check file bytes, item states, broadcasts and foreground state. The remaining tests save,
 * switch, merge and load cache files through AudioCacheMap and AudioCacheLoader, including
 * cancelling a long load.
 */
package com.nordeto.twicemusicalbum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import audioserver.AudioServer;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** AudioCacheService as a client uses it, through its binder and its intents, with its helper services. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	/**
	 * Prefixes for the names the service uses; for example, CACHE + "broadcast." + "SAVED" is the
	 * saved-cache broadcast action, and EXTRA + "FILENAME" is its filename extra.
	 */
	private static final String EXTRA = "com.nordeto.twicemusicalbum.extra.";
	private static final String CACHE = "com.nordeto.twicemusicalbum.AudioCache.";
	private static final String LOADER = "com.nordeto.twicemusicalbum.AudioCacheLoader.";

	private AndroidHost host;
	private AudioCacheService cache;
	private AudioServer server;
	private File folder;
	/**
	 * Filled by the local receiver in the order broadcasts arrive; some tests clear it so that
	 * last() sees only later broadcasts.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		host = new AndroidHost();
		cache = host.service(AudioCacheService.class.getName());
		folder = Files.createTempDirectory("audio").toFile();
		Files.write(new File(folder, "a.mp3").toPath(), new byte[200000]);
		Files.write(new File(folder, "page.html").toPath(), "<html></html>".getBytes());
		server = new AudioServer(folder);
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { "SAVED", "LOADED", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "STATUS_CHANGE" })
			filter.addAction(CACHE + "broadcast." + action);
		for (String action : new String[] { "LOADED", "FILE_NOT_FOUND", "CANCELLED", "ERROR" })
			filter.addAction(LOADER + "broadcast." + action);
		// An IntentFilter matches an intent only if it lists every category the intent carries, so
		// adding DEFAULT lets broadcasts with that category through as well as those with none.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Returns the newest recorded broadcast with this action, or null when none arrived; the tests
	 * rely on null to assert that something did not happen.
	 */
	private Intent last(String action) {
		for (int i = broadcasts.size() - 1; i >= 0; i--)
			if (broadcasts.get(i).getAction().equals(action))
				return broadcasts.get(i);
		return null;
	}

	/**
	 * Asserts only that the download was accepted, then runs the host until it has ended. The URI
	 * is returned whether the download succeeded or failed, which is how the error cases use it.
	 */
	private String downloaded(String filename) {
		String uri = server.url() + filename;
		assertTrue(cache.download(uri, false, false, null));
		host.run();
		return uri;
	}

	/**
	 * An explicit intent to AudioCacheService with the prefixed action and no data URI; the tests
	 * add the extras.
	 */
	private Intent cacheIntent(String action) {
		return new Intent(CACHE + "action." + action, null, host.app, AudioCacheService.class);
	}

	/**
	 * Reads a cache file into a new map, apart from the maps the service has registered, so the
	 * result shows what actually reached storage.
	 */
	private AudioCacheMap fromDisk(String filename) throws Exception {
		AudioCacheMap map = new AudioCacheMap(null);
		map.load(host.app, filename, new LoadCanceller());
		return map;
	}

	@Test
	public void downloadsIntoCacheThenFindsItThere() throws Exception {
		// run() lets whatever setCurrentFile started finish before the download begins.
		cache.setCurrentFile("one.cache");
		host.run();
		String uri = downloaded("a.mp3");

		String path = cache.getCachePath(uri);
		// The cached file must match the served a.mp3 byte for byte.
		assertArrayEquals(Files.readAllBytes(new File(folder, "a.mp3").toPath()), Files.readAllBytes(new File(path).toPath()));
		assertTrue(cache.isDownloaded(uri));
		assertTrue(cache.isInCache(uri));
		assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(uri).state);
		assertEquals(path, last(CACHE + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
		// The last download's end saved the cache.
		assertEquals("one.cache", last(CACHE + "broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(fromDisk("one.cache").isDownloaded(uri));

		// A second download of the same URI finds the file already cached: it reports the same
		// path and leaves the item READY rather than DOWNLOADED.
		downloaded("a.mp3");
		assertEquals(path, last(CACHE + "broadcast.ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
		assertEquals(CacheItem.Status.READY, cache.getItem(uri).state);
		// Nothing downloads any more, so the service left the foreground.
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void refusedDownloadsReportWhy() {
		// The server has no missing.mp3, so the item ends in ERROR, the message begins with the
		// 404 status, and no file is left at its cache path.
		String missing = downloaded("missing.mp3");
		assertEquals(CacheItem.Status.ERROR, cache.getItem(missing).state);
		assertTrue(last(CACHE + "broadcast.ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").startsWith("404"));
		assertFalse(new File(cache.getCachePath(missing)).exists());

		// The page is served as text/html, and the download is refused with a message naming that
		// type.
		downloaded("page.html");
		assertTrue(last(CACHE + "broadcast.ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").startsWith("Refused text/html"));

		// With no active network, download() returns false at once, so no host run is needed.
		shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(cache.download(server.url() + "a.mp3", false, false, null));
	}

	@Test
	public void cancelStopsDownloadUnderWayAfterShowingItsProgress() throws Exception {
		// The slow server sends headers for 2000 bytes and the first 1000 bytes. It then waits on
		// this latch for up to 10 seconds before sending the rest, which holds the download
		// part-way.
		final CountDownLatch release = new CountDownLatch(1);
		HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		slow.createContext("/", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, 2000);
			OutputStream body = exchange.getResponseBody();
			body.write(new byte[1000]);
			body.flush();
			try {
				release.await(10, TimeUnit.SECONDS);
				body.write(new byte[1000]);
				body.close();
			} catch (Exception e) {
				exchange.close();
			}
		});
		slow.start();
		String uri = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + slow.getAddress().getPort() + "/slow.mp3";
		assertTrue(cache.download(uri, false, false, null));
		// Only the start intent is delivered, without a full run, so the download proceeds on its
		// worker while the test polls the main looper.
		host.startServices();

		NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification progress = null;
		// Polls every 10 ms for up to 10 seconds until the download notification shows some
		// progress.
		for (long end = System.currentTimeMillis() + 10000; progress == null && System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
			progress = shadowOf(notifications).getNotification(R.id.audio_download_notification);
			// A notification posted before any bytes arrive shows 0 and is ignored, so the loop
			// waits for real progress.
			if (progress != null && progress.extras.getInt(Notification.EXTRA_PROGRESS) == 0)
				progress = null;
		}
		// The notification shows 1000 of 2000 bytes, matching where the server paused.
		assertEquals(1000, progress.extras.getInt(Notification.EXTRA_PROGRESS));
		assertEquals(2000, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		assertEquals(CacheItem.Status.DOWNLOADING, cache.getItem(uri).state);

		cache.cancelDownload(uri);
		// Delivers whatever intent cancelDownload started. Releasing the latch lets the server
		// finish so that the worker can end, and run() then drains what remains.
		host.startServices();
		release.countDown();
		host.run();
		slow.stop(0);
		assertEquals(CacheItem.Status.CANCELLED, cache.getItem(uri).state);
		assertFalse(new File(cache.getCachePath(uri)).exists());
		assertFalse(cache.isDownloaded(uri));
	}

	@Test
	public void deletesCachedFiles() {
		String uri = downloaded("a.mp3");
		String path = cache.getCachePath(uri);
		host.app.startService(cacheIntent("DELETE").putExtra(EXTRA + "FROM_URI", uri));
		host.run();
		assertEquals(path, last(CACHE + "broadcast.DELETED").getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(cache.isDownloaded(uri));

		downloaded("a.mp3");
		assertTrue(new File(path).exists());
		assertTrue(cache.deleteItem(uri));
		host.run();
		assertFalse(new File(path).exists());
		assertFalse(cache.deleteItem(server.url() + "unknown.mp3"));
	}

	@Test
	public void savedCacheLoadsInNewInstance() throws Exception {
		String uri = downloaded("a.mp3");
		// SAVE_CACHE with a FILENAME extra writes the current map to copy.cache and broadcasts
		// that name.
		host.app.startService(cacheIntent("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "copy.cache"));
		host.run();
		assertEquals("copy.cache", last(CACHE + "broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));

		// Registers null for copy.cache before a second service instance makes it its current
		// file. That instance still reports the URI as downloaded.
		AudioCacheService.registerMap("copy.cache", null);
		AudioCacheService other = Robolectric.buildService(AudioCacheService.class).create().get();
		other.setCurrentFile("copy.cache");
		host.run();
		assertTrue(other.isDownloaded(uri));
		broadcasts.clear();
		// LOAD_CACHE carries no filename, and the LOADED broadcast names copy.cache, the
		// instance's current file.
		other.onStartCommand(cacheIntent("LOAD_CACHE"), 0, 1);
		host.run();
		assertEquals("copy.cache", last(CACHE + "broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
	}

	@Test
	public void switchingCachesSavesTheOldAndLoadsTheNew() throws Exception {
		// Prepares two.cache on disk with b.mp3 flagged as downloaded, so switching to it shows
		// its contents in place of one.cache's.
		AudioCacheMap two = new AudioCacheMap(null);
		two.setPath("http://x/b.mp3", "/b.mp3");
		two.setFlag("http://x/b.mp3", true);
		two.save(host.app, "two.cache", new LoadCanceller());
		cache.setCurrentFile("one.cache");
		host.run();
		String uri = downloaded("a.mp3");

		cache.setCurrentFile("two.cache");
		host.run();
		// Switching away saved one.cache to disk with the a.mp3 download in it.
		assertTrue(fromDisk("one.cache").isDownloaded(uri));
		assertTrue(cache.isDownloaded("http://x/b.mp3"));
		assertFalse(cache.isDownloaded(uri));

		// Switching back needs no run: a.mp3 reads as downloaded at once.
		cache.setCurrentFile("one.cache");
		assertTrue(cache.isDownloaded(uri));
	}

	@Test
	public void mergesAnotherCacheFileAndDeletesIt() throws Exception {
		AudioCacheMap other = new AudioCacheMap(null);
		other.setPath("http://x/b.mp3", "/b.mp3");
		other.setFlag("http://x/b.mp3", true);
		other.save(host.app, "other.cache", new LoadCanceller());
		cache.setCurrentFile("one.cache");
		host.run();
		String uri = downloaded("a.mp3");

		// The merge adds other.cache's entries to the current map, keeps the map's own entries,
		// deletes the file, and broadcasts LOADED with its name.
		cache.mergeAndDelete("other.cache");
		host.run();
		assertTrue(cache.isDownloaded("http://x/b.mp3"));
		assertTrue(cache.isDownloaded(uri));
		assertFalse(host.app.getFileStreamPath("other.cache").exists());
		assertEquals("other.cache", last(CACHE + "broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));

		// A file once merged is marked not found, and is not loaded again.
		other.save(host.app, "other.cache", new LoadCanceller());
		broadcasts.clear();
		cache.mergeAndDelete("other.cache");
		host.run();
		assertNull(last(LOADER + "broadcast.LOADED"));
	}

	@Test
	public void downloadForCacheNoLongerCurrentUpdatesThatCache() throws Exception {
		// Both downloads are queued while one.cache is current, and the switch to two.cache comes
		// before they run. The finished download is then found in one.cache on disk and not in the
		// current map.
		cache.setCurrentFile("one.cache");
		host.run();
		String uri = server.url() + "a.mp3";
		String missing = server.url() + "missing.mp3";
		assertTrue(cache.download(uri, false, false, null));
		assertTrue(cache.download(missing, false, false, null));
		cache.setCurrentFile("two.cache");
		host.run();
		assertTrue(fromDisk("one.cache").isDownloaded(uri));
		assertEquals(uri, last(CACHE + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
		assertFalse(cache.isDownloaded(uri));
		// The failed one ends too, so no download is left and the service leaves the foreground.
		assertFalse(cache.isPending(missing));
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void loaderRegistersLoadedMapOrReportsWhyNot() throws Exception {
		AudioCacheMap saved = new AudioCacheMap(null);
		saved.setFlag("http://x/b.mp3", true);
		saved.save(host.app, "saved.cache", new LoadCanceller());
		// One intent each for an existing file, a missing file and an empty name; each outcome
		// broadcast carries the filename it was given.
		for (String name : new String[] { "saved.cache", "missing.cache", "" })
			host.app.startService(new Intent(host.app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", name));
		host.run();
		assertTrue(AudioCacheService.getMap("saved.cache").isDownloaded("http://x/b.mp3"));
		assertEquals("saved.cache", last(LOADER + "broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertEquals("missing.cache", last(LOADER + "broadcast.FILE_NOT_FOUND").getStringExtra(EXTRA + "FILENAME"));
		assertEquals("", last(LOADER + "broadcast.ERROR").getStringExtra(EXTRA + "FILENAME"));
	}

	/** Saves a cache file that takes a while to load. */
	private Intent bigCacheLoad() throws Exception {
		AudioCacheMap big = new AudioCacheMap(null);
		// 300000 entries make the load take long enough for the test to cancel it part-way.
		for (int i = 0; i < 300000; i++)
			big.setPath("http://x/" + i + ".mp3", "/" + i + ".mp3");
		big.save(host.app, "big.cache", new LoadCanceller());
		return new Intent(host.app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "big.cache");
	}

	/** Waits until the loader's load is under way. */
	private static void awaitLoad(AudioCacheLoader loader) throws Exception {
		// Reads the loader's private cancelSignal field by reflection; a non-null value is what
		// these tests take as the load being under way.
		Field signal = AudioCacheLoader.class.getDeclaredField("cancelSignal");
		signal.setAccessible(true);
		while (signal.get(loader) == null)
			Thread.yield();
	}

	@Test
	public void loaderCancelledWhileLoadingRegistersNothing() throws Exception {
		final Intent load = bigCacheLoad();
		final AudioCacheLoader loader = Robolectric.buildService(AudioCacheLoader.class).create().get();
		// onHandleIntent runs on a separate thread, so onDestroy can be called from the test
		// thread while the load is in progress.
		Thread worker = new Thread(() -> loader.onHandleIntent(load));
		worker.start();
		awaitLoad(loader);
		loader.onDestroy();
		worker.join();
		// Idling the main looper after the worker has ended delivers its CANCELLED broadcast to
		// the receiver.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("big.cache", last(LOADER + "broadcast.CANCELLED").getStringExtra(EXTRA + "FILENAME"));
		assertNull(AudioCacheService.getMap("big.cache"));
	}

	@Test
	public void cancelIntentEndsTheLoadUnderWayAndLoadsNothingAfterIt() throws Exception {
		Intent load = bigCacheLoad();
		AudioCacheLoader loader = host.service(AudioCacheLoader.class.getName());
		// onStartCommand hands the load to the IntentService's worker. The CANCEL intent then
		// carries the same FILENAME extra as the load it ends.
		loader.onStartCommand(load, 0, 1);
		awaitLoad(loader);
		loader.onStartCommand(new Intent(LOADER + "action.CANCEL").putExtras(load), 0, 2);
		host.run();
		// The newest broadcast must be CANCELLED, so no LOADED broadcast follows it, and no map is
		// registered.
		assertEquals(LOADER + "broadcast.CANCELLED", broadcasts.get(broadcasts.size() - 1).getAction());
		assertNull(AudioCacheService.getMap("big.cache"));
	}
}
