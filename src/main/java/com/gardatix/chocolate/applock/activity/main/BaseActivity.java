/*
 * Loads preferences, creates the app-lock database helper and guides the user through the
 * permissions the lock needs. checkPermissions first asks for the vendor auto-start permission on
 * matching devices, then for usage access, showing one non-cancelable dialog at a time. When a
 * settings screen opened from those dialogs returns, onActivityResult calls checkPermissions
 * again. The sequence therefore repeats until usage access is granted or the user chooses exit,
 * which finishes the activity. initDefaultSettings writes first-run preference defaults for
 * subclasses.
 */
package com.gardatix.chocolate.applock.activity.main;

import android.app.AppOpsManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import app.lock.data.AppLockDatabase;
import app.lock.data.AppUtils;
import app.lock.data.Preferences;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.gardatix.chocolate.div.R;

public class BaseActivity extends AppCompatActivity {

	private String logTag = BaseActivity.class.getSimpleName();
	protected Preferences prefs;

	/**
	 * A result carrying any of these request codes re-runs checkPermissions.
	 */
	private int firstRequestCode = 1000;
	private int autoStartRequestCode = 1002;
	private int usageAccessRequestCode = 1003;
	/**
	 * Permission Requests
	 */

	private void checkPermissions() {
		boolean isAutoStartPermGiven = prefs
				.getBoolean("KEY_IS_AUTOSTART_PERMISSION_GIVEN");
		// The auto-start step is shown until its flag is set. The flag is set on OK below M, or
		// just before the settings screen is launched, so later passes move on to the usage-access
		// check.
		if (isXiaomiDevice() && !isAutoStartPermGiven) {
			showAutoStartDialog();
		} else if (!hasUsageStatsPermission()) {
			showUsageAccessDialog();
		}
	}

	private boolean hasUsageStatsPermission() {
		try {
			ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(
					getPackageName(), 0);

			AppOpsManager appOpsManager = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
			int mode = 0;
			// On KITKAT and below, mode stays 0, which equals MODE_ALLOWED, so the permission is
			// reported as granted there.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
				mode = appOpsManager.checkOpNoThrow(
						AppOpsManager.OPSTR_GET_USAGE_STATS,
						applicationInfo.uid, applicationInfo.packageName);
			}
			// Only MODE_ALLOWED counts as granted; any other mode returns false.
			return (mode == AppOpsManager.MODE_ALLOWED);
		} catch (PackageManager.NameNotFoundException e) {

			Log.e(logTag, e.getLocalizedMessage());
			e.printStackTrace();
			// An unresolvable own package is treated as not granted.
			return false;
		}
	}

	private void showAutoStartDialog() {
		SweetAlertDialog dialogBuilder;
		// Below M the dialog only explains the permission and marks it given on OK. From M on, it
		// offers to open the vendor settings screen or to exit.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			Log.i(logTag, "openAutoStartRequestGuide");
			dialogBuilder = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
					.setTitleText(getString(R.string.permission_required))
					.setContentText(
							getString(R.string.autostart_permission_body))
					.setConfirmText(getString(R.string.ok))
					.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
						@Override
						public void onClick(SweetAlertDialog sDialog) {
							sDialog.dismissWithAnimation();
							prefs.putBoolean("KEY_IS_AUTOSTART_PERMISSION_GIVEN",
									true);
						}
					});
		} else {
			Log.i(logTag, "openAutoStartRequestGuide");
			dialogBuilder = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
					.setTitleText(getString(R.string.permission_required))
					.setContentText(getString(R.string.autostart_request_body))
					.setConfirmText(getString(R.string.proceed))
					.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
						@Override
						public void onClick(SweetAlertDialog sDialog) {
							sDialog.dismissWithAnimation();
							try {
								openAutoStartSettings();
							} catch (ActivityNotFoundException e) {
								e.printStackTrace();
								checkPermissions();
							}
						}
					})
					.setCancelText(getString(R.string.exit))
					.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
						@Override
						public void onClick(SweetAlertDialog sweetAlertDialog) {
							sweetAlertDialog.dismissWithAnimation();
							finish();
						}
					});
		}
		// Non-cancelable, so back or an outside touch cannot skip the step; the buttons are the
		// only way out.
		dialogBuilder.setCancelable(false);
		dialogBuilder.show();
	}

	public void showUsageAccessDialog() {
		// Returning early when access is already granted lets callers invoke this without checking
		// first.
		if (hasUsageStatsPermission()) {
			return;
		}
		SweetAlertDialog dialogBuilder = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
				.setTitleText(getString(R.string.permission_required))
				.setContentText(getString(R.string.app_access_permission))
				.setConfirmText(getString(R.string.proceed))
				.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sDialog) {
						sDialog.dismissWithAnimation();
						Intent usageAccessIntent = new Intent(
								Settings.ACTION_USAGE_ACCESS_SETTINGS);
						// Coming back from the system usage-access screen brings this code to
						// onActivityResult. That runs checkPermissions again, which shows the
						// dialog again if access is still missing.
						startActivityForResult(usageAccessIntent, usageAccessRequestCode);
					}
				})
				.setCancelText(getString(R.string.exit))
				.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sweetAlertDialog) {
						sweetAlertDialog.dismissWithAnimation();
						finish();
					}
				});
		dialogBuilder.setCancelable(false);
		dialogBuilder.show();
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(logTag, "onActivityResult");
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == firstRequestCode
				|| requestCode == autoStartRequestCode
				|| requestCode == usageAccessRequestCode) {
			checkPermissions();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = Preferences.getInstance(getApplicationContext());
		// The instance is not kept; only constructing it matters here.
		new AppLockDatabase(getApplicationContext());

		//Get Access permission
		checkPermissions();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}


	public void initDefaultSettings() {
		// The isNotFirstTime flag is written after the defaults, so they are applied on the first
		// launch only.
		if (!prefs.getBoolean("isNotFirstTime")) {
			AppUtils.setLockType(prefs, "LOCKTYPE_SET_NONE");
			AppUtils.setAllAppsAtOnce(prefs, false);
			AppUtils.setEnableDisable(prefs, true);
			AppUtils.setDisableFingerprint(prefs, false);
			AppUtils.setAppLockSettings(prefs, "APP_DEVICE_LOCKED_EXIT");
			AppUtils.setNewAppReceived(prefs, false);
			prefs.putBoolean("isNotFirstTime", true);
		}
	}

	public boolean isXiaomiDevice() {
		// The match is a lower-cased substring test on the manufacturer string.
		return Build.MANUFACTURER.toLowerCase().contains("xiaomi");
	}

	// open up required settings page
	public void openAutoStartSettings() {
		// The flag is set before launching, so the auto-start step is not repeated even when the
		// launch throws.
		prefs.putBoolean("KEY_IS_AUTOSTART_PERMISSION_GIVEN",
				true);
		Intent intent = new Intent();
		intent.setComponent(new ComponentName("com.miui.securitycenter",
				"com.miui.permcenter.autostart.AutoStartManagementActivity"));
		startActivityForResult(intent, autoStartRequestCode);

	}
}
