package com.jalvonex.kuaiyou;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Application;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvonex.kuaiyou.activity.ActivitySearch;
import com.jalvonex.kuaiyou.activity.Tab_MainActivity;
import com.jalvonex.kuaiyou.database.DatabaseOperator;

/** J12: the search tab (ActivitySearch with its hot and history pages). */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	Application app;

	@Before
	public void setUp() throws Exception {
		backend.BackendServer.start();
		app = RuntimeEnvironment.getApplication();
		DatabaseOperator.getInstance(app).deleteData("search_history", null, null);
	}

	/** The search tab, picked from the main tabs as the user does. */
	Activity searchTab() throws Exception {
		TabActivity tabs = (TabActivity) Host.launch(new Intent(app, Tab_MainActivity.class));
		tabs.findViewById(R.id.menu_search).performClick();
		final Activity search = Host.launch(shadowOf(shadowOf(tabs.getTabHost()).getCurrentTabSpec()).getContentAsIntent());
		assertTrue(Host.until(() -> Host.texts(search).contains("壁纸") && grid(search).contains("王国纪元"), 8000));
		return search;
	}

	static List<String> grid(Activity search) {
		return SearchResultsTest.titles((ViewGroup) search.findViewById(R.id.grid), R.id.sItemTitle);
	}

	/** The history page's keywords, once its list has been laid out. */
	static List<String> history(Activity search) throws Exception {
		Host.pump(100);
		return SearchResultsTest.titles((ViewGroup) search.findViewById(R.id.search_history), R.id.keyword);
	}

	/** The keyword of the results screen that the search opened, or null. */
	static String searched(Activity search) {
		Intent next = shadowOf(search).getNextStartedActivity();
		return next == null ? null : next.getStringExtra("keyword");
	}

	@Test
	public void suggestionsAndHotWords() throws Exception {
		final Activity search = searchTab();
		final EditText box = (EditText) search.findViewById(R.id.search_text);
		final ListView suggestions = (ListView) search.findViewById(R.id.associationList);
		box.setText("仙侠");
		assertTrue(Host.until(() -> suggestions.getVisibility() == View.VISIBLE, 8000));
		assertTrue(Host.texts(search).containsAll(List.of("仙侠传说", "仙侠传说开启新服", "仙侠传说壁纸")));
		shadowOf(suggestions).performItemClick(0);
		assertEquals("仙侠传说", searched(search));
		assertEquals("", box.getText().toString());
		assertEquals(View.GONE, suggestions.getVisibility());

		// A hot word searches itself; the history page lists both, newest first.
		ViewGroup words = (ViewGroup) search.findViewById(R.id.myviewgroup);
		for (int i = 0; i < words.getChildCount(); i++) {
			if ("攻略".equals(((TextView) words.getChildAt(i)).getText().toString())) {
				words.getChildAt(i).performClick();
			}
		}
		assertEquals("攻略", searched(search));
		assertEquals(List.of("攻略", "仙侠传说"), history(search));
	}

	/** Shaking loads the next games, but not while the box has text. */
	@Test
	public void shakeForAGame() throws Exception {
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(acc);
		final Activity search = searchTab();
		((EditText) search.findViewById(R.id.search_text)).setText("王");
		shake(sensors, acc);
		Host.pump(500);
		assertTrue(grid(search).contains("王国纪元"));

		((EditText) search.findViewById(R.id.search_text)).setText("");
		shake(sensors, acc);
		assertTrue(Host.until(() -> grid(search).equals(List.of("仙侠传说", "三国战记", "萌宠乐园")), 8000));
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		assertArrayEquals(new long[] { 500, 200, 500, 200 }, shadowOf(vibrator).getPattern());
	}

	/** The search screen closed before its replies came: they are let go, and the box's broadcast no longer starts its shake detection. */
	@Test
	public void closedSearchScreenStopsListening() throws Exception {
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		ActivityController<ActivitySearch> search = Robolectric.buildActivity(ActivitySearch.class);
		synchronized (backend.BackendServer.class) { // the stand-in answers once the screen is gone
			search.setup();
			search.pause().stop().destroy();
		}
		app.sendBroadcast(new Intent("notnull").putExtra("issearch", 0));
		Host.pump(1000);
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
	}

	/** Two samples 100 ms apart with a jump of 80 m/s² (well above the shake speed). */
	static void shake(SensorManager sensors, Sensor acc) throws Exception {
		Host.pump(100); // the box's "notnull" broadcast arrives first
		for (float x : new float[] { 0, 80 }) {
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acc)
					.setValues(new float[] { x, 0, 0 }).setTimestamp(System.nanoTime()).build());
			Thread.sleep(100);
		}
	}

	/** Empty searches are refused; the history is kept in the database, newest first, once each, until cleared. */
	@Test
	public void historyAndEmptySearch() throws Exception {
		Activity search = Host.launch(new Intent(app, ActivitySearch.class));
		EditText box = (EditText) search.findViewById(R.id.search_text);
		search.findViewById(R.id.search_button).performClick();
		assertTrue(Host.until(() -> "搜索内容不能为空".equals(ShadowToast.getTextOfLatestToast()), 2000));
		assertNull(searched(search));
		for (String kw : new String[] { "王国", "三国", "王国" }) {
			box.setText(kw);
			search.findViewById(R.id.search_button).performClick();
			assertEquals(kw, searched(search));
			Thread.sleep(5);
		}
		box.setText("赛车\n"); // the keyboard's enter searches too
		assertEquals("赛车", searched(search));
		assertEquals(List.of("赛车", "王国", "三国"), history(search));
		assertFalse(DatabaseOperator.getInstance(app).getAllKeywords().contains(""));

		Activity again = Host.launch(new Intent(app, ActivitySearch.class));
		assertEquals(List.of("赛车", "王国", "三国"), history(again));
		ListView list = (ListView) again.findViewById(R.id.search_history);
		list.getChildAt(2).findViewById(R.id.keyword).performClick();
		assertEquals("三国", searched(again));
		again.findViewById(R.id.clear).performClick();
		assertEquals(0, history(again).size());
		assertEquals(0, history(Host.launch(new Intent(app, ActivitySearch.class))).size());
	}
}
