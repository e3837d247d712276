package com.jalvonex.kuaiyou.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of a ViewPager made of fragments, in the order they were added.
 */
public class PagerAdapter extends FragmentPagerAdapter {
	private final List<Fragment> fragments = new ArrayList<Fragment>();
	private final FragmentManager manager;

	public PagerAdapter(FragmentManager fm) {
		super(fm);
		manager = fm;
	}

	public void addFragment(Fragment fragment) {
		fragments.add(fragment);
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	/**
	 * A ViewPager handed a new adapter (as a refreshed game detail is) shows this adapter's
	 * fragments: one that an earlier adapter left under the same tag is removed first.
	 */
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Fragment kept = manager.findFragmentByTag("android:switcher:" + container.getId() + ":" + position);
		if (kept != null && kept != fragments.get(position)) {
			manager.beginTransaction().remove(kept).commit();
			manager.executePendingTransactions();
		}
		return super.instantiateItem(container, position);
	}
}
