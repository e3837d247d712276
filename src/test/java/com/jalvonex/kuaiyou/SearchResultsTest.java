/*
 * Exercises the search results screen and its "more" screens, starting from the search tab that
 * setUp launches. results() types the keyword, clicks search, launches the recorded results
 * activity and waits until its loading view is gone; more() taps "more" on the section whose title
 * starts with the given text and launches the screen it opens; titles() collects one text per list
 * row. The tests check section titles, counts and "more" links by number of matches, the
 * statistics lines logged for each kind of result, pull refresh and load-more on the "more" lists,
 * offline and busy failures, and the id extras that row taps pass on.
 */
package com.jalvonex.kuaiyou;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvonex.kuaiyou.activity.ActivitySearch;

/** J13: search results (SearchRelActivity) and their "more" screens. */
@RunWith(RobolectricTestRunner.class)
public class SearchResultsTest {
	Application app;
	/**
	 * A fresh search tab for each test; results() searches from it again on every call.
	 */
	Activity search;

	@Before
	public void setUp() throws Exception {
		backend.BackendServer.start();
		app = RuntimeEnvironment.getApplication();
		search = Host.launch(new Intent(app, ActivitySearch.class));
	}

	/** Searches the keyword from the search tab; gives the results screen once it has loaded. */
	Activity results(String keyword) throws Exception {
		((EditText) search.findViewById(R.id.search_text)).setText(keyword);
		search.findViewById(R.id.search_button).performClick();
		// The click only records the started intent; Host.launch actually starts the results
		// screen.
		final Activity rel = Host.launch(shadowOf(search).getNextStartedActivity());
		assertTrue(Host.until(() -> rel.findViewById(R.id.loading).getVisibility() == View.GONE, 8000));
		return rel;
	}

	/** Taps "more" of the section whose title starts with the text; gives the opened screen. */
	static Activity more(Activity rel, String title) throws Exception {
		// result_layout holds one child per section; titles are matched by prefix because some end
		// in a count such as "(4)", and every matching section is clicked.
		ViewGroup sections = (ViewGroup) rel.findViewById(R.id.result_layout);
		for (int i = 0; i < sections.getChildCount(); i++) {
			View section = sections.getChildAt(i);
			if (((TextView) section.findViewById(R.id.search_rel_title)).getText().toString().startsWith(title)) {
				section.findViewById(R.id.search_more).performClick();
			}
		}
		return Host.launch(shadowOf(rel).getNextStartedActivity());
	}

