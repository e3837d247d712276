package com.jalvonex.kuaiyou;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.jalvonex.kuaiyou.activity.ActivityCenter;

/** J22: a share goes through the share stand-in and reaches the callback that the code passes. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	Context app;

	@Before
	public void setUp() {
		backend.BackendServer.start();
		app = RuntimeEnvironment.getApplication();
	}

	/** The campaign page's share link: shared, the page is told the outcome and a notification says so. */
	@Test
	public void shareFromActivityCentreReportsBackToPageAndNotification() throws Exception {
		String uid = WebPagesTest.newUser(app).getString("uid");
		Activity centre = Host.launch(new Intent(app, ActivityCenter.class));
		final WebView web = (WebView) centre.findViewById(R.id.web);
		String[] share = WebPagesTest.shareCall(WebPagesTest.fetch(shadowOf(web).getLastLoadedUrl()));
		WebPagesTest.callBridge(web, share);
		final String reply = "javascript:GetDataFromAndroidClient('uid=" + uid + "&device=jhk&flag=1&type=SinaWeibo&tid="
				+ share[5] + "')";
		assertTrue(Host.until(() -> reply.equals(shadowOf(web).getLastLoadedUrl()), 3000));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("分享成功咯~", String.valueOf(n.tickerText));

		// The user leaves the page before the share's outcome comes back: it is still told.
		nm.cancelAll();
		ActivityController<ActivityCenter> left = Robolectric.buildActivity(ActivityCenter.class).setup();
		WebPagesTest.callBridge((WebView) left.get().findViewById(R.id.web), share);
		shadowOf(Looper.getMainLooper()).idle(); // the share starts
		left.pause().stop().destroy();
		assertTrue(Host.until(() -> shadowOf(nm).getAllNotifications().size() == 1, 3000));
	}
}
