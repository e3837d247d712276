package com.jalvonex.kuaiyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvonex.kuaiyou.database.DatabaseOperator;

/** J14: the Me tab (MeActivity); also the home tab's share entry and the download manager. */
@RunWith(RobolectricTestRunner.class)
public class MeTest {

	@Before
	public void setUp() {
		backend.BackendServer.start();
	}

	static String uid() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("com.jalvonex.kuaiyou", 0).getString("uid", "");
	}

	/** The Me tab once its user and update list have arrived. */
	static Activity me() throws Exception {
		final Activity me = HomeTabTest.tab(HomeTabTest.main(), R.id.menu_me);
		assertTrue(Host.until(() -> text(me, R.id.gold).endsWith("游票") && me.findViewById(R.id.loading).getVisibility() == View.GONE, 8000));
		return me;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Clicks the view; gives the screen that this opens (null if none). */
	static Intent click(View v) {
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
		}
		v.performClick();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static String screen(Intent i) {
		return i.getComponent().getShortClassName().replace(".activity.", "");
	}

	static void install(String pkg, int versionCode) {
		PackageInfo p = new PackageInfo();
		p.packageName = pkg;
		p.versionCode = versionCode;
		p.versionName = "v" + versionCode;
		p.applicationInfo = new ApplicationInfo();
		p.applicationInfo.packageName = pkg;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(p);
	}

	/** The app ids of the download service starts since the last call. */
	static List<String> downloads() {
		List<String> ids = new ArrayList<String>();
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;) {
			ids.add(i.getStringExtra("appId") + "/" + i.getIntExtra("flag", 0));
		}
		return ids;
	}

	@Test
	public void meTabShowsUserAndUpdatesOfInstalledGames() throws Exception {
		install("com.example.kingdom", 10);
		install("com.example.match", 5); // up to date: not listed
		install("com.example.dungeon", 7);
		DatabaseOperator.getInstance(RuntimeEnvironment.getApplication()).delIgnoreUpdate("com.example.dungeon");
		Activity me = me();
		List<String> texts = Host.texts(me);
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("快游玩家" + uid(), "100游票", "共2款游戏可更新")));
		assertFalse(texts.toString(), texts.contains("消除大作战"));
		ListView list = (ListView) me.findViewById(R.id.updateList);
		View kingdom = DownloadsTest.row(list, R.id.sItemTitle, "王国纪元");
		int i = texts.indexOf("王国纪元");
		assertEquals("[更新, 王国纪元, 当前版本：v10, 最新版本：1.2.0]", texts.subList(i - 1, i + 3).toString());

		// sign in: the stand-in adds 10 coins
		me.findViewById(R.id.sign_in).performClick();
		assertTrue(Host.until(() -> text(me, R.id.gold).equals("110游票"), 5000));

		// expand and collapse a row
		View operation = kingdom.findViewById(R.id.operation);
		kingdom.findViewById(R.id.detail).performClick();
		Host.pump(500);
		assertEquals(View.VISIBLE, operation.getVisibility());
		kingdom.findViewById(R.id.detail).performClick();
		assertTrue(Host.until(() -> operation.getVisibility() == View.GONE, 2000));

		// update one, update all (flag 1 = new download)
		downloads();
		kingdom.findViewById(R.id.operate).performClick();
		assertEquals("[1001/1]", downloads().toString());
		me.findViewById(R.id.total_update).performClick();
		assertEquals(new java.util.HashSet<String>(Arrays.asList("1001/1", "1004/1")), new java.util.HashSet<String>(downloads()));

		// uninstall asks the system to remove the row's package
		assertEquals("package:com.example.kingdom", click(kingdom.findViewById(R.id.uninstall)).getDataString());

		// ignore a row: it leaves the list and shows in the ignore list
		DownloadsTest.row(list, R.id.sItemTitle, "像素地牢").findViewById(R.id.ignore).performClick();
		Host.pump(200);
		assertTrue(Host.texts(me).contains("共1款游戏可更新") && !Host.texts(me).contains("像素地牢"));
		Activity ignored = Host.launch(click(me.findViewById(R.id.ignoreList)));
		assertTrue(Host.until(() -> Host.texts(ignored).contains("像素地牢"), 3000));
		DatabaseOperator.getInstance(me).delIgnoreUpdate("com.example.dungeon");

		// the other entries
		assertEquals("SetUpActivity", screen(click(me.findViewById(R.id.setting))));
		assertEquals("ActivityCenter", screen(click(me.findViewById(R.id.activity_center))));
		assertEquals("ImproveInfoActivity", screen(click(me.findViewById(R.id.enter_mydetail))));
		Intent detail = click(DownloadsTest.row(list, R.id.sItemTitle, "王国纪元").findViewById(R.id.content));
		assertEquals("HomeGameDetailActivity 1001", screen(detail) + " " + detail.getStringExtra("appid"));
	}

	/** A slow server: the Me tab shows at once, loading, and fills its update list when the reply comes. */
	@Test
	public void slowUpdateListLeavesTheScreenFree() throws Exception {
		TabActivity main = HomeTabTest.main();
		final CountDownLatch busy = new CountDownLatch(1), answer = new CountDownLatch(1);
		new Thread(() -> {
			synchronized (backend.BackendServer.class) { // the stand-in answers nothing until told (10 s at most)
				busy.countDown();
				try {
					answer.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
			}
		}).start();
		busy.await();
		final Activity me;
		try {
			me = HomeTabTest.tab(main, R.id.menu_me);
			assertEquals(View.VISIBLE, me.findViewById(R.id.loading).getVisibility());
		} finally {
			answer.countDown();
		}
		assertTrue(Host.until(() -> me.findViewById(R.id.loading).getVisibility() == View.GONE, 8000));
	}

	/** A second sign-in the same day: the stand-in refuses, the screen says so and the coins stay. */
	@Test
	public void secondSignInIsRefused() throws Exception {
		final Activity me = me();
		me.findViewById(R.id.sign_in).performClick();
		assertTrue(Host.until(() -> text(me, R.id.gold).equals("110游票"), 5000));
		me.findViewById(R.id.sign_in).performClick();
		assertTrue(Host.until(() -> "今天已经签到过了".equals(ShadowToast.getTextOfLatestToast()), 5000));
		Host.pump(300);
		assertEquals("110游票", text(me, R.id.gold));
	}

	/** The Me tab opens the download manager with its two lists. */
	@Test
	public void downloadManagerOpensWithTwoLists() throws Exception {
		Activity me = me();
		Activity manage = Host.launch(click(me.findViewById(R.id.download_manage)));
		Host.pump(300);
		assertTrue(Host.texts(manage).containsAll(Arrays.asList("正在下载", "已下载")));
		assertTrue(manage.findViewById(R.id.downloading_list) instanceof ListView);
		assertTrue(manage.findViewById(R.id.downloaded_list) instanceof ListView);
	}

	/** The home tab's share entry opens the share screen (issue 6); sharing runs through the stand-in. */
	@Test
	public void homeShareEntryOpensShareScreen() throws Exception {
		final Activity home = HomeTabTest.tab(HomeTabTest.main(), R.id.menu_index);
		assertTrue(Host.until(() -> home.findViewById(R.id.player_share) != null, 5000));
		Intent share = click(home.findViewById(R.id.player_share));
		assertEquals("ShareGamesActivity", screen(share));
		Activity screen = Host.launch(share);
		screen.findViewById(R.id.want_share).performClick();
		Host.pump(200);
		assertFalse(screen.isFinishing());
	}
}
