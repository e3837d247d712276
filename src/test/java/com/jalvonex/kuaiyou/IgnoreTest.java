/*
 * Checks the ignored-updates screen opened from the Me tab. Two installed games with lower version
 * codes are ignored from the update list, and their rows on the home and hot tabs then show "打开"
 * instead of "更新". The test opens each ignored entry's detail screen from ActivityIgnore, then
 * cancels both ignores and expects the ignore list to empty and both tabs' buttons to return to
 * "更新". The static helpers read a row's operate button, poll for a row by its title, and click a
 * list row by its position.
 */
package com.jalvonex.kuaiyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.app.TabActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

/** J17: ignored updates (ActivityIgnore, opened from the Me tab). */
@RunWith(RobolectricTestRunner.class)
public class IgnoreTest {

	@Before
	public void setUp() {
		backend.BackendServer.start();
	}

	/**
	 * Reads the label of the operate button on the row that HomeTabTest.row finds by title.
	 */
	static String button(ListView list, String title) throws Exception {
		return ((Button) HomeTabTest.row(list, title).findViewById(R.id.operate)).getText().toString();
	}

	/** The ignore list's row for a game, once the list shows it. */
	static View ignored(final ListView list, final String title) throws Exception {
		// A one-slot array lets the polling lambda hand out the matching row, and if several rows
		// share the title the last one scanned is kept.
		final View[] found = new View[1];
		assertTrue(title, Host.until(() -> {
			for (int i = 0; i < list.getChildCount(); i++) {
				if (title.equals(((TextView) list.getChildAt(i).findViewById(R.id.itemTitle)).getText().toString())) {
					found[0] = list.getChildAt(i);
				}
			}
			// Only laid-out children are scanned, so a row counts once the list has built it, and
			// Host.until retries for up to 3 seconds.
			return found[0] != null;
		}, 3000));
		return found[0];
	}

	static void open(ListView list, View row) {
		// performItemClick goes through the list's item click listener using the row's adapter
		// position, with 0 as the item id, rather than clicking the row view itself.
		list.performItemClick(row, list.getPositionForView(row), 0);
	}

	@Test
	public void cancellingIgnoresTurnsHomeAndHotRowsBackToUpdate() throws Exception {
		// The low version codes put both games in the Me tab's update list.
		MeTest.install("com.example.kingdom", 10); // the stand-in has 12 (home game 王国纪元)
		MeTest.install("com.example.xianxia", 20); // and 21 (hot game 仙侠传说)
		TabActivity main = HomeTabTest.main();
		Activity me = HomeTabTest.tab(main, R.id.menu_me);
		ListView updates = (ListView) me.findViewById(R.id.updateList);
		HomeTabTest.row(updates, "王国纪元").findViewById(R.id.ignore).performClick();
		HomeTabTest.row(updates, "仙侠传说").findViewById(R.id.ignore).performClick();

		ListView home = (ListView) HomeTabTest.tab(main, R.id.menu_index).findViewById(R.id.listview);
		ListView hot = (ListView) HomeTabTest.tab(main, R.id.menu_hot_game).findViewById(R.id.listview);
		assertEquals("打开", button(home, "王国纪元"));
		assertEquals("打开", button(hot, "仙侠传说"));

		me.findViewById(R.id.ignoreList).performClick();
		Activity ignore = Host.launch(shadowOf(me).getNextStartedActivity());
		ListView list = (ListView) ignore.findViewById(R.id.list);
		// ignored is called again for each row because the list may rebuild its views between
		// clicks.
		open(list, ignored(list, "王国纪元"));
		assertEquals("HomeGameDetailActivity appid=1001", HomeTabTest.opened(ignore, "appid"));
		open(list, ignored(list, "仙侠传说"));
		assertEquals("HotGameDetailActivity appid=2001", HomeTabTest.opened(ignore, "appid"));

		ignored(list, "王国纪元").findViewById(R.id.cancelIgnore).performClick();
		ignored(list, "仙侠传说").findViewById(R.id.cancelIgnore).performClick();
		// The adapter count, not the child count, shows both entries were removed from the data.
		assertTrue(Host.until(() -> list.getAdapter().getCount() == 0, 3000));
		// Both tabs refresh their buttons asynchronously after the ignores are cancelled, so they
		// are polled together.
		assertTrue(Host.until(() -> "更新".equals(button(home, "王国纪元")) && "更新".equals(button(hot, "仙侠传说")), 3000));
	}
}
