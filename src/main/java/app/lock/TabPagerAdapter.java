package app.lock;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.i;
import androidx.fragment.app.n;

import com.gardatix.chocolate.applock.activity.main.AppLockSettingsFragment;
import com.gardatix.chocolate.applock.activity.main.BlockAppsFragment;

/**
 * Two fixed pages. Positions other than 0 and 1 get no fragment, so count should not exceed 2.
 */
public class TabPagerAdapter extends n {

    private int count;

    public TabPagerAdapter(i fm,int count) {
        super(fm);
        this.count =count;
    }

    @Override
    public int a() {
        return count;
    }

    @Override
    public Fragment c(int i) {
        switch (i){
            case 0:return new BlockAppsFragment();
            case 1:return new AppLockSettingsFragment();
        }
        // Reached for any position outside 0 and 1.
        return null;
    }
}
