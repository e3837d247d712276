/*
 * Drives the settings screen reached from the Me tab and checks its effects outside the screen:
 * shared preferences, scheduled alarms, the backend's received feedback, the image disk cache and
 * the package's version code. Each test starts the backend in setUp, then opens settings through
 * MeTest so the user and the splash's earlier choices are already in place. The helpers prefs and
 * polling read state back after a click. The update test sets the installed version code before
 * each check, so one run sees no newer version and the next sees one.
 */
package com.jalvonex.kuaiyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.widget.EditText;

import com.jalvonex.kuaiyou.activity.AboutActivity;
import com.jalvonex.kuaiyou.app.AppContext;
import com.nostra13.universalimageloader.core.ImageLoader;

/** J16: settings (SetUpActivity), opened from the Me tab. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Before
	public void setUp() {
		backend.BackendServer.start();
	}

	/**
	 * Opens the Me tab first, then follows the intent that the Setting row's click produces, so
	 * the screen starts the way a user reaches it.
	 */
	private static Activity settings() throws Exception {
		Activity me = MeTest.me();
		return Host.launch(MeTest.click(me.findViewById(R.id.setting)));
	}

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("com.jalvonex.kuaiyou", 0);
	}

	/** The services that the scheduled alarms start. */
	private static String polling(Activity a) {
		// Joins the short class name of the component each scheduled alarm's PendingIntent starts;
		// with no alarms the result is the empty string, with one polling alarm it is
		// ".services.PollingService".
		String out = "";
		for (ScheduledAlarm alarm : shadowOf((AlarmManager) a.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			out += shadowOf(alarm.operation).getSavedIntent().getComponent().getShortClassName();
		}
		return out;
	}

	@Test
	public void switchesAndEntries() throws Exception {
		Activity setup = settings();
		assertTrue(Host.texts(setup).contains("当前版本: V1.0"));
		// the splash turned push on; off stops the polling service, on starts it again
		setup.findViewById(R.id.adbrowbtn).performClick();
		// The first click turns push off, so no alarm remains and polling returns the empty
		// string.
		assertEquals("", polling(setup));
		assertFalse(prefs().getBoolean("PushMsg", true));
		setup.findViewById(R.id.adbrowbtn).performClick();
		assertEquals(".services.PollingService", polling(setup));
		assertTrue(prefs().getBoolean("PushMsg", false));
		setup.findViewById(R.id.adrowbtn).performClick();
		assertTrue(prefs().getBoolean("Allow2G3GDL", false));
		setup.findViewById(R.id.adarowbtn).performClick();
		assertFalse(prefs().getBoolean("AutoDelApk", true));

		Activity about = Host.launch(MeTest.click(setup.findViewById(R.id.aboutuslayout)));
		assertTrue(Host.texts(about).contains("关注官方微博"));
		about.findViewById(R.id.mircroblogaddress).performClick();
		assertTrue(Host.until(() -> "关注成功".equals(ShadowToast.getTextOfLatestToast()), 3000));
		assertTrue(Host.until(() -> !GuideTest.inSetToast(AboutActivity.class), 3000)); // the share thread ends
		assertEquals("CoverStoryActivity", MeTest.screen(MeTest.click(setup.findViewById(R.id.coverstorylayout))));

		// feedback: empty text is refused; text reaches the stand-in and the screen closes
		final Activity suggest = Host.launch(MeTest.click(setup.findViewById(R.id.suggestionslayout)));
		// The backend's live feedback list is read before submitting, and its size marks where the
		// new entry will land.
		List<?> received = (List<?>) GameDetailTest.backend("feedbacks");
		int before = received.size();
		suggest.findViewById(R.id.sure).performClick();
		assertEquals("反馈内容不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) suggest.findViewById(R.id.suggestions)).setText("希望多些赛车游戏");
		suggest.findViewById(R.id.sure).performClick();
		assertTrue(Host.until(() -> suggest.isFinishing(), 5000));
		// replaceFirst cuts the entry's text at ", date=" and drops everything after it, so the
		// comparison does not depend on the submit time; for that reason the expected string has
		// no closing brace.
		assertEquals("{uid=" + MeTest.uid() + ", content=希望多些赛车游戏", received.get(before).toString().replaceFirst(", date=.*", ""));
	}

	/** Issue check: clean cache empties the image cache and keeps the user. */
	@Test
	public void cleanCacheEmptiesImageCacheKeepsUser() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Destroying the shared ImageLoader and re-initialising it through AppContext gives it the
		// disk cache the app configures, so the clean-cache click acts on the same cache the test
		// fills.
		ImageLoader.getInstance().destroy(); // as at the app's start: the image cache of this app's files
		((AppContext) app).initImageLoader(app);
		Activity setup = settings();
		String url = "http://api.example/img/icon_1001.png";
		ImageLoader.getInstance().loadImageSync(url);
		File cached = ImageLoader.getInstance().getDiskCache().get(url);
		assertTrue(cached != null && cached.exists());
		String uid = MeTest.uid();

		setup.findViewById(R.id.cleancachelayout).performClick();
		// The cached file must be gone while the uid is unchanged, and the Me tab is then checked
		// to still show the same player name built from that uid.
		assertFalse(cached.exists());
		assertEquals(uid, MeTest.uid());
		Activity me = HomeTabTest.tab(HomeTabTest.main(), R.id.menu_me);
		assertTrue(Host.until(() -> Host.texts(me).contains("快游玩家" + uid), 5000));
	}

	/** No dialog when the stand-in's version is not newer; a newer one is downloaded and, not being this app, not installed. */
	@Test
	public void updateCheckAndSelfUpdate() throws Exception {
		final Activity setup = settings();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// With version code 2 the check is expected to find nothing newer and show only a toast;
		// lowering it to 1 later makes the same check offer an update.
		shadowOf(setup.getPackageManager()).getInternalMutablePackageInfo(setup.getPackageName()).versionCode = 2;
		setup.findViewById(R.id.updatechecklayout).performClick();
		assertTrue(Host.until(() -> "未发现新版本".equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		shadowOf(setup.getPackageManager()).getInternalMutablePackageInfo(setup.getPackageName()).versionCode = 1;
		setup.findViewById(R.id.updatechecklayout).performClick();
		assertTrue(Host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("有新版本，是否更新", shadowOf(dialog).getMessage().toString());
		// Drains every activity already recorded as started, so the assertNull at the end sees
		// only what the download might have started.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
		}
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Host.until(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog, 3000));
		final ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		// The progress dialog closes when the download ends; full progress with a positive max
		// shows the whole file arrived before the install step refused it.
		assertTrue(Host.until(() -> !progress.isShowing(), 8000));
		assertTrue(progress.getMax() > 0 && progress.getProgress() == progress.getMax());
		assertFalse(new File(Environment.getExternalStorageDirectory(), "AppUpdate.apk").exists());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
