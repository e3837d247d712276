/*
 * Tests the home tab: its recommended list, its entry buttons, the banner carousel and recreation.
 * main() runs the splash until the "uid" preference is stored, drains whatever the splash started,
 * and opens the main tabs directly. tab() picks a tab by its menu button and launches that tab's
 * content intent as a screen of its own. row polls a list until a row with the title shows. opened
 * reads the next started intent as "Class key=value", and returns null when nothing was started,
 * which the banner test reads as a tab switch.
 */
package com.jalvonex.kuaiyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvonex.kuaiyou.activity.ActivityIndex;
import com.jalvonex.kuaiyou.activity.IndexActivity;
import com.jalvonex.kuaiyou.activity.Tab_MainActivity;

/** J4: the home tab (ActivityIndex + IndexFragment + ViewPagerAdapter). */
@RunWith(RobolectricTestRunner.class)
public class HomeTabTest {

	@Before
	public void setUp() {
		backend.BackendServer.start();
	}

	/** The splash creates the user (its first run opens the guide); then the main tabs open, as the splash opens them. */
	static TabActivity main() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Activity splash = Host.launch(new Intent(app, IndexActivity.class));
		final SharedPreferences prefs = app.getSharedPreferences("com.jalvonex.kuaiyou", 0);
		assertTrue(Host.until(() -> !prefs.getString("uid", "").isEmpty(), 8000));
		// Draining the splash's intents stops a test from taking one of them for the screen it
		// expects to be opened.
		while (shadowOf(splash).getNextStartedActivity() != null) {
		}
		return (TabActivity) Host.launch(new Intent(app, Tab_MainActivity.class));
	}

	/** Picks a tab with its menu button and starts the tab's activity, as the host does. */
	static Activity tab(TabActivity main, int menu) throws Exception {
		main.findViewById(menu).performClick();
		// The selected tab's content is an intent; launching it yields the tab's activity, whose
		// started intents the tests then read.
		return Host.launch(shadowOf(shadowOf(main.getTabHost()).getCurrentTabSpec()).getContentAsIntent());
	}

	/** The list row whose title shows the text, once the list shows it. */
	static View row(final ListView list, final String title) throws Exception {
		final View[] found = new View[1];
		// The loop keeps the last matching child. The title is the assertion message, so a failure
		// names the missing row.
		assertTrue(title, Host.until(() -> {
			for (int i = 0; i < list.getChildCount(); i++) {
				TextView t = (TextView) list.getChildAt(i).findViewById(R.id.sItemTitle);
				if (t != null && title.equals(t.getText().toString())) {
					found[0] = list.getChildAt(i);
				}
			}
			return found[0] != null;
		}, 8000));
		return found[0];
	}

	/** The screen an activity opened, with one extra: "Class key=value". */
	static String opened(Activity from, String key) {
		Intent i = shadowOf(from).getNextStartedActivity();
		if (i == null) {
			return null;
		}
		// A short name ".activity.HomeGameDetailActivity" becomes "HomeGameDetailActivity"; with
		// key "appid" and extra 1001 this gives "HomeGameDetailActivity appid=1001". With no
		// extras at all, the value prints as null.
		String name = i.getComponent().getShortClassName().replace(".activity.", "");
		return key == null ? name : name + " " + key + "=" + (i.getExtras() == null ? null : i.getExtras().get(key));
	}

	@Test
	public void homeShowsRecommendedGamesAndOpensItsEntries() throws Exception {
		final Activity home = tab(main(), R.id.menu_index);
		ListView list = (ListView) home.findViewById(R.id.listview);
		View kingdom = row(list, "王国纪元");
		assertTrue(Host.texts(home).containsAll(Arrays.asList("消除大作战", "奖励20游票")));
		assertEquals("下载", ((Button) kingdom.findViewById(R.id.operate)).getText().toString());
		kingdom.findViewById(R.id.itembg).performClick();
		assertEquals("HomeGameDetailActivity appid=1001", opened(home, "appid"));

		home.findViewById(R.id.game_news).performClick();
		assertEquals("HomeGameNewsActivity type=0", opened(home, "type"));
		home.findViewById(R.id.pictures).performClick();
		assertEquals("HomeMitoMoreActivity titlename=美女美图", opened(home, "titlename"));
		home.findViewById(R.id.game_giftbag).performClick();
		assertEquals("ActivityGiftBag", opened(home, null));
		home.findViewById(R.id.player_share).performClick();
		final Activity share = Host.launch(shadowOf(home).getNextStartedActivity());
		share.findViewById(R.id.want_share).performClick();
		Host.pump(300);
		assertTrue(Host.texts(share).contains("分享"));
	}

	/** A reply with one banner: the page the carousel stands on shows it. */
	@SuppressWarnings("unchecked")
	@Test
	public void oneBannerIsShown() throws Exception {
		List<Object> banners = (List<Object>) ((Map<String, Object>) GameDetailTest.backend("seed")).get("banners");
		List<Object> all = new ArrayList<Object>(banners);
		// The seed list is cut to its first banner while holding the BackendServer class lock. The
		// finally block restores the full list under the same lock, so later tests see every
		// banner.
		synchronized (backend.BackendServer.class) {
			banners.subList(1, banners.size()).clear();
		}
		try {
			Activity home = tab(main(), R.id.menu_index);
			row((ListView) home.findViewById(R.id.listview), "王国纪元");
			ViewPager pager = (ViewPager) home.findViewById(R.id.homepage_pager);
			View shown = null;
			// The child whose left edge equals the current item times the pager width is the page
			// in view; for item 0 that is the child at left 0.
			for (int i = 0; i < pager.getChildCount(); i++) {
				shown = pager.getChildAt(i).getLeft() == pager.getCurrentItem() * pager.getWidth() ? pager.getChildAt(i) : shown;
			}
			assertNotNull(shown);
			assertNotNull(shown.findViewById(R.id.image));
		} finally {
			synchronized (backend.BackendServer.class) {
				banners.clear();
				banners.addAll(all);
			}
		}
	}

	/** Every banner the stand-in serves opens its screen by its ad type; 3 and 10 switch the main tab. */
	/** Recreated (e.g. turned), the home tab shows one index page, not one more each time. */
	@Test
	public void recreatedHomeKeepsOneIndexPage() throws Exception {
		// setup runs the screen through resume. After two recreate calls, the content frame must
		// still hold exactly one child.
		ActivityController<ActivityIndex> home = Robolectric.buildActivity(ActivityIndex.class).setup();
		home.recreate();
		home.recreate();
		assertEquals(1, ((ViewGroup) home.get().findViewById(android.R.id.content)).getChildCount());
		assertTrue(Host.texts(home.get()).contains("新闻资讯"));
	}

	@Test
	public void bannersJumpByTheirAdType() throws Exception {
		TabActivity main = main();
		final Activity home = tab(main, R.id.menu_index);
		row((ListView) home.findViewById(R.id.listview), "王国纪元");
		ViewPager pager = (ViewPager) home.findViewById(R.id.homepage_pager);
		PagerAdapter banners = pager.getAdapter();
		// Indexed by ad type: types 0 and 1 read "appid", 2 "url", 4 to 7 "type", 8 "picurl", 11
		// "articleid" and 12 "type". Types 3, 9 and 10 open no screen.
		String[] keys = { "appid", "appid", "url", null, "type", "type", "type", "type", "picurl", null, null,
				"articleid", "type" };
		List<String> got = new ArrayList<String>();
		for (int page = 0; page < 13; page++) {
			((View) banners.instantiateItem(pager, page)).findViewById(R.id.image).performClick();
			Host.pump(100);
			// Maps a page to its ad type; page 2 carries type 11, so its key is "articleid". When
			// nothing is started, the current tab is recorded, as in "3: tab 1".
			int ad = Arrays.asList(0, 1, 11, 4, 2, 3, 5, 6, 7, 8, 9, 10, 12).get(page);
			String screen = opened(home, keys[ad]);
			got.add(ad + ": " + (screen != null ? screen : "tab " + main.getTabHost().getCurrentTab()));
			// Returning to the home tab after each banner keeps one banner's tab switch from
			// carrying over to the next banner.
			main.findViewById(R.id.menu_index).performClick();
		}
		assertEquals(Arrays.asList("0: HomeGameDetailActivity appid=1001", "1: HotGameDetailActivity appid=2001",
				"11: InforDetailActivity articleid=3008", "4: HomeGameNewsActivity type=0",
				"2: ActivityAdPage url=http://www.gameportal.example/", "3: tab 1", "5: HomeGameNewsActivity type=1",
				"6: HomeGameNewsActivity type=2", "7: HomeGameNewsActivity type=null",
				"8: HomeMitoMoreActivity picurl=http://v1.android.gameportal.example/gameportal/getimagegrouplist?pindex=%d&psize=%d",
				"9: tab 0", "10: tab 3", "12: HomeGameNewsActivity type=3"), got);
	}
}
