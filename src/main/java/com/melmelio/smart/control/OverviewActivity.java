/*
 * Runs a three-page introduction in a pager, with previous and next buttons, a circle indicator,
 * and window and status-bar colors blended between pages while swiping. The adapter keeps each
 * page's fragment and two colors in parallel lists filled by setupViewPager. Button labels are
 * refreshed on every page selection, and either button finishes the activity when pressed on the
 * first or last page respectively.
 */
package com.melmelio.smart.control;

import android.animation.ArgbEvaluator;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.melmelio.smart.control.widget.CustomViewPager;
import com.melmelio.smart.control.widget.PagerCircleStrip;

import java.util.ArrayList;

public class OverviewActivity extends AppCompatActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {
	private Adapter mAdapter;
	private CustomViewPager mPager;
	private PagerCircleStrip mIndicator;
	private Button mPrevious;
	private Button mNext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_overview);

		mPager = (CustomViewPager) findViewById(R.id.pager);
		mIndicator = (PagerCircleStrip) findViewById(R.id.indicator);
		mPrevious = (Button) findViewById(R.id.previous);
		mNext = (Button) findViewById(R.id.next);

		mAdapter = new Adapter(getSupportFragmentManager());
		mPager.setAdapter(mAdapter);
		mPager.addOnPageChangeListener(this);
		mIndicator.setupWithViewPager(mPager);
		mPrevious.setOnClickListener(this);
		mNext.setOnClickListener(this);

		// Pages are added only after the adapter is attached; setupIndicator must follow so its
		// labels use the final page count.
		setupViewPager();
		setupIndicator();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mPager.removeOnPageChangeListener(this);
	}

	@Override
	public void onClick(View view) {
		// On the first page the left button acts as skip and closes the screen.
		if (view == mPrevious) {
			int position = mPager.getCurrentItem();

			if (position > 0) {
				mPager.setCurrentItem(position - 1, true);
			} else {
				finish();
			}
		} else if (view == mNext) {
			// Past the last page the next button acts as finish; with three pages, pressing it on
			// index 2 gives 3, which is not below getCount, so the activity ends.
			int position = mPager.getCurrentItem() + 1;

			if (position < mAdapter.getCount()) {
				mPager.setCurrentItem(position, true);
			} else {
				finish();
			}
		}
	}

	@Override
	public void onPageScrolled(int position, float offset, int offsetPixel) {
		Integer windowBgColor;
		Integer statusBarColor;
		
		// position is the page at the left of the swipe and offset runs from 0 to 1 toward the
		// next page; for example, position 0 with offset 0.5 gives a mix of the first two pages'
		// colors.
		if (position < mAdapter.getCount() - 1) {
			ArgbEvaluator evaluator = new ArgbEvaluator();
			windowBgColor = (Integer) evaluator.evaluate(offset, mAdapter.getWindowColor(position), mAdapter.getWindowColor(position + 1));
			findViewById(android.R.id.content).setBackgroundColor(windowBgColor);
			
			statusBarColor = (Integer) evaluator.evaluate(offset, mAdapter.getStatusBarColor(position), mAdapter.getStatusBarColor(position + 1));
			WindowCompat.setStatusBarColor(getWindow(), statusBarColor);
								
		} else {
			// On the last page there is no next color, and position + 1 would be out of range, so
			// its own colors are applied directly.
			windowBgColor = mAdapter.getWindowColor(position);
			findViewById(android.R.id.content).setBackgroundColor(windowBgColor);

			statusBarColor = mAdapter.getStatusBarColor(position);
			WindowCompat.setStatusBarColor(getWindow(), statusBarColor);

		}
	}

	@Override
	public void onPageSelected(int position) {
		setupIndicator();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	private void setupViewPager() {
		mAdapter.add(OverviewFragment.instantiate(R.drawable.overview_devices, R.string.overview_devices_title, R.string.overview_devices_summary), 0xFF00838F, 0xFF006064);
		mAdapter.add(OverviewFragment.instantiate(R.drawable.overview_groups, R.string.overview_groups_title, R.string.overview_groups_summary), 0xFF00695C, 0xFF004D40);
		mAdapter.add(OverviewSyncFragment.instantiate(R.drawable.overview_sync, R.string.overview_sync_title, R.string.overview_sync_summary), 0xFF2E7D32, 0xFF1B5E20);

	}

	/**
	 * The left label is skip on the first page and previous elsewhere; the right label is finish
	 * on the last page and next elsewhere.
	 */
	private void setupIndicator() {
		int position = mPager.getCurrentItem();

		if (position > 0) {
			mPrevious.setText(R.string.previous);
		} else {
			mPrevious.setText(R.string.skip);
		}
		
		if (position + 1 < mAdapter.getCount()) {
			mNext.setText(R.string.next);
		} else {
			mNext.setText(R.string.finish);
		}

		mIndicator.invalidate();
	}

	/**
	 * Holds pages in insertion order; add keeps the three lists the same length so one position
	 * indexes the fragment and both of its colors.
	 */
	private static class Adapter extends FragmentPagerAdapter {
		private ArrayList<Fragment> mFragments;
		private ArrayList<Integer> mWindowColors;
		private ArrayList<Integer> mStatusBarColors;

		public Adapter(FragmentManager fm) {
			super(fm);

			mFragments = new ArrayList<>();
			mWindowColors = new ArrayList<>();
			mStatusBarColors = new ArrayList<>();
		}

		public void add(Fragment fragment, int windowColor, int statusBarColor) {
			mFragments.add(fragment);
			mWindowColors.add(windowColor);
			mStatusBarColors.add(statusBarColor);
			// Tells the attached pager that the page count changed.
			notifyDataSetChanged();
		}

		int getWindowColor(int position) {
			return mWindowColors.get(position);
		}

		int getStatusBarColor(int position) {
			return mStatusBarColors.get(position);
		}

		@Override
		public Fragment getItem(int position) {
			return mFragments.get(position);
		}

		@Override
		public int getCount() {
			return mFragments.size();
		}
	}
}
