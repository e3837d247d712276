/*
 * Drives the picture-group screens against the local backend that setUp starts: the paged group
 * list reached from the home tab, a group's pager of pictures, comments placed by a long press,
 * the comment display modes, saving a picture to the gallery, and the zoom broadcast that moves
 * comments. Tests that add backend data change the shared lists while holding the
 * BackendServer.class lock and take them out again in finally, so other tests see the seeded data.
 * Offline mode is switched by the backend.offline system property, which each test clears in
 * finally. commentBox simulates the long press and returns the dialog it opens; zoom sends the
 * scale broadcast and drains the main looper so the receivers have run before the test checks
 * positions.
 */
package com.jalvonex.kuaiyou;

import static com.jalvonex.kuaiyou.GameDetailTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvonex.kuaiyou.activity.ActivityIndex;
import com.jalvonex.kuaiyou.activity.BaseActivity;
import com.jalvonex.kuaiyou.activity.MitoDetailActivity;
import com.jalvonex.kuaiyou.widget.TouchImageView;

/** J10: the picture groups opened from the home tab, a group's pictures, comments on a picture, saving one. */
@RunWith(RobolectricTestRunner.class)
public class PicturesTest {
	Context app;

	@Before
	public void setUp() {
		// Each test reads or changes backend data, so the server is started before every test.
		backend.BackendServer.start();
		app = RuntimeEnvironment.getApplication();
	}

	/** More groups than a page: a failed page adds nothing and is asked again; a refresh pulled while a page loads shows the first page. */
	@SuppressWarnings("unchecked")
	@Test
	public void groupsPageByPage() throws Exception {
		// backend("groups") is the live list the server answers from; added keeps only the new
		// maps, so the finally block can remove exactly those.
		List<Map<String, Object>> groups = (List<Map<String, Object>>) backend("groups"), added = new ArrayList<>();
		// Twelve added groups plus the four seeded ones make 16: a full first page of 10 and a
		// short second page of 6, which is why 16 rows are expected later.
		for (int i = 1; i <= 12; i++) {
			Map<String, Object> g = new LinkedHashMap<>();
			g.put("groupid", String.valueOf(4900 + i));
			g.put("appid", "0");
			g.put("title", "美图合集" + i);
			g.put("images", 1L);
			g.put("width", 48L);
			g.put("height", 48L);
			added.add(g);
		}
		// The server reads this same list on its own thread, so the change is made under its class
		// lock.
		synchronized (backend.BackendServer.class) {
			groups.addAll(added);
		}
		try {
			Activity home = Host.launch(new Intent(app, ActivityIndex.class));
			home.findViewById(R.id.pictures).performClick();
			final ListView list = (ListView) open(home).findViewById(R.id.list);
			assertTrue(Host.until(() -> rows(list) == 10, 5000));
			// While backend.offline is set, the load-more request fails; the pump lets that failed
			// request finish before the property is cleared, so it is not answered online.
			System.setProperty("backend.offline", "true");
			try {
				footer(list).performClick();
				Host.pump(1500);
			} finally {
				System.clearProperty("backend.offline");
			}
			// A failed page appends nothing: still the first 10 rows.
			assertEquals(10, rows(list));
			// The retry asks for the same second page: 10 + 6 = 16 rows.
			footer(list).performClick();
			assertTrue(Host.until(() -> rows(list) == 16, 5000));

			// A pull refresh replaces the 16 rows with the first page alone.
			pull(list);
			assertTrue(Host.until(() -> rows(list) == 10, 5000));
			// A load-more is still in flight when the pull starts; after both replies the list
			// must hold only the refreshed first page, with the late second page not appended, and
			// the footer stays visible because that page was full.
			footer(list).performClick();
			pull(list);
			Host.pump(1500); // both replies
			assertEquals(10, rows(list));
			assertEquals(View.VISIBLE, footer(list).getVisibility());
		} finally {
			// removeAll compares the maps by content, and each added map has its own groupid, so
			// the seeded groups stay.
			synchronized (backend.BackendServer.class) {
				groups.removeAll(added);
			}
		}
	}

