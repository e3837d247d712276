/*
 * Runs the download feature end to end under Robolectric: home-list and manager buttons, resuming
 * half-written files, deletes, status broadcasts and the mobile-network setting, with APK bytes
 * fetched from the backend serving as expected output. Each test starts with an empty download
 * table, an active Wi-Fi network, mounted external storage, and 100000 blocks registered for both
 * external and data storage. Robolectric records service starts without running them, so serve
 * hands each recorded start to a single DownloadFileService controller. The polling helpers call
 * serve on every check, so downloads advance while a test waits. halfDone seeds a database row and
 * a half-length file to reproduce an interrupted download.
 */
package com.jalvonex.kuaiyou;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvonex.kuaiyou.activity.ActivityIndex;
import com.jalvonex.kuaiyou.activity.ActivityDownloadManage;
import com.jalvonex.kuaiyou.activity.MeActivity;
import com.jalvonex.kuaiyou.database.DatabaseOperator;
import com.jalvonex.kuaiyou.download.DownloadFileService;
import com.jalvonex.kuaiyou.download.Downloads;

/** J18 download manager and J19 downloads, against the stand-in's APKs. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
	private Application app;
	private DatabaseOperator db;
	/**
	 * Created by serve from the first start intent and reused afterwards, so every start reaches
	 * one service instance.
	 */
	private ServiceController<DownloadFileService> service;

	@Before
	public void setUp() {
		backend.BackendServer.start();
		app = RuntimeEnvironment.getApplication();
		db = DatabaseOperator.getInstance(app);
		// Run here as well as after each test, so rows left by a run that failed before its @After
		// cannot leak in.
		clear();
		network(ConnectivityManager.TYPE_WIFI);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Total, free and available blocks are all 100000, so any free-space check the app makes
		// sees room.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
	}

	/** The app's database object outlives a test: no test starts or leaves downloads behind. */
	@After
	public void clear() {
		for (Downloads old : db.queryDownloads(0)) {
			db.deleteDown(old.getAppId());
		}
	}

	private void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected, available network of the given type with subtype 0; tests switch to
		// TYPE_MOBILE to exercise the setting.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Hands each service start the app made to its one DownloadFileService, as the host does. */
	private void serve() {
		// getNextStartedService removes the oldest recorded start and returns null once none are
		// left, so this loop drains the queue.
		for (Intent start; (start = shadowOf(app).getNextStartedService()) != null;) {
			if (service == null) {
				service = Robolectric.buildService(DownloadFileService.class, start).create();
			}
			// Delivers onStartCommand with flags 0 and start id 1, using the intent set by
			// withIntent.
			service.withIntent(start).startCommand(0, 1);
		}
	}

	/** Lets downloads run until the view shows the text. */
	private boolean until(final Activity screen, final String text) throws Exception {
		return Host.until(() -> {
			// Serving inside the poll lets starts made while waiting, by a click or by the service
			// itself, run before the next text check.
			serve();
			return Host.texts(screen).contains(text);
		}, 8000);
	}

	/** The list row whose title view shows the title. */
	static View row(ListView list, int titleId, String title) {
		// Only rows that currently have views (getChildAt) are searched, so a row scrolled out of
		// view ends in the AssertionError.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = (TextView) list.getChildAt(i).findViewById(titleId);
			if (t != null && title.equals(t.getText().toString())) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + title);
	}

	private static byte[] apk(String pkg) throws Exception {
		// The served bytes are the reference that the files written by the app are compared with,
		// byte for byte.
		try (InputStream in = new URL("http://api.example/apk/" + pkg + ".apk").openStream()) {
			return in.readAllBytes();
		}
	}

	/** What an earlier session left: a download of 消除大作战 stopped half way, in the given status. */
	private File halfDone(int status) throws Exception {
		byte[] full = apk("com.example.match");
		File file = new File(Environment.getExternalStorageDirectory(), "kuaiyou/match.apk");
		file.getParentFile().mkdirs();
		// Only the first half is written; the manager then shows 2.16KB of a 4.32KB total for this
		// game.
		Files.write(file.toPath(), Arrays.copyOf(full, full.length / 2));
		// Queues game 1002; updateFile then records the full length, path and status, and
		// updateDownProgress records the half length with the same status.
		db.insertDown("http://api.example/apk/com.example.match.apk", "com.example.match", "消除大作战", "休闲", "", 5, "1002", "30211", "");
		db.updateFile("1002", full.length, file.getAbsolutePath(), status);
		db.updateDownProgress("1002", full.length / 2, status);
		return file;
	}

	private static void confirm() {
		// Presses OK on the most recent dialog, which these tests use to confirm deletes.
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_ok).performClick();
	}

	@Test
	public void homeListDownloadFinishesOffersInstallAndAgainAfterUninstall() throws Exception {
		final Activity home = Host.launch(new Intent(app, ActivityIndex.class));
		assertTrue(Host.until(() -> Host.texts(home).contains("王国纪元"), 8000));
		final Button button = (Button) row((ListView) home.findViewById(R.id.listview), R.id.sItemTitle, "王国纪元").findViewById(R.id.operate);
		assertEquals("下载", button.getText().toString());
		button.performClick();
		// The click records a service start, and serve inside the poll runs that download until
		// the button shows the install text and is visible.
		assertTrue(Host.until(() -> {
			serve();
			return "安装".equals(button.getText().toString()) && button.getVisibility() == View.VISIBLE;
		}, 8000));
		// When the download ends, the installer is started; its data URI must point at a file
		// equal to the served APK.
		Intent installer = shadowOf(app).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertArrayEquals(apk("com.example.kingdom"), Files.readAllBytes(new File(installer.getData().getPath()).toPath()));
		// the installer was left; the user asks for it again
		button.performClick();
		// A second click must reopen the same file rather than queue another download.
		assertEquals(installer.getData(), shadowOf(app).getNextStartedActivity().getData());

		// the system installs it (the game's coins are asked for once), then it is uninstalled: the kept APK is offered again
		PackageInfo pkg = new PackageInfo();
		pkg.packageName = "com.example.kingdom";
		pkg.versionCode = 12;
		shadowOf(app.getPackageManager()).installPackage(pkg);
		// The app is told of the install by this broadcast, sent after the package manager knows
		// the package.
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.kingdom")));
		assertTrue(Host.until(() -> "打开".equals(button.getText().toString()), 3000));
		// Counts logged requests under the AsyncHttpRequest tag whose message has the logged-URL
		// prefix and names downloadshare.
		Callable<Long> coinRequests = () -> ShadowLog.getLogsForTag("AsyncHttpRequest").stream()
				.filter(item -> item.msg.startsWith("url加密前：") && item.msg.contains("downloadshare")).count();
		assertTrue(Host.until(() -> coinRequests.call() > 0, 3000));
		Host.pump(500);
		// After a further 500 ms the count must still be 1, so the request was made once and not
		// repeated.
		assertEquals(1L, (long) coinRequests.call());
		shadowOf(app.getPackageManager()).deletePackage("com.example.kingdom");
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.kingdom")));
		assertTrue(Host.until(() -> "安装".equals(button.getText().toString()), 3000));
	}

	@Test
	public void managerPausesResumesWithRangeInstallsAndDeletesAll() throws Exception {
		// Game 1002 is left half written with status 3, and game 1004 is queued with no file or
		// progress yet.
		File match = halfDone(3);
		db.insertDown("http://api.example/apk/com.example.dungeon.apk", "com.example.dungeon", "像素地牢", "角色扮演", "", 8, "1004", "5120", "");
		Activity me = Host.launch(new Intent(app, MeActivity.class));
		me.findViewById(R.id.download_manage).performClick();
		final Activity manage = Host.launch(shadowOf(me).getNextStartedActivity());
		// Both queued games are listed as downloading; the 2.16KB/4.32KB progress is the
		// half-written file from halfDone.
		assertTrue(Host.texts(manage).containsAll(Arrays.asList("共2个正在下载", "消除大作战", "2.16KB/4.32KB", "等待中", "像素地牢", "共0个已下载")));

		manage.findViewById(R.id.total_pause).performClick();
		assertTrue(Host.until(() -> {
			serve();
			return !Host.texts(manage).contains("等待中");
		}, 3000));
		// Resume all; the final file must equal the served APK, which only holds if the second
		// half was appended after the first.
		manage.findViewById(R.id.total_download).performClick();
		assertTrue(until(manage, "共2个已下载"));
		assertTrue(Host.texts(manage).contains("共0个正在下载"));
		assertArrayEquals(apk("com.example.match"), Files.readAllBytes(match.toPath()));

		ListView done = (ListView) manage.findViewById(R.id.downloaded_list);
		Button install = (Button) row(done, R.id.itemTitle, "消除大作战").findViewById(R.id.operate);
		assertEquals("安装", install.getText().toString());
		install.performClick();
		// Install points at the file written in place, not at a copy.
		assertEquals(Uri.fromFile(match), shadowOf(app).getNextStartedActivity().getData());

		manage.findViewById(R.id.total_del).performClick();
		confirm();
		assertTrue(Host.texts(manage).contains("共0个已下载"));
		// Deleting all removes both the file on disk and every database row.
		assertFalse(match.exists());
		assertTrue(db.queryDownloads(0).isEmpty());
	}

	/** A resumed download whose server ignores the range and sends the whole file ends with the file as served. */
	@Test
	public void resumeWhenServerSendsWholeFile() throws Exception {
		// Status 1 marks the download as unfinished, so app.onCreate restarts it, and
		// backend.norange makes the server answer with the whole file.
		File match = halfDone(1);
		System.setProperty("backend.norange", "true");
		try {
			app.onCreate();
			assertTrue(Host.until(() -> {
				serve();
				// Status 5 is the state these tests wait for once a download has completed.
				return db.isDownExsit("1002").getStatus() == 5;
			}, 8000));
		} finally {
			System.clearProperty("backend.norange");
		}
		assertArrayEquals(apk("com.example.match"), Files.readAllBytes(match.toPath()));
	}

	@Test
	public void deleteInManagerRemovesFileAndRow() throws Exception {
		File match = halfDone(3);
		Activity manage = Host.launch(new Intent(app, ActivityDownloadManage.class));
		row((ListView) manage.findViewById(R.id.downloading_list), R.id.itemTitle, "消除大作战").findViewById(R.id.del).performClick();
		confirm();
		// Runs any service start that the delete produced, so the row and file are both gone
		// before the checks.
		serve();
		assertTrue(Host.texts(manage).contains("共0个正在下载"));
		assertFalse(match.exists());
		assertNull(db.isDownExsit("1002"));
	}

	/** A delete confirmed after an earlier row's download finished meanwhile removes the chosen task's row. */
	@Test
	public void deleteAfterAnotherRowFinished() throws Exception {
		halfDone(3);
		db.insertDown("http://api.example/apk/com.example.dungeon.apk", "com.example.dungeon", "像素地牢", "角色扮演", "", 8, "1004", "5120", "");
		// Game 1004 gets progress 0 with status 3 and has no file yet.
		db.updateDownProgress("1004", 0, 3);
		Activity manage = Host.launch(new Intent(app, ActivityDownloadManage.class));
		ListView list = (ListView) manage.findViewById(R.id.downloading_list);
		row(list, R.id.itemTitle, "消除大作战").findViewById(R.id.operate).performClick(); // resumed
		// The delete dialog for 1004 stays open while 1002's resumed download finishes and leaves
		// the downloading list, which shifts the row positions.
		row(list, R.id.itemTitle, "像素地牢").findViewById(R.id.del).performClick();
		assertTrue(until(manage, "共1个正在下载"));
		// Confirming after that shift must still remove 1004, the row that was chosen, and leave
		// 1002 at status 5.
		confirm();
		serve();
		assertTrue(Host.texts(manage).contains("共0个正在下载"));
		assertNull(db.isDownExsit("1004"));
		assertEquals(5, db.isDownExsit("1002").getStatus());
	}

	/** A status for a game below the screen leaves the progress ring of the downloading game on screen to its own download. */
	@Test
	public void offScreenStatusLeavesTheShownRing() throws Exception {
		db.insertDown("http://api.example/apk/com.example.kingdom.apk", "com.example.kingdom", "王国纪元", "策略", "", 12, "1001", "15820", "");
		db.updateFile("1001", 1000, new File(Environment.getExternalStorageDirectory(), "kuaiyou/kingdom.apk").getPath(), 1);
		// Game 1001 is at 250 of 1000 bytes with status 1, and game 1004 is at 500 of 1000 with
		// status 3.
		db.updateDownProgress("1001", 250, 1);
		db.insertDown("http://api.example/apk/com.example.dungeon.apk", "com.example.dungeon", "像素地牢", "角色扮演", "", 8, "1004", "5120", "");
		db.updateFile("1004", 1000, new File(Environment.getExternalStorageDirectory(), "kuaiyou/dungeon.apk").getPath(), 3);
		db.updateDownProgress("1004", 500, 3);
		final Activity home = Host.launch(new Intent(app, ActivityIndex.class));
		assertTrue(Host.until(() -> Host.texts(home).contains("王国纪元"), 8000));
		View ring = row((ListView) home.findViewById(R.id.listview), R.id.sItemTitle, "王国纪元").findViewById(R.id.downprogress);
		app.sendBroadcast(new Intent("setStatus").putExtra("appId", "1001").putExtra("status", 1));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		// 250 of 1000 bytes gives 25 percent, read from the ring's private progress field.
		assertEquals(25, (int) ReflectionHelpers.getField(ring, "progress"));
		app.sendBroadcast(new Intent("setStatus").putExtra("appId", "1004").putExtra("status", 3));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		// The broadcast for 1004, a game with no visible row, must not redraw 1001's ring with
		// 1004's 50 percent.
		assertEquals(25, (int) ReflectionHelpers.getField(ring, "progress"));
	}

	@Test
	public void mobileNetworkNeedsTheSetting() throws Exception {
		network(ConnectivityManager.TYPE_MOBILE);
		// a new download is refused
		final Activity home = Host.launch(new Intent(app, ActivityIndex.class));
		assertTrue(Host.until(() -> Host.texts(home).contains("王国纪元"), 8000));
		row((ListView) home.findViewById(R.id.listview), R.id.sItemTitle, "王国纪元").findViewById(R.id.operate).performClick();
		serve();
		// On a mobile network with the setting off, a new download is refused with this toast.
		assertEquals("当前设置不允许非wifi状态下载", ShadowToast.getTextOfLatestToast());
		assertNull(db.isDownExsit("1001")); // refused: nothing queued

		// an interrupted download resumes at the next start only once 2G/3G downloads are allowed
		File match = halfDone(1);
		app.onCreate();
		// With the setting still off, onCreate starts no service for the interrupted download;
		// peek checks this without consuming the queue.
		assertNull(shadowOf(app).peekNextStartedService());
		// Preference file and key that hold the 2G/3G download setting; commit writes it before
		// onCreate reads it.
		app.getSharedPreferences("com.jalvonex.kuaiyou", Context.MODE_PRIVATE).edit().putBoolean("Allow2G3GDL", true).commit();
		app.onCreate();
		assertTrue(Host.until(() -> {
			serve();
			return db.isDownExsit("1002").getStatus() == 5;
		}, 8000));
		assertArrayEquals(apk("com.example.match"), Files.readAllBytes(match.toPath()));
		serve();
		// The refused game 1001 must not be fetched later either, once the resumed download has
		// ended.
		assertNull(db.isDownExsit("1001")); // nor fetched once the other download ended
	}
}
