/*
 * Hosts two fragment pages in a ViewPager and mirrors them as action-bar tabs, keeping the two in
 * step in both directions. A swipe selects the matching tab through the page-change listener, and
 * a tab tap moves the pager through the tab listener. Tab positions are used directly as page
 * indexes, so the tabs must be added in the same order as the adapter's pages.
 */
package solutions.safecom.securemessenger.activities;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import solutions.safecom.securemessenger.R;

/**
 * Picks the contact (tab 0) or group (tab 1) to share a file or text with. The intent it was
 * started with, holding "filePath", "mimeType" and "forwarded_message", is read by the fragments,
 * which open the conversation and finish this activity; they also handle home.
 */
public class ContactTabsActivity extends SherlockFragmentActivity {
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
		mActionBar.setStackedBackgroundDrawable(new ColorDrawable(Color.parseColor("#B5C0D0")));
		mActionBar.show();

		mPager = (ViewPager) findViewById(R.id.pager);
		// This listener keeps the tab bar in step when the user swipes between pages.
		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				super.onPageSelected(position);
				mActionBar.setSelectedNavigationItem(position);
			}
		});
		// The pager has its adapter before any tab exists, so any tab selection that follows can
		// already move it.
		mPager.setAdapter(new ContactsFragmentPagerAdapter(getSupportFragmentManager()));

		mActionBar.setDisplayShowTitleEnabled(true);

		// Only selection needs handling. Unselect and reselect do nothing, because the pager
		// already shows the right page.
		ActionBar.TabListener tabListener = new ActionBar.TabListener() {
			@Override
			public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			}

			@Override
			public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
				mPager.setCurrentItem(tab.getPosition());
			}

			@Override
			public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
			}
		};

		// Tab 0 is contacts and tab 1 is groups; each tab's getPosition() is used as the pager
		// index.
		mActionBar.addTab(mActionBar.newTab().setText(getString(R.string.tab_contacts))
				.setTabListener(tabListener));
		mActionBar.addTab(mActionBar.newTab().setText(getString(R.string.tab_groups))
				.setTabListener(tabListener));
	}
}
