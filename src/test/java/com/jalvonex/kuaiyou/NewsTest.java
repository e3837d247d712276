package com.jalvonex.kuaiyou;

import static com.jalvonex.kuaiyou.GameDetailTest.*;
import static org.junit.Assert.*;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.jalvonex.kuaiyou.activity.ActivityIndex;

/** J8: the news lists (4 tabs) opened from the home tab. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {
	Context app;

	@Before
	public void setUp() {
		backend.BackendServer.start();
		app = RuntimeEnvironment.getApplication();
	}

	@SuppressWarnings("unchecked")
	@Test
	public void newsFromHome() throws Exception {
		// 12 more strategy articles than the seed's 2: a second page to load
		List<Map<String, Object>> added = addArticles(3900, "0", 3L, "攻略合集");
		try {
			final Activity home = Host.launch(new Intent(app, ActivityIndex.class));
			home.findViewById(R.id.game_news).performClick();
			final Activity news = open(home);
			assertTrue(Host.until(() -> Host.texts(news).containsAll(List.of("全部", "资讯", "评测", "攻略", "本周新游推荐", "三国战记评测")), 5000));

			withText(news.getWindow().getDecorView(), "攻略").performClick();
			ViewPager pager = (ViewPager) news.findViewById(R.id.viewPager);
			assertEquals(3, pager.getCurrentItem());
			View last = pager.getChildAt(0); // the strategy page: the last one, rightmost
			for (int i = 1; i < pager.getChildCount(); i++) {
				last = pager.getChildAt(i).getLeft() > last.getLeft() ? pager.getChildAt(i) : last;
			}
			final ListView list = (ListView) last.findViewById(R.id.listview);
			assertTrue(Host.until(() -> rows(list) == 10, 5000));
			loadMoreOffline(list); // the next page fails: it is asked again
			footer(list).performClick();
			assertTrue(Host.until(() -> rows(list) == 14, 5000));
			assertEquals(View.GONE, footer(list).getVisibility()); // a short page: the end

			pull(list);
			scroll(list); // the list scrolled before the reply comes
			assertTrue(Host.until(() -> rows(list) == 10, 5000)); // page 0 again, not appended
			assertEquals(View.VISIBLE, footer(list).getVisibility());

			list.performItemClick(list.getChildAt(1), 1, 0);
			Intent article = org.robolectric.Shadows.shadowOf(news).getNextStartedActivity();
			assertEquals("com.jalvonex.kuaiyou.activity.InforDetailActivity", article.getComponent().getClassName());
			assertEquals("3003", article.getStringExtra("articleid"));
		} finally {
			removeArticles(added);
		}
	}
}
