package solutions.safecom.securemessenger.contacts.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.actionbarsherlock.app.SherlockFragment;

public class FindFriendFragmentAdapter extends FragmentPagerAdapter {
	/**
	 * Must match the cases in getItem; any other position returns a null fragment.
	 */
	final int PAGE_COUNT = 3;

	public FindFriendFragmentAdapter(FragmentManager fm) {
		super(fm);
	}

	// Method is used for creation of fragment
	// In this method we are specifying which fragment is to be created
	@Override
	public Fragment getItem(int pos) {
		SherlockFragment fragment = null;
		// A new Bundle per call, so fragments never share arguments.
		Bundle bundle=new Bundle();
		switch (pos) {

		// First fragment is Suggestions fragment
		case 0:
			fragment = new SuggestionsFragment();
			// "current_page" is one-based: position 0 stores 1.
			bundle.putInt("current_page", pos + 1);
			fragment.setArguments(bundle);
			break;

		// Second fragment is Request fragment
		case 1:
			fragment = new RequestFragment();
			bundle.putInt("current_page", pos + 1);
			fragment.setArguments(bundle);
			break;
			
		// Third fragment is Rejected fragment
		case 2:
			fragment = new RejectedFragment();
			 bundle.putInt("current_page", pos + 1);
			fragment.setArguments(bundle);;
			break;		
		}
		return fragment;
	}

	// Method returns the number of pages to be displayed
	// for swipping the left and right
	@Override
	public int getCount() {
		return PAGE_COUNT;
	}
}
