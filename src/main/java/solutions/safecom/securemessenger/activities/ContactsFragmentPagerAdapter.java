/*
 * Supplies a two-page pager: page 0 is the contacts list and page 1 the group list, each given a
 * one-based "current_page" argument.
 */
package solutions.safecom.securemessenger.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.actionbarsherlock.app.SherlockFragment;

public class ContactsFragmentPagerAdapter extends FragmentPagerAdapter {
    /**
     * Must match the cases in getItem; any other position returns null.
     */
    final int PAGE_COUNT = 2;

    public ContactsFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }


    /**
     * Return the Fragment associated with a specified position.
     */
    @Override
    public Fragment getItem(int position) {

        Bundle args = new Bundle();
        SherlockFragment fragment = null;

        switch (position) {
            case 0:
                fragment = new ContactsFragment();
                // The stored page number is one-based, so position 0 becomes 1.
                args.putInt("current_page", position + 1);
                fragment.setArguments(args);
                break;

            case 1:
                fragment = new GroupFragment();
                args.putInt("current_page", position + 1);
                fragment.setArguments(args);
                break;

        }

        return fragment;
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }
}
