/*
 * Puts the action bar in tab mode over a pager fed by FindFriendFragmentAdapter and wires the two
 * together: a page change selects the tab at the same position, and a tab selection moves the
 * pager. Tabs are added in page order, so tab position equals page index. The last step selects
 * the starting tab from the intent, which moves the pager through the tab listener.
 */
package solutions.safecom.securemessenger.contacts.ui;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import solutions.safecom.securemessenger.R;

/**
 * Hosts the suggestions (0), requests (1) and rejected (2) tabs. Pager page and action bar tab are
 * kept in sync both ways; "selectedTab" picks the first one shown. Home is left to the fragments,
 * which finish this activity.
 */
public class FindFriendsTabs extends SherlockFragmentActivity {
	ViewPager mPager;
	ActionBar mActionBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.find_friend_tab);

		mActionBar = getSupportActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setHomeButtonEnabled(true);
		mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		// Background for the bar that holds the tabs when they sit apart from the title bar.
		mActionBar.setStackedBackgroundDrawable(new ColorDrawable(Color.parseColor("#B5C0D0")));
		mActionBar.show();

		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				super.onPageSelected(position);
				// Keeps the tab row following swipes.
				mActionBar.setSelectedNavigationItem(position);
			}
		});
		mPager.setAdapter(new FindFriendFragmentAdapter(getSupportFragmentManager()));

		mActionBar.setDisplayShowTitleEnabled(true);

		ActionBar.TabListener tabListener = new ActionBar.TabListener() {
			@Override
			public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			}

			@Override
			public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
				// Keeps the pager following tab taps and the startup selection.
				mPager.setCurrentItem(tab.getPosition());
			}

			@Override
			public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
			}
		};

		// The order here must match the pages of FindFriendFragmentAdapter.
		mActionBar.addTab(mActionBar.newTab().setText(getString(R.string.tab_suggestions))
				.setTabListener(tabListener));
		mActionBar.addTab(mActionBar.newTab().setText(getString(R.string.tab_requests))
				.setTabListener(tabListener));
		mActionBar.addTab(mActionBar.newTab().setText(getString(R.string.tab_rejected))
				.setTabListener(tabListener));

		// The bell and the request notification ask for 1, the requests tab.
		mActionBar.setSelectedNavigationItem(getIntent().getIntExtra("selectedTab", 0));
	}
}
