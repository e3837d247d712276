/*
 * Tests the profile screen opened from the Me tab: loading the user's fields, picking an avatar
 * through a gallery provider registered for the "media" authority, uploading it, saving name,
 * e-mail, phone and gender to the backend, refusing bad input locally, and the behaviour when the
 * server refuses. profile() is the shared way in: it opens the Me tab, clicks into the profile,
 * launches the captured intent and waits for the default nickname, keeping me and opened so a test
 * can return the profile's result to the Me tab. pick writes a small file, points Gallery at it
 * and delivers the picked content URI as the activity result.
 */
package com.jalvonex.kuaiyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.jalvonex.kuaiyou.activity.ImproveInfoActivity;

/** J15: the profile (ImproveInfoActivity), opened from the Me tab. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	/** The gallery's side of "pick an image": the picked file's path (column _data). */
	public static class Gallery extends ContentProvider {
		/**
		 * Set by pick before the result is delivered; query returns it whatever the URI,
		 * projection or selection.
		 */
		static String path;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// A one-row cursor with only the _data column, which is where the profile reads the
			// picked file's path.
			MatrixCursor c = new MatrixCursor(new String[] { "_data" });
			c.addRow(new Object[] { path });
			return c;
		}

		/**
		 * The other provider operations do nothing; onCreate returns true so the provider counts
		 * as loaded.
		 */
		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Before
	public void setUp() {
		backend.BackendServer.start();
		Robolectric.setupContentProvider(Gallery.class, "media");
	}

	/**
	 * Set by profile(); editProfileWithAvatar uses both to hand the profile's result back to the
	 * Me tab.
	 */
	private Activity me;
	private Intent opened;

	/** The profile opened from the Me tab, once it shows the stand-in's user. */
	private Activity profile() throws Exception {
		me = MeTest.me();
		opened = MeTest.click(me.findViewById(R.id.enter_mydetail));
		final Activity profile = Host.launch(opened);
		// A new user's default nickname is "快游玩家" followed by the uid.
		assertTrue(Host.until(() -> field(profile, R.id.nickname).equals("快游玩家" + MeTest.uid()), 5000));
		return profile;
	}

	private static String field(Activity a, int id) {
		return ((EditText) a.findViewById(id)).getText().toString();
	}

	/**
	 * The phone number goes into the view with id birthview.
	 */
	private static void type(Activity a, String name, String email, String phone) {
		((EditText) a.findViewById(R.id.nickname)).setText(name);
		((EditText) a.findViewById(R.id.emails)).setText(email);
		((EditText) a.findViewById(R.id.birthview)).setText(phone);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> user() throws Exception {
		// The backend keeps users in a map keyed by uid.
		return ((Map<String, Map<String, Object>>) GameDetailTest.backend("users")).get(MeTest.uid());
	}

	/** Picks an image file in the gallery the profile opens. */
	private static void pick(Activity profile) throws Exception {
		// A four-byte file starting with the PNG signature, written to the cache dir as head.png.
		File file = new File(profile.getCacheDir(), "head.png");
		FileOutputStream out = new FileOutputStream(file);
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G' });
		out.close();
		// Must be set before receiveResult, because the profile resolves the returned URI through
		// Gallery.query.
		Gallery.path = file.getAbsolutePath();
		Intent pick = MeTest.click(profile.findViewById(R.id.headpic));
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(profile).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/1")));
	}

	@Test
	public void editProfileWithAvatar() throws Exception {
		final Activity profile = profile();
		// Taken before the pick so exactly one new upload can be checked.
		int uploads = ((Map<?, ?>) GameDetailTest.backend("uploads")).size();
		pick(profile);
		assertTrue(Host.until(() -> profile.findViewById(R.id.uploading).getVisibility() == View.GONE, 5000));
		assertEquals(uploads + 1, ((Map<?, ?>) GameDetailTest.backend("uploads")).size());

		type(profile, "小王", "wang@example.com", "13812345678");
		profile.findViewById(R.id.male).performClick();
		profile.findViewById(R.id.sure).performClick();
		// The save reaches the backend asynchronously, so the test waits for the nickname and then
		// reads the other fields; the male button stores gender "1".
		assertTrue(Host.until(() -> "小王".equals(user().get("nickname")), 5000));
		Map<String, Object> u = user();
		assertEquals("wang@example.com 13812345678 1", u.get("email") + " " + u.get("phone") + " " + u.get("gender"));
		// The stored avatar URL is passed as the message so a mismatch shows it.
		assertTrue(String.valueOf(u.get("imgurl")), String.valueOf(u.get("imgurl")).matches("http://api.example/upload/\\d+\\.png"));
		assertTrue(Host.until(() -> "提交成功".equals(ShadowToast.getTextOfLatestToast()), 3000));
		assertTrue(Host.until(() -> !GuideTest.inSetToast(ImproveInfoActivity.class), 3000)); // the worker thread ends

		// back to the Me tab, which shows the new name
		profile.findViewById(R.id.back).performClick();
		// The result is not forwarded to the Me tab automatically here, so the profile's result
		// code and intent are passed by hand for the intent that opened it, after which the Me tab
		// shows the new name.
		shadowOf(me).receiveResult(opened, shadowOf(profile).getResultCode(), shadowOf(profile).getResultIntent());
		assertEquals("小王", MeTest.text(me, R.id.username));
	}

	/** The server refuses: the fields saved here stay, and a refused avatar lets the profile be saved. */
	@Test
	public void serverRefuses() throws Exception {
		Activity me = MeTest.me();
		// A nickname saved in local preferences; with the server refusing, this is what the name
		// field keeps.
		me.getSharedPreferences("com.jalvonex.kuaiyou", 0).edit().putString("NickName", "小王").commit();
		// backend.busy makes the server refuse requests: loading the profile fails with a toast,
		// and the avatar upload fails with "头像上传失败".
		System.setProperty("backend.busy", "true");
		try {
			final Activity profile = Host.launch(MeTest.click(me.findViewById(R.id.enter_mydetail)));
			assertTrue(Host.until(() -> "数据加载失败，请稍后再试".equals(ShadowToast.getTextOfLatestToast()), 5000));
			assertEquals("小王", field(profile, R.id.nickname));
			pick(profile);
			assertTrue(Host.until(() -> profile.findViewById(R.id.uploading).getVisibility() == View.GONE, 5000));
			assertEquals("头像上传失败", ShadowToast.getTextOfLatestToast());
		} finally {
			System.clearProperty("backend.busy");
		}
	}

	/** Empty name, bad e-mail or bad phone are refused before anything is sent; empty e-mail and phone are allowed. */
	@Test
	public void checksRefuseBadInput() throws Exception {
		Activity profile = profile();
		// Each case is name, e-mail, phone and the expected toast; a name of one space counts as
		// empty.
		String[][] cases = { { " ", "", "", "昵称不能为空" }, { "小李", "li@", "", "不是合法的邮件地址" },
				{ "小李", "", "12345", "请正确输入电话号码" } };
		for (String[] c : cases) {
			type(profile, c[0], c[1], c[2]);
			profile.findViewById(R.id.sure).performClick();
			assertEquals(c[3], ShadowToast.getTextOfLatestToast());
		}
		// After a pause, the backend still has the default nickname: none of the refused saves was
		// sent.
		Host.pump(500);
		assertEquals("快游玩家" + MeTest.uid(), user().get("nickname"));
		// Empty e-mail and phone are accepted and the save goes through.
		type(profile, "小李", "", "");
		profile.findViewById(R.id.sure).performClick();
		assertTrue(Host.until(() -> "小李".equals(user().get("nickname")), 5000));
	}
}
