package com.jalvonex.kuaiyou;

import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** The host's part that the start and the tests share: start screens, let the app run, read the screen. */
public class Host {

	/** Starts the activity that an intent names, as the host does: one finished in onCreate goes no further. */
	@SuppressWarnings("unchecked")
	public static Activity launch(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
		if (!controller.get().isFinishing()) {
			controller.start().postCreate(null).resume();
			// As on a device, the window is added and laid out before any reply that came meanwhile is handled.
			View decor = controller.get().getWindow().getDecorView();
			ReflectionHelpers.setField(Activity.class, controller.get(), "mDecor", decor);
			ReflectionHelpers.callInstanceMethod(Activity.class, controller.get(), "makeVisible");
			ReflectionHelpers.callInstanceMethod(decor.getParent(), "doTraversal");
			shadowOf(Looper.getMainLooper()).idle();
		}
		return controller.get();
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

	/** Lets the app run until the condition holds, for at most ms milliseconds; tells whether it held. */
	public static boolean until(Callable<Boolean> condition, long ms) throws Exception {
		for (long t = 0; t < ms; t += 100) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return true;
			}
			Thread.sleep(100);
		}
		return condition.call();
	}
}
