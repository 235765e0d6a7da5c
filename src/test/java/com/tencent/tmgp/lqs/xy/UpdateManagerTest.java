/*
 * Tests UpdateManager through MainActivity.U3DAppUpdate against a local HTTP server that serves
 * 200000 seeded random bytes at /app.apk. The server writes the first 1000 bytes at once and the
 * rest only after gate opens, which lets a test pause a download midway. A Range header makes it
 * answer 206 from that offset, and the header is recorded in range. awaitWhile polls and idles the
 * main looper so the download thread's runOnUiThread work runs. tearDown resets the static
 * downLoadState, which tests would otherwise share.
 */
package com.tencent.tmgp.lqs.xy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
	private final byte[] apk = new byte[200000];
	private HttpServer server;
	private String url;
	private String range;
	/** The first, whole-file answer waits here after its first 1000 bytes. */
	private volatile CountDownLatch gate = new CountDownLatch(0);
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		// A fixed seed gives the same apk bytes in every run.
		new Random(7).nextBytes(apk);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/app.apk", exchange -> {
			range = exchange.getRequestHeaders().getFirst("Range");
			// Every non-digit is stripped, so "bytes=41000-" gives from 41000.
			int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
			// The declared length is what remains after the offset; UpdateManager adds it to the
			// bytes it kept to get its total.
			exchange.sendResponseHeaders(range == null ? 200 : 206, apk.length - from);
			exchange.getResponseBody().write(apk, from, 1000);
			exchange.getResponseBody().flush();
			try {
				// Only the whole-file request waits, for up to ten seconds; a resumed one sends
				// its remainder at once. If the client has gone, the write fails and the exchange
				// just closes.
				gate.await(range == null ? 10 : 0, TimeUnit.SECONDS);
				exchange.getResponseBody().write(apk, from + 1000, apk.length - from - 1000);
			} catch (InterruptedException | IOException e) {
				// the download was paused
			}
			exchange.close();
		});
		server.start();
		// Port 0 let the system choose a free port, which is read back here.
		url = "http://127.0.0.1:" + server.getAddress().getPort();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	@After
	public void tearDown() {
		server.stop(0);
		UpdateManager.downLoadState = 0;
	}

	private AlertDialog offer(String updateType, String updateUrl, String isUpdate, String downloadUrl) {
		activity.U3DAppUpdate(updateType, "1.1", updateUrl, isUpdate, downloadUrl);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Idles the main looper, for ten seconds at most, while the download thread keeps pending true. */
	private static void awaitWhile(BooleanSupplier pending) throws InterruptedException {
		// 1000 rounds of 10 ms give the ten-second limit. Callers assert the final state
		// afterwards rather than trusting the loop to have ended early.
		for (int i = 0; i < 1000 && pending.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void noUpdateShowsNothing() {
		// isUpdate "0" shows no dialog, so the latest dialog is still null.
		assertNull(offer("2", "", "0", url + "/app.apk"));
	}

	@Test
	public void optionalUpdateCanWaitAndForcedOneOnlyUpdates() {
		AlertDialog optional = offer("2", "", "1", url + "/app.apk");
		assertTrue(shadowOf(optional).isCancelable());
		MainActivityTest.click(optional, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(optional.isShowing());
		assertEquals(0, UpdateManager.downLoadState);
		// Forced with an empty download URL: it cannot be cancelled, the negative button is
		// hidden, and the positive button opens updateUrl.
		AlertDialog forced = offer("1", "http://127.0.0.1/page", "1", "");
		assertFalse(shadowOf(forced).isCancelable());
		assertEquals(View.GONE, forced.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
		MainActivityTest.click(forced, AlertDialog.BUTTON_POSITIVE);
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://127.0.0.1/page", browser.getDataString());
	}

	@Test
	public void updateNowDownloadsTheApkAndInstallsIt() throws Exception {
		MainActivityTest.click(offer("2", "", "1", url + "/app.apk"), AlertDialog.BUTTON_POSITIVE);
		awaitWhile(() -> UpdateManager.downLoadState == 1);
		assertEquals(2, UpdateManager.downLoadState);
		// No Range header means the download started from byte 0.
		assertNull(range);
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The installer intent points at the downloaded file, which must equal the served bytes
		// exactly.
		assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
	}

	@Test
	public void downloadPausedByStopResumesASecondAfterStart() throws Exception {
		gate = new CountDownLatch(1);
		MainActivityTest.click(offer("2", "", "1", url + "/app.apk"), AlertDialog.BUTTON_POSITIVE);
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		File file = new File(activity.getExternalFilesDir(null), "update.apk");
		// Waits until the first 1000 bytes reach the file while the server is held at the gate.
		awaitWhile(() -> file.length() == 0);
		// Stopping the activity is expected to pause the download. Opening the gate then lets the
		// held answer go on, but the loop has already been told to stop.
		controller.pause().stop();
		gate.countDown();
		awaitWhile(progress::isShowing);
		long kept = file.length();
		// A partial file together with state 1 is what downFile treats as resumable.
		assertTrue(kept > 0 && kept < apk.length);
		assertEquals(1, UpdateManager.downLoadState);
		controller.start();
		// The resume is expected one second after start, so the looper clock is moved on by that
		// much.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		awaitWhile(() -> UpdateManager.downLoadState == 1);
		// The resumed request asked for the bytes after those kept, and the joined file equals the
		// whole apk.
		assertEquals("bytes=" + kept + "-", range);
		assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void failedDownloadEndsIdleWithAToast() throws Exception {
		// Only /app.apk has a handler, so this URL gets an error status and the download fails.
		MainActivityTest.click(offer("1", "", "1", url + "/missing.apk"), AlertDialog.BUTTON_POSITIVE);
		awaitWhile(() -> UpdateManager.downLoadState == 1);
		assertEquals(0, UpdateManager.downLoadState);
		assertEquals("下载失败，请稍后重试", ShadowToast.getTextOfLatestToast());
	}
}
