package com.selmemex.max.helper;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.HashMap;
import java.util.Map;

public class ShareHelper {
	public static Map<String, ResolveInfo> setShareApp(Context context) {
		return new HashMap<String, ResolveInfo>();
	}

	public static void actionShare_default(ResolveInfo resolveInfo, Activity activity, Bitmap bmp, String text) {
	}

	public static boolean isConnectingToInternet(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}
}
