/*
 * Reads the app's version code, which is 0 when the package manager cannot find the app's own
 * package, and returns a fixed flavor name.
 */
package com.torritra.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class MiscUtils {
	private static final String APP_FLAVOR = "standard";

	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	public static String getAppFlavor() {
		return APP_FLAVOR;
	}
}
