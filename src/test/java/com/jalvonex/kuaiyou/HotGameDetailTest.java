package com.jalvonex.kuaiyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dodola.waterfall.PullLoadListView;
import com.jalvonex.kuaiyou.activity.HotGameDetailActivity;
import com.jalvonex.kuaiyou.activity.ShareDialogActivity;

/** J7: the hot game detail (HotGameDetailActivity), opened from a row of the hot games tab. */
@RunWith(RobolectricTestRunner.class)
public class HotGameDetailTest {

	@Before
	public void setUp() {
		backend.BackendServer.start();
	}

	static Activity detail(String title) throws Exception {
		Activity hot = HomeTabTest.tab(HomeTabTest.main(), R.id.menu_hot_game);
		HomeTabTest.row((ListView) hot.findViewById(R.id.listview), title).findViewById(R.id.hot_list_item).performClick();
		final Activity d = Host.launch(shadowOf(hot).getNextStartedActivity());
		assertTrue(Host.until(() -> Host.texts(d).contains("详情"), 8000));
		return d;
	}

	static int count(Activity a, String text) {
		return Collections.frequency(Host.texts(a), text);
	}

	@Test
	public void detailShowsTabsWithEachArticleOnceAndTakesAComment() throws Exception {
		final Activity d = detail("仙侠传说");
		assertTrue(Host.until(() -> Host.texts(d).contains("仙侠传说壁纸"), 5000));
		assertTrue(Host.texts(d).containsAll(Arrays.asList("评论", "攻略", "新闻", "美图", "画面太美了。", "奖励30游票")));
		assertEquals(1, count(d, "仙侠传说职业选择攻略"));
		assertEquals(1, count(d, "仙侠传说开启新服"));

		d.findViewById(R.id.giftbagbtn).performClick();
		assertEquals("ActivityGiftBag appid=2001", HomeTabTest.opened(d, "appid"));

		d.findViewById(R.id.combtn).performClick();
		IntentForResult asked = shadowOf(d).getNextStartedActivityForResult();
		final Activity dialog = Host.launch(asked.intent);
		((EditText) dialog.findViewById(R.id.rccontent)).setText("御剑好评");
		dialog.findViewById(R.id.mBtnYes).performClick();
		assertTrue(Host.until(() -> dialog.isFinishing(), 5000));
		shadowOf(d).receiveResult(asked.intent, shadowOf(dialog).getResultCode(), null);
		assertTrue(Host.until(() -> Host.texts(d).contains("御剑好评"), 5000));
		d.findViewById(R.id.sharebtn).performClick();
	}

