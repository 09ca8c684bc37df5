/*
 * Tests the Downloader plugin against a local HttpServer that serves three paths. One sends a
 * 90000-byte body at once, one sends the same body in three 30000-byte parts, each let through by
 * a semaphore, and one answers 404. Each test calls the plugin through a HostActivity. It then
 * polls, sleeping and draining the main looper, until the plugin's task reaches FINISHED. Only
 * then does it check the dialog, the notification, the file in the download folder under external
 * storage, and the install intent.
 */
package com.neusoft.droidhzrcper.plugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.neusoft.droidhzrcper.R;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.HostActivity;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
	/**
	 * Size of each slow part; the body is three parts, 90000 bytes in all.
	 */
	private static final int PART = 30000;
	private final byte[] body = new byte[3 * PART];
	// 每放行一次，慢速下载就多发一段
	private final Semaphore gate = new Semaphore(0);
	private HttpServer server;
	private String url;
	private HostActivity host;
	private final Downloader downloader = new Downloader();
	private final CallbackContext callback = new CallbackContext();

	@Before
	public void setUp() throws Exception {
		// A fixed seed gives the same bytes each run; comparing them catches truncated or
		// reordered writes.
		new Random(1).nextBytes(body);
		// Port 0 lets the system pick a free port, which is read back into url below.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/app.apk", exchange -> {
			// The full length is declared before any data, on the slow path too.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.createContext("/slow.apk", exchange -> {
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			try {
				for (int i = 0; i < 3; i++) {
					// Each part waits for one release or 10 seconds, whichever comes first. The
					// return value is ignored, so a part that is never released is still sent
					// after the timeout.
					gate.tryAcquire(10, TimeUnit.SECONDS);
					out.write(body, i * PART, PART);
					out.flush();
				}
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			exchange.close();
		});
		server.createContext("/missing.apk", exchange -> {
			// A length of -1 declares no body.
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
		host = Robolectric.buildActivity(HostActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		// Lets a handler still waiting on the gate send its remaining parts instead of sitting out
		// the timeouts.
		gate.release(3);
		server.stop(0);
	}

	private void exec(String action, String... args) throws Exception {
		// The string varargs become the JSON argument array; no arguments give an empty array.
		host.exec(downloader, action, new JSONArray(args), callback);
	}

	/**
	 * Runs up to 1000 rounds of 10 ms, about 10 seconds. Each round idles the main looper so
	 * posted work such as progress updates and task completion runs, and the last check fails the
	 * test if the condition never held.
	 */
	private void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	private void waitForFinish() throws InterruptedException {
		// Reads the plugin's task field directly, so this must run after a call that created it.
		waitFor(() -> downloader.task.getStatus() == AsyncTask.Status.FINISHED);
	}

	/**
	 * Presses a button of the latest dialog and runs the handlers it queued.
	 */
	private void click(int button) {
		((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private File downloaded(String fileName) {
		// Where the tests expect downloads: the download folder under external storage, named
		// after the URL's last segment.
		return new File(Environment.getExternalStorageDirectory(), "download/" + fileName);
	}

	private void assertInstalls(File file) {
		// Consumes the next started activity, so each install intent can be asserted only once.
		Intent intent = shadowOf(host).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("application/vnd.android.package-archive", intent.getType());
		assertEquals(Uri.fromFile(file), intent.getData());
	}

	private View notificationView() {
		NotificationManager manager = (NotificationManager) host.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getNotification(R.layout.custom_notification_layout);
		// Looks the notification up by the layout id, which the plugin must use as the
		// notification id. apply inflates its RemoteViews so the title and bar can be read, and
		// null means no notification is shown.
		return notification == null ? null : notification.contentView.apply(host, null);
	}

	@Test
	public void getUpdateUrlGivesTheManifestsUrl() throws Exception {
		exec("getUpdateUrl");
		assertTrue(callback.isOk());
		// Only checks for a success result carrying this fixed string.
		assertEquals("http://localhost:8080/update/droidhzrcper.apk", callback.getMessage());
	}

	@Test
	public void updateDownloadsAndInstallsTheApk() throws Exception {
		// The progress dialog must already be showing when exec returns, before the download ends.
		exec("update", url + "/app.apk");
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		waitForFinish();
		assertFalse(dialog.isShowing());
		assertArrayEquals(body, Files.readAllBytes(downloaded("app.apk").toPath()));
		assertInstalls(downloaded("app.apk"));
	}

	@Test
	public void httpErrorClosesTheDialogAndInstallsNothing() throws Exception {
		// Uses the downloader action; the 404 must still end the task, close the dialog and start
		// no install.
		exec("downloader", url + "/missing.apk");
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		waitForFinish();
		assertFalse(dialog.isShowing());
		assertNull(shadowOf(host).getNextStartedActivity());
	}

	@Test
	public void backgroundButtonShowsAnOngoingNotificationThatFollowsTheProgress() throws Exception {
		exec("update", url + "/slow.apk");
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		// Releasing one part leaves the download midway, so the background button is pressed while
		// two parts are still held.
		gate.release();
		waitFor(() -> dialog.getProgress() > 0);
		click(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(dialog.isShowing());
		View view = notificationView();
		assertEquals("正在下载 slow.apk", ((TextView) view.findViewById(R.id.downloader_title)).getText().toString());
		// The new notification's bar starts at 0 rather than at the dialog's progress; it only
		// moves once more data arrives below.
		assertEquals(0, ((ProgressBar) view.findViewById(R.id.downloader_progressbar)).getProgress());

		gate.release();
		waitFor(() -> ((ProgressBar) notificationView().findViewById(R.id.downloader_progressbar)).getProgress() > 0);
		gate.release();
		waitForFinish();
		// Finishing removes the notification and still starts the install.
		assertNull(notificationView());
		assertInstalls(downloaded("slow.apk"));
	}

	@Test
	public void cancelStopsTheDownloadAndDeletesThePartFile() throws Exception {
		exec("update", url + "/slow.apk");
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		gate.release();
		// Waits until some bytes are on disk so cancelling has a partly written file to delete.
		waitFor(() -> downloaded("slow.apk").length() > 0);
		click(DialogInterface.BUTTON_POSITIVE);
		assertFalse(dialog.isShowing());
		// Frees the remaining parts so the server handler ends; the finished task must still leave
		// no file.
		gate.release(2);
		waitForFinish();
		assertFalse(downloaded("slow.apk").exists());
		assertNull(shadowOf(host).getNextStartedActivity());
	}

	@Test
	public void cancelDownloadActionClosesTheNotification() throws Exception {
		exec("update", url + "/slow.apk");
		// Pressed before any part is released, so no data has arrived yet.
		click(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(notificationView() != null);
		// The notification must be gone at once, without idling the looper.
		exec("cancelDownload");
		assertNull(notificationView());
		gate.release(3);
		waitForFinish();
		assertFalse(downloaded("slow.apk").exists());
	}

	@Test
	public void cancelDownloadBeforeOrAfterADownloadDoesNothing() throws Exception {
		// With no download started yet, this call must not fail.
		exec("cancelDownload");
		exec("update", url + "/app.apk");
		waitForFinish();
		// After a finished download, cancelDownload must leave the file in place.
		exec("cancelDownload");
		assertTrue(downloaded("app.apk").exists());
	}

	@Test
	public void installApkHandsAnApkToTheInstaller() throws Exception {
		// The arguments are the directory, then the file name. An empty directory means the
		// external storage root, and an upper-case .APK is accepted. A non-APK name starts nothing
		// yet still answers success.
		exec("installApk", "/data/apps", "app.apk");
		assertInstalls(new File("/data/apps", "app.apk"));
		exec("installApk", "", "app.APK");
		assertInstalls(new File(Environment.getExternalStorageDirectory(), "app.APK"));
		exec("installApk", "/data/apps", "readme.txt");
		assertNull(shadowOf(host).getNextStartedActivity());
		assertTrue(callback.isOk());
	}
}
