/*
 * Main screen with an Apps tab and a Settings tab, a ViewPager kept in sync with them, and share
 * and rate buttons. Through super.onCreate it inherits the permission and lock-type checks of its
 * base classes. It then starts the app-open listener service when that service is not running and
 * locking is enabled. Every activity result is first handled by the base classes and then posted
 * on the MainThreadBus as an ActivityResultHolder for subscribers.
 */
package com.gardatix.chocolate.applock.activity.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import app.lock.TabPagerAdapter;
import app.lock.data.ActivityResultHolder;
import app.lock.data.AppUtils;
import app.lock.data.MainThreadBus;

import com.google.android.material.tabs.TabLayout;
import com.gardatix.chocolate.applock.services.AppOpenListenerService;
import com.gardatix.chocolate.div.R;

public class MainActivity extends AuthBaseActivity implements
        TabLayout.OnTabSelectedListener, View.OnClickListener {

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private ImageView shareButton;
    private ImageView rateButton;

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Calling super first lets the lock-type and permission handling run before the result is
        // posted.
        super.onActivityResult(requestCode, resultCode, data);
        MainThreadBus.getInstance().postEvent(
                new ActivityResultHolder(requestCode, resultCode, data));
    }

    @Override
    public void onClick(View mView) {
        switch (mView.getId()) {
            case R.id.rate_app:
                AppUtils.rateApp(this);
                break;
            case R.id.share_app:
                AppUtils.shareApp(this);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base setup runs first, including the first-run defaults that isEnableDisable reads
        // below; on first launch the enable flag is stored as true.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        shareButton = (ImageView) findViewById(R.id.share_app);
        rateButton = (ImageView) findViewById(R.id.rate_app);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        TabLayout.Tab appsTab = tabLayout.newTab();
        appsTab.setText("Apps");
        tabLayout.addTab(appsTab);
        TabLayout.Tab settingsTab = tabLayout.newTab();
        settingsTab.setText("Settings");
        tabLayout.addTab(settingsTab);

        viewPager = (ViewPager) findViewById(R.id.pager);
        // The tab count passed here is read after both tabs are added, so it is two.
        TabPagerAdapter tabPagerAdapter = new TabPagerAdapter(
                getSupportFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(tabPagerAdapter);

        // Swiping the pager selects the matching tab, and onTabSelected moves the pager to the
        // selected tab, so each follows the other.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(
                tabLayout));
        tabLayout.setOnTabSelectedListener(this);

        shareButton.setOnClickListener(this);
        rateButton.setOnClickListener(this);

        // The service is started only when it is not already running and the enable switch in
        // preferences is on.
        if (!AppUtils.isServiceRunning(this, "AppOpenListenerService")
                && AppUtils.isEnableDisable(prefs)) {
            startService(new Intent(MainActivity.this,
                    AppOpenListenerService.class));
        }
    }
}
