/*
 * Robolectric tests that open two web screens against the local backend started by
 * backend.BackendServer: the activity centre reached from the Me tab, and the ad page reached from
 * a home banner of type 2. Static helpers do what a device and its page would do. newUser
 * registers a user over HTTP and stores its uid and aid in shared preferences, fetch downloads a
 * page as a WebView would, and shareCall pulls the bridge arguments out of its HTML. The tests
 * chain screens by reading the intent a click recorded, then starting it with Host.launch and
 * reading its visible text with Host.texts.
 */
package com.jalvonex.kuaiyou;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.jalvonex.kuaiyou.activity.ActivityAdPage;
import com.jalvonex.kuaiyou.activity.ActivityCenter;
import com.jalvonex.kuaiyou.activity.ActivityIndex;
import com.jalvonex.kuaiyou.activity.MeActivity;
import com.jalvonex.kuaiyou.activity.Tab_MainActivity;
import com.jalvonex.kuaiyou.adapters.ViewPagerAdapter;
import com.jalvonex.kuaiyou.bean.IndexAd;
import com.jalvonex.kuaiyou.constant.Constants;
import com.jalvonex.kuaiyou.http.AsyncHttpClient;
import com.jalvonex.kuaiyou.http.MsgpackHttpResponseHandler;
import com.jalvonex.kuaiyou.http.RequestParams;

