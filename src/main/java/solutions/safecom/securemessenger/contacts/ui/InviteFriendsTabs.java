/*
 * Hosts the phone and email invite fragments in a two-page ViewPager kept in step with two action
 * bar tabs, and opens on the tab given by the selectedTab intent extra. When the device is online,
 * a background thread sends the device's contact phone numbers and emails, with the stored account
 * credentials, through AccountHandler and stores any non-empty reply through InviteFriendsMapper.
 * Each fragment receives the stored reply when the pager creates it. It therefore sees whatever
 * was stored at that moment, which may predate the reply of the current thread.
 */
package solutions.safecom.securemessenger.contacts.ui;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.util.HashMap;

import org.json.JSONObject;

import solutions.safecom.securemessenger.CashewnutApplication;
import solutions.safecom.securemessenger.R;
import solutions.safecom.securemessenger.contacts.ContactsDataReceiver;
import solutions.safecom.securemessenger.contacts.database.mapper.InviteFriendsMapper;
import solutions.safecom.securemessenger.contacts.jsonModel.ContactsJson;
import solutions.safecom.securemessenger.database.ProfileStore;
import solutions.safecom.securemessenger.model.LomentDataModel;
import solutions.safecom.securemessenger.sthithi.connection.AccountHandler;

public class InviteFriendsTabs extends SherlockFragmentActivity{
	ViewPager mPager;
	ActionBar mActionBar;
	
	InvitePhoneFragment phoneFragment=null;
	InviteEmailFragment emailFragment=null;
	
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
		
		mPager = (ViewPager)findViewById(R.id.pager);
		FragmentManager fm = getSupportFragmentManager();

		/** Defining a listener for pageChange */
		ViewPager.SimpleOnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener(){
			@Override
			public void onPageSelected(int position) {
				super.onPageSelected(position);
				// Swiping to a page selects the matching tab, and onTabSelected does the reverse.
				// Index 0 is phone and index 1 is email in both.
				mActionBar.setSelectedNavigationItem(position);
			}
		};

		mPager.setOnPageChangeListener(pageChangeListener);
		
		/** Creating an instance of FragmentPagerAdapter */
		InviteFriendFragmentAdapter fragmentPagerAdapter = new InviteFriendFragmentAdapter(fm);
		mPager.setAdapter(fragmentPagerAdapter);

		mActionBar.setDisplayShowTitleEnabled(true);

		/** Defining tab listener */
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

		/** Creating & Adding New Tab */
		ActionBar.Tab tab = mActionBar.newTab()
				.setText(getResources().getString(R.string.invite_phone))
				.setTabListener(tabListener);

		mActionBar.addTab(tab);

		tab = mActionBar.newTab()
				.setText(getResources().getString(R.string.invite_email))
				.setTabListener(tabListener);

		mActionBar.addTab(tab);

		// Defaults to the phone tab. Selecting the tab moves the pager through the tab listener.
		int selectedTab = getIntent().getIntExtra("selectedTab", 0);
		mActionBar.setSelectedNavigationItem(selectedTab);
		if(CashewnutApplication.isInternetOn()){
			searchTask();
		}
	}
	
	/**
	 * Runs off the UI thread because it queries the contacts provider and waits on the
	 * AccountHandler call.
	 */
	private void searchTask(){
		Thread searchThread=new Thread(){
			@SuppressLint("NewApi")
			public void run() {
				try {
					ContactsDataReceiver receiver = new ContactsDataReceiver();
					ContentResolver cr = CashewnutApplication.app.getContentResolver();
					Cursor contactcursor = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null,null);
					HashMap<String, String> emailIds = receiver.getContactsEmailIds(cr, contactcursor);

					// A new cursor is queried for the phone-number pass instead of reusing the one
					// given to getContactsEmailIds.
					contactcursor = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null,null);
					JSONObject jsonString = ContactsJson.setContactsModel(receiver.getContactPhoneNumbers(cr,contactcursor), emailIds);

					LomentDataModel dataModel = ProfileStore.getInstance().getLomentData();
					String primaryEmail = dataModel.getEmail();
					String password = dataModel.getPassword();
					String response = AccountHandler.getInstance().getCashewId(primaryEmail, password, jsonString);
					// Only a non-empty reply replaces the stored data. Any exception is printed
					// and nothing is saved.
					if(!response.equals("")){
						InviteFriendsMapper.getInstance().saveInviteData(response);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		searchThread.start();
	}
	
	
	/**
	 * Synchronized on the activity, so pages created close together read the store one at a time.
	 * It keeps only the second column of the last row and passes it to the fragment for the given
	 * page index.
	 */
	private synchronized void setData(int type){
		try {
			String response = "";
			Cursor cursor = InviteFriendsMapper.getInstance().getInviteData();
			if(cursor != null)
			{
				try {
					if(cursor.moveToFirst())
					{
						do
						{
							response = cursor.getString(1);
						}while(cursor.moveToNext());

					}
					cursor.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if(phoneFragment != null && type == 0){
				phoneFragment.setData(response);
			}
			if(emailFragment != null && type == 1){
				emailFragment.setData(response);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	public class InviteFriendFragmentAdapter extends FragmentPagerAdapter {
		/**
		 * Matches the two tabs added in onCreate.
		 */
		final int PAGE_COUNT = 2;
		
		public InviteFriendFragmentAdapter(FragmentManager fm) {
			super(fm);
		}
		
		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			Bundle data = new Bundle();
			switch (position) {
			case 0:
				try {
					phoneFragment = new InvitePhoneFragment();
					// current_page is 1-based, so page 0 gets 1 and page 1 gets 2.
					data.putInt("current_page", position+1);
					phoneFragment.setArguments(data);
					// The field is set first because setData routes data through it. The fragment
					// therefore receives data before it is attached or has built its view.
					setData(position);
					fragment = phoneFragment;
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 1:
				emailFragment = new InviteEmailFragment();
				data.putInt("current_page", position+1);
				emailFragment.setArguments(data);
				setData(position);
				fragment = emailFragment;
				break;
			}

			return fragment;
		}
		
		@Override
		public int getCount() {
			return PAGE_COUNT;
		}

	}
}
