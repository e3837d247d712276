/*
 * Drives the article screen under Robolectric against a backend started before each test, checking
 * shown texts, the WebView shadow and the intents that were started. One test walks from the news
 * list into an article, then through its game bar, its download button, the image bridge reached
 * from page script, and pull-to-refresh. Another destroys an article screen and checks that a
 * later status change of its game leaves the download button alone. A third sets a system property
 * to take the backend offline, then checks that an article read before comes from cache and that
 * an unread one shows the reload view.
 */
package com.jalvonex.kuaiyou;

import static com.jalvonex.kuaiyou.GameDetailTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ListView;

import com.jalvonex.kuaiyou.activity.HomeGameNewsActivity;
import com.jalvonex.kuaiyou.activity.InforDetailActivity;

/** J9: an article opened from the news list: page, game bar, pictures, pull to refresh, offline copy. */
@RunWith(RobolectricTestRunner.class)
public class ArticleTest {
	Application app;

	@Before
	public void setUp() {
		// Started before every test, because each test loads lists, articles or APKs from it.
		backend.BackendServer.start();
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void articleFromNewsList() throws Exception {
		Bundle type = new Bundle();
		type.putInt("type", 0);
		final Activity news = Host.launch(new Intent(app, HomeGameNewsActivity.class).putExtras(type));
		ViewPager pager = (ViewPager) news.findViewById(R.id.viewPager);
		View first = pager.getChildAt(0); // the "all" page: the leftmost
		// Child order need not match page order, so the child with the smallest left edge is kept;
		// children at left 720, 0 and 1440 yield the one at 0.
		for (int i = 1; i < pager.getChildCount(); i++) {
			first = pager.getChildAt(i).getLeft() < first.getLeft() ? pager.getChildAt(i) : first;
		}
		final ListView list = (ListView) first.findViewById(R.id.listview);
		// The list fills asynchronously, so this waits up to 5000 ms for at least one row before
		// clicking.
		assertTrue(Host.until(() -> rows(list) > 0, 5000));
		// Position 1 is the second row; its title is what the article screen is then expected to
		// show.
		list.performItemClick(list.getChildAt(1), 1, 0); // 王国纪元新版本上线

		final Activity article = open(news);
		assertTrue(Host.until(() -> Host.texts(article).containsAll(List.of("王国纪元新版本上线", "王国纪元", "策略", "2.1M", "下载")), 5000));
		// Matched by pattern, so any download count passes as long as it is digits followed by
		// that suffix.
		assertTrue(Host.texts(article).stream().anyMatch(t -> t.matches("\\d+次下载"))); // the game's count
		final WebView web = (WebView) article.findViewById(R.id.webview);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("新版本带来了联盟战与跨服玩法"));

		article.findViewById(R.id.dlbtn).performClick();
		// The download button starts a service, not an activity, so the intent is taken from the
		// started-service queue.
		Intent download = shadowOf(app).getNextStartedService();
		assertEquals("http://api.example/apk/com.example.kingdom.apk", download.getStringExtra("fileUrl"));

		// the web engine finishes the page; its script hooks the images; a tap on one calls the bridge
		shadowOf(web).getWebViewClient().onPageFinished(web, null);
		// Only the javascript: prefix is checked, so any injected script text passes.
		assertTrue(Host.until(() -> shadowOf(web).getLastLoadedUrl().startsWith("javascript:"), 2000));
		Object bridge = shadowOf(web).getJavascriptInterface("imagelistner");
		// The bridge's class is not known at compile time, so the method is looked up by
		// reflection.
		Method openImage = bridge.getClass().getMethod("openImage", String.class, String.class);
		// From API 17 on, a WebView exposes to page script only bridge methods that carry this
		// annotation.
		assertNotNull("callable by the page (target 17+)", openImage.getAnnotation(JavascriptInterface.class));
		String img = "http://api.example/img/article_3001-64x48.png";
		// The first argument is the URL with a trailing comma and the second is the same URL; with
		// that single image, the gallery counter is expected to read 1/1.
		openImage.invoke(bridge, img + ",", img);
		final Activity gallery = open(article);
		assertTrue(Host.until(() -> Host.texts(gallery).contains("1/1"), 3000));

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the reader reads a while
		View pulled = article.findViewById(R.id.pull_refresh_webview);
		// pull drags 400 px downward, which is expected to bring the refresh header into view with
		// a negative scrollY.
		pull(pulled);
		assertTrue(Host.texts(article).contains("正在刷新..."));
		assertTrue(pulled.getScrollY() < 0); // the indicator in view
		// The reload is recognised by a head tag in the newly loaded data.
		assertTrue(Host.until(() -> shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<head>"), 5000)); // reloaded
		// Reporting 100 percent progress is what lets the header close, and 3 s of looper time
		// later the scroll must be back at 0.
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(0, pulled.getScrollY());
	}

	/** Closed, the article no longer follows its game's download state. */
	@Test
	public void closedArticleStopsPolling() throws Exception {
		// Built through a controller rather than Host.launch, so the test can drive pause, stop
		// and destroy itself.
		ActivityController<InforDetailActivity> c = Robolectric.buildActivity(InforDetailActivity.class,
				new Intent(app, InforDetailActivity.class).putExtra("articleid", "3002")).setup();
		final InforDetailActivity article = c.get();
		assertTrue(Host.until(() -> Host.texts(article).contains("王国纪元"), 5000));
		c.pause().stop().destroy();
		// detailApp stays reachable after destroy, so the status change can be made on the dead
		// screen.
		article.detailApp.setStatus(1); // a download of its game starts
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// A button still VISIBLE after 2 s of looper time shows that no leftover task reacted to
		// the new status.
		assertEquals(View.VISIBLE, article.findViewById(R.id.dlbtn).getVisibility());
	}

	/** Offline, an article read before comes from the cache; one never read shows the reload panel. */
	@Test
	public void offlineFromCache() throws Exception {
		// Read once online, so the later offline launch has a cached copy of 3002.
		final Activity online = Host.launch(new Intent(app, InforDetailActivity.class).putExtra("articleid", "3002"));
		assertTrue(Host.until(() -> Host.texts(online).contains("王国纪元评测：策略与社交并重"), 5000));
		// The backend reads this property on each request, and the finally block clears it so
		// later tests run online.
		System.setProperty("backend.offline", "true");
		try {
			final Activity cached = Host.launch(new Intent(app, InforDetailActivity.class).putExtra("articleid", "3002"));
			assertTrue(Host.until(() -> Host.texts(cached).containsAll(List.of("王国纪元评测：策略与社交并重", "王国纪元")), 5000));
			WebView web = (WebView) cached.findViewById(R.id.webview);
			assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("画面精致"));
			// Article 3007 is not opened earlier in this test, so the expected result is the
			// reload view.
			final Activity unread = Host.launch(new Intent(app, InforDetailActivity.class).putExtra("articleid", "3007"));
			assertTrue(Host.until(() -> unread.findViewById(R.id.reload).isShown(), 5000));
			assertFalse(Host.texts(unread).contains("三国战记评测"));
		} finally {
			System.clearProperty("backend.offline");
		}
	}
}
