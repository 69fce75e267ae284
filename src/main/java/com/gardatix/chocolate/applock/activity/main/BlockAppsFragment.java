/*
 * Lists the launcher apps so the user can lock or unlock each. onCreateView loads the blocked-app
 * map from AppLockDatabase, starts AppLoadTask, and binds an adapter to the apps list, which stays
 * empty until the task finishes. The task queries launcher activities off the main thread, drops
 * this app's own entry, and sorts locked apps first, then by label. Its result is then copied into
 * apps on the main thread. Toggles from the adapter arrive in onUnlockResult, which updates the
 * database, the map and AppOpenListenerService.lockedApps.
 */
package com.gardatix.chocolate.applock.activity.main;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.lock.data.AppLockDatabase;
import app.lock.data.AppUtils;
import app.lock.list.AppListAdapter;

import com.gardatix.chocolate.applock.activity.UnlockCallback;
import com.gardatix.chocolate.applock.services.AppOpenListenerService;
import com.gardatix.chocolate.div.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class BlockAppsFragment extends Fragment implements UnlockCallback {

    private AppListAdapter appAdapter;
    private List<ResolveInfo> apps = new ArrayList<ResolveInfo>();
    private ResolveInfo ownAppInfo;
    private AppLockDatabase lockStore;
    /**
     * Static map keyed by package name, shared with the adapter, the sort and the service, which
     * is given this same reference.
     */
    private static Map<String, Integer> lockedApps;
    private RecyclerView appList;
    private Context context;
    private ProgressBar progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View rootView = inflater.inflate(R.layout.activity_block_apps, container, false);

        context = getContext();

        lockStore = new AppLockDatabase(context);
        lockedApps = lockStore.getBlockedApps();

        AppLoadTask loadTask = new AppLoadTask();
        // The argument is not read by doInBackground. The task fills its own list, and
        // onPostExecute copies it into apps, which is handed to the adapter below, and refreshes
        // the adapter.
        loadTask.execute("");

        // These views and the adapter are assigned after the task starts; onPostExecute runs on
        // the main thread only after this method returns, so they are set by the time it uses
        // them.
        appList = rootView.findViewById(R.id.rv_app_list);
        progressBar = rootView.findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.VISIBLE);

        // The adapter gets apps and lockedApps themselves, so later changes show after
        // notifyDataSetChanged.
        appAdapter = new AppListAdapter(context, BlockAppsFragment.this, apps, lockedApps);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context);
        appList.setLayoutManager(layoutManager);
        appList.setItemAnimator(new DefaultItemAnimator());
        appList.setAdapter(appAdapter);
        appAdapter.notifyDataSetChanged();

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        appAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * When locked is true, the package is written to the database and put in the map with value 1;
     * otherwise it is removed from both. If the database call throws, the map update after it is
     * skipped and the exception is only printed.
     */
    @Override
    public void onUnlockResult(String packageName, int result, boolean locked) {
        try {
            if (locked) {
                lockStore.blockApp(packageName);
                lockedApps.put(packageName, 1);
                AppOpenListenerService.lockedApps = lockedApps;
            } else {
                lockStore.unblockApp(packageName);
                lockedApps.remove(packageName);
                AppOpenListenerService.lockedApps = lockedApps;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the sorted app list; doInBackground returns null on success or the exception message
     * on failure.
     */
    private class AppLoadTask extends AsyncTask<String, String, String> {

        private String errorMessage;
        private List<ResolveInfo> loadedApps = new ArrayList<ResolveInfo>();

        private AppLoadTask() {
        }

        protected void onPreExecute() {
        }


        @Override
        protected String doInBackground(String... params) {
            try {
                Intent i = new Intent(Intent.ACTION_MAIN, null);
                i.addCategory(Intent.CATEGORY_LAUNCHER);
                loadedApps.clear();
                loadedApps.addAll(context.getPackageManager().queryIntentActivities(i, 0));

                // If several launcher entries belong to this app, only the last one found is
                // removed.
                for (ResolveInfo resolveInfo : loadedApps) {
                    if (resolveInfo.activityInfo.applicationInfo.packageName.equals(context.getPackageName())) {
                        ownAppInfo = resolveInfo;
                    }
                }
                loadedApps.remove(ownAppInfo);
                // Locked apps first, then by label
                Collections.sort(loadedApps, new Comparator<ResolveInfo>() {
                    @Override
                    public int compare(ResolveInfo lhs, ResolveInfo rhs) {
                        ApplicationInfo aInfo = lhs.activityInfo.applicationInfo;
                        String aName = AppUtils.getAppLabel(context, aInfo.packageName, "AppName").toUpperCase();
                        ApplicationInfo bInfo = rhs.activityInfo.applicationInfo;
                        String bName = AppUtils.getAppLabel(context, bInfo.packageName, "AppName").toUpperCase();

                        if (lockedApps.containsKey(aInfo.packageName) && !lockedApps.containsKey(bInfo.packageName))
                            return -1;

                        if (lockedApps.containsKey(bInfo.packageName) && !lockedApps.containsKey(aInfo.packageName))
                            return 1;

                        return aName.compareTo(bName);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                errorMessage = e.getMessage();
            }
            return errorMessage;
        }

        @Override
        protected void onProgressUpdate(String... text) {

        }


        @Override
        protected void onPostExecute(String result) {
            // Replaces the adapter's list contents rather than the list object, keeping the
            // reference the adapter holds.
            progressBar.setVisibility(View.GONE);
            apps.clear();
            apps.addAll(loadedApps);
            appAdapter.notifyDataSetChanged();
        }

    }

}
