/*
 * Hosts the four main screens as tabs of a TabHost, switched by a bottom RadioGroup. Each radio
 * check picks the matching tab and logs an analytics event. A tab can also be chosen from outside,
 * through open-hot and open-me broadcasts or through the "selected" extra of a launching intent,
 * but the extra counts only while Constants.loading_hot_me is set. The activity registers with
 * AppManager and its receiver in onCreate and undoes both in onDestroy.
 */
package com.jalvonex.kuaiyou.activity;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.RadioGroup;
import android.widget.TabHost;

import com.jalvonex.kuaiyou.R;
import com.jalvonex.kuaiyou.app.AppManager;
import com.jalvonex.kuaiyou.constant.Constants;
import com.jalvonex.kuaiyou.utils.LogUtil;
import com.flurry.android.FlurryAgent;

/**
 * 主界面：首页、热门、查找、我的四个标签页，由底部的RadioGroup切换。
 * "selected"（open_hot / open_me）在Constants.loading_hot_me置位时选中对应标签；
 * 运行中收到open_hot / open_me广播也切换到对应标签。
 */
@SuppressWarnings("deprecation")
public class Tab_MainActivity extends TabActivity {

	private static final String TAG = "Tab_MainActivity";
	// 标签顺序：首页、热门、查找、我的
	private static final Class<?>[] TABS = {ActivityIndex.class, ActivityHotGame.class, ActivitySearch.class, MeActivity.class};
	/**
	 * TABS, MENUS and EVENTS are parallel arrays: MENUS[i] is the radio button for TABS[i], and
	 * EVENTS[i] is logged when it is checked. All three must keep the same length and order.
	 */
	private static final int[] MENUS = {R.id.menu_index, R.id.menu_hot_game, R.id.menu_search, R.id.menu_me};
	private static final String[] EVENTS = {Constants.KUAIGAME_MENU_INDEX, Constants.KUAIGAME_MENU_HOTGAME, Constants.KUAIGAME_MENU_SEARCH, Constants.KUAIGAME_MENU_ME};
	private TabHost tabHost;
	private RadioGroup mainRadio;

	private BroadcastReceiver openReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			LogUtil.i(TAG, "切换标签：" + intent.getAction());
			// The broadcast action itself is the value select compares against.
			select(intent.getAction());
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_tab);
		AppManager.getAppManager().addActivity(this);
		tabHost = getTabHost();
		for (int i = 0; i < TABS.length; i++) {
			// Each tab's tag and indicator are its index as text, "0" to "3". The RadioGroup, not
			// the indicators, is what the user taps.
			tabHost.addTab(tabHost.newTabSpec(String.valueOf(i)).setIndicator(String.valueOf(i))
					.setContent(new Intent(this, TABS[i])));
		}
		mainRadio = (RadioGroup) findViewById(R.id.main_radio);
		mainRadio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Looks up the index of the checked button, then switches to that tab and logs
				// that tab's event. An id not in MENUS does nothing.
				for (int i = 0; i < MENUS.length; i++) {
					if (MENUS[i] == checkedId) {
						tabHost.setCurrentTab(i);
						FlurryAgent.logEvent(EVENTS[i]);
					}
				}
			}
		});
		IntentFilter filter = new IntentFilter(Constants.OPEN_HOT_ACTION);
		filter.addAction(Constants.OPEN_ME_ACTION);
		// The receiver stays registered for the whole life of the activity, so a broadcast can
		// switch tabs even while another screen is on top.
		registerReceiver(openReceiver, filter);
		selectFromIntent(getIntent());
	}

	/**
	 * singleTask：再次启动时回到这个实例
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return this newest intent rather than the first
		// one.
		setIntent(intent);
		selectFromIntent(intent);
	}

	private void selectFromIntent(Intent intent) {
		if (Constants.loading_hot_me) {
			// The flag is cleared before selecting, so each set of the flag allows exactly one
			// selection from an intent extra.
			Constants.loading_hot_me = false;
			select(intent.getStringExtra("selected"));
		}
	}

	/**
	 * Checking a radio button fires the listener set in onCreate, which changes the tab and logs
	 * the event. Any other value, null included, leaves the current tab alone.
	 */
	private void select(String which) {
		if (Constants.OPEN_HOT_ACTION.equals(which)) {
			mainRadio.check(R.id.menu_hot_game);
		} else if (Constants.OPEN_ME_ACTION.equals(which)) {
			mainRadio.check(R.id.menu_me);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is consumed here and handed to BaseActivity.exit instead of simply finishing
			// this tab host.
			BaseActivity.exit(this);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Pairs with registerReceiver in onCreate.
		unregisterReceiver(openReceiver);
		super.onDestroy();
		// The activity is already finishing at this point, so AppManager only removes it from its
		// stack.
		AppManager.getAppManager().finishActivity(this);
	}
}
