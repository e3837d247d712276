/*
 * Launches the splash screen as the launcher would and follows what it does next: first-run user
 * creation and device pings, the loading ad and where tapping it leads, its background polling
 * thread, and the fallbacks when phone state, the server or the clock let it down. setUp and
 * tearDown clear the two static Constants flags so each test starts with them false. firstRun
 * creates the user and is the first step of most tests; next and describe turn the activity the
 * splash starts into a comparable string. Tests that change backend data, system properties or the
 * global ProxySelector restore them in finally blocks.
 */
package com.jalvonex.kuaiyou;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.*;
import java.lang.reflect.Field;
import java.net.*;
import java.util.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.*;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.*;

import com.jalvonex.kuaiyou.activity.IndexActivity;
import com.jalvonex.kuaiyou.constant.Constants;
import com.jalvonex.kuaiyou.utils.Utils;

/** J1: the splash (IndexActivity), started as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {
	Context app;

	@Before
	public void setUp() {
		backend.BackendServer.start();
		app = RuntimeEnvironment.getApplication();
		// These are static fields, so a value left by one test could steer the next splash; they
		// are reset both before and after.
		Constants.loadingad = false;
		Constants.loading_hot_me = false;
	}

	@After
	public void tearDown() {
		Constants.loadingad = false;
		Constants.loading_hot_me = false;
	}

	String pref(String key) {
		return app.getSharedPreferences("com.jalvonex.kuaiyou", Context.MODE_PRIVATE).getString(key, "");
	}

	/** The screen that an activity opens by itself within ms, or null. */
	static Intent next(final Activity a, long ms) throws Exception {
		final Intent[] out = new Intent[1];
		// getNextStartedActivity removes the entry it returns, so the lambda stores it in the
		// one-element array the moment it is non-null; if the time runs out the array still holds
		// null.
		Host.until(() -> (out[0] = shadowOf(a).getNextStartedActivity()) != null, ms);
		return out[0];
	}

	/** First launch: the user is created; leaves the app in the "later run" state. */
	Activity firstRun() throws Exception {
		Activity splash = Host.launch(new Intent(app, IndexActivity.class));
		// A non-empty "aid" preference is the sign that first-run user creation has finished.
		assertTrue(Host.until(() -> !pref("aid").isEmpty(), 5000));
		return splash;
	}

	@Test
	public void firstRunCreatesUserAndSendsPingsThenSplashOpensMainTabs() throws Exception {
		String did = Utils.getDeviceId(app);
		final Set<?> news = (Set<?>) GameDetailTest.backend("newDevices"), actives = (Set<?>) GameDetailTest.backend("activeDevices");
		// Removing this device from both sets first lets the later wait prove that this run's
		// pings added it back.
		synchronized (backend.BackendServer.class) { // the stand-in's lock
			news.remove(did);
			actives.remove(did);
		}
		Activity splash = firstRun();
		// describe ends with a space, so "GuideActivity " means the guide was started with no
		// extras.
		assertEquals("GuideActivity ", describe(next(splash, 1000)));
		assertTrue(Host.until(() -> news.contains(did) && actives.contains(did), 3000));
		Map<?, ?> user = (Map<?, ?>) ((Map<?, ?>) GameDetailTest.backend("users")).get(pref("uid"));
		assertEquals(did, user.get("did"));
		assertEquals(pref("aid"), user.get("aid"));

		final Activity later = Host.launch(new Intent(app, IndexActivity.class));
		// the loading ad's picture (72x128 from the stand-in; the fail picture is 48 wide)
		assertTrue(Host.until(() -> {
			Drawable ad = ((ImageView) later.findViewById(R.id.loadimage)).getDrawable();
			return ad instanceof BitmapDrawable && ((BitmapDrawable) ad).getBitmap().getWidth() == 72;
		}, 3000));
		Intent tabs = next(later, 8000);
		TabActivity main = (TabActivity) Host.launch(tabs);
		final Activity home = Host.launch(shadowOf(shadowOf(main.getTabHost()).getCurrentTabSpec()).getContentAsIntent());
		assertEquals("ActivityIndex", home.getClass().getSimpleName());
		assertTrue(Host.until(() -> Host.texts(home).contains("王国纪元"), 5000));
	}

	@Test
	public void tappingTheLoadingAdOpensTheScreenOfItsType() throws Exception {
		firstRun();
		@SuppressWarnings("unchecked")
		Map<String, Object> ad = (Map<String, Object>) ((Map<?, ?>) GameDetailTest.backend("seed")).get("loadingad");
		Map<String, Object> saved = new HashMap<String, Object>(ad);
		// Indexed by adtype 0 to 12; "=A" and "=U" are placeholders for the appid and ad URL
		// filled in per type at 501, so for type 2 the expectation becomes "ActivityAdPage" with
		// url set to that type's ad URL.
		String[] expect = { "HomeGameDetailActivity appid=A", "HotGameDetailActivity appid=A", "ActivityAdPage url=U",
				"Tab_MainActivity selected=open_hot", "HomeGameNewsActivity type=0", "HomeGameNewsActivity type=1",
				"HomeGameNewsActivity type=2", "HomeGameNewsActivity type=3", "HomeMitoMoreActivity titlename=美女美图",
				"Tab_MainActivity", "Tab_MainActivity selected=open_me", "InforDetailActivity articleid=A",
				"HomeGameNewsActivity type=3" };
		try {
			for (int type = 0; type <= 12; type++) {
				// Each type gets its own appid, for example "904" for type 4, so the check at 499
				// can tell this splash's ad from an earlier one.
				final String appid = "90" + type, url = "http://www.gameportal.example/ad" + type;
				synchronized (backend.BackendServer.class) {
					ad.put("adtype", String.valueOf(type));
					ad.put("appid", appid);
					ad.put("adurl", url);
				}
				final Activity splash = Host.launch(new Intent(app, IndexActivity.class));
				// This splash's own ad: an earlier splash's late reply may set the saved image meanwhile
				assertTrue(Host.until(() -> appid.equals(ReflectionHelpers.getField(splash, "appid")), 3000));
				splash.findViewById(R.id.loadimage).performClick();
				String[] want = expect[type].replace("=A", "=" + appid).replace("=U", "=" + url).split(" ");
				Intent opened = shadowOf(splash).getNextStartedActivity();
				// A null resolution would mean the target activity is not declared in the
				// manifest.
				assertNotNull(type + " declared", app.getPackageManager().resolveActivity(opened, 0));
				String got = describe(opened);
				// The class name must lead the description, and when an extra is expected it must
				// appear as " key=value " among the sorted extras; entries with one word check
				// only the class.
				assertTrue(type + ": " + got, got.startsWith(want[0] + " ") && (want.length == 1 || got.contains(" " + want[1] + " ")));
			}
		} finally {
			synchronized (backend.BackendServer.class) {
				// Restores the original loading-ad fields so later tests see the seeded ad.
				ad.putAll(saved);
			}
		}
	}

	/** The splash polls only while shown: the ad's screen over it stops its thread, however often it came back, and coming back polls again. */
	@Test
	public void splashPollsOnlyWhileShown() throws Exception {
		next(firstRun(), 1000); // the guide
		ActivityController<IndexActivity> splash = Robolectric.buildActivity(IndexActivity.class, new Intent(app, IndexActivity.class)).setup();
		splash.get().findViewById(R.id.loadimage).performClick();
		shadowOf(splash.get()).getNextStartedActivity(); // the ad's screen
		// Pausing and resuming three times must not pile up threads; exactly one poller is
		// expected afterwards.
		for (int i = 0; i < 3; i++) {
			splash.pause().resume();
		}
		assertTrue(Host.until(() -> pollers(splash.get()) == 1, 1000));
		splash.pause().stop();
		assertTrue(Host.until(() -> pollers(splash.get()) == 0, 1000));

		Constants.loadingad = false; // back from the ad's screen
		splash.restart().start().resume();
		assertEquals("Tab_MainActivity ", describe(next(splash.get(), 8000)));
	}

	/** The live threads that hold the activity. */
	static long pollers(Activity a) {
		// Counts live threads whose own class has an outer-instance field this$0 pointing at the
		// activity; a plain Thread or a class without that field raises
		// ReflectiveOperationException and is not counted.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> {
			try {
				Field f = t.getClass().getDeclaredField("this$0");
				f.setAccessible(true);
				return f.get(t) == a;
			} catch (ReflectiveOperationException e) {
				return false;
			}
		}).count();
	}

	/** Creating the new user fails (the server unreachable, the network up): the splash still goes on to the main tabs. */
	/** Without the phone-state permission (or where the platform refuses the subscriber id) the splash still starts. */
	@Test
	public void withoutPhonePermissionTheSplashStillStarts() throws Exception {
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
		assertEquals("GuideActivity ", describe(next(firstRun(), 1000)));
	}

	@Test
	public void failedUserCreationStillOpensMainTabs() throws Exception {
		next(firstRun(), 1000); // the guide
		// With "aid" removed and the backend.offline property set, this launch goes down the path
		// where creating the user fails; the finally clears the property so later tests can reach
		// the server.
		app.getSharedPreferences("com.jalvonex.kuaiyou", Context.MODE_PRIVATE).edit().remove("aid").commit();
		System.setProperty("backend.offline", "true");
		try {
			Activity splash = Host.launch(new Intent(app, IndexActivity.class));
			assertEquals("Tab_MainActivity ", describe(next(splash, 8000)));
		} finally {
			System.clearProperty("backend.offline");
		}
	}

	static String describe(Intent it) {
		// The greedy pattern strips everything up to the last dot of the class name, and the
		// TreeSet orders the extras by key so the text is stable, for example
		// "HomeGameNewsActivity type=3 ".
		StringBuilder s = new StringBuilder(it.getComponent().getClassName().replaceFirst(".*\\.", "")).append(' ');
		Bundle extras = it.getExtras() == null ? new Bundle() : it.getExtras();
		for (String k : new TreeSet<String>(extras.keySet())) {
			s.append(k).append('=').append(extras.get(k)).append(' ');
		}
		return s.toString();
	}

	/** HTTP 402 (the request's time is far off the server's): the wrong-clock dialog leads to the date settings. */
	@Test
	public void wrongClockShowsDialogLeadingToDateSettings() throws Exception {
		firstRun();
		// The time host answers through a proxy with a date years back, so the signed time is off.
		final ServerSocket farOff = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		Thread answer = new Thread(() -> {
			while (true) {
				try (Socket s = farOff.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
					// Reads request header lines up to the blank line, then answers with a Date
					// header in 2000 and no body; the loop ends when accept fails after the socket
					// is closed in the finally.
					for (String line; (line = in.readLine()) != null && !line.isEmpty();) {
					}
					OutputStream out = s.getOutputStream();
					out.write("HTTP/1.0 200 OK\r\nDate: Sat, 01 Jan 2000 00:00:00 GMT\r\nContent-Length: 0\r\n\r\n".getBytes());
					out.flush();
				} catch (IOException e) {
					return;
				}
			}
		});
		answer.setDaemon(true);
		answer.start();
		final ProxySelector direct = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				// Only the time host is sent to the local socket; every other host keeps the
				// original selection, so the backend is still reached directly.
				return "www.bjtime.cn".equals(uri.getHost())
						? Collections.singletonList(new Proxy(Proxy.Type.HTTP, farOff.getLocalSocketAddress()))
						: direct.select(uri);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress sa, IOException e) {
			}
		});
		try {
			Activity splash = Host.launch(new Intent(app, IndexActivity.class));
			assertTrue(Host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 3000));
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("亲，您的系统时间可能设置有误哦~", ((TextView) dialog.findViewById(R.id.message_content)).getText().toString());
			Button ok = (Button) dialog.findViewById(R.id.btn_ok);
			assertEquals("设置", ok.getText().toString());
			assertEquals(View.GONE, dialog.findViewById(R.id.btn_cancel).getVisibility());
			ok.performClick();
			assertEquals("com.android.settings.DateTimeSettingsSetupWizard",
					shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
			assertTrue(splash.isFinishing());
		} finally {
			// Putting back the saved selector and closing the socket also ends the answer thread.
			ProxySelector.setDefault(direct);
			farOff.close();
		}
	}
}
