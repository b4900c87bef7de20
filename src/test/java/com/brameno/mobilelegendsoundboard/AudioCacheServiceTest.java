/*
 * Checks the audio cache service end to end under Robolectric: downloads served by a local
 * HttpServer, error and cancel paths, and deletion. It also covers saving and loading the cache
 * map, a cancel while a cache file loads, and merging another cache file. setUp creates the
 * service first, marks external storage as mounted, runs AsyncTask work inline and starts the
 * server. It also records every cache and downloader local broadcast in arrival order. Tests
 * deliver intents through AppHost, then check the service's state, the files on disk and the
 * recorded broadcasts, filtered by of and downloaderSteps.
 */
package com.brameno.mobilelegendsoundboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.brameno.mobilelegendsoundboard.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
	{
	/**
	 * Every action and extra name below is this prefix plus a suffix.
	 */
	private static final String P = "com.brameno.mobilelegendsoundboard.";
	private static final String FROM_URI = P + "extra.FROM_URI";
	private static final String TO_PATH = P + "extra.TO_PATH";

	/**
	 * Filled by the receiver registered in setUp, in arrival order; each test instance starts with
	 * it empty.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	private Application app;
	private HttpServer server;

	@Before
	public void setUp() throws IOException
		{
		app = RuntimeEnvironment.getApplication();
		// Created first, so AppHost has set up this test's LocalBroadcastManager before it is used here
		AppHost.service(AudioCacheService.class);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// FileDeleter deletes at once; its result still arrives through the main looper
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Port 0 takes any free port, which base reads back; a backlog of 0 uses the system
		// default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"DOWNLOADED", "ERROR", "DELETED", "SAVED", "LOADED", "CANCELLED"})
			filter.addAction(P + "AudioCache.broadcast." + action);
		for (String action : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"})
			filter.addAction(P + "FileDownloader.broadcast." + action);
		// An intent that carries the default category matches only a filter that lists it, so the
		// category is added alongside the actions.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
			{
			@Override
			public void onReceive(Context context, Intent intent)
				{
				broadcasts.add(intent);
				}
			}, filter);
		}

	@After
	public void tearDown()
		{
		// Stops at once without waiting for open exchanges, so a handler that is still blocked
		// does not delay teardown.
		server.stop(0);
		}

	@Test
	public void downloadLandsInTheCacheAndSendsTheAutoplayIntent() throws IOException
		{
		// Two bodies of different size and seed, e.g. bytes(3, 1) = {1, 32, 63}, so a mixed-up
		// file fails the byte comparison.
		byte[] first = bytes(40000, 1);
		byte[] second = bytes(3000, 2);
		String url = serve("/a/clip.mp3", 200, "audio/mpeg", first);
		String sameName = serve("/b/clip.mp3", 200, "audio/mpeg", second);
		// The test counts broadcasts of this action to show that the autoplay intent fires exactly
		// once.
		PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);

		AudioCacheService cache = AppHost.service(AudioCacheService.class);
		// A packaged sound of the same name, tracked while it played, as CacheSyncTask does
		cache.setStatus("clip.mp3", CacheState.PLAYING);
		// Only the first download asks for autoplay; the second has the same bare name clip.mp3,
		// as does the PLAYING entry.
		AppHost.deliver(download(url).putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", autoplay));
		AppHost.deliver(download(sameName));

		List<Intent> done = of(P + "AudioCache.broadcast.DOWNLOADED", url);
		// There is exactly one DOWNLOADED broadcast for the first URL, since of filters by
		// FROM_URI.
		assertEquals(1, done.size());
		String path = done.get(0).getStringExtra(TO_PATH);
		// The file lands in the directory that an empty AudioCacheMap reports.
		assertEquals(new File(new AudioCacheMap(null).getDirectory()), new File(path).getParentFile());
		assertArrayEquals(first, Files.readAllBytes(new File(path).toPath()));
		// The screens find the file by its bare name
		assertEquals(path, cache.getFilePath(cache.getCacheItem(url).file));
		// The second file of the same name gets a name of its own
		assertNotEquals(path, cache.getFilePath(sameName));
		assertArrayEquals(second, Files.readAllBytes(new File(cache.getFilePath(sameName)).toPath()));
		assertTrue(cache.isCached(url));
		assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), downloaderSteps(url));
		// Exactly one test.PLAY broadcast went out, so the autoplay intent was sent for the first
		// download only.
		assertEquals(1, shadowOf(app).getBroadcastIntents().stream().filter(i -> "test.PLAY".equals(i.getAction())).count());

		// Asked for again, or with no URL, nothing is downloaded and the service leaves the foreground
		AppHost.deliver(download(url));
		assertTrue(shadowOf(cache).isForegroundStopped());
		AppHost.deliver(download(""));
		assertTrue(shadowOf(cache).isForegroundStopped());
		}

	@Test
	public void htmlAnswerOrMissingFileEndsInError()
		{
		// A 200 answer typed text/html and a 404 both end in ERROR, so the content-type path and
		// the status path are each covered.
		String page = serve("/page.mp3", 200, "text/html; charset=utf-8", "<html></html>".getBytes());
		String missing = serve("/missing.mp3", 404, "text/plain", "gone".getBytes());
		AudioCacheService cache = AppHost.service(AudioCacheService.class);

		for (String url : new String[] {page, missing})
			{
			AppHost.deliver(download(url));
			assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), downloaderSteps(url));
			assertEquals(CacheState.ERROR, cache.getCacheItem(url).state);
			assertFalse(cache.isCached(url));
			assertFalse(new File(cache.getFilePath(url)).exists());
			}
		// There are two ERROR broadcasts from the cache in all, one per URL; the null URL matches
		// either.
		assertEquals(2, of(P + "AudioCache.broadcast.ERROR", null).size());
		}

	@Test
	public void cancelDuringADownloadEndsInCancelled() throws InterruptedException
		{
		CountDownLatch halfSent = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		// The handler declares 20000 bytes, sends half, signals, then blocks until released, so
		// the download is still in progress when the cancel arrives.
		server.createContext("/long.mp3", exchange ->
			{
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, 20000);
			OutputStream body = exchange.getResponseBody();
			body.write(bytes(10000, 4));
			body.flush();
			halfSent.countDown();
			try
				{
				// The 10-second cap keeps a failing test from holding the server thread
				// indefinitely.
				release.await(10, TimeUnit.SECONDS);
				}
			catch (InterruptedException e)
				{
				Thread.currentThread().interrupt();
				}
			body.write(bytes(10000, 5));
			exchange.close();
			});
		String url = base() + "/long.mp3";

		// AppHost.start runs the cache service and returns it; Robolectric only records the
		// service it starts in turn, so the next line starts it from that record.
		AudioCacheService cache = (AudioCacheService) AppHost.start(download(url));
		AppHost.start(shadowOf(app).getNextStartedService());
		assertTrue(halfSent.await(10, TimeUnit.SECONDS));
		cache.cancelDownload(url);
		// Whatever service intent the cancel recorded is started here from Robolectric's record in
		// the same way.
		AppHost.start(shadowOf(app).getNextStartedService());
		// The server sends the rest only after the cancel is in, so the cancel meets a half-read
		// body.
		release.countDown();
		AppHost.settle();

		List<String> steps = downloaderSteps(url);
		// Only the last step is checked, because how many PROGRESS broadcasts came before the
		// cancel depends on timing.
		assertEquals("CANCELLED", steps.get(steps.size() - 1));
		assertFalse(steps.contains("DOWNLOADED") || steps.contains("ERROR"));
		assertEquals(CacheState.CANCELLED, cache.getCacheItem(url).state);
		assertFalse(new File(cache.getFilePath(url)).exists());
		}

	@Test
	public void deleteRemovesTheCachedFile()
		{
		String url = serve("/gone.mp3", 200, "audio/mpeg", bytes(500, 3));
		AppHost.deliver(download(url));
		AudioCacheService cache = AppHost.service(AudioCacheService.class);
		// The path is read while the entry still exists, before the delete removes it.
		File file = new File(cache.getFilePath(url));
		assertTrue(file.exists());

		AppHost.deliver(new Intent(P + "AudioCache.action.DELETE", null, app, AudioCacheService.class).putExtra(FROM_URI, url));

		assertFalse(file.exists());
		List<Intent> deleted = of(P + "AudioCache.broadcast.DELETED", url);
		assertEquals(1, deleted.size());
		// DELETED reports the removed file's path under TO_PATH.
		assertEquals(file.getPath(), deleted.get(0).getStringExtra(TO_PATH));
		assertFalse(cache.isCached(url));
		}

	@Test
	public void savedCacheLoadsBackInANewServiceInstance() throws IOException
		{
		String file = "round_trip.dat";
		AudioCacheService first = AppHost.service(AudioCacheService.class);
		// Selects the cache file name and settles, so the entries set below go into the map for
		// that file.
		first.setCurrentFile(file);
		AppHost.settle();
		first.setDownloaded("http://example.invalid/a.mp3", true);
		first.setStatus("http://example.invalid/a.mp3", CacheState.DOWNLOADED);
		first.setStatus("http://example.invalid/b.mp3", CacheState.QUEUED);
		// SAVE_CACHE writes the map to the current file, and SAVED confirms the write.
		AppHost.deliver(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
		assertEquals(1, of(P + "AudioCache.broadcast.SAVED", null).size());
		AppHost.destroy(AudioCacheService.class);
		AppHost.settle();
		// As in a new process, only the saved file is left
		AudioCacheService.putCacheMap(file, null);

		AudioCacheService second = AppHost.service(AudioCacheService.class);
		// A fresh service loads the file by name, and setCurrentFile afterwards selects the loaded
		// map.
		AppHost.deliver(new Intent(P + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class).putExtra(P + "extra.FILENAME", file));
		second.setCurrentFile(file);

		CacheItem a = second.getCacheItem("http://example.invalid/a.mp3");
		assertTrue(a.cached);
		assertEquals(CacheState.DOWNLOADED, a.state);
		assertEquals(CacheState.QUEUED, second.getCacheItem("http://example.invalid/b.mp3").state);
		// The QUEUED state survives the round trip, but the entry is not cached, since only a was
		// marked downloaded.
		assertFalse(second.isCached("http://example.invalid/b.mp3"));

		// Changed on disk, the file is read again when its load is asked for again
		AudioCacheMap changed = new AudioCacheMap(null);
		changed.setFileName("http://example.invalid/c.mp3", "c.mp3");
		changed.setDownloaded("http://example.invalid/c.mp3", true);
		// The file is written straight through AudioCacheMap, so the service learns of c.mp3 only
		// by loading the file again.
		changed.save(app, file, new DefaultCancelToken());
		AppHost.deliver(new Intent(P + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class).putExtra(P + "extra.FILENAME", file));
		assertTrue(second.isCached("http://example.invalid/c.mp3"));
		}

	/** A loader whose cache file opens only when the test lets it, so that a cancel comes while it loads. */
	public static class HeldLoader extends AudioCacheLoader
		{
		/**
		 * These latches are static so that the started loader instance and the test share them;
		 * each counts down only once, so only one test per run can use them.
		 */
		static final CountDownLatch opening = new CountDownLatch(1);
		static final CountDownLatch open = new CountDownLatch(1);

		@Override
		public FileInputStream openFileInput(String name) throws FileNotFoundException
			{
			// Tells the test the load has reached the file open, then waits up to 10 seconds for
			// the open latch.
			opening.countDown();
			try
				{
				open.await(10, TimeUnit.SECONDS);
				}
			catch (InterruptedException e)
				{
				Thread.currentThread().interrupt();
				}
			// Once released, it opens the file through the base loader.
			return super.openFileInput(name);
			}
		}

	@Test
	public void cancelWhileACacheFileLoadsEndsInCancelled() throws Exception
		{
		AudioCacheMap saved = new AudioCacheMap(null);
		saved.setFileName("http://example.invalid/a.mp3", "a.mp3");
		saved.save(app, "held.dat", new DefaultCancelToken());
		// Starting LOAD_CACHE makes the cache service start its loader, which Robolectric only
		// records.
		AppHost.start(new Intent(P + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class).putExtra(P + "extra.FILENAME", "held.dat"));
		// The recorded intent is retargeted to HeldLoader, so the held open becomes part of the
		// load.
		AppHost.start(shadowOf(app).getNextStartedService().setClass(app, HeldLoader.class));
		assertTrue(HeldLoader.opening.await(10, TimeUnit.SECONDS));

		// The cancel reaches the loader while it is blocked inside openFileInput.
		AppHost.start(new Intent(P + "AudioCacheLoader.action.CANCEL", null, app, HeldLoader.class));
		// The stopSelf the cancel asks for: the loader is destroyed on the main thread while it loads
		AppHost.destroy(HeldLoader.class);
		// The open is released only after the loader is destroyed, so the load continues in a
		// destroyed service.
		HeldLoader.open.countDown();

		// The CANCELLED broadcast comes from the loading thread, so the test polls for it.
		ScreenTest.await(() -> !of(P + "AudioCache.broadcast.CANCELLED", null).isEmpty());
		// CANCELLED names the file that was being loaded.
		assertEquals("held.dat", of(P + "AudioCache.broadcast.CANCELLED", null).get(0).getStringExtra(P + "extra.FILENAME"));
		}

	@Test
	public void prefetchMergesTheOtherCacheFileAndDeletesIt() throws IOException
		{
		AudioCacheMap other = new AudioCacheMap(null);
		File directory = new File(other.getDirectory());
		// Both audio files must exist on disk so that the old one's deletion can be observed.
		directory.mkdirs();
		File superseded = new File(directory, "old.mp3");
		File newer = new File(directory, "new.mp3");
		Files.write(superseded.toPath(), bytes(10, 6));
		Files.write(newer.toPath(), bytes(10, 7));
		other.setFileName("http://example.invalid/three.mp3", "three.mp3");
		other.setDownloaded("http://example.invalid/three.mp3", true);
		// In other.dat, four.mp3 maps to old.mp3, while the current cache maps it to new.mp3.
		other.setFileName("http://example.invalid/four.mp3", "old.mp3");
		other.setDownloaded("http://example.invalid/four.mp3", true);
		other.save(app, "other.dat", new DefaultCancelToken());

		AudioCacheService cache = AppHost.service(AudioCacheService.class);
		cache.setCurrentFile("current.dat");
		AppHost.settle();
		// The current cache downloaded four.mp3 again, into another file
		cache.cacheMap.setFileName("http://example.invalid/four.mp3", "new.mp3");
		cache.setDownloaded("http://example.invalid/four.mp3", true);
		// Merges other.dat into the current map: three.mp3 is taken over, four.mp3 keeps its
		// current file, and the superseded file is deleted.
		cache.prefetch("other.dat");
		AppHost.settle();

		assertTrue(cache.isCached("http://example.invalid/three.mp3"));
		// three.mp3 comes from the other cache file and resolves inside the cache directory.
		assertEquals(new File(directory, "three.mp3").getPath(), cache.getFilePath("http://example.invalid/three.mp3"));
		assertEquals(newer.getPath(), cache.getFilePath("http://example.invalid/four.mp3"));
		assertFalse(superseded.exists());
		// The superseded file's deletion is broadcast once, keyed by four.mp3's URL.
		assertEquals(1, of(P + "AudioCache.broadcast.DELETED", "http://example.invalid/four.mp3").size());
		// other.dat itself is removed once it has been merged.
		assertFalse(app.getFileStreamPath("other.dat").exists());
		}

	private String base()
		{
		return "http://127.0.0.1:" + server.getAddress().getPort();
		}

	private String serve(String path, int code, String type, byte[] body)
		{
		server.createContext(path, exchange ->
			{
			exchange.getResponseHeaders().set("Content-Type", type);
			// The declared length equals the body length, so the client reads exactly the body.
			exchange.sendResponseHeaders(code, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
			});
		return base() + path;
		}

	private Intent download(String url)
		{
		// The intent names the service class explicitly, so AppHost can deliver it directly to
		// that service.
		return new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class).putExtra(FROM_URI, url);
		}

	/** The broadcasts of this action, for this URL when one is given. */
	private List<Intent> of(String action, String url)
		{
		List<Intent> found = new ArrayList<>();
		for (Intent intent : broadcasts)
			if (action.equals(intent.getAction()) && (url == null || url.equals(intent.getStringExtra(FROM_URI))))
				found.add(intent);
		return found;
		}

	/** The downloader's broadcasts for the URL, repeated PROGRESS counted once. */
	private List<String> downloaderSteps(String url)
		{
		List<String> steps = new ArrayList<>();
		for (Intent intent : broadcasts)
			{
			String action = intent.getAction();
			if (action.startsWith(P + "FileDownloader.") && url.equals(intent.getStringExtra(FROM_URI)))
				{
				// The step is the action's last segment, e.g. FileDownloader.broadcast.PROGRESS
				// gives PROGRESS; the run DOWNLOADING, PROGRESS, PROGRESS, DOWNLOADED becomes
				// [DOWNLOADING, PROGRESS, DOWNLOADED].
				String step = action.substring(action.lastIndexOf('.') + 1);
				if (!(step.equals("PROGRESS") && steps.contains(step)))
					steps.add(step);
				}
			}
		return steps;
		}

	private static byte[] bytes(int size, int seed)
		{
		byte[] data = new byte[size];
		for (int i = 0; i < size; i++)
			data[i] = (byte) (i * 31 + seed);
		return data;
		}
	}
