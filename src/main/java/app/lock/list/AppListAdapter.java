/*
 * Shows resolved activity entries in a RecyclerView, one row per ResolveInfo with icon, label and
 * a block switch. The switch starts checked when the package is a key in the blocked map handed in
 * by the caller. Toggling the switch, or tapping the label, forwards the package name to the
 * UnlockCallback together with 1 and the checked state or true. The adapter never writes to the
 * database or changes blockedMap itself, so rows show the map only as it was when they were last
 * bound.
 */
package app.lock.list;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.lock.data.AppUtils;

import com.gardatix.chocolate.applock.activity.UnlockCallback;
import com.gardatix.chocolate.div.R;

import java.util.List;
import java.util.Map;

public class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.AppViewHolder> implements CompoundButton.OnCheckedChangeListener {
    private List<ResolveInfo> resolveInfos;
    private Context context;
    private UnlockCallback listener;
    private Map<String, Integer> blockedMap;


    public AppListAdapter(Context context, UnlockCallback listener, List<ResolveInfo> resolveInfos, Map<String, Integer> map) {
        this.context = context;
        this.listener = listener;
        this.resolveInfos = resolveInfos;
        this.blockedMap = map;
    }

    @Override
    public int getItemCount() {
        return resolveInfos.size();
    }

    @Override
    public void onBindViewHolder(AppViewHolder viewHolder, int position) {
        // Any failure while loading the icon or label is printed and leaves the row's views as
        // they were.
        try {
            PackageManager manager = context.getPackageManager();
            ApplicationInfo applicationInfo = resolveInfos.get(position).activityInfo.applicationInfo;
            Drawable icon = manager.getApplicationIcon(applicationInfo);
            String pkgName = applicationInfo.packageName;
            String appLabel = AppUtils.getAppLabel(context, pkgName, "AppName");
            viewHolder.icon.setImageDrawable(icon);
            viewHolder.appName.setText(appLabel);
            // Presence of the key alone decides the state, so an entry stored with is_blocked 0
            // still shows as checked.
            if (blockedMap.containsKey(pkgName)) {
                viewHolder.blockSwitch.setChecked(true);
            }else {
                viewHolder.blockSwitch.setChecked(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the position gives every row its own view type, so RecyclerView only reuses a
        // holder for the same position and never carries a switch state over to another app; each
        // distinct position therefore inflates its own holder.
        return position;
    }

    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View view=inflater.inflate(R.layout.item_block_app,viewGroup,false);
        AppViewHolder appViewHolder=new AppViewHolder(view);
        return appViewHolder;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

    }

    public class AppViewHolder extends RecyclerView.ViewHolder{
        public ImageView icon;
        public TextView appName;
        public SwitchCompat blockSwitch;

        public AppViewHolder(View view){
            super(view);
            icon = (ImageView) view.findViewById(R.id.iv_choose_apps_icon);

            appName = (TextView) view.findViewById(R.id.tv_choose_apps_app_name);

            blockSwitch = (SwitchCompat) view.findViewById(R.id.cwb_choose_app_switch);
            blockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // getAdapterPosition is read when the event fires, so the lookup follows the
                    // row's current position rather than the one it had when the holder was
                    // created.
                    listener.onUnlockResult(resolveInfos.get(getAdapterPosition()).activityInfo.applicationInfo.packageName,1, isChecked);

                }
            });
            appName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the name always reports true, whatever the switch currently shows.
                    listener.onUnlockResult(resolveInfos.get(getAdapterPosition()).activityInfo.applicationInfo.packageName,1, true);
                }
            });

        }
    }
}
