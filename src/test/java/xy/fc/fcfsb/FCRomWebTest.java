/*
 * Tests the page that lists ROMs and downloads them for coins, running under Robolectric against a
 * local HTTP server on a free loopback port. The server returns a small HTML page, the ROM bytes,
 * a 404, or a response whose connection drops partway through. The download helper feeds the
 * page's JavaScript bridge a page source so the file name gets set, then fires the WebView's
 * download listener and confirms the dialog. Only after that click has returned does it release a
 * latch that the ROM handler waits on, so a request that is answered promptly proves the fetch
 * runs off the clicking thread. awaitDownload then polls the toast count until a new toast
 * appears.
 */
package xy.fc.fcfsb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static xy.fc.fcfsb.MainActivityTest.dialog;
import static xy.fc.fcfsb.MainActivityTest.idle;
import static xy.fc.fcfsb.MainActivityTest.message;
import static xy.fc.fcfsb.MainActivityTest.offerWallCalls;
import static xy.fc.fcfsb.MainActivityTest.press;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.nd.dianjin.DianJinPlatform;
import com.nd.dianjin.OfferBanner;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FCRomWebTest {
	/**
	 * ISO-8859-1 turns each character into exactly one byte, so ROM.length is the body length the
	 * server sends and the size passed to the download listener.
	 */
	private static final byte[] ROM = "NES\u001a rom bytes".getBytes(StandardCharsets.ISO_8859_1);
	private HttpServer server;
	private String base;
	private FCRomWeb page;
	/**
	 * The latch has a count of one and is made fresh for each test, so only the first download in
	 * a test actually waits; a second one finds it already open and is answered at once.
	 */
	private final CountDownLatch clickReturned = new CountDownLatch(1);
	/**
	 * This field is written on the HTTP server's thread and read on the test thread, which is why
	 * it is volatile.
	 */
	private volatile boolean answeredAfterClick;
	/**
	 * The toast count taken before the confirm button is pressed; awaitDownload treats any count
	 * above it as the download having finished.
	 */
	private int toasts;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			if (path.equals("/game1.nes")) {
				try {
					// This is false if the click did not return within 5 s, for example when the
					// download blocked the thread that pressed the button.
					answeredAfterClick = clickReturned.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
			}
			// Every path except the page gets the ROM bytes, including /missing and /a.nes.
			byte[] body = path.equals("/page.html")
					? "<html>\n<h3>game1.nes</h3>\n</html>".getBytes(StandardCharsets.UTF_8) : ROM;
			// For /broken.nes a length of 0 means chunked output of unknown length. The handler
			// writes the body and then throws before closing, so the stream never ends properly.
			// /missing sends a 404 status with the same bytes.
			exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, path.equals("/broken.nes") ? 0 : body.length);
			exchange.getResponseBody().write(body);
			if (path.equals("/broken.nes")) {
				exchange.getResponseBody().flush();
				throw new IOException("connection dropped");
			}
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/**
	 * MainActivity is built before the page. The test that skips this step expects the
	 * balance-failure toast, because the coin account answers -1 until it has been initialized for
	 * the app.
	 */
	private void open(float coins) {
		DianJinPlatform.setBalance(coins);
		Robolectric.buildActivity(MainActivity.class).setup();
		page = Robolectric.buildActivity(FCRomWeb.class).setup().get();
		idle();
	}

	private WebView webView() {
		return (WebView) page.findViewById(R.id.webview);
	}

	/**
	 * The h3 in the source gives the page the name game1.nes; the baseline toast count is taken
	 * after idling, so toasts from opening the dialog are not mistaken for the result.
	 */
	private void download(String url) {
		((FCRomWeb.InJavaScriptLocalObj) shadowOf(webView()).getJavascriptInterface("local_obj"))
				.showSource("<head><h3>game1.nes</h3></head>");
		shadowOf(webView()).getDownloadListener().onDownloadStart(url, "", "", "application/octet-stream", ROM.length);
		idle();
		toasts = ShadowToast.shownToastCount();
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		clickReturned.countDown();
	}

	private void awaitDownload() throws InterruptedException {
		// Polls for at most 200 × 25 ms = 5 s, idling the main looper each time so toasts posted
		// from the download thread actually get shown.
		for (int wait = 0; wait < 200 && ShadowToast.shownToastCount() == toasts; wait++) {
			Thread.sleep(25);
			idle();
		}
		assertTrue(ShadowToast.shownToastCount() > toasts);
	}

	@Test
	public void pageOpensWithDefaultsAndBackKeyGoesBackInHistory() {
		open(0);
		assertTrue(((LinearLayout) page.findViewById(R.id.ad_container)).getChildAt(0) instanceof OfferBanner);
		assertEquals(page.getString(R.string.showRommsg), ((TextView) page.findViewById(R.id.text)).getText().toString());
		assertTrue(shadowOf(webView()).getLastLoadedUrl().startsWith("http://pan.baidu.com/share/link?"));

		// Claiming there is history makes the back key go back in the WebView instead of finishing
		// the activity.
		shadowOf(webView()).setCanGoBack(true);
		page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowOf(webView()).getGoBackInvocations());
		assertFalse(page.isFinishing());
	}

	@Test
	public void pageShowsAndLoadsTheOnlineParameters() {
		// Writes the online parameters where MobclickAgent.getConfigParams reads them: "url"
		// supplies the heading text and "share" the address loaded into the WebView.
		RuntimeEnvironment.getApplication().getSharedPreferences(MobclickAgent.CONFIG_FILE, Context.MODE_PRIVATE).edit()
				.putString("url", "ROM list").putString("share", base + "page.html").commit();
		page = Robolectric.buildActivity(FCRomWeb.class).setup().get();
		assertEquals("ROM list", ((TextView) page.findViewById(R.id.text)).getText().toString());
		assertEquals(base + "page.html", shadowOf(webView()).getLastLoadedUrl());
	}

	@Test
	public void bridgeTakesTheRomNameFromThePage() {
		open(0);
		FCRomWeb.InJavaScriptLocalObj bridge = (FCRomWeb.InJavaScriptLocalObj) shadowOf(webView()).getJavascriptInterface("local_obj");
		// The title before the h3 is ignored; the name is split at the dot into a base name and an
		// extension that keeps the dot.
		bridge.showSource("<head><title>x</title><h3>game1.nes</h3></head>");
		assertEquals("game1", page.fileName);
		assertEquals(".nes", page.fileNameEnd);
	}

	@Test
	public void downloadSpendsFiveCoinsAndNotifiesThenSaysItExists() throws Exception {
		open(10);
		File saved = new File(Environment.getExternalStorageDirectory(), "fcroms/game1.nes");
		download(base + "game1.nes");
		assertTrue(message(dialog()).contains("下载需要5个游戏币"));
		awaitDownload();
		assertTrue(answeredAfterClick);
		assertArrayEquals(ROM, Files.readAllBytes(saved.toPath()));
		// Starting from 10 coins, the price of 5 leaves 10 - 5 = 5.0, and the toast reports that
		// balance.
		assertEquals("下载完成，您当前的游戏币为:5.0", ShadowToast.getTextOfLatestToast());
		// Reads the coin account's private static balance to confirm the charge really left the
		// account.
		assertEquals(5f, (float) ReflectionHelpers.getStaticField(DianJinPlatform.class, "balance"), 0f);
		NotificationManager notifications = (NotificationManager) page.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());

		// The file is already on disk, so this time the toast is the already-exists message and
		// page.jinbi stays at 5, meaning no second charge.
		download(base + "game1.nes");
		awaitDownload();
		assertEquals("该游戏ROM已存在", ShadowToast.getTextOfLatestToast());
		assertEquals(5f, page.jinbi, 0f);
	}

	@Test
	public void failedDownloadsToastAndKeepTheCoinsAndNoFile() throws Exception {
		// A balance of exactly 5 covers the price, so both attempts pass the coin check and fail
		// only in the fetch.
		open(5);
		download(base + "missing");
		awaitDownload();
		assertEquals("下载文件出错", ShadowToast.getTextOfLatestToast());
		download(base + "broken.nes");
		awaitDownload();
		assertEquals("下载文件出错", ShadowToast.getTextOfLatestToast());
		assertFalse(new File(Environment.getExternalStorageDirectory(), "fcroms/game1.nes").exists());
		assertEquals(5f, page.jinbi, 0f);
	}

	@Test
	public void shortOfCoinsTheDownloadDialogOpensTheOfferWall() {
		// With 4 coins, 4 < 5, so consume answers 6002 and the failure dialog replaces the
		// download dialog.
		open(4);
		download(base + "game1.nes");
		assertEquals("下载失败,您的游戏币不足", message(dialog()));
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, offerWallCalls());
		assertFalse(new File(Environment.getExternalStorageDirectory(), "fcroms/game1.nes").exists());
	}

	@Test
	public void balanceErrorOnResumeIsToasted() {
		// No MainActivity is built here, so getBalance answers -1.
		page = Robolectric.buildActivity(FCRomWeb.class).setup().get();
		assertEquals("获取余额失败", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downLoaderReadsTextAndSavesFilesOnce() {
		HttpDownLoader downLoader = new HttpDownLoader();
		// The served page contains newlines, but the returned text has none: lines are joined
		// without any separator.
		assertEquals("<html><h3>game1.nes</h3></html>", downLoader.downLoadText(base + "page.html"));
		// downLoadFile answers 0 when it saves the file, 1 when the file already exists, and -1
		// for a name containing a parent step; in that last case nothing is written above the
		// storage root.
		assertEquals(0, downLoader.downLoadFile(base + "a.nes", "roms/", "a.nes"));
		assertEquals(ROM.length, new File(Environment.getExternalStorageDirectory(), "roms/a.nes").length());
		assertEquals(1, downLoader.downLoadFile(base + "a.nes", "roms/", "a.nes"));
		assertEquals(-1, downLoader.downLoadFile(base + "a.nes", "roms/", "../b.nes"));
		assertFalse(new File(Environment.getExternalStorageDirectory(), "b.nes").exists());
	}
}
