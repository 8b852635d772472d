package com.jalriro.dashboard.helpers;

import android.content.Context;
import android.content.pm.PackageManager;

public class SystemHelper {
	/**
	 * The versionName of the manifest, or an empty string when the package can't be read.
	 */
	public static String getVersion(Context context) {
		try {
			// Flag 0 asks only for the basic package info, which holds versionName.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			LogHelper.e(SystemHelper.class, e);
			return "";
		}
	}
}
