/*
 * Shows the hot game list fragment under a two-way switch that filters it between all games and
 * subscribed games; the back key goes to exit.
 */
package com.jalvonex.kuaiyou.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.widget.RadioGroup;

import com.jalvonex.kuaiyou.R;
import com.jalvonex.kuaiyou.fragments.HotGameFragment;

public class ActivityHotGame extends BaseActivity{

	@SuppressWarnings("unused")
	private static final String TAG = "ActivityHotGame";
	private RadioGroup mSwitch;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hotgame);
		FragmentManager manager = getSupportFragmentManager();
		// 重建时沿用恢复的列表，不再叠加一个
		HotGameFragment restored = (HotGameFragment) manager.findFragmentByTag("ActivityHotGame");
		// The listener below captures hgf, so the switch always acts on the fragment actually
		// attached, whether restored or new.
		final HotGameFragment hgf = restored != null ? restored : HotGameFragment.newInstance();
		if (restored == null) {
			manager.beginTransaction()
				.add(R.id.hot_fragment_container, hgf,"ActivityHotGame")
				.commit();
		}
		mSwitch = (RadioGroup)findViewById(R.id.mSwitch);
		mSwitch.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Only the two known ids are handled; any other checked id leaves the list
				// unchanged.
				switch(checkedId)
				{
				case R.id.all:
					//显示全部热门游戏
					hgf.switchType(true); 
					break;
				case R.id.subscribe:
					//显示订阅游戏
					hgf.switchType(false); 
					break;
				}
			}
		});
	}
	
	/*
	 * 捕获返回键
	 */
	@Override   
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed after exit(this), so the default back handling never runs.
		if(keyCode ==  KeyEvent.KEYCODE_BACK) {
			exit(this);
			return true;
		}
		return super.onKeyDown(keyCode,event);
	}
	
}
