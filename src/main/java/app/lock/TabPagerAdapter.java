/*
 * Supplies a view pager with its tab fragments: the blocked-apps list first, then the app lock
 * settings page.
 */
package app.lock;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.gardatix.chocolate.applock.activity.main.AppLockSettingsFragment;
import com.gardatix.chocolate.applock.activity.main.BlockAppsFragment;

public class TabPagerAdapter extends FragmentPagerAdapter {

    private int count;

    public TabPagerAdapter(FragmentManager fm,int count) {
        super(fm);
        this.count =count;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Fragment getItem(int position) {
        // Each call builds a fresh fragment, and any position other than 0 or 1 yields null, so
        // the count passed in should stay at 2 or less.
        switch (position){
            case 0:return new BlockAppsFragment();
            case 1:return new AppLockSettingsFragment();
        }
        return null;
    }
}
