package com.jalvonex.kuaiyou;

import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLog.LogItem;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.widget.TabHost;

import com.jalvonex.kuaiyou.activity.IndexActivity;

/**
 * The app's start, doing its host's part: the backend stand-in first, then the launcher
 * IndexActivity under Robolectric; prints what each screen shows and follows the screens
 * that the app opens by itself (a tab host's current tab is started here, as its host would),
 * with the log lines that each screen writes under its own name.
 * Run: see README.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		backend.BackendServer.start();
		// The first launch shows the guide; the second goes from the splash to the main tabs.
		for (int launch = 1; launch <= 2; launch++) {
			System.out.println("### launch " + launch);
			follow(new Intent(RuntimeEnvironment.getApplication(), IndexActivity.class));
		}
	}

	/** Starts a screen and the screens that it opens by itself, printing what each shows. */
	private static void follow(Intent first) throws Exception {
		Deque<Intent> opened = new ArrayDeque<Intent>();
		opened.add(first);
		for (int i = 0; i < 5 && !opened.isEmpty(); i++) {
			Activity screen = Host.launch(opened.poll());
			Host.pump(7000);
			System.out.println("== " + screen.getClass().getSimpleName());
			for (String text : Host.texts(screen)) {
				System.out.println(text);
			}
			for (LogItem item : ShadowLog.getLogsForTag(screen.getClass().getSimpleName())) {
				System.out.println("  log: " + item.msg);
			}
			ShadowLog.reset();
			for (Intent next; (next = shadowOf(screen).getNextStartedActivity()) != null;) {
				opened.add(next);
			}
			if (screen instanceof TabActivity) {
				TabHost.TabSpec tab = shadowOf(((TabActivity) screen).getTabHost()).getCurrentTabSpec();
				opened.addFirst(shadowOf(tab).getContentAsIntent());
			}
		}
	}
}
