package com.jalvonex.kuaiyou;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvonex.kuaiyou.activity.ActivityGiftBag;
import com.jalvonex.kuaiyou.activity.ActivityIndex;
import com.jalvonex.kuaiyou.activity.HomeGameDetailActivity;
import com.jalvonex.kuaiyou.activity.HomeInforMoreActivity;
import com.jalvonex.kuaiyou.activity.ShareDialogActivity;

/** J6: game detail opened from the home list, with its comments, score, resources and gift bag. */
@RunWith(RobolectricTestRunner.class)
public class GameDetailTest {
	Context app;

	@Before
	public void setUp() {
		backend.BackendServer.start();
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void detailFromHomeList() throws Exception {
		String uid = WebPagesTest.newUser(app).getString("uid");
		final Activity home = Host.launch(new Intent(app, ActivityIndex.class));
		assertTrue(Host.until(() -> home.findViewById(R.id.itembg) != null, 5000));
		home.findViewById(R.id.itembg).performClick(); // the first game: 王国纪元 (1001)
		final Activity detail = open(home);
		assertTrue(Host.until(() -> Host.texts(detail).containsAll(List.of("王国纪元", "15820次下载", "奖励20游票", "王国纪元评测：策略与社交并重")), 5000));

		detail.findViewById(R.id.star4).performClick();
		assertTrue(Host.until(() -> "提交成功".equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertEquals(4, ((Map<?, ?>) backend("userScores")).get(uid + "/1001"));

		comment(detail, R.id.dwtv, "第一条评论");
		assertTrue(Host.until(() -> Host.texts(detail).contains("第一条评论"), 5000));
		assertTrue(Host.until(() -> !GuideTest.inSetToast(ShareDialogActivity.class), 3000)); // the send thread ends
		comment(detail, R.id.replybtn, "同意"); // the newest comment's reply button: the one just sent
		assertTrue(Host.until(() -> Host.texts(detail).contains("同意"), 5000));
		assertEquals("第一条评论", Host.texts(detail).get(Host.texts(detail).indexOf("同意") + 2)); // its reply block

		detail.findViewById(R.id.gameimage).performClick();
		final Activity shots = open(detail);
		assertTrue(Host.until(() -> Host.texts(shots).contains("1/3"), 5000));
		detail.findViewById(R.id.news_more).performClick();
		final Activity more = open(detail);
		assertTrue(Host.until(() -> Host.texts(more).contains("王国纪元新版本上线"), 5000));
		assertEquals("新闻", ((TextView) more.findViewById(R.id.title)).getText().toString());
		detail.findViewById(R.id.giftbagbtn).performClick();
		Intent gift = shadowOf(detail).getNextStartedActivity();
		assertEquals(ActivityGiftBag.class.getName(), gift.getComponent().getClassName());
		assertEquals("1001", gift.getStringExtra("appid"));
	}

	/** Comments come 5 a page; the footer asks for more until a short page, which says there is no more. */
	@Test
	public void commentsPageByPage() throws Exception {
		final Activity detail = commented("1004", "评论", 12);
		final ListView list = commentList(detail, "评论12");
		assertEquals(5, rows(list));
		TextView more = footer(list);
		assertEquals("查看更多", more.getText().toString());
		more.performClick(); // the footer, once scrolled to
		assertTrue(Host.until(() -> rows(list) == 10, 5000));
		assertNotEquals("没有更多数据了", ShadowToast.getTextOfLatestToast());
		more.performClick();
		assertTrue(Host.until(() -> rows(list) == 12, 5000));
		assertEquals("没有更多数据了", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, more.getVisibility());
	}

	/** Offline the details never come: share does nothing and the screen stays; back online, the retry shows them. */
	@Test
	public void shareWithoutDetailsThenRetry() throws Exception {
		final Activity detail;
		final View reload;
		System.setProperty("backend.offline", "true");
		try {
			detail = Host.launch(new Intent(app, HomeGameDetailActivity.class).putExtra("appid", "1001"));
			Host.pump(500);
			detail.findViewById(R.id.sharetv).performClick();
			assertFalse(detail.isFinishing());
			reload = detail.findViewById(R.id.reload);
			assertTrue(Host.until(() -> reload.getVisibility() == View.VISIBLE, 5000));
		} finally {
			System.clearProperty("backend.offline");
		}
		reload.performClick();
		assertTrue(Host.until(() -> Host.texts(detail).containsAll(List.of("15820次下载", "王国纪元评测：策略与社交并重")), 5000));
		assertFalse(Host.texts(detail).contains("加载失败，点击重试")); // no tab keeps its retry panel
	}

	/** A page of comments whose list comes as an empty string (blanked by the stand-in) ends the list; a pull clears the rows until the first page comes. */
	@Test
	public void commentsBlankPageAndRefresh() throws Exception {
		final Activity detail = commented("1003", "赛道", 6);
		final ListView list = commentList(detail, "赛道6");
		System.setProperty("backend.blank", "list");
		try {
			footer(list).performClick();
			assertTrue(Host.until(() -> "没有更多数据了".equals(ShadowToast.getTextOfLatestToast()), 5000));
		} finally {
			System.clearProperty("backend.blank");
		}
		assertEquals(5, rows(list));

		synchronized (backend.BackendServer.class) { // the stand-in holds the reply meanwhile
			pull(list);
			Host.pump(300);
			assertFalse(Host.texts(detail).contains("赛道6"));
		}
		assertTrue(Host.until(() -> Host.texts(detail).contains("赛道6"), 5000));
	}

	/** A game's news, a short page until more are added: a pull brings a full page and pages on, a failed page is asked again, a pulled list scrolls before its reply. */
	@SuppressWarnings("unchecked")
	@Test
	public void moreNewsPagesOn() throws Exception {
		Activity more = Host.launch(new Intent(app, HomeInforMoreActivity.class).putExtra("appid", "1001").putExtra("type", "1").putExtra("titlename", "新闻"));
		final ListView list = (ListView) more.findViewById(R.id.listview);
		assertTrue(Host.until(() -> rows(list) == 1, 5000));
		assertEquals(View.GONE, footer(list).getVisibility());
		List<Map<String, Object>> added = addArticles(3970, "1001", 1L, "王国纪元快讯");
		try {
			pull(list);
			assertTrue(Host.until(() -> rows(list) == 10, 5000));
			assertEquals(View.VISIBLE, footer(list).getVisibility());
			loadMoreOffline(list);
			footer(list).performClick();
			assertTrue(Host.until(() -> rows(list) == 13, 5000));

			pull(list);
			scroll(list);
			assertTrue(Host.until(() -> rows(list) == 10, 5000));
		} finally {
			removeArticles(added);
		}
	}

	/** A detail fetched again (the empty comment tab's retry) and then left keeps no status receiver and no poll running. */
	@Test
	public void leftDetailReleasesItsReceiversAndPoll() throws Exception {
		WebPagesTest.newUser(app);
		ActivityController<HomeGameDetailActivity> screen = Robolectric.buildActivity(HomeGameDetailActivity.class,
				new Intent(app, HomeGameDetailActivity.class).putExtra("appid", "1002")).create().start().postCreate(null).resume();
		final Activity detail = screen.get();
		View decor = detail.getWindow().getDecorView(); // laid out as Host.launch does
		ReflectionHelpers.setField(Activity.class, detail, "mDecor", decor);
		ReflectionHelpers.callInstanceMethod(Activity.class, detail, "makeVisible");
		ReflectionHelpers.callInstanceMethod(decor.getParent(), "doTraversal");
		assertTrue(Host.until(() -> withText(decor, "暂无内容，点击重试") != null, 5000));
		((View) withText(decor, "暂无内容，点击重试").getParent()).performClick();
		Host.pump(1500);

		screen.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
		assertTrue(shadowOf((Application) app).getRegisteredReceivers().isEmpty());
	}

	/** Sends a comment through the dialog that the view opens, and hands its result back as the host does. */
	static void comment(Activity detail, int view, String text) throws Exception {
		detail.findViewById(view).performClick();
		IntentForResult ask = shadowOf(detail).getNextStartedActivityForResult();
		Activity dialog = Host.launch(ask.intent);
		((EditText) dialog.findViewById(R.id.rccontent)).setText(text);
		dialog.findViewById(R.id.mBtnYes).performClick();
		assertTrue(Host.until(dialog::isFinishing, 5000));
		shadowOf(detail).receiveResult(ask.intent, shadowOf(dialog).getResultCode(), null);
	}

	/** The load-more text at the end of a pulled list. */
	static TextView footer(ListView list) {
		HeaderViewListAdapter rows = (HeaderViewListAdapter) list.getAdapter();
		return (TextView) ((ViewGroup) rows.getView(rows.getHeadersCount() + rows(list), null, list)).getChildAt(0);
	}

	static int rows(ListView list) {
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}

	/** As a new user, comments text1 to textn on the game through its comment dialog; gives its details once the last one shows. */
	Activity commented(String appid, final String text, final int n) throws Exception {
		WebPagesTest.newUser(app);
		for (int i = 1; i <= n; i++) {
			Activity dialog = Host.launch(new Intent(app, ShareDialogActivity.class).putExtra("appid", appid).putExtra("replyid", ""));
			((EditText) dialog.findViewById(R.id.rccontent)).setText(text + i);
			dialog.findViewById(R.id.mBtnYes).performClick();
			assertTrue(Host.until(dialog::isFinishing, 5000));
		}
		final Activity detail = Host.launch(new Intent(app, HomeGameDetailActivity.class).putExtra("appid", appid));
		assertTrue(Host.until(() -> Host.texts(detail).contains(text + n), 5000));
		return detail;
	}

	/** The comment list that shows the text. */
	static ListView commentList(Activity detail, String text) {
		View row = withText(detail.getWindow().getDecorView(), text);
		while (!(row instanceof ListView)) {
			row = (View) row.getParent();
		}
		return (ListView) row;
	}

	/** Starts the screen that an activity opened. */
	static Activity open(Activity from) throws Exception {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull(next);
		return Host.launch(next);
	}


	/** The first shown TextView with this text under root, or null. */
	static View withText(View root, String text) {
		if (!root.isShown()) {
			return null;
		}
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return root;
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View found = withText(((ViewGroup) root).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** A finger pulling the view down by 400 px. */
	static void pull(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		for (int i = 1; i <= 10; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 50, 10 + 40 * i, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 50, 410, 0));
	}

	/** A finger scrolling the list's rows up, from its bottom to its top. */
	static void scroll(View v) {
		long t = SystemClock.uptimeMillis();
		int h = v.getHeight();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, h - 10, 0));
		for (int i = 1; i <= 10; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 50, h - 10 - (h - 20) * i / 10, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 50, 10, 0));
	}

	/** Adds twelve articles (title1 to title12) of a kind for a game to the stand-in; gives them for removeArticles. */
	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> addArticles(int firstId, String appid, long kind, String title) throws Exception {
		List<Map<String, Object>> added = new ArrayList<>();
		for (int i = 1; i <= 12; i++) {
			Map<String, Object> a = new LinkedHashMap<>();
			a.put("articleid", String.valueOf(firstId + i));
			a.put("appid", appid);
			a.put("kind", kind);
			a.put("title", title + i);
			a.put("summary", "第" + i + "篇");
			a.put("content", "内容" + i);
			added.add(a);
		}
		synchronized (backend.BackendServer.class) {
			((List<Map<String, Object>>) backend("articles")).addAll(added);
		}
		return added;
	}

	@SuppressWarnings("unchecked")
	static void removeArticles(List<Map<String, Object>> added) throws Exception {
		synchronized (backend.BackendServer.class) {
			((List<Map<String, Object>>) backend("articles")).removeAll(added);
		}
	}

	/** Taps the list's footer while the network is down: the page fails and the footer is offered again. */
	static void loadMoreOffline(final ListView list) throws Exception {
		System.setProperty("backend.offline", "true");
		try {
			footer(list).performClick();
			assertTrue(Host.until(() -> "查看更多".equals(footer(list).getText().toString()), 5000));
		} finally {
			System.clearProperty("backend.offline");
		}
	}

	/** A field of the backend stand-in: what it stored. */
	static Object backend(String name) throws Exception {
		Field f = backend.BackendServer.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}
}
