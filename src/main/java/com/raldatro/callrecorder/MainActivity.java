/*
 * Sets up a two-page ViewPager from the pager layout. The adapter gives page 0 a FragmentMain and
 * any other position a FragmentReader, and getCount limits it to those two.
 */
package com.raldatro.callrecorder;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.welvera.callvoicerecorder.R;

import reader.FragmentReader;

/** The launcher: the call list (FragmentMain) and, as the second page, the feed (FragmentReader). */
public class MainActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pager);

		((ViewPager) findViewById(R.id.pager)).setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				// FragmentPagerAdapter calls this only when a page has no fragment yet, so each
				// call returns a new instance.
				return position == 0 ? new FragmentMain() : new FragmentReader();
			}

			@Override
			public int getCount() {
				return 2;
			}
		});
	}
}
