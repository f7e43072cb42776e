package com.selmemex.max.helper;

import android.content.Context;

public class NetworkHelper {
	private static String id, name, password;

	public static String getID() { return id; }
	public static void setID(String id_) { id = id_; }
	public static String getName() { return name; }
	public static void setName(String name_) { name = name_; }
	public static String getPassword() { return password; }
	public static void setPassword(String password_) { password = password_; }

	public static void loginUser(Context context, String name, String password) {
	}

	public static void resignUser(Context context, String name, String password, String height, String weight,
			String sex) {
	}

	public static void resetPassword(Context context, String passwordNew) {
	}

	public static void getLastUpateTime(Context context) {
	}

	public static void downData(Context context) {
	}
}
