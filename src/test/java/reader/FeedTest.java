/*
 * Runs the app's feed reading against a local HttpServer that serves a fixed two-item RSS document
 * and an image. Each test builds MainActivity or an RssReader, waits for background loading with
 * the polling await taken from CallRecordingTest, and then checks list rows, the link opened on a
 * click, the offline message or the parsed items. The answer latch lets one test destroy the
 * screen while the server still holds the feed request, so the app's result arrives after the
 * activity is gone.
 */
package reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.raldatro.callrecorder.CallRecordingTest.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.raldatro.callrecorder.MainActivity;
import com.reader.data.RssItem;
import com.reader.util.RssReader;
import com.sun.net.httpserver.HttpServer;
import com.welvera.callvoicerecorder.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Serves a feed from this machine; the http proxy setting points feeds.example at it. */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {

	/**
	 * Only the first item has an enclosure, so only its row gets an image and the second item's
	 * image must read as null.
	 */
	private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>News</title>"
			+ "<item><title>First</title><link>http://feeds.example/1</link><description>One</description>"
			+ "<enclosure url=\"http://feeds.example/1.png\" type=\"image/png\" length=\"210\"/></item>"
			+ "<item><title>Second</title><link>http://feeds.example/2</link><description>Two</description></item>"
			+ "</channel></rss>";

	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;
	/** The feed is answered once this opens; the tests open it unless they hold the answer back. */
	private final CountDownLatch answer = new CountDownLatch(1);

	@Before
	public void setUp() throws Exception {
		// The image is the app's launcher icon read from the source tree, so the tests must run
		// with the module folder as working directory.
		final byte[] image = Files.readAllBytes(Paths.get("src/main/res/drawable/ic_launcher.png"));
		// Port 0 lets the system pick a free port, read back below for the proxy setting; a
		// backlog of 0 takes the system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/feed2/feed2.xml", exchange -> {
			try {
				// Waits at most 10 seconds and then answers anyway, so a request whose test never
				// opens the latch still completes; an interrupt is ignored the same way.
				answer.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			byte[] body = FEED.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.createContext("/1.png", exchange -> {
			exchange.sendResponseHeaders(200, image.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(image);
			}
		});
		server.start();
		// With these set, plain http requests to any host are sent to this server, which matches
		// them to the contexts above by path.
		System.setProperty("http.proxyHost", InetAddress.getLoopbackAddress().getHostAddress());
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	@After
	public void tearDown() {
		// Cleared so that later tests in the same JVM connect directly again.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop(0);
	}

	@Test
	public void feedPageListsItemsWithImageAndOpensALink() throws Exception {
		answer.countDown();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = activity.findViewById(R.id.listMainView);
		// The adapter appears only once the background load has finished, so the test polls
		// instead of reading it right after setup.
		await(() -> list.getAdapter() != null);

		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("First", ((TextView) row.findViewById(R.id.txt)).getText().toString());
		assertEquals("One", ((TextView) row.findViewById(R.id.desc)).getText().toString());
		ImageView image = row.findViewById(R.id.imgiconsmall1);
		// The row's image comes from a second request to /1.png, so it is awaited on its own.
		await(() -> image.getDrawable() != null);

		// Position 1 is the second item, so the ACTION_VIEW intent must carry its link.
		list.performItemClick(null, 1, 1);
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("http://feeds.example/2", open.getDataString());
	}

	@Test
	public void closingTheScreenWhileTheFeedLoadsIsSafe() throws Exception {
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
		// The screen is destroyed before the latch opens, so the feed request is still held by the
		// server at that moment.
		screen.pause().stop().destroy();

		answer.countDown();
		// the feed task runs on AsyncTask's serial executor: once this runs after it, its result is posted
		CountDownLatch taskDone = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(taskDone::countDown);
		assertTrue(taskDone.await(10, TimeUnit.SECONDS));
		// Running the main looper delivers the posted result to the destroyed activity; the test
		// passes if nothing throws.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void withoutAConnectionTheFeedPageSaysNoInternet() {
		// With no active network the activity takes its offline path and never reaches the server.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		assertEquals("No Internet", ((TextView) activity.findViewById(R.id.txtheader)).getText().toString());
		assertEquals("No network connection available.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rssReaderReadsItemsAndThrowsOnAFailingAddress() throws Exception {
		answer.countDown();
		// getItems fetches and parses on the calling thread, so the result is ready without any
		// await.
		List<RssItem> items = new RssReader("http://feeds.example/feed2/feed2.xml").getItems();

		assertEquals(2, items.size());
		assertEquals("First", items.get(0).getTitle());
		assertEquals("http://feeds.example/1", items.get(0).getLink());
		assertEquals("One", items.get(0).getDescription());
		assertEquals("http://feeds.example/1.png", items.get(0).getImage());
		assertNull(items.get(1).getImage());

		try {
			// No context matches missing.xml, so HttpServer answers 404 and getItems must throw.
			new RssReader("http://feeds.example/missing.xml").getItems();
			fail();
		} catch (Exception expected) {
		}
	}
}
