/*
 * Starts Tab_MainActivity as the splash screen does and checks how its bottom radio buttons, the
 * "selected" intent extra and the "open_hot" and "open_me" broadcasts choose the current tab. The
 * tab helper reduces the TabHost's state to the tab index plus the short name of the screen its
 * content intent starts, taken from SplashTest.describe. The static Constants flags and
 * BaseActivity.isexit are shared with the app code, so setUp and tearDown reset them around each
 * test. The back-key test goes through the exit dialog twice, cancelling it once and confirming it
 * once.
 */
package com.jalvonex.kuaiyou;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.jalvonex.kuaiyou.activity.BaseActivity;
import com.jalvonex.kuaiyou.activity.Tab_MainActivity;
import com.jalvonex.kuaiyou.constant.Constants;

/** J3: the main tabs (Tab_MainActivity) as the splash opens them. */
@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {
	/**
	 * The Robolectric application, used to build intents and send broadcasts.
	 */
	Context app;

	@Before
	public void setUp() {
		backend.BackendServer.start();
		app = RuntimeEnvironment.getApplication();
		// These static flags affect how the screens start and persist between tests in one
		// process, so each test begins with them cleared.
		Constants.loadingad = false;
		Constants.loading_hot_me = false;
	}

	/** The exit ends the process on a device; here its flags are set back. */
	@After
	public void tearDown() {
		Constants.loadingad = false;
		Constants.loading_hot_me = false;
		// isexit is cleared along with the other flags so that a confirmed exit in one test does
		// not affect the next.
		BaseActivity.isexit = false;
	}

	/** The current tab's index and the screen it holds. */
	static String tab(TabActivity main) {
		TabHost host = main.getTabHost();
		// Robolectric's shadow of the current tab spec gives the intent the tab holds, and trim
		// drops the whitespace describe may leave around the name.
		return host.getCurrentTab() + " " + SplashTest.describe(shadowOf(shadowOf(host).getCurrentTabSpec()).getContentAsIntent()).trim();
	}

	@Test
	public void menuSwitchesTabsAndBackOnATabRootAsksThenClosesTheApp() throws Exception {
		TabActivity main = (TabActivity) Host.launch(new Intent(app, Tab_MainActivity.class));
		assertTrue(Host.texts(main).containsAll(Arrays.asList("首页", "热门", "查找", "我的")));
		assertEquals("0 ActivityIndex", tab(main));
		main.findViewById(R.id.menu_hot_game).performClick();
		assertEquals("1 ActivityHotGame", tab(main));
		main.findViewById(R.id.menu_search).performClick();
		assertEquals("2 ActivitySearch", tab(main));
		main.findViewById(R.id.menu_me).performClick();
		assertEquals("3 MeActivity", tab(main));
		main.findViewById(R.id.menu_index).performClick();
		assertEquals("0 ActivityIndex", tab(main));

		// The home tab's screen is launched on its own from the tab's intent so the back key can
		// be sent to it directly.
		Activity home = Host.launch(shadowOf(shadowOf(main.getTabHost()).getCurrentTabSpec()).getContentAsIntent());
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		home.dispatchKeyEvent(back);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ask.isShowing());
		assertEquals("确定要退出吗？", String.valueOf(((TextView) ask.findViewById(R.id.message_content)).getText()));
		ask.findViewById(R.id.btn_cancel).performClick();
		assertFalse(ask.isShowing());
		// Cancel only closes the dialog, and neither the tab's screen nor the main screen
		// finishes.
		assertFalse(home.isFinishing() || main.isFinishing());

		home.dispatchKeyEvent(back);
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_ok).performClick();
		// Confirming finishes both the tab's screen and the tab host.
		assertTrue(home.isFinishing() && main.isFinishing());
	}

	/** The splash's ad opens the tabs with "selected"; pushes and banners send open_hot / open_me. */
	@Test
	public void selectedExtraAndBroadcastsPickTheirTab() throws Exception {
		Constants.loading_hot_me = true; // as IndexActivity.LoadingADjump sets it with the extra
		// The "selected" value "open_me" picks the Me tab at launch and checks its radio button.
		TabActivity main = (TabActivity) Host.launch(new Intent(app, Tab_MainActivity.class).putExtra("selected", "open_me"));
		assertEquals("3 MeActivity", tab(main));
		assertEquals(R.id.menu_me, ((RadioGroup) main.findViewById(R.id.main_radio)).getCheckedRadioButtonId());
		// The flag is cleared once the tab is chosen, so a later start without the extra does not
		// reuse it.
		assertFalse(Constants.loading_hot_me);

		app.sendBroadcast(new Intent("open_hot"));
		// Broadcast delivery and the tab change happen through the looper, so the new tab is
		// polled for up to a second.
		assertTrue(Host.until(() -> tab(main).equals("1 ActivityHotGame"), 1000));
		app.sendBroadcast(new Intent("open_me"));
		assertTrue(Host.until(() -> tab(main).equals("3 MeActivity"), 1000));
	}
}