	/** Tabs follow the detail's lists (empty ones and a zero picture count are left out); a pulled tab shows its page once. */
	@Test
	public void tabsFollowTheDataAndARefreshedTabDoesNotRepeat() throws Exception {
		final Activity d = detail("三国战记");
		assertTrue(Host.until(() -> count(d, "三国战记评测") == 1, 5000));
		for (String absent : new String[] { "攻略", "新闻", "美图", "八卦" }) {
			assertFalse(absent, Host.texts(d).contains(absent));
		}
		assertEquals(View.GONE, d.findViewById(R.id.giftbagbtn).getVisibility());

		PullLoadListView tab = list(d.getWindow().getDecorView(), "三国战记评测");
		long t = SystemClock.uptimeMillis();
		tab.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		tab.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 400, 0));
		tab.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 400, 0));
		assertTrue(Host.texts(d).contains("正在加载..."));
		assertTrue(Host.until(() -> !Host.texts(d).contains("正在加载..."), 5000));
		assertEquals(1, count(d, "三国战记评测"));
	}

	/** A tab whose one page was short pages on once a pull brings a full page; a failed page is asked again; a pulled tab scrolls before its reply. */
	@SuppressWarnings("unchecked")
	@Test
	public void pulledTabPagesOn() throws Exception {
		final Activity d = detail("三国战记");
		assertTrue(Host.until(() -> count(d, "三国战记评测") == 1, 5000));
		final PullLoadListView tab = list(d.getWindow().getDecorView(), "三国战记评测");
		assertEquals(View.GONE, GameDetailTest.footer(tab).getVisibility());
		List<Map<String, Object>> added = GameDetailTest.addArticles(3950, "2002", 2L, "三国战记评测");
		try {
			GameDetailTest.pull(tab);
			assertTrue(Host.until(() -> GameDetailTest.rows(tab) == 10, 5000));
			assertEquals(View.VISIBLE, GameDetailTest.footer(tab).getVisibility());
			GameDetailTest.loadMoreOffline(tab);
			GameDetailTest.footer(tab).performClick();
			assertTrue(Host.until(() -> GameDetailTest.rows(tab) == 13, 5000));

			GameDetailTest.pull(tab);
			GameDetailTest.scroll(tab);
			assertTrue(Host.until(() -> GameDetailTest.rows(tab) == 10, 5000));
		} finally {
			GameDetailTest.removeArticles(added);
		}
	}

	/** The comment tab's placeholder, tapped after a comment was added elsewhere, fetches the detail again. */
	@Test
	public void emptyCommentTabRetriesAndShowsTheNewComment() throws Exception {
		final Activity d = detail("三国战记");
		assertTrue(Host.until(() -> Host.texts(d).contains("暂无内容，点击重试"), 5000));
		Activity dialog = Host.launch(new Intent(d, ShareDialogActivity.class)
				.putExtra("appid", "2002").putExtra("replyid", ""));
		((EditText) dialog.findViewById(R.id.rccontent)).setText("排兵布阵很有意思");
		dialog.findViewById(R.id.mBtnYes).performClick();
		assertTrue(Host.until(dialog::isFinishing, 5000));

		((View) GameDetailTest.withText(d.getWindow().getDecorView(), "暂无内容，点击重试").getParent()).performClick();
		assertTrue(Host.until(() -> Host.texts(d).contains("排兵布阵很有意思"), 5000));
	}

	static Intent open(String appid) {
		return new Intent(RuntimeEnvironment.getApplication(), HotGameDetailActivity.class).putExtra("appid", appid);
	}

	/** Replies lacking fields (left out by the stand-in): without the detail the screen offers a retry; without some lists it shows the tabs that it has. */
	@Test
	public void replyLackingFields() throws Exception {
		System.setProperty("backend.omit", "content");
		try {
			final Activity d = Host.launch(open("2001"));
			assertTrue(Host.until(() -> Host.texts(d).contains("加载失败"), 5000));
			System.setProperty("backend.omit", "gossips,imggroupcount");
			((View) ReflectionHelpers.getField(d, "reload")).performClick();
			assertTrue(Host.until(() -> Host.texts(d).contains("仙侠传说职业选择攻略"), 8000));
			assertTrue(Host.texts(d).containsAll(Arrays.asList("详情", "评论", "攻略", "新闻")));
			assertFalse(Host.texts(d).contains("美图"));
		} finally {
			System.clearProperty("backend.omit");
		}
	}

	/** The detail request failing (no network): the screen offers a retry, share waits for the detail, and the retry loads it. */
	@Test
	public void failedDetailOffersRetry() throws Exception {
		System.setProperty("backend.offline", "true");
		final Activity d;
		try {
			d = Host.launch(open("2001"));
			assertTrue(Host.until(() -> Host.texts(d).contains("加载失败"), 5000));
			assertEquals(View.GONE, ((View) ReflectionHelpers.getField(d, "loading")).getVisibility());
			d.findViewById(R.id.sharebtn).performClick();
		} finally {
			System.clearProperty("backend.offline");
		}
		((View) ReflectionHelpers.getField(d, "reload")).performClick();
		assertTrue(Host.until(() -> Host.texts(d).contains("仙侠传说职业选择攻略"), 8000));
		assertTrue(Host.texts(d).containsAll(Arrays.asList("攻略", "新闻", "美图")));
	}

	/** Leaving the detail before its reply arrives (the stand-in answers once the screen is gone). */
	@Test
	public void leftBeforeTheReply() throws Exception {
		ActivityController<HotGameDetailActivity> c = Robolectric.buildActivity(HotGameDetailActivity.class, open("2001"));
		synchronized (backend.BackendServer.class) {
			c.setup();
			c.get().findViewById(R.id.back).performClick();
			c.pause().stop().destroy();
		}
		Host.pump(1000);
	}

	/** The article list that shows the text (the innermost view group holding it, seen from v). */
	static PullLoadListView list(View v, String text) {
		PullLoadListView found = null;
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			for (View p = v; p != null && found == null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
				found = p instanceof PullLoadListView ? (PullLoadListView) p : null;
			}
		}
		for (int i = 0; v instanceof ViewGroup && found == null && i < ((ViewGroup) v).getChildCount(); i++) {
			found = list(((ViewGroup) v).getChildAt(i), text);
		}
		return found;
	}
}
