/*
 * Drives the first-run guide and the cover story on a local backend. guide() launches the splash,
 * checks that it starts the guide, and waits until the "aid" preference is written before opening
 * the guide, so the user already exists. pref reads the app's shared preferences and returns ""
 * for a missing key, so an empty result means "not stored yet". The first test pages to the end of
 * the guide, then relaunches the splash with a blank FirstUser to check that it restores the user
 * from preferences. The second test ticks the follow box in both screens.
 */
package com.jalvonex.kuaiyou;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;

import com.jalvonex.kuaiyou.activity.CoverStoryActivity;
import com.jalvonex.kuaiyou.activity.IndexActivity;
import com.jalvonex.kuaiyou.activity.SetUpActivity;
import com.jalvonex.kuaiyou.bean.FirstUser;
import com.jalvonex.kuaiyou.constant.Constants;

/** J2: the first-run guide (from the splash) and the cover story (from Settings). */
@RunWith(RobolectricTestRunner.class)
public class GuideTest {
	Context app;

	@Before
	public void setUp() {
		backend.BackendServer.start();
		app = RuntimeEnvironment.getApplication();
		// Both flags are reset before every test, so each test starts from false whatever an
		// earlier test left in them.
		Constants.loadingad = false;
		Constants.loading_hot_me = false;
	}

	String pref(String key) {
		return app.getSharedPreferences("com.jalvonex.kuaiyou", Context.MODE_PRIVATE).getString(key, "");
	}

	/** The first launch: the splash opens the guide and the user is created. */
	Activity guide() throws Exception {
		Activity splash = Host.launch(new Intent(app, IndexActivity.class));
		Intent guide = SplashTest.next(splash, 1000);
		assertEquals("GuideActivity ", SplashTest.describe(guide));
		// The guide opens only once the splash has stored the created user, so later preference
		// reads see it.
		assertTrue(Host.until(() -> !pref("aid").isEmpty(), 5000));
		return Host.launch(guide);
	}

	@Test
	public void guideShowsOnFirstLaunchOnlyAndLaterLaunchRestoresTheUser() throws Exception {
		Activity guide = guide();
		ViewPager pager = (ViewPager) guide.findViewById(R.id.viewpager);
		// There are four pages. Moving to pages 1 and 2 starts nothing, as the assertNull below
		// shows; moving to page 3, the last, starts the splash again and finishes the guide.
		assertEquals(4, pager.getAdapter().getCount());
		pager.setCurrentItem(1);
		pager.setCurrentItem(2);
		assertEquals("关注官方微博", ((CheckBox) guide.findViewById(R.id.attenc)).getText().toString());
		assertNull(shadowOf(guide).getNextStartedActivity());
		pager.setCurrentItem(3); // the last page goes on to the app
		Intent splash = shadowOf(guide).getNextStartedActivity();
		assertEquals("IndexActivity ", SplashTest.describe(splash));
		assertTrue(guide.isFinishing());

		// The backend's user count is taken before the relaunch. A blank FirstUser makes the
		// splash rebuild the user from preferences, and an equal count afterwards shows that no
		// second user was registered.
		int users = ((Map<?, ?>) GameDetailTest.backend("users")).size();
		Constants.firstUser = new FirstUser();
		Intent next = SplashTest.next(Host.launch(splash), 8000);
		assertEquals("Tab_MainActivity ", SplashTest.describe(next));
		assertEquals(pref("nickname"), Constants.firstUser.nickname);
		assertEquals("快游玩家" + pref("uid"), Constants.firstUser.nickname);
		assertEquals(users, ((Map<?, ?>) GameDetailTest.backend("users")).size());
	}

	/** The follow check box of the guide and of the cover story goes through the share stand-in. */
	@Test
	public void followCheckBoxFollowsThroughShareStandIn() throws Exception {
		Activity guide = guide();
		((ViewPager) guide.findViewById(R.id.viewpager)).setCurrentItem(2);
		((CheckBox) guide.findViewById(R.id.attenc)).performClick();
		assertTrue(Host.until(() -> "关注成功".equals(ShadowToast.getTextOfLatestToast()), 3000));
		assertEquals("1", pref("attentionsina"));
		assertTrue(Host.until(guide::isFinishing, 3000)); // the follow goes on to the app
		assertEquals("IndexActivity ", SplashTest.describe(shadowOf(guide).getNextStartedActivity()));

		ShadowToast.reset();
		// The guide's follow already stored "1", so the key is removed first; the later check then
		// proves that the cover story wrote it.
		app.getSharedPreferences("com.jalvonex.kuaiyou", Context.MODE_PRIVATE).edit().remove("attentionsina").commit();
		Activity setup = Host.launch(new Intent(app, SetUpActivity.class));
		setup.findViewById(R.id.coverstorylayout).performClick();
		Activity story = Host.launch(shadowOf(setup).getNextStartedActivity());
		ViewPager pager = (ViewPager) story.findViewById(R.id.viewpager);
		// The cover story has three pages to the guide's four, so its follow box is on index 2,
		// the last page.
		assertEquals(3, pager.getAdapter().getCount());
		pager.setCurrentItem(1);
		pager.setCurrentItem(2);
		((CheckBox) story.findViewById(R.id.attenc)).performClick();
		assertTrue(Host.until(() -> "关注成功".equals(ShadowToast.getTextOfLatestToast()), 3000));
		assertEquals("1", pref("attentionsina"));
		assertTrue(Host.until(() -> !inSetToast(CoverStoryActivity.class), 3000)); // the share thread ends
	}

	/** Whether a thread is still inside the screen's setToast: a callback thread that never ends. */
	static boolean inSetToast(Class<?> screen) {
		// Checks every live thread's stack and returns true at the first frame whose class and
		// method match. It matches on the method name only, so any setToast overload counts, and
		// it returns false when no thread is in it.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement f : stack) {
				if (f.getClassName().equals(screen.getName()) && f.getMethodName().equals("setToast")) {
					return true;
				}
			}
		}
		return false;
	}
}