	@Test
	public void picturesFromHome() throws Exception {
		// A registered user is needed to comment; its uid is later checked against the stored
		// reply.
		String uid = WebPagesTest.newUser(app).getString("uid");
		final Activity home = Host.launch(new Intent(app, ActivityIndex.class));
		home.findViewById(R.id.pictures).performClick();
		final Activity groups = open(home);
		assertEquals("美女美图", ((TextView) groups.findViewById(R.id.title)).getText().toString());
		final ListView list = (ListView) groups.findViewById(R.id.list);
		// Only the four seeded groups exist here.
		assertTrue(Host.until(() -> rows(list) == 4, 5000));
		assertEquals(View.GONE, footer(list).getVisibility()); // one short page: nothing more to load
		list.performItemClick(list.getChildAt(1), 1, 0); // 王国纪元精美截图, 3 pictures

		final Activity group = open(groups);
		// The counter "1/3" shows the first of the group's three pictures.
		assertTrue(Host.until(() -> Host.texts(group).contains("1/3"), 5000));
		ViewPager pager = (ViewPager) group.findViewById(R.id.viewPager);
		View page = null;
		// The pager also keeps neighbouring pages as children; the shown one is the child whose
		// left edge equals the pager's scrollX, and page stays null if none matches.
		for (int i = 0; i < pager.getChildCount(); i++) {
			page = pager.getChildAt(i).getLeft() == pager.getScrollX() ? pager.getChildAt(i) : page;
		}
		final TouchImageView picture = (TouchImageView) page.findViewById(R.id.image);
		assertTrue(Host.until(() -> picture.bmWidth > 0, 5000));

		// a long press in the middle of the picture opens the comment box
		AlertDialog box = commentBox(picture, picture.getWidth() / 2f);
		((EditText) box.findViewById(R.id.ev_comments)).setText("好看");
		// The counter follows the typed text: "好看" is two characters.
		assertEquals("已输入2字", ((TextView) box.findViewById(R.id.words_count)).getText().toString());
		box.findViewById(R.id.send_comments).performClick();
		final View shown = page;
		assertTrue(Host.until(() -> withText(shown, "好看") != null, 5000));
		// picReplies is the backend's list of stored picture comments; the newest one is last.
		final List<?> replies = (List<?>) backend("picReplies");
		Map<?, ?> stored = (Map<?, ?>) replies.get(replies.size() - 1);
		assertEquals(uid, stored.get("uid"));
		// The press was at half the view's width, so the stored x is 0.5.
		assertTrue(String.valueOf(stored.get("reply_content")).startsWith("好看,0.5,")); // text, x and y on the picture

		// the next box starts empty: sent untyped, it is refused; offline, a comment not sent says so
		final int sent = replies.size();
		// A box sent with no text is refused on the spot with a toast.
		commentBox(picture, picture.getWidth() / 2f).findViewById(R.id.send_comments).performClick();
		assertEquals("请输入点评内容", ShadowToast.getTextOfLatestToast());
		// Offline, the send fails and the user is told "提交失败".
		System.setProperty("backend.offline", "true");
		try {
			box = commentBox(picture, picture.getWidth() / 2f);
			((EditText) box.findViewById(R.id.ev_comments)).setText("再看");
			box.findViewById(R.id.send_comments).performClick();
			assertTrue(Host.until(() -> "提交失败".equals(ShadowToast.getTextOfLatestToast()), 5000));
		} finally {
			System.clearProperty("backend.offline");
		}
		assertEquals(sent, replies.size());

		// The mode menu appears asynchronously, so the test waits for its row before clicking it;
		// after choosing "hide all", the comment is gone from the page and the tab label shows the
		// chosen mode.
		group.findViewById(R.id.tabcomment1).performClick(); // the display modes
		assertTrue(Host.until(() -> withText(group.getWindow().getDecorView(), "隐藏全部点评") != null, 2000));
		((View) withText(group.getWindow().getDecorView(), "隐藏全部点评").getParent()).performClick(); // its row
		assertNull(withText(page, "好看"));
		assertEquals("隐藏全部点评", ((TextView) group.findViewById(R.id.tab_comments_text1)).getText().toString());

		// Saving shows its toast at once, while the insert into the external images table arrives
		// later.
		group.findViewById(R.id.dlbtn).performClick();
		assertEquals("图片已保存到手机图库", ShadowToast.getTextOfLatestToast());
		final ShadowContentResolver gallery = shadowOf(app.getContentResolver());
		assertTrue(Host.until(() -> !gallery.getInsertStatements().isEmpty(), 5000));
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.getInsertStatements().get(0).getUri());
		// A further 300 ms pass to confirm that no delete of the inserted row follows.
		Host.pump(300);
		assertTrue(gallery.getDeletedUris().isEmpty()); // written, not dropped
	}

	/** A comment follows the picture zoomed in two steps; once the group is closed it follows nothing. */
	@Test
	public void commentFollowsZoom() throws Exception {
		WebPagesTest.newUser(app);
		// The group screen is built directly with group 4001's extras instead of being reached
		// through the home tab.
		ActivityController<MitoDetailActivity> group = Robolectric.buildActivity(MitoDetailActivity.class,
				new Intent(app, MitoDetailActivity.class).putExtra("groupid", "4001").putExtra("title", "王国纪元精美截图")).setup();
		ViewPager pager = (ViewPager) group.get().findViewById(R.id.viewPager);
		assertTrue(Host.until(() -> pager.getChildCount() > 0, 5000));
		View page = pager.getChildAt(0);
		for (int i = 0; i < pager.getChildCount(); i++) {
			page = pager.getChildAt(i).getLeft() == pager.getScrollX() ? pager.getChildAt(i) : page;
		}
		final TouchImageView picture = (TouchImageView) page.findViewById(R.id.image);
		assertTrue(Host.until(() -> picture.bmWidth > 0, 5000));
		// Pressing at a quarter of the screen width puts the comment left of the centre, so (x -
		// centre) is not zero and scaling visibly moves it.
		AlertDialog box = commentBox(picture, BaseActivity.screenWidth / 4f);
		((EditText) box.findViewById(R.id.ev_comments)).setText("左边");
		box.findViewById(R.id.send_comments).performClick();
		final View shown = page;
		assertTrue(Host.until(() -> withText(shown, "左边") != null, 5000));
		View comment = withText(page, "左边");
		// centre and x are taken at scale 1, before any zoom.
		float centre = BaseActivity.screenWidth / 2f, x = comment.getX();

		// The expected offset is the original one times 3, not times 2 then 3, so each scale
		// applies to the unzoomed position: with centre 240 and x 120, the comment ends at 240 +
		// (-120) * 3 = -120, within 1 px.
		zoom(2f);
		zoom(3f);
		assertEquals(centre + (x - centre) * 3, comment.getX(), 1);
		// Once the activity is destroyed, a zoom back to 1 leaves the comment where the scale of 3
		// put it.
		group.pause().stop().destroy();
		zoom(1f);
		assertEquals(centre + (x - centre) * 3, comment.getX(), 1);
	}

	/** A long press at x, half way down the picture; gives the comment box it opens. */
	static AlertDialog commentBox(TouchImageView picture, float x) {
		// Down and up share the down time t; the looper is advanced by one second between them,
		// which lets the long-press delay run out before the finger lifts.
		long t = SystemClock.uptimeMillis();
		float y = picture.getHeight() / 2f;
		picture.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		picture.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, y, 0));
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The zoom as the picture reports it (TouchImageView's "TouchedImage" broadcast). */
	void zoom(float scale) {
		// The action "TouchedImage" carries the float extra "Scale"; idle() runs the receivers on
		// the main looper before returning.
		app.sendBroadcast(new Intent("TouchedImage").putExtra("Scale", scale));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
