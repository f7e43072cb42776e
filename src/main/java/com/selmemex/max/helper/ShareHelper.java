/*
 * Finds the apps that accept an image share, then shares a bitmap with a chosen one: it saves the
 * bitmap to the media store first and sends its content Uri together with text. Also reports
 * whether an active network is connected.
 */
package com.selmemex.max.helper;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.HashMap;
import java.util.Map;

public class ShareHelper {
	/** The installed activities that take a shared picture, keyed by activity class name. */
	public static Map<String, ResolveInfo> setShareApp(Context context) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/*");
		Map<String, ResolveInfo> map = new HashMap<String, ResolveInfo>();
		// Keyed by activity class name, so of two entries with the same class name only the last
		// one is kept.
		for (ResolveInfo resolveInfo : context.getPackageManager().queryIntentActivities(intent, 0)) {
			map.put(resolveInfo.activityInfo.name, resolveInfo);
		}
		return map;
	}

	/** Saves the picture to the media store and hands it with the text to the resolved activity. */
	public static void actionShare_default(ResolveInfo resolveInfo, Activity activity, Bitmap bmp, String text) {
		// insertImage saves the bitmap and returns its Uri as a string, which is parsed back into
		// the stream extra.
		String uri = MediaStore.Images.Media.insertImage(activity.getContentResolver(), bmp, null, null);
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/*");
		intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(uri));
		intent.putExtra(Intent.EXTRA_TEXT, text);
		// Setting the component sends the intent straight to the chosen activity instead of
		// showing a chooser.
		intent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
		activity.startActivity(intent);
	}

	public static boolean isConnectingToInternet(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No connectivity service and no active network both count as not connected.
		NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}
}
