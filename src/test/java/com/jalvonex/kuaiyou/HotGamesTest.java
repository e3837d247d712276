package com.jalvonex.kuaiyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

/** J5: the hot games tab (ActivityHotGame + HotGameFragment). */
@RunWith(RobolectricTestRunner.class)
public class HotGamesTest {

	@Before
	public void setUp() {
		backend.BackendServer.start();
	}

	@Test
	public void subscribeShowsInSubscribedListAndUnsubscribeEmptiesIt() throws Exception {
		final Activity hot = HomeTabTest.tab(HomeTabTest.main(), R.id.menu_hot_game);
		ListView list = (ListView) hot.findViewById(R.id.listview);
		View xianxia = HomeTabTest.row(list, "仙侠传说");
		assertTrue(Host.texts(hot).containsAll(java.util.Arrays.asList("三国战记", "奖励30游票", "仙侠", "MMO")));
		assertEquals("下载", ((Button) xianxia.findViewById(R.id.operate)).getText().toString());
		final Button order = (Button) xianxia.findViewById(R.id.order);
		assertEquals("订阅", order.getText().toString());
		order.performClick();
		assertTrue(Host.until(() -> "取消订阅".equals(order.getText().toString()), 5000));

		hot.findViewById(R.id.subscribe).performClick();
		assertTrue(Host.until(() -> !Host.texts(hot).contains("三国战记"), 5000));
		View mine = HomeTabTest.row(list, "仙侠传说");
		assertEquals("取消订阅", ((Button) mine.findViewById(R.id.order)).getText().toString());
		mine.findViewById(R.id.order).performClick();
		assertTrue(Host.until(() -> Host.texts(hot).contains("暂无游戏"), 5000));
		assertFalse(Host.texts(hot).contains("仙侠传说"));

		hot.findViewById(R.id.all).performClick();
		assertTrue(Host.until(() -> Host.texts(hot).contains("三国战记"), 5000));
		View again = HomeTabTest.row(list, "仙侠传说");
		assertEquals("订阅", ((Button) again.findViewById(R.id.order)).getText().toString());
		again.findViewById(R.id.hot_list_item).performClick();
		assertEquals("HotGameDetailActivity appid=2001", HomeTabTest.opened(hot, "appid"));
	}
}