/** J21: the activity centre (from the Me tab) and the ad page (from a banner ad of type 2). */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
	Context app;

	@Before
	public void setUp() {
		backend.BackendServer.start();
		app = RuntimeEnvironment.getApplication();
	}

	/** A new user from the stand-in (createnewuser, as the splash asks), kept where the app keeps it. */
	static JSONObject newUser(Context app) throws Exception {
		// A one-element array lets the anonymous handler pass the reply back; Host.until polls it
		// for up to 5000 ms.
		final JSONObject[] reply = new JSONObject[1];
		RequestParams params = new RequestParams();
		// System.nanoTime gives each call its own device id.
		params.put("did", "test-" + System.nanoTime());
		String url = "http://v1.android.gamecenter.example/app/createnewuser";
		new AsyncHttpClient().get(app, url, params, new MsgpackHttpResponseHandler(app, url, false) {
			@Override
			public void onSuccess(JSONObject response) {
				reply[0] = response;
			}
		});
		assertTrue(Host.until(() -> reply[0] != null, 5000));
		// The uid and aid are read from the "v" object of the reply.
		JSONObject user = reply[0].getJSONObject("v");
		// commit rather than apply, so both values are written before the next screen is launched.
		app.getSharedPreferences("com.jalvonex.kuaiyou", Context.MODE_PRIVATE).edit()
				.putString("uid", user.getString("uid")).putString("aid", user.getString("aid")).commit();
		return user;
	}

	/** The page that a WebView would fetch for url, from the stand-in. */
	static String fetch(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// transferTo copies to end of stream, and the bytes are decoded as UTF-8 so Chinese
			// text in the page survives for assertions.
			in.transferTo(out);
			return out.toString("UTF-8");
		}
	}

	/** What the page's share link hands to the app: the arguments of KYCWAndroid.SendDataToAndroidClient. */
	static String[] shareCall(String page) {
		// [^)]* stops at the first ')', and the split on ',' is naive, so this only works while no
		// argument holds ')' or ','. For example, a call such as '1',…,'7' yields six strings.
		Matcher m = Pattern.compile("KYCWAndroid\\.SendDataToAndroidClient\\(([^)]*)\\)").matcher(page);
		// The page itself is the failure message, so a failed match prints the fetched HTML.
		assertTrue(page, m.find());
		ArrayList<String> args = new ArrayList<String>();
		for (String a : m.group(1).split(",")) {
			// After trimming, one leading and one trailing single quote is removed, so '7' becomes
			// 7.
			args.add(a.trim().replaceAll("^'|'$", ""));
		}
		return args.toArray(new String[0]);
	}

	/** Calls the bridge method as the page does. */
	static void callBridge(WebView web, String[] args) throws Exception {
		Object bridge = shadowOf(web).getJavascriptInterface("KYCWAndroid");
		assertNotNull("bridge registered", bridge);
		Class<?>[] types = new Class<?>[args.length];
		// Every argument is a String, so the lookup uses an all-String signature of the same
		// arity; getMethod throws if there is none.
		Arrays.fill(types, String.class);
		Method m = bridge.getClass().getMethod("SendDataToAndroidClient", types);
		assertNotNull("callable by the page (target 17+)", m.getAnnotation(JavascriptInterface.class));
		// invoke could not otherwise reach a public method declared on a non-public class.
		m.setAccessible(true);
		m.invoke(bridge, (Object[]) args);
	}

	@Test
	public void activityCentreFromMeTabShowsCampaignPageWithShareBridge() throws Exception {
		// The user must be stored before MeActivity starts, since the expected URL is built from
		// its uid and aid.
		JSONObject user = newUser(app);
		Activity me = Host.launch(new Intent(app, MeActivity.class));
		me.findViewById(R.id.activity_center).performClick();
		// The click only records the intent; nothing is started until Host.launch is called with
		// it.
		Intent next = shadowOf(me).getNextStartedActivity();
		assertEquals(ActivityCenter.class.getName(), next.getComponent().getClassName());
		Activity centre = Host.launch(next);
		WebView web = (WebView) centre.findViewById(R.id.web);
		String url = shadowOf(web).getLastLoadedUrl();
		assertEquals("http://campaign.example/Android/index.php?uid=" + user.getString("uid") + "&aid="
				+ user.getString("aid") + "&version=1.0", url);
		assertTrue(Host.texts(centre).contains("活动中心"));
		String page = fetch(url);
		assertTrue(page, page.contains("function GetDataFromAndroidClient"));
		// The page must hand the bridge exactly six arguments.
		assertEquals(6, shareCall(page).length);
		assertTrue(shadowOf(web).getJavascriptInterface("KYCWAndroid") != null);
		assertFalse(web.getSettings().getAllowFileAccess());
		centre.findViewById(R.id.back).performClick();
		assertTrue(centre.isFinishing());
	}

	@Test
	public void bannerAdOfType2OpensAdPage() throws Exception {
		// Constants.loadingad is static and survives between tests, so it is cleared first to get
		// the plain BACK behaviour.
		Constants.loadingad = false;
		Activity home = Host.launch(new Intent(app, ActivityIndex.class));
		String adurl = "http://www.gameportal.example/ad/summer";
		ViewPagerAdapter banners = new ViewPagerAdapter(Arrays.asList(new IndexAd(2, "0", "", adurl)), home);
		// A plain FrameLayout serves as the container that instantiateItem adds the banner view
		// to.
		FrameLayout pager = new FrameLayout(home);
		((android.view.View) banners.instantiateItem(pager, 0)).findViewById(R.id.image).performClick();
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(ActivityAdPage.class.getName(), next.getComponent().getClassName());
		Activity ad = Host.launch(next);
		WebView web = (WebView) ad.findViewById(R.id.web);
		assertEquals(adurl, shadowOf(web).getLastLoadedUrl());
		assertTrue(web.getSettings().getJavaScriptEnabled());
		assertTrue(Host.texts(ad).contains("web"));
		ad.findViewById(R.id.back).performClick();
		assertTrue(ad.isFinishing());
		assertNull("no tab host when not opened from the splash ad", shadowOf(ad).getNextStartedActivity());
		// Opened by the splash ad (IndexActivity sets loadingad), BACK goes on to the main tabs.
		Constants.loadingad = true;
		Activity fromSplash = Host.launch(new Intent(app, ActivityAdPage.class).putExtra("url", adurl));
		// BACK is sent through onKeyDown directly, which is the path that checks loadingad.
		fromSplash.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(fromSplash.isFinishing());
		assertEquals(Tab_MainActivity.class.getName(), shadowOf(fromSplash).getNextStartedActivity().getComponent().getClassName());
		// Reset so later tests do not inherit the splash-ad flag.
		Constants.loadingad = false;
	}
}
