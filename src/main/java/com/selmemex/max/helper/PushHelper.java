/*
 * Reads a log text and a bind flag from the app's default shared preferences, and looks up
 * application meta-data from the manifest. logStringCache is a static string shared across the
 * process.
 */
package com.selmemex.max.helper;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

public class PushHelper {
	public static String logStringCache = "";

	public static String getLogText(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("log_text", "");
	}

	/** True once the push service has reported a successful bind. */
	public static boolean hasBind(Context context) {
		// Any other stored value, or none at all, counts as not bound; calling equals on the
		// literal means a missing value cannot throw.
		return "ok".equals(PreferenceManager.getDefaultSharedPreferences(context).getString("bind_flag", ""));
	}

	/** A meta-data value of the application in the manifest, or null. */
	public static String getMetaValue(Context context, String metaKey) {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			// Returns null both when the application has no meta-data block and when the key is
			// absent from it.
			return ai.metaData != null ? ai.metaData.getString(metaKey) : null;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
