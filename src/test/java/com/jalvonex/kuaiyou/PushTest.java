/*
 * Drives push polling through the alarm the app schedules: launching IndexActivity, with the guide
 * marked as seen, schedules an alarm whose PendingIntent starts PollingService. alarm() fires that
 * PendingIntent, takes the recorded service start, runs a start command on one service instance
 * kept across calls, and, if a new notification appears, records its tap intent in taps. The tests
 * count notifications, read their texts and check which screen and extras each tap leads to, and
 * also that the settings switch removes and restores the alarm. Extra messages are added to the
 * backend's pushes list under the BackendServer.class lock and removed again in finally.
 */
package com.jalvonex.kuaiyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.jalvonex.kuaiyou.activity.HotGameDetailActivity;
import com.jalvonex.kuaiyou.activity.IndexActivity;
import com.jalvonex.kuaiyou.activity.InforDetailActivity;
import com.jalvonex.kuaiyou.activity.SetUpActivity;
import com.jalvonex.kuaiyou.activity.Tab_MainActivity;
import com.jalvonex.kuaiyou.services.PollingService;

/** J20: push messages polled by PollingService while the push switch is on. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private Application app;
	private AlarmManager alarms;
	private NotificationManager notices;
	private ServiceController<PollingService> service;
	/** Each notification's tap intent as posted (the system keeps a copy of each notification). */
	private final List<PendingIntent> taps = new ArrayList<PendingIntent>();

	@Before
	public void setUp() {
		backend.BackendServer.start();
		app = RuntimeEnvironment.getApplication();
		// Both managers are the shadowed system services whose scheduled alarms and posted
		// notifications the tests read.
		alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// a later launch: the guide was seen
		app.getSharedPreferences("FirstEnter", Context.MODE_PRIVATE).edit().putBoolean("isFirse", false).commit();
	}

	/** The polling alarm goes off: the host starts the service it names and the poll runs. */
	private void alarm() throws Exception {
		// The count before polling is the index at which the new notification appears.
		final int before = shadowOf(notices).size();
		// Firing the alarm only records the service start; the service is then created and started
		// by hand.
		shadowOf(alarms).peekNextScheduledAlarm().operation.send();
		Intent start = shadowOf(app).getNextStartedService();
		// Created on the first alarm and reused afterwards, so every poll runs on the same
		// instance.
		if (service == null) {
			service = Robolectric.buildService(PollingService.class, start).create();
		}
		// Runs the poll as a start command with flags 0 and start id 1.
		service.withIntent(start).startCommand(0, 1);
		// A poll that brings no new message adds nothing to taps, so taps keeps one entry per
		// notification.
		if (Host.until(() -> shadowOf(notices).size() > before, 3000)) {
			Notification n = shadowOf(notices).getNotification(before);
			taps.add(n.contentIntent);
		}
	}

	@Test
	public void launchPollsAndEachMessageNotifiesAndOpensItsScreen() throws Exception {
		Host.launch(new Intent(app, IndexActivity.class));
		// The scheduled alarm's PendingIntent names PollingService.
		Intent polled = shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(PollingService.class.getName(), polled.getComponent().getClassName());

		// The first poll brings the first message and exactly one notification.
		alarm();
		assertEquals(1, shadowOf(notices).size());
		Notification n = shadowOf(notices).getNotification(0);
		assertEquals("仙侠传说新服开启，快来抢礼包！", shadowOf(n).getContentText().toString());
		// a tap opens the game's page with the extra that page reads
		taps.get(0).send();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(HotGameDetailActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("2001", opened.getStringExtra("appid"));
	}

	@Test
	public void laterMessagesKeepEarlierTapsAndNothingRepeats() throws Exception {
		Host.launch(new Intent(app, IndexActivity.class));
		// Each of the first three polls brings one new message; the fourth finds none.
		alarm();
		alarm();
		alarm();
		alarm(); // no newer message: no notification
		assertEquals(3, shadowOf(notices).size());
		assertEquals(3, taps.size());
		Intent second = shadowOf(taps.get(1)).getSavedIntent();
		assertEquals(InforDetailActivity.class.getName(), second.getComponent().getClassName());
		assertEquals("3008", second.getStringExtra("articleid"));
		// the first and the third both lead to a hot game's page; each keeps its own game
		assertFalse(shadowOf(taps.get(0)).isCanceled());
		assertEquals("2001", shadowOf(taps.get(0)).getSavedIntent().getStringExtra("appid"));
		assertEquals("2002", shadowOf(taps.get(2)).getSavedIntent().getStringExtra("appid"));
	}

	/** A message of a type the app doesn't know, or of no type, is still shown and opens the main screen. */
	@Test
	@SuppressWarnings("unchecked")
	public void unknownOrNoTypeOpensMainScreen() throws Exception {
		// Two more messages are appended after the seeded three, so five polls give five
		// notifications and the added ones are at indexes 3 and 4.
		List<Map<String, Object>> pushes = (List<Map<String, Object>>) GameDetailTest.backend("pushes");
		Map<String, Object> unknown = new HashMap<String, Object>(), untyped = new HashMap<String, Object>();
		unknown.put("msgid", "5");
		unknown.put("content", "新版本即将上线");
		// A type the app does not handle; the second message has no type key at all.
		unknown.put("type", "13");
		untyped.put("msgid", "6");
		untyped.put("content", "感谢支持快游");
		synchronized (backend.BackendServer.class) {
			pushes.add(unknown);
			pushes.add(untyped);
		}
		try {
			Host.launch(new Intent(app, IndexActivity.class));
			for (int i = 0; i < 5; i++) {
				alarm();
			}
		} finally {
			synchronized (backend.BackendServer.class) {
				// Removed even if a poll fails, so other tests see only the seeded messages.
				pushes.remove(unknown);
				pushes.remove(untyped);
			}
		}
		assertEquals(5, shadowOf(notices).size());
		assertEquals("感谢支持快游", shadowOf(shadowOf(notices).getNotification(4)).getContentText().toString());
		// Both the unknown type and the missing type lead to the main tab screen.
		assertEquals(Tab_MainActivity.class.getName(), shadowOf(taps.get(3)).getSavedIntent().getComponent().getClassName());
		assertEquals(Tab_MainActivity.class.getName(), shadowOf(taps.get(4)).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void switchOffInSettingsStopsPolling() throws Exception {
		Host.launch(new Intent(app, IndexActivity.class));
		Activity settings = Host.launch(new Intent(app, SetUpActivity.class));
		// The first click turns pushes off and removes the alarm; the second turns them back on
		// and schedules it again.
		settings.findViewById(R.id.adbrowbtn).performClick();
		assertNull(shadowOf(alarms).peekNextScheduledAlarm());
		settings.findViewById(R.id.adbrowbtn).performClick();
		assertEquals(PollingService.class.getName(),
				shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
	}
}
