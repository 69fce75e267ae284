/*
 * Reacts to package broadcasts by taking the package name from the intent data and offering to add
 * that app to the locked list through AppLockDatabase. onReceive must run first. It sets the
 * settings and appLocker fields, which the dialog buttons and lockApp use later, after onReceive
 * has already returned.
 */
package com.gardatix.chocolate.applock.services;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import app.lock.data.AppLockDatabase;
import app.lock.data.AppUtils;
import app.lock.data.Preferences;

import com.gardatix.chocolate.div.R;

/**
 * On a package install, asks in a system-window dialog whether to lock the new app. The
 * install-dialog-active flag is set before the dialog appears and is cleared on every way out: Ok,
 * Cancel, Back or a tap outside.
 */
public class NewAppsInstalledReceiver extends BroadcastReceiver {
    private Preferences settings;
    private AppLockDatabase appLocker;

    /**
     * The dialog shows the app label with Ok, which locks and then clears the flag, and Cancel,
     * which only clears it. TYPE_PHONE makes it a system-level window, because a receiver context
     * has no activity window to attach to.
     */
    public void showLockDialog(final Context context, final String packageName) {

        AlertDialog.Builder dialog = new AlertDialog.Builder(context);

        dialog.setTitle("Smart App Lock")
                .setIcon(context.getResources().getDrawable(R.drawable.vector_drawable_applock_icon))
                .setMessage("Do you want to lock " + AppUtils.getAppLabel(context, packageName, ""))
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {


                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        lockApp(context, packageName);
                        AppUtils.setNewAppReceived(settings, false);
                    }
                });

        dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppUtils.setNewAppReceived(settings, false);

            }
        });

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                AppUtils.setNewAppReceived(settings, false);
            }
        });

        AlertDialog lockDialog = dialog.create();
        lockDialog.requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        lockDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_PHONE);
        // Every key is consumed by returning true. Back acts only on release, so one press cancels
        // once rather than on both down and up. cancel also fires the cancel listener, which
        // clears the flag a second time with the same value.
        lockDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        AppUtils.setNewAppReceived(settings, false);
                        dialog.cancel();
                    }
                }
                return true;
            }
        });

        // Gravity is set on the window attributes before show, so the dialog opens centered.
        lockDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        lockDialog.show();
    }


    /**
     * Any exception from blockApp is caught and printed, so a failure does not propagate into the
     * Ok handler, and the flag is still cleared after it.
     */
    public void lockApp(Context context, String packageName) {
        try {
            appLocker.blockApp(packageName);
            Log.e("block apps", AppUtils.getAppLabel(context, packageName, "") + " is going to locked");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        settings = Preferences.getInstance(context);
        appLocker = new AppLockDatabase(context);

        // The flag is raised for every broadcast this receiver gets, before the action is checked.
        AppUtils.setNewAppReceived(settings, true);
        if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
            String packageDataString = intent.getDataString();

            // Data strings look like package:com.example.app; the part after the last colon gives
            // com.example.app, and a string with no colon is kept whole.
            String packageDataStringTrim[] = packageDataString.split(":");
            String addedPackage = packageDataStringTrim[packageDataStringTrim.length - 1];

            Log.e("addedPackage", addedPackage);
            showLockDialog(context, addedPackage);

        }
    }


}
