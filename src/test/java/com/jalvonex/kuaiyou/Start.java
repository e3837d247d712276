package com.jalvonex.kuaiyou;

import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.jalvonex.kuaiyou.activity.IndexActivity;

/**
 * The app's start, doing its host's part: the backend stand-in first, then the launcher
 * IndexActivity under Robolectric; prints what each screen shows and follows the screens
 * that the app opens by itself (a tab host's current tab is started here, as its host would).
 * Run: see README.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		backend.BackendServer.start();
		Deque<Intent> opened = new ArrayDeque<Intent>();
		Activity screen = Robolectric.buildActivity(IndexActivity.class).setup().get();
		for (int i = 0; i < 5 && screen != null; i++) {
			pump(7000);
			System.out.println("== " + screen.getClass().getSimpleName());
			for (String text : texts(screen)) {
				System.out.println(text);
			}
			for (Intent next; (next = shadowOf(screen).getNextStartedActivity()) != null;) {
				opened.add(next);
			}
			if (screen instanceof TabActivity) {
				TabHost.TabSpec tab = shadowOf(((TabActivity) screen).getTabHost()).getCurrentTabSpec();
				opened.addFirst(shadowOf(tab).getContentAsIntent());
			}
			screen = opened.isEmpty() ? null : launch(opened.poll());
		}
	}

	/** Starts the activity that an intent names, as the host does. */
	@SuppressWarnings("unchecked")
	public static Activity launch(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Lets the app's threads and timers run for about ms milliseconds of real time. */
	public static void pump(long ms) throws InterruptedException {
		for (long t = 0; t < ms; t += 100) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The texts of the visible views, in layout order. */
	public static List<String> texts(Activity activity) {
		List<String> out = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
