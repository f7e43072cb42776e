/*
 * Stand-in for the push service SDK's PushManager, which no package registry serves. It does no
 * network work: it keeps what the app asked of it so that the start and the tests can read it.
 */
package com.baidu.android.pushservice;

import android.content.Context;

public class PushManager {
	public static int loginType = -1;
	public static String loginValue;
	public static CustomPushNotificationBuilder notificationBuilder;

	/** loginType 0 logs in with an api key, 1 with an access token. */
	public static void startWork(Context context, int loginType, String loginValue) {
		// Records the login only: no push service starts and no bind result is ever reported.
		PushManager.loginType = loginType;
		PushManager.loginValue = loginValue;
	}

	public static void setNotificationBuilder(Context context, int notificationId,
			CustomPushNotificationBuilder builder) {
		notificationBuilder = builder;
	}
}
