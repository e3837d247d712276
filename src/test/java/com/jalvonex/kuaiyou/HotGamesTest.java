/*
 * Drives the hot games tab against the local backend, both inside the main tabs screen and as a
 * bare ActivityHotGame, and checks what the list shows by reading every text on screen with
 * Host.texts. One test takes a game's subscribe button through the all-games list, the
 * subscribed-only list and back again. The other forces the first load to fail with the
 * backend.offline system property, retries it, recreates the activity, and checks that the
 * fragment container still holds one child that the subscribed filter empties. Replies arrive
 * asynchronously, so each wait polls through Host.until for up to 5 seconds.
 */
package com.jalvonex.kuaiyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.jalvonex.kuaiyou.activity.ActivityHotGame;

/** J5: the hot games tab (ActivityHotGame + HotGameFragment). */
@RunWith(RobolectricTestRunner.class)
public class HotGamesTest {

	@Before
	public void setUp() {
		// The backend is started before each test because every screen here loads its list from
		// it.
		backend.BackendServer.start();
	}

	@Test
	public void subscribeShowsInSubscribedListAndUnsubscribeEmptiesIt() throws Exception {
		// HomeTabTest.tab switches the main screen to the hot tab and returns the activity that
		// tab holds.
		final Activity hot = HomeTabTest.tab(HomeTabTest.main(), R.id.menu_hot_game);
		ListView list = (ListView) hot.findViewById(R.id.listview);
		View xianxia = HomeTabTest.row(list, "仙侠传说");
		assertTrue(Host.texts(hot).containsAll(java.util.Arrays.asList("三国战记", "奖励30游票", "仙侠", "MMO")));
		assertEquals("下载", ((Button) xianxia.findViewById(R.id.operate)).getText().toString());
		final Button order = (Button) xianxia.findViewById(R.id.order);
		assertEquals("订阅", order.getText().toString());
		// The label changes only after the subscribe request returns, so the test polls for it
		// instead of asserting at once.
		order.performClick();
		assertTrue(Host.until(() -> "取消订阅".equals(order.getText().toString()), 5000));

		// R.id.subscribe filters the list to subscribed games, and "三国战记" disappearing shows the
		// filter took effect because that game was never subscribed.
		hot.findViewById(R.id.subscribe).performClick();
		assertTrue(Host.until(() -> !Host.texts(hot).contains("三国战记"), 5000));
		View mine = HomeTabTest.row(list, "仙侠传说");
		assertEquals("取消订阅", ((Button) mine.findViewById(R.id.order)).getText().toString());
		// Unsubscribing the only subscribed game leaves the filtered list empty, so the "暂无游戏"
		// placeholder appears.
		mine.findViewById(R.id.order).performClick();
		assertTrue(Host.until(() -> Host.texts(hot).contains("暂无游戏"), 5000));
		assertFalse(Host.texts(hot).contains("仙侠传说"));

		// Switching back to all games reloads the full list, where the row's button reads "订阅"
		// again because the subscription was removed.
		hot.findViewById(R.id.all).performClick();
		assertTrue(Host.until(() -> Host.texts(hot).contains("三国战记"), 5000));
		View again = HomeTabTest.row(list, "仙侠传说");
		assertEquals("订阅", ((Button) again.findViewById(R.id.order)).getText().toString());
		// Clicking the row body rather than one of its buttons opens the detail screen, and
		// HomeTabTest.opened reports that screen with its appid extra.
		again.findViewById(R.id.hot_list_item).performClick();
		assertEquals("HotGameDetailActivity appid=2001", HomeTabTest.opened(hot, "appid"));
	}

	/** The list request failing (no network) offers a retry; the screen recreated (as on rotation) keeps one list, which the switch filters. */
	@Test
	public void failedLoadRetriesAndRecreatedScreenKeepsOneList() throws Exception {
		final ActivityController<ActivityHotGame> c = Robolectric.buildActivity(ActivityHotGame.class);
		// The property is set before setup so that the first list request, made while the activity
		// starts, is the one that fails.
		System.setProperty("backend.offline", "true");
		try {
			c.setup();
			assertTrue(Host.until(() -> Host.texts(c.get()).contains("加载失败，点击重试"), 5000));
			// Once the failure message shows, the loading indicator must be gone so only the retry
			// prompt is visible.
			assertEquals(View.GONE, c.get().findViewById(R.id.loading).getVisibility());
		} finally {
			// Cleared in finally so the retry below and later tests reach the backend even if an
			// assertion above fails.
			System.clearProperty("backend.offline");
		}
		c.get().findViewById(R.id.reload).performClick();
		assertTrue(Host.until(() -> Host.texts(c.get()).contains("三国战记"), 5000));

		// recreate destroys and rebuilds the activity as a configuration change would, and the
		// container must then hold exactly one child, so a restored fragment added next to a new
		// one would count 2.
		c.recreate();
		final Activity hot = c.get();
		assertTrue(Host.until(() -> Host.texts(hot).contains("三国战记"), 5000));
		assertEquals(1, ((ViewGroup) hot.findViewById(R.id.hot_fragment_container)).getChildCount());
		hot.findViewById(R.id.subscribe).performClick();
		// Both conditions are polled together because the filtered list may still show the old
		// rows for a moment.
		assertTrue(Host.until(() -> Host.texts(hot).contains("暂无游戏") && !Host.texts(hot).contains("三国战记"), 5000));
	}
}