	/** The texts of the view with the id in each row of the list. */
	static List<String> titles(ViewGroup list, int id) {
		// Rows without a view of that id, such as the pull header, are skipped.
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View t = list.getChildAt(i).findViewById(id);
			if (t != null) {
				out.add(((TextView) t).getText().toString());
			}
		}
		return out;
	}

	@Test
	public void resultsAndMoreNews() throws Exception {
		// Cleared first, so only report lines logged by this search count.
		ShadowLog.clear();
		Activity rel = results("王国");
		List<String> texts = Host.texts(rel);
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("“王国”的相关游戏", "王国纪元", "“王国”的相关资讯(4)",
				"王国纪元新版本上线", "“王国”的相关图片", "王国纪元精美截图")));
		// Only the news section has more than two matches (4), so it alone shows a count and a
		// "more" link.
		assertEquals(1, texts.stream().filter("查看更多"::equals).count());
		// The first result of each kind is reported.
		for (int id : new int[] { R.string.statistical_hot_search_terms_apk_success,
				R.string.statistical_hot_search_terms_news_success, R.string.statistical_hot_search_terms_img_success }) {
			final String logged = app.getString(id);
			assertTrue(logged, Host.until(() -> ShadowLog.getLogsForTag("SearchRelActivity").stream().anyMatch(l -> l.msg.equals(logged)), 8000));
		}

		final Activity news = more(rel, "“王国”的相关资讯");
		final ListView list = (ListView) news.findViewById(R.id.listview_searchapk);
		final List<String> four = Arrays.asList("王国纪元新版本上线", "王国纪元评测：策略与社交并重", "王国纪元新手攻略", "王国纪元的开发趣事");
		assertTrue(Host.until(() -> titles(list, R.id.sItemTitle).equals(four), 8000));
		assertTrue(Host.texts(news).contains("相关资讯(4)"));
		assertFalse(Host.texts(news).contains("查看更多")); // all on one page: no load more
		GameDetailTest.pull(list);
		// The pull header is the first child of the list's first row.
		final TextView header = (TextView) ((ViewGroup) list.getChildAt(0)).getChildAt(0);
		// Right after the pull the header shows loading; once the reply arrives it goes back to
		// "下拉刷新" and the four titles are unchanged.
		assertEquals("正在加载...", header.getText().toString());
		assertTrue(Host.until(() -> header.getText().toString().equals("下拉刷新"), 8000));
		assertEquals(four, titles(list, R.id.sItemTitle));
		System.setProperty("backend.offline", "true"); // a pull that fails closes its header too
		try {
			GameDetailTest.pull(list);
			assertTrue(Host.until(() -> header.getText().toString().equals("下拉刷新"), 8000));
		} finally {
			System.clearProperty("backend.offline");
		}
		// Child 0 is the pull header, so child 3 is the third title.
		list.getChildAt(3).performClick();
		assertEquals("3003", shadowOf(news).getNextStartedActivity().getStringExtra("articleid"));
	}

	/** Sections by count (more than 2: count and "more"; 1-2: neither; none: not shown), long keywords shortened; the apps list pulled without network. */
	@Test
	public void sectionsAndMoreApps() throws Exception {
		Activity rel = results("战");
		// Three games give a count and "more"; few news give neither; no pictures leave that
		// section out.
		assertTrue(Host.texts(rel).containsAll(Arrays.asList("“战”的相关游戏(3)", "查看更多", "“战”的相关资讯")));
		assertFalse(Host.texts(rel).toString().contains("相关图片"));
		Activity apps = more(rel, "“战”的相关游戏");
		final ListView list = (ListView) apps.findViewById(R.id.listview_searchapk);
		assertTrue(Host.until(() -> titles(list, R.id.sItemTitle).equals(Arrays.asList("王国纪元", "消除大作战", "三国战记")), 8000));
		assertEquals("相关游戏(3)", ((TextView) apps.findViewById(R.id.title)).getText().toString());
		System.setProperty("backend.offline", "true"); // a pull without network: the header goes back and the failure is told
		try {
			GameDetailTest.pull(list);
			final TextView header = (TextView) ((ViewGroup) list.getChildAt(0)).getChildAt(0);
			assertEquals("正在加载...", header.getText().toString());
			assertTrue(Host.until(() -> header.getText().toString().equals("下拉刷新"), 8000));
			// A pull that fails still closes its header and shows the data-failed toast.
			assertEquals(app.getString(R.string.get_data_failed), ShadowToast.getTextOfLatestToast());
		} finally {
			System.clearProperty("backend.offline");
		}
		// With the header at child 0, child 3 is the third game, 三国战记.
		list.getChildAt(3).performClick();
		assertEquals("2002", shadowOf(apps).getNextStartedActivity().getStringExtra("appid"));

		rel = results("王国纪元新版本上线");
		// The nine-character keyword shows as its first seven characters plus "...", and only the
		// news section appears, with one article and its summary.
		assertEquals(Arrays.asList("搜索结果", "“王国纪元新版本...”的相关资讯", "王国纪元新版本上线", "新增联盟战与跨服玩法。"), Host.texts(rel));

		rel = results("仙侠");
		ListView pictures = (ListView) rel.findViewById(R.id.search_prpic_listview);
		assertEquals(Arrays.asList("仙侠传说壁纸", "仙侠传说角色原画"), titles(pictures, R.id.news_title));
		pictures.getChildAt(0).performClick();
		assertEquals("4002", shadowOf(rel).getNextStartedActivity().getStringExtra("groupid"));

		// No match leaves only the screen title and the empty message.
		rel = results("zzz");
		assertEquals(Arrays.asList("搜索结果", "没有找到相关内容"), Host.texts(rel));

		// With the server refusing, the results screen shows its reload view.
		System.setProperty("backend.busy", "true"); // the server refuses the search: shown as a failure
		try {
			rel = results("战");
			assertTrue(rel.findViewById(R.id.reload).isShown());
		} finally {
			System.clearProperty("backend.busy");
		}
	}

	/** More than 8 picture groups: the pictures "more" screen shows a page of 8, then loads the rest. */
	@SuppressWarnings("unchecked")
	@Test
	public void morePictures() throws Exception {
		// The ten added groups all match "合集": a first page of 8, then the remaining 2.
		List<Map<String, Object>> groups = (List<Map<String, Object>>) GameDetailTest.backend("groups"), added = new ArrayList<>();
		for (int i = 1; i <= 10; i++) {
			added.add(new HashMap<>(Map.of("groupid", String.valueOf(4100 + i), "appid", "0", "title", "壁纸合集" + i,
					"images", 1L, "width", 64L, "height", 64L)));
		}
		synchronized (backend.BackendServer.class) {
			groups.addAll(added);
		}
		try {
			Activity pics = more(results("合集"), "“合集”的相关图片");
			final ListView list = (ListView) pics.findViewById(R.id.search_prpic_listview);
			assertTrue(Host.until(() -> GameDetailTest.rows(list) == 8, 8000));
			// Offline, the load-more fails and the footer goes back to "查看更多", ready to be clicked
			// again.
			System.setProperty("backend.offline", "true"); // a load-more that fails gives the footer back
			try {
				GameDetailTest.footer(list).performClick();
				assertTrue(Host.until(() -> GameDetailTest.footer(list).getText().toString().equals("查看更多"), 8000));
			} finally {
				System.clearProperty("backend.offline");
			}
			GameDetailTest.footer(list).performClick();
			// The retry adds the last 2 rows (8 + 2 = 10), and the short page hides the footer.
			assertTrue(Host.until(() -> GameDetailTest.rows(list) == 10, 8000));
			assertEquals(View.GONE, GameDetailTest.footer(list).getVisibility());
			list.getChildAt(1).performClick();
			assertEquals("4101", shadowOf(pics).getNextStartedActivity().getStringExtra("groupid"));
		} finally {
			synchronized (backend.BackendServer.class) {
				// Removed in finally so the extra groups do not change other tests' results.
				groups.removeAll(added);
			}
		}
	}
}
