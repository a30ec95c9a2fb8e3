package com.cyrobex.tdlink.bm.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

public class LoopPagerAdapter extends FragmentStatePagerAdapter {

	private List<Integer> items;

	public LoopPagerAdapter(FragmentManager fm, List<Integer> items) {
		super(fm);
		this.items = items;
	}

	@Override
	public int getCount() {
		// One extra page at each end. For example, 3 items give 5 pages: page 0 shows item 2,
		// pages 1 to 3 show items 0 to 2, and page 4 shows item 0.
		return items.size() + 2;
	}

	@Override
	public Fragment getItem(int position) {

		int index = 0;
		// one extra page on each side wraps around to the opposite end

		if (position == (items.size() - 1) + 2) {
			// case number of items + 1 so this is from left most position to
			// right now the right most should show the first element index 0
			index = 0;
		} else if (position == 0) {
			// now if the position is zero, it means left most should show the
			// last
			index = items.size() - 1;
		} else {
			// Pages 1..size map to items 0..size-1.
			index = position - 1;
		}

		return new SimpleFragment(items.get(index));
	}

}
