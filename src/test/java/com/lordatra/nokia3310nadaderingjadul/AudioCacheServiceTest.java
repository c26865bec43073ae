/*
 * Drives the audio cache service under Robolectric against an in-process loopback HTTP server that
 * serves a short audio body, an HTML page with the same bytes, and a slow stream. Commands go in
 * as start intents through a ServiceController, and the tests call runAllStarted or runStarted to
 * carry out the work those starts request. Each test then reads back sent broadcasts, the cache's
 * status map, listener events, files on disk and the next started service intent. Tests cover
 * download, reuse and delete; a delete finishing after destroy; refusals; saving and reloading the
 * map; and a cancel mid-stream.
 */
package com.lordatra.nokia3310nadaderingjadul;

import static com.lordatra.nokia3310nadaderingjadul.TestServices.idleLoopers;
import static com.lordatra.nokia3310nadaderingjadul.TestServices.runAllStarted;
import static com.lordatra.nokia3310nadaderingjadul.TestServices.runStarted;
import static com.lordatra.nokia3310nadaderingjadul.TestServices.sent;
import static com.lordatra.nokia3310nadaderingjadul.TestServices.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;

import com.lordatra.nokia3310nadaderingjadul.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	static final String APP = "com.lordatra.nokia3310nadaderingjadul.";
	static final byte[] TONE = "OggS tone bytes".getBytes(StandardCharsets.UTF_8);

	private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
	/**
	 * Counted down after the slow stream flushes its first chunk, so the cancel test knows a
	 * transfer is underway before it cancels.
	 */
	private final CountDownLatch streaming = new CountDownLatch(1);
	private HttpServer server;
	private String base;

	@Before
	public void serve() throws IOException
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Port 0 lets the system pick a free loopback port, and base is built from the port
		// actually bound.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/tones/ring.ogg", exchange -> reply(exchange, "audio/ogg", TONE));
		// Same bytes as the tone but labelled text/html, so only the content type separates the
		// accepted case from the refused one.
		server.createContext("/page.html", exchange -> reply(exchange, "text/html", TONE));
		// Streams for up to five seconds, long enough for a cancel to arrive.
		server.createContext("/slow.ogg", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
			// A length of 0 sends the response chunked, with no declared size.
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody())
			{
				// A failed write, once the client drops the connection, ends the loop early
				// through the catch below.
				for (int i = 0; i < 500; i++)
				{
					out.write(new byte[1024]);
					out.flush();
					streaming.countDown();
					Thread.sleep(10);
				}
			}
			catch (IOException | InterruptedException stopped)
			{
				// the client went away
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stop()
	{
		// Stops at once without waiting for open exchanges, such as a slow stream still running.
		server.stop(0);
	}

	private static void reply(HttpExchange exchange, String type, byte[] body) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", type);
		// Declaring the exact length sends the body unchunked.
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}

	private static ServiceController<AudioCacheService> cacheService()
	{
		return Robolectric.buildService(AudioCacheService.class).create();
	}

	/**
	 * Names no component, so the intent only reaches the service when the test hands it to a
	 * ServiceController.
	 */
	private static Intent command(String action, String extra, String value)
	{
		return new Intent(APP + "AudioCache.action." + action).putExtra(APP + "extra." + extra, value);
	}

	private static Intent download(String link)
	{
		// AUTOPLAY is passed in so the test can check that it comes back on the DOWNLOADED
		// broadcast.
		return command("DOWNLOAD", "FROM_URI", link).putExtra(APP + "extra.AUTOPLAY", true);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void downloadReuseAndDelete() throws Exception
	{
		ServiceController<AudioCacheService> controller = cacheService();
		AudioCacheService cache = controller.get();
		List<CacheStatus> heard = new ArrayList<>();
		// Calls onBind directly; the binder is cast to ServiceBinder to reach the service instance
		// and register a status listener.
		IBinder binder = cache.onBind(new Intent(RuntimeEnvironment.getApplication(), AudioCacheService.class));
		((ServiceBinder<AudioCacheService>) binder).getService().setListener((link, status) -> heard.add(status));
		String link = base + "/tones/ring.ogg";

		// Start id 1 queues the download, and the file is expected to be complete once
		// runAllStarted returns.
		controller.withIntent(download(link)).startCommand(0, 1);
		runAllStarted();
		Intent done = sent(APP + "AudioCache.broadcast.DOWNLOADED");
		assertTrue(done.getBooleanExtra(APP + "extra.AUTOPLAY", false));
		String path = done.getStringExtra(APP + "extra.TO_PATH");
		assertEquals(new File(cache.getCacheDirPath(), "ring.ogg").getPath(), path);
		assertArrayEquals(TONE, Files.readAllBytes(new File(path).toPath()));
		assertEquals(CacheStatus.DOWNLOADED, cache.getStatus(link));
		// The list comparison fails if a transition is missed, repeated or out of order.
		assertEquals(Arrays.asList(CacheStatus.QUEUED, CacheStatus.DOWNLOADING, CacheStatus.DOWNLOADED), heard);

		controller.withIntent(download(link)).startCommand(0, 2);
		// A second request for a cached link must start no service and instead broadcast
		// ALREADY_IN_CACHE with the same path.
		assertNull(app.getNextStartedService());
		assertEquals(path, sent(APP + "AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(APP + "extra.TO_PATH"));

		controller.withIntent(command("DELETE", "FROM_URI", link)).startCommand(0, 3);
		// The DELETED broadcast is awaited by polling because the deletion finishes
		// asynchronously.
		waitFor(() -> sent(APP + "AudioCache.broadcast.DELETED") != null);
		assertFalse(new File(path).exists());
		assertFalse(cache.isCached(link));
	}

	@Test
	public void deleteFinishingAfterTheServiceIsDestroyed() throws Exception
	{
		ServiceController<AudioCacheService> controller = cacheService();
		String link = base + "/tones/ring.ogg";
		controller.withIntent(download(link)).startCommand(0, 1);
		runAllStarted();
		// The path is read before deleting, since the file must be checked afterwards.
		File file = new File(controller.get().getFilePath(link));
		assertTrue(controller.get().deleteCache(link));
		// Polls for up to about five seconds for the file to vanish, then destroys the service
		// while the DELETED broadcast may still be pending.
		for (int i = 0; i < 500 && file.exists(); i++)
			Thread.sleep(10);
		controller.destroy();
		waitFor(() -> sent(APP + "AudioCache.broadcast.DELETED") != null);
		assertFalse(file.exists());
	}

	@Test
	public void refusesWebPagesAndUnmountedStorage() throws Exception
	{
		ServiceController<AudioCacheService> controller = cacheService();
		String page = base + "/page.html";
		controller.withIntent(download(page)).startCommand(0, 1);
		runAllStarted();
		// An HTML reply must end as ERROR with nothing left at the path the cache assigned to that
		// link.
		assertNotNull(sent(APP + "AudioCache.broadcast.ERROR"));
		assertEquals(CacheStatus.ERROR, controller.get().getStatus(page));
		assertFalse(new File(controller.get().getFilePath(page)).exists());

		// With storage reported as removed, the request is refused before anything is queued: no
		// service starts and the link stays NONE.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		String link = base + "/tones/ring.ogg";
		controller.withIntent(download(link)).startCommand(0, 2);
		assertNull(app.getNextStartedService());
		assertEquals(CacheStatus.NONE, controller.get().getStatus(link));
	}

	@Test
	public void savedMapLoadsInANewServiceAndQueueCacheSavesFirst() throws Exception
	{
		String link = base + "/tones/ring.ogg";
		ServiceController<AudioCacheService> first = cacheService();
		// The map is filled by hand instead of by downloading; the path never has to exist,
		// because only the saved mapping is checked.
		first.get().setFilePath(link, "/cache/ring.ogg");
		first.get().setComplete(link, true);
		first.withIntent(command("SAVE_CACHE", "FILENAME", "a.dat")).startCommand(0, 1);
		runAllStarted();
		assertNotNull(sent(APP + "AudioCache.broadcast.SAVED"));

		ServiceController<AudioCacheService> second = cacheService();
		second.withIntent(command("LOAD_CACHE", "FILENAME", "a.dat")).startCommand(0, 1);
		runAllStarted();
		assertNotNull(sent(APP + "AudioCache.broadcast.LOADED"));
		assertTrue(second.get().isCached(link));
		assertEquals("/cache/ring.ogg", second.get().getFilePath(link));

		// Switching files saves the loaded one, and only then loads the next.
		second.get().queueCache("b.dat");
		// queueCache must start only the saver for a.dat at first; the loader for b.dat may appear
		// only after that save has run.
		Intent save = app.getNextStartedService();
		assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
		assertEquals("a.dat", save.getStringExtra(APP + "extra.FILENAME"));
		assertNull(app.getNextStartedService());
		runStarted(save);
		Intent load = app.getNextStartedService();
		assertEquals(AudioCacheLoader.class.getName(), load.getComponent().getClassName());
		assertEquals("b.dat", load.getStringExtra(APP + "extra.FILENAME"));
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception
	{
		AudioCacheService cache = cacheService().get();
		String link = base + "/slow.ogg";
		// The downloader's start intent is fed to a hand-built controller so the test decides when
		// it runs and can reach the same instance later.
		assertTrue(cache.download(link, false, false));
		ServiceController<FileDownloader> downloader =
				Robolectric.buildService(FileDownloader.class, app.getNextStartedService()).create();
		downloader.startCommand(0, 1);
		assertTrue(streaming.await(5, TimeUnit.SECONDS));
		// Once the server has sent data, idling the main looper runs the work queued there before
		// the status is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CacheStatus.DOWNLOADING, cache.getStatus(link));

		cache.cancelDownload(link);
		// cancelDownload queues a new start intent, and delivering it as start id 2 to the running
		// downloader must leave the link CANCELLED with its partial file removed.
		downloader.withIntent(app.getNextStartedService()).startCommand(0, 2);
		idleLoopers();
		assertEquals(CacheStatus.CANCELLED, cache.getStatus(link));
		assertFalse(new File(cache.getFilePath(link)).exists());
	}
}
