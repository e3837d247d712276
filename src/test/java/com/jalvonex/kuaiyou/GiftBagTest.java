package com.jalvonex.kuaiyou;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvonex.kuaiyou.activity.ActivityGiftBag;
import com.jalvonex.kuaiyou.activity.ActivityIndex;
import com.jalvonex.kuaiyou.activity.IndexActivity;
import com.jalvonex.kuaiyou.constant.Constants;

/** J11: gift bags (ActivityGiftBag), from the home tab's gift entry and from a game's details. */
@RunWith(RobolectricTestRunner.class)
public class GiftBagTest {
	Application app;

	@Before
	public void setUp() throws Exception {
		backend.BackendServer.start();
		app = RuntimeEnvironment.getApplication();
		// A new user (100 coins), made by the splash on this first run.
		Constants.firstUser.aid = null;
		Host.launch(new Intent(app, IndexActivity.class));
		assertTrue(Host.until(() -> Constants.firstUser.aid != null && !Constants.firstUser.aid.isEmpty(), 8000));
		while (shadowOf(app).getNextStartedActivity() != null) {
		}
	}

	/** Opens the gift bag screen and waits for its list and coin count. */
	static Activity open(Intent intent) throws Exception {
		final Activity gift = Host.launch(intent);
		assertTrue(Host.until(() -> coins(gift).length() > 0 && ((ListView) gift.findViewById(R.id.listview)).getCount() > 2, 8000));
		return gift;
	}

	static String coins(Activity gift) {
		TextView coins = (TextView) gift.findViewById(R.id.yp_counts);
		return coins == null ? "" : coins.getText().toString();
	}

	/** The row of the list that shows the title, or null. */
	static View row(ListView list, String title) {
		for (int i = 0; i < list.getChildCount(); i++) {
			View t = list.getChildAt(i).findViewById(R.id.sItemTitle);
			if (t != null && title.equals(((TextView) t).getText().toString())) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	/** Taps the exchange button of the gift and confirms; gives the toast. */
	String exchange(Activity gift, String name) throws Exception {
		ShadowToast.reset();
		row((ListView) gift.findViewById(R.id.listview), name).findViewById(R.id.dhbtn).performClick();
		AlertDialog dlg = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		dlg.getWindow().findViewById(R.id.btn_ok).performClick();
		assertTrue(Host.until(() -> ShadowToast.getTextOfLatestToast() != null, 8000));
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void exchangeFromTheHomeTab() throws Exception {
		Activity home = Host.launch(new Intent(app, ActivityIndex.class));
		home.findViewById(R.id.game_giftbag).performClick();
		Activity gift = open(shadowOf(home).getNextStartedActivity());
		assertEquals("100", coins(gift));
		assertTrue(Host.texts(gift).containsAll(List.of("礼包列表", "我的礼包(0)", "王国纪元新手礼包", "极速赛车豪华礼包")));

		assertEquals("兑换成功", exchange(gift, "王国纪元新手礼包"));
		assertTrue(gift.isFinishing());
		final Activity again = open(shadowOf(app).getNextStartedActivity());
		assertTrue(Host.until(() -> Host.texts(again).contains("我的礼包(1)"), 8000));
		assertEquals("50", coins(again));
		assertEquals(1, ((ViewPager) again.findViewById(R.id.viewPager)).getCurrentItem());
		final ListView mine = (ListView) ((ViewGroup) ((ViewPager) again.findViewById(R.id.viewPager)).getChildAt(1)).findViewById(R.id.listview);
		assertTrue(Host.until(() -> row(mine, "王国纪元新手礼包") != null, 8000));
		String code = Host.texts(again).stream().filter(t -> t.startsWith("兑换码：KY5001-")).findFirst().get();

		// The code is copied; a pull on my gift bags reloads them and closes its header.
		row(mine, "王国纪元新手礼包").findViewById(R.id.copy_code_btn).performClick();
		assertEquals(code.substring(4), ((android.text.ClipboardManager) app.getSystemService("clipboard")).getText().toString());
		GameDetailTest.pull(mine);
		final TextView header = (TextView) ((ViewGroup) mine.getChildAt(0)).getChildAt(0);
		assertEquals("正在加载...", header.getText().toString());
		assertTrue(Host.until(() -> header.getText().toString().equals("下拉刷新"), 8000));
	}

	/** The server refuses the user (not logged in): the tabs and the gift bags still show. */
	@Test
	public void refusedUserStillSeesGiftBags() throws Exception {
		Constants.firstUser.aid = "0";
		final Activity gift = Host.launch(new Intent(app, ActivityGiftBag.class));
		assertTrue(Host.until(() -> Host.texts(gift).containsAll(List.of("礼包列表", "我的礼包", "王国纪元新手礼包")), 8000));
	}

	/** My gift bags that failed to load offer a retry, and the retry loads them. */
	@Test
	public void myGiftBagsRetry() throws Exception {
		System.setProperty("backend.offline", "true");
		final View mine;
		try {
			Activity gift = Host.launch(new Intent(app, ActivityGiftBag.class));
			final ViewPager pager = (ViewPager) gift.findViewById(R.id.viewPager);
			assertTrue(Host.until(() -> pager.getChildCount() == 2, 8000));
			mine = pager.getChildAt(1);
			assertTrue(Host.until(() -> mine.findViewById(R.id.reload).getVisibility() == View.VISIBLE, 8000));
		} finally {
			System.clearProperty("backend.offline");
		}
		mine.findViewById(R.id.reload).performClick();
		assertTrue(Host.until(() -> mine.findViewById(R.id.loading).getVisibility() == View.GONE, 8000));
		assertEquals(View.GONE, mine.findViewById(R.id.reload).getVisibility());
	}

	/** Opened from a game's details (with its appid): only its gift bags, also after an exchange; too few coins refused. */
	@Test
	public void gameGiftBags() throws Exception {
		Activity xianxia = open(new Intent(app, ActivityGiftBag.class).putExtra("appid", "2001"));
		assertTrue(Host.texts(xianxia).contains("仙侠传说开服礼包"));
		assertNull(row((ListView) xianxia.findViewById(R.id.listview), "王国纪元新手礼包"));
		assertEquals("亲，你游票不够哦", exchange(xianxia, "仙侠传说开服礼包"));
		assertNull(shadowOf(app).getNextStartedActivity());

		Activity kingdom = open(new Intent(app, ActivityGiftBag.class).putExtra("appid", "1001"));
		assertEquals("兑换成功", exchange(kingdom, "王国纪元新手礼包"));
		final Activity again = open(shadowOf(app).getNextStartedActivity());
		assertTrue(Host.until(() -> Host.texts(again).contains("我的礼包(1)"), 8000));
		assertNull(row((ListView) again.findViewById(R.id.listview), "极速赛车豪华礼包"));
	}
}
